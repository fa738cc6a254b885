package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.TeamOrFriend;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;
import cc.evnolia.tool.ByteBufUtils;
import cc.evnolia.tool.MqttClient;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Broker;

/**
 * Job 1 (log in, the portal filled from the server), the deletes of job 2 and 17's status bar.
 */
class LoginTest extends ClientTest {

    @BeforeAll
    static void accounts() throws Exception {
        createAccount("1001", "pw1001", "0211110001");
    }

    static TableView<TeamOrFriend> friendTable() {
        // Valid only after a login. A refused login leaves no "portal" stage, and this call then
        // throws.
        return (TableView<TeamOrFriend>) portal.stages.get("portal").getScene().lookup("#lstFriend");
    }

    @Test
    void loginFillsThePortalAndADeletedFriendStaysDeleted() {
        login("1001", "pw1001");
        assertTrue(fx(() -> portal.stages.get("portal").getTitle().contains("1001")));
        assertTrue(fx(() -> portal.instance.appStatus.getText().contains("(MQTT)")));
        Main.speak("addFriend,{\"accType\":3,\"nickname\":\"Office\",\"account\":\"0233334444\",\"shortKey\":\"\"}");
        // The friend comes back from the server asynchronously, so the table is polled rather than
        // read at once.
        waitFor(() -> friendTable().getItems().size() == 1, "the added friend");
        logout();

        login("1001", "pw1001");
        TeamOrFriend office = fx(() -> friendTable().getItems().get(0));
        assertEquals("Office", office.getName());
        assertTrue(office.getIdStr() != null && !office.getIdStr().isEmpty());

        MenuItem delete = fx(() -> {
            // Only rendered rows exist as cells. If the friend's row is not drawn, this returns
            // null and firing it throws.
            for (Node n : friendTable().lookupAll(".table-row-cell")) {
                TableRow<TeamOrFriend> row = (TableRow<TeamOrFriend>) n;
                if (row.getItem() == office) {
                    // Index 1 of the row's context menu is taken as the delete item, so reordering
                    // that menu breaks this test.
                    return row.getContextMenu().getItems().get(1);
                }
            }
            return null;
        });
        // Fired without waiting, because the confirmation it raises is answered from this thread
        // by pressOk.
        Platform.runLater(delete::fire);
        pressOk();
        waitFor(() -> friendTable().getItems().isEmpty(), "the friend to go");
        // The table empties locally first. The pause lets the delete reach the server before
        // logout.
        sleep(500);
        logout();

        login("1001", "pw1001");
        // After a fresh login both the table and Main.friends must be empty, so the delete was
        // stored and not only shown.
        assertTrue(fx(() -> friendTable().getItems().isEmpty()));
        assertTrue(Main.friends.isEmpty());
        logout();
    }

    @Test
    void aWrongPasswordIsRefused() {
        fx(() -> Main.login("1001", "wrong", false));
        waitFor(() -> !dialogTexts().isEmpty(), "the refusal");
        assertFalse(Main.hasLogined);
        assertNull(Main.mqttClient);
        assertNull(portal.stages.get("portal"));
        pressOk();
    }

    @Test
    void aPartlyReadBufferGivesItsUnreadText() {
        // "msg,hello" is 9 bytes. Skipping 4 leaves "hello", so decoding must start at the reader
        // index, not at 0.
        ByteBuf buf = ByteBufUtils.string2ByteBuf("msg,hello", StandardCharsets.UTF_8);
        buf.skipBytes(4);
        assertEquals("hello", ByteBufUtils.byteBuf2String(buf, StandardCharsets.UTF_8));
    }

    static long connections(String id) throws Exception {
        // Client ids start with the account and "_", so this counts that account's connections
        // across the whole log.
        return Files.readAllLines(new File(data, "mosquitto.log").toPath()).stream()
                .filter(l -> l.contains("New client connected") && l.contains(" as " + id + "_")).count();
    }

    @Test
    void aClientDisconnectedWhileItsLinkIsDownDoesNotComeBack() throws Exception {
        createAccount("1002", "pw1002", "0211110002");
        login("1002", "pw1002");
        MqttClient client = Main.mqttClient;
        // Changing the broker password makes it drop the live link, so logout happens while
        // disconnected.
        Broker.setPassword(data, "1002", "other");
        waitFor(() -> !client.isConnected(), "the broker to drop the link");
        logout();
        // Restored so that a reconnect would succeed and be logged. An unchanged count after 4 s
        // shows none was tried.
        Broker.setPassword(data, "1002", "pw1002");
        long before = connections("1002");
        sleep(4000);
        assertEquals(before, connections("1002"));
    }

    @Test
    void aPublishRefusedWhileTheLinkStaysUpDoesNotStopLaterOnes() throws Exception {
        createAccount("1003", "pw1003", "0211110003");
        login("1003", "pw1003");
        String broker = String.valueOf(Broker.runningBroker(data).get().pid());
        // SIGSTOP pauses the broker, so requests get no answer until SIGCONT. This needs a Unix
        // kill command.
        new ProcessBuilder("kill", "-STOP", broker).start().waitFor();
        Thread[] waiting = new Thread[10];
        for (int i = 0; i < waiting.length; i++) {
            waiting[i] = new Thread(() -> Main.speak("getMFriends,"));
            waiting[i].start();
        }
        // Lets all ten calls get in flight before the eleventh.
        sleep(500);
        // ten wait for the paused broker's answer, the most in flight: this one is refused
        Main.speak("getMFriends,");
        new ProcessBuilder("kill", "-CONT", broker).start().waitFor();
        for (Thread t : waiting) {
            t.join(10000);
        }
        Main.speak("addFriend,{\"accType\":3,\"nickname\":\"Later\",\"account\":\"0233335555\",\"shortKey\":\"\"}");
        // A request made after the refusal must still work.
        waitFor(() -> Main.friends.size() == 1, "the friend added after the refusal");
        logout();
    }
}
