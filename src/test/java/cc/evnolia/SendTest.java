package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.Document;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StartAll;
import stubs.twain.Twain;

/**
 * Job 6 (send by scanning to each kind of friend; the refusals come before any scan) and job 8's
 * forwarding through the friend list window.
 */
class SendTest extends ClientTest {

    @BeforeAll
    static void accounts() throws Exception {
        for (String id : new String[]{"4001", "4002", "4003", "4004"}) {
            // "4001" gives the number "0240000001".
            createAccount(id, "pw" + id, "02400000" + id.substring(2));
        }
    }

    static File feedFolder() {
        return new File(data, "scanfeed");
    }

    /** Puts that many sheets in the feeder (and takes out what was left there). */
    static void feed(int pages) throws Exception {
        feedFolder().mkdirs();
        // Sheets left over from an earlier call are removed, so the count is exact.
        for (File f : feedFolder().listFiles(File::isFile)) {
            f.delete();
        }
        for (int i = 1; i <= pages; i++) {
            ImageIO.write(new BufferedImage(420, 594, BufferedImage.TYPE_INT_RGB), "png", new File(feedFolder(), "p" + i + ".png"));
        }
    }

    static int sheetsLeft() {
        // Zero sheets left means the scan took every page from the feeder.
        return feedFolder().listFiles(File::isFile).length;
    }

    /** The documents the service keeps as received by the account, from the sender. */
    static List<JsonElement> received(String account, String from) {
        try {
            // Reads the service's stored account file. Checked exceptions are wrapped so that this
            // can run inside waitFor.
            String json = Files.readString(new File(data, "accounts/" + account + ".json").toPath());
            JsonArray got = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("gotHistories");
            return got.asList().stream().filter(h -> h.getAsJsonObject().get("from").getAsString().equals(from)).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void addFriend(int type, String name, String account, String key) {
        // Waits for the count to grow by exactly one, so friends must be added one at a time.
        int before = Main.friends.size();
        Main.speak("addFriend,{\"accType\":" + type + ",\"nickname\":\"" + name + "\",\"account\":\"" + account + "\",\"shortKey\":\"" + key + "\"}");
        waitFor(() -> Main.friends.size() == before + 1, "friend " + name);
    }

    static List<MimeMessage> mailsTo(String to) {
        return Arrays.stream(StartAll.mail.getReceivedMessages()).filter(m -> {
            try {
                // Only the first recipient counts. A message whose recipients cannot be read is
                // left out.
                return m.getAllRecipients()[0].toString().equals(to);
            } catch (Exception e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    @Test
    void aScanOfTwoPagesReachesEachKindOfFriendAndIsMarkedSent() throws Exception {
        login("4001", "pw4001");
        addFriend(1, "Branch", "4002", "");
        addFriend(2, "Mailbox", "someone@example.org", "");
        addFriend(3, "Faxline", "0240000002", "");
        fx(() -> Main.setting.setScanner(Twain.SOURCE_NAME));
        feed(2);
        fx(() -> {
            // Tab 1 shows the friends, and all three are selected for one send.
            portal.instance.tabFriendTeam.getSelectionModel().select(1);
            portal.instance.lstFriend.getSelectionModel().selectAll();
            portal.instance.btnDirectSent1.fire();
        });
        TableView<Document> sent = portal.instance.lstSendHistory;
        // Two pages to each of three friends make six rows.
        waitFor(() -> sent.getItems().size() == 6 && sent.getItems().stream().allMatch(Document::isSent), "six pages marked sent");
        // Strips a one-digit page suffix, so "x_1.tiff" gives "x".
        String name = sent.getItems().get(0).getFilename().replaceAll("_\\d\\.tiff$", "");
        assertTrue(new File(Main.dir + "/scan/" + name + "_1.tiff").isFile() && new File(Main.dir + "/scan/" + name + "_2.tiff").isFile());
        assertEquals(0, sheetsLeft());

        waitFor(() -> received("4002", "4001").size() == 1, "the pages handed to account 4002");
        // Account 4002 gets one document with a total of 2 pages.
        assertEquals(2, received("4002", "4001").get(0).getAsJsonObject().get("total").getAsInt());
        waitFor(() -> mailsTo("someone@example.org").size() == 1, "the mail to the address");
        // The address gets one mail with two parts.
        assertEquals(2, ((Multipart) mailsTo("someone@example.org").get(0).getContent()).getCount());
        waitFor(() -> mailsTo("mail2fax@fax-gateway.example").size() == 1, "the fax gateway mail");
        // The fax friend's pages go by mail to the gateway, with the number after the subject
        // prefix.
        assertEquals(Main.FAX_SUBJECT_PREFIX + "0240000002", mailsTo("mail2fax@fax-gateway.example").get(0).getSubject());
        logout();
    }

    @Test
    void anUnsetScannerAndALockedAccountAreRefusedBeforeAnyScan() throws Exception {
        login("4003", "pw4003");
        addFriend(1, "Someone", "4002", "");
        feed(2);
        // "no scanner" chosen in the settings window
        fx(() -> {
            portal.newStage("setting", "", 900, 500);
            Main.settingView.lstScanner.getSelectionModel().select(0);
            portal.instance.tabFriendTeam.getSelectionModel().select(1);
            portal.instance.lstFriend.getSelectionModel().selectAll();
            portal.instance.btnDirectSent1.fire();
            return null;
        });
        waitFor(() -> dialogTexts().contains("\u8acb\u8a2d\u5b9a\u4e00\u53f0\u6383\u63cf\u5668\u9032\u884c\u64cd\u4f5c\u3002"), "the no-scanner refusal");
        pressOk();

        fx(() -> {
            Main.settingView.lstScanner.getSelectionModel().select(Twain.SOURCE_NAME);
            // The lock is set on the client's copy of the account, so the refusal comes from the
            // client check.
            portal.account.isLock = true;
            portal.instance.btnDirectSent1.fire();
        });
        // Matched by a substring of the refusal text.
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.contains("\u9396\u5b9a")), "the locked-account refusal");
        pressOk();
        // The pause gives a wrongly started scan time to take sheets. Both sheets remain and
        // nothing is listed as sent.
        sleep(1000);
        assertEquals(2, sheetsLeft());
        assertTrue(fx(() -> portal.instance.lstSendHistory.getItems().isEmpty()));
        logout();
    }

    @Test
    void aReceivedPageForwardedThroughTheFriendListReachesTheFriend() throws Exception {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_BYTE_BINARY), "tiff", tiff);
        // Stored as "incoming" with the page suffix _1, matching the one-page delivery below.
        StartAll.s3.put("incoming_1.tiff", tiff.toByteArray());
        login("4004", "pw4004");
        addFriend(1, "Colleague", "4002", "");
        deliver("4004", 1, "4001", "incoming", 1, false);
        waitFor(() -> portal.instance.lstGotHistory.getItems().size() == 1, "the received page");

        fx(() -> {
            portal.instance.lstGotHistory.getSelectionModel().select(0);
            portal.instance.redirectGot(null);
        });
        TableView friends = (TableView) portal.stages.get("friendlist").getScene().lookup("#lstFriend");
        fx(() -> {
            friends.getSelectionModel().select(0);
            ((Button) portal.stages.get("friendlist").getScene().lookup("#btnDirectSent")).fire();
        });
        waitFor(() -> received("4002", "4004").size() == 1, "the forwarded page at 4002");
        // The window closes after the forward, and the send is then marked sent.
        waitFor(() -> portal.stages.get("friendlist") == null, "the friend list to close");
        assertTrue(fx(() -> portal.instance.lstSendHistory.getItems().get(0).isSent()));
        logout();
    }
}
