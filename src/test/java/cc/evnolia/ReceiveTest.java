package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.Document;
import cc.evnolia.bean.PDocument;
import cc.evnolia.bean.RDocument;
import cc.evnolia.controller.DocViewer;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;
import cc.evnolia.tool.PrintTiff;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StartAll;

/**
 * Jobs 7 to 10: receiving (from an account, by mail), printing, the history tables, the viewer's
 * crop and undo, forwarding pages to a friend or a boss.
 */
class ReceiveTest extends ClientTest {

    @BeforeAll
    static void accounts() throws Exception {
        createAccount("2001", "pw2001", "0222220001");
        createAccount("2002", "pw2002", "0222220002");
        createAccount("2003", "pw2003", "0222220003");
        // printed() looks for cups-pdf output in ~/PDF, so prints go to the "PDF" queue.
        Main.setting.setPrinter("PDF");
    }

    @AfterEach
    void closeAll() {
        // Reset so that printing switched on in one test does not print another test's pages.
        // Logout runs only while a session is open.
        Main.canPrintType1 = false;
        if (Main.mqttClient != null) {
            logout();
        }
    }

    /** A TIFF of the given pages, each with its number written on it. */
    static byte[] tiff(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.prepareWriteSequence(null);
            for (int i = 1; i <= pages; i++) {
                // The width of 620 is the full-page width that the viewer's undo is checked
                // against.
                BufferedImage img = new BufferedImage(620, 877, BufferedImage.TYPE_BYTE_BINARY);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 620, 877);
                g.setColor(Color.BLACK);
                g.drawString("page " + i, 100, 100);
                g.dispose();
                w.writeToSequence(new IIOImage(img, null, null), null);
            }
            // Ends the sequence before the stream closes, so the multi-page file is complete.
            w.endWriteSequence();
        }
        return out.toByteArray();
    }

    /** Puts the pages of a new document in storage and hands it to the account. */
    static String deliver(String account, String from, int pages) throws Exception {
        // nanoTime keeps names unique, so printed()'s prefix match never finds an earlier test's
        // file.
        String name = "in-" + account + "-" + System.nanoTime();
        for (int i = 1; i <= pages; i++) {
            // Each page is stored as its own one-page file, keyed name_1.tiff, name_2.tiff and so
            // on.
            StartAll.s3.put(name + "_" + i + ".tiff", tiff(1));
        }
        deliver(account, 1, from, name, pages, false);
        return name;
    }

    static Scene scene(String stage) {
        return portal.stages.get(stage).getScene();
    }

    static int rows(TableView table) {
        // The items can be null before the table is first filled.
        return fx(() -> table.getItems() == null ? 0 : table.getItems().size());
    }

    /** The cups-pdf file of a print job, named after the printed page's file. */
    static boolean printed(String filename) {
        String[] pdfs = new File(System.getProperty("user.home"), "PDF").list();
        // list() is null while the folder does not exist, and that counts as not printed.
        return pdfs != null && List.of(pdfs).stream().anyMatch(p -> p.startsWith(filename));
    }

    static MouseEvent press(javafx.event.EventType<MouseEvent> type, Point2D at) {
        // x and y are scene coordinates and the screen coordinates are 0. primaryButtonDown is
        // true, so handlers see a held button.
        return new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, false, null);
    }

    @Test
    void aDocumentIsListedPrintedWhenPrintingIsSwitchedOnAndQueried() throws Exception {
        login("2001", "pw2001");
        String waiting = deliver("2001", "2002", 2);
        TableView got = portal.instance.lstGotHistory;
        // With printing off, both pages are listed and held as waiting.
        waitFor(() -> rows(got) == 2 && portal.waitPrintDocuments.size() == 2, "two waiting rows");

        // Run later because switching printing on raises a dialog, answered by pressOk. Switching
        // it on prints the held pages and empties the queue.
        Platform.runLater(() -> {
            portal.instance.chkAccType1Print.setSelected(true);
            portal.instance.chkAccType1PrintAction(null);
        });
        pressOk();
        waitFor(() -> printed(waiting + "_1.tiff") && printed(waiting + "_2.tiff"), "the waiting pages printed");
        assertTrue(portal.waitPrintDocuments.isEmpty());

        String direct = deliver("2001", "2003", 1);
        // With printing on, a new page prints at once instead of waiting.
        waitFor(() -> printed(direct + "_1.tiff"), "a new page printed at once");
        assertEquals(3, rows(got));

        TableView older = portal.instance.lstGotHistoryOld;
        fx(() -> portal.instance.tabHistories.getSelectionModel().select(1));
        // Selecting the second tab fills the older table. Querying again must not add rows, so it
        // stays at 3.
        waitFor(() -> rows(older) == 3, "the older received table");
        fx(() -> {
            portal.instance.queryHistory();
            older.layout();
        });
        waitFor(() -> rows(older) == 3, "the older received table again");
        // Nothing was sent from this account.
        assertEquals(0, rows(portal.instance.lstSendHistoryOld));
    }

    @Test
    void aMailedTiffBecomesThreePagesAndALoginDoesNotTakeItAsNew() throws Exception {
        login("2002", "pw2002");
        String key = "mail_" + System.nanoTime() + ".tif";
        StartAll.s3.put(key, tiff(3));
        // One three-page mailed file, delivered as a single type 3 item, must split into three
        // pages named _1 to _3.tiff and saved locally.
        deliver("2002", 3, "0233330000", key, 1, true);
        waitFor(() -> rows(portal.instance.lstGotHistory) == 3 && portal.waitPrintDocuments.size() == 3, "three pages");
        for (Document d : portal.gotDocuments) {
            assertTrue(d.getFilename().endsWith("_" + d.getIndex() + ".tiff") && new File(Main.dir + "/雲端/" + d.getFilename()).isFile());
        }
        logout();

        login("2002", "pw2002");
        waitFor(() -> rows(portal.instance.lstGotHistory) == 3, "the three pages again");
        // The pause gives any wrong re-queueing at login time a chance to show.
        sleep(1000);
        assertTrue(portal.waitPrintDocuments.isEmpty());
    }

    @Test
    void aViewerCropIsUndoneAndPagesGoToABossOrAreSkipped() throws Exception {
        login("2003", "pw2003");
        Main.speak("addFriend,{\"accType\":1,\"nickname\":\"Boss\",\"account\":\"2001\",\"shortKey\":\"\",\"isBoss\":true,\"bossCode\":\"B\"}");
        waitFor(() -> Main.friends.size() == 1, "the boss");
        String fid = Main.friends.keySet().iterator().next();
        String name = deliver("2003", "2002", 2);
        TableView got = portal.instance.lstGotHistory;
        waitFor(() -> rows(got) == 2 && new File(Main.dir + "/雲端/" + name + "_2.tiff").isFile(), "the pages");

        fx(() -> portal.showDocument(name + "_1.tiff", null, got, 1));
        ImageView img = (ImageView) scene("DocViewer").lookup("#imgViewer");
        waitFor(() -> img.getImage() != null, "the page in the viewer");
        fx(() -> {
            ((Button) scene("DocViewer").lookup("#btnCut")).fire();
            // The cut runs from (100,100) to (400,300), so the width is 400 - 100 = 300.
            Event.fireEvent(img, press(MouseEvent.MOUSE_PRESSED, img.localToScene(100, 100)));
            Event.fireEvent(img, press(MouseEvent.MOUSE_RELEASED, img.localToScene(400, 300)));
        });
        assertEquals(300, fx(() -> img.getImage().getWidth()));
        fx(() -> ((Button) scene("DocViewer").lookup("#btnCutReback")).fire());
        // Undo restores the full width of 620.
        assertEquals(620, fx(() -> img.getImage().getWidth()));

        Button sendTo = (Button) scene("DocViewer").lookup("#btnSentTo");
        fx(sendTo::fire);
        // Pressed twice, this gives one record with a repeat count of 1, not two records.
        fx(sendTo::fire);
        List<RDocument> sent = Main.rDocumentLists.get(fid);
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).getRepeatTimes());

        fx(() -> {
            got.getSelectionModel().clearAndSelect(0);
            portal.instance.redirectGot(null);
            ((TableView) scene("friendlist").lookup("#lstFriend")).getSelectionModel().select(0);
            ((Button) scene("friendlist").lookup("#btnDirectSent")).fire();
        });
        // The friend list window closes once the forward is done.
        waitFor(() -> portal.stages.get("friendlist") == null && rows(portal.instance.lstSendHistory) == 3, "the forward done");

        TableView<PDocument> pending = (TableView<PDocument>) scene("DocViewer").lookup("#lstDocs1");
        fx(() -> {
            for (Node n : pending.lookupAll(".table-row-cell")) {
                TableRow<PDocument> row = (TableRow<PDocument>) n;
                if (row.getItem() != null && row.getItem().getPage() == 2) {
                    // Pressing the row for page 2 selects it for the skip.
                    Event.fireEvent(row, press(MouseEvent.MOUSE_PRESSED, row.localToScene(5, 5)));
                }
            }
            ((Button) scene("DocViewer").lookup("#btnSkip")).fire();
        });
        // Lets the skip reach the server before logout.
        sleep(500);
        logout();

        login("2003", "pw2003");
        // After a fresh login, the repeat count and page lists are as they were left: page 1 in
        // list 2, page 2 in list 3, and list 1 empty.
        assertEquals(1, Main.rDocumentLists.get(fid).get(0).getRepeatTimes());
        assertEquals(name + "_1.tiff", Main.pDocumentLists.get(2).get(0).getUuid());
        assertEquals(name + "_2.tiff", Main.pDocumentLists.get(3).get(0).getUuid());
        assertTrue(Main.pDocumentLists.get(1).isEmpty());
    }

    @Test
    void aFailedUploadToABossRecordsNothingAndAutoRefreshAndRetriesKeepToTheirPlace() throws Exception {
        // A fresh account, so its boss list starts empty.
        createAccount("2004", "pw2004", "0222220004");
        login("2004", "pw2004");
        Main.speak("addFriend,{\"accType\":1,\"nickname\":\"Boss\",\"account\":\"2001\",\"shortKey\":\"\",\"isBoss\":true,\"bossCode\":\"B\"}");
        waitFor(() -> Main.friends.size() == 1, "the boss");
        String fid = Main.friends.keySet().iterator().next();
        String name = deliver("2004", "2002", 1);
        File page = new File(Main.dir + "/雲端/" + name + "_1.tiff");
        waitFor(page::isFile, "the page");
        TableView got = portal.instance.lstGotHistory;
        fx(() -> portal.showDocument(name + "_1.tiff", null, got, 0));
        ImageView img = (ImageView) scene("DocViewer").lookup("#imgViewer");
        waitFor(() -> img.getImage() != null, "the page in the viewer");

        CheckBox auto = (CheckBox) scene("DocViewer").lookup("#chkAutoRefresh");
        fx(() -> {
            ((TextField) scene("DocViewer").lookup("#txtAutoRefreshTimer")).setText("0");
            auto.fire();
        });
        assertTrue(fx(auto::isSelected));
        fx(auto::fire);
        assertNull(DocViewer.autoRefreshTimer);

        String endpoint = Main.serverSetting.getS3Endpoint();
        // Port 1 makes the upload fail. The endpoint is restored after the dialog so that later
        // steps reach storage.
        Main.serverSetting.setS3Endpoint("http://" + System.getProperty("stub.host", "127.0.0.1") + ":1");
        Platform.runLater(() -> {
            ((TextField) scene("DocViewer").lookup("#txtRDPage")).setText("1");
            ((Button) scene("DocViewer").lookup("#btnSentTo")).fire();
        });
        pressOk();
        Main.serverSetting.setS3Endpoint(endpoint);
        // The failed upload records nothing for the boss and leaves the page pending.
        assertTrue(Main.rDocumentLists.get(fid) == null || Main.rDocumentLists.get(fid).isEmpty());
        assertEquals(1, Main.pDocumentLists.get(1).size());

        boolean[] offFx = {false};
        // An array so the lambda can update it. The flag is set if the image ever changes off the
        // FX thread.
        fx(() -> img.imageProperty().addListener((o, a, b) -> offFx[0] |= !Platform.isFxApplicationThread()));
        // Deleting the local copy forces a download, and the image must still be set on the FX
        // thread.
        assertTrue(page.delete());
        fx(() -> portal.showDocument(name + "_1.tiff", null, got, 0));
        waitFor(() -> img.getImage() != null, "the page downloaded again");
        assertFalse(offFx[0]);
    }

    @Test
    void aCleanedPageFromAFolderWithASpaceIsPrintedAndAnUnreadablePageOnlyShowsAFailure() throws Exception {
        // A space in the folder path must not stop the print.
        File folder = new File(data, "my faxes");
        folder.mkdirs();
        String name = "clean" + System.nanoTime() + "_1.tiff";
        Files.write(new File(folder, name).toPath(), tiff(1));
        // Blur is reset in finally, so later prints run without it.
        Main.setting.setBlur(true);
        try {
            new PrintTiff().print(new File(folder, name).getPath(), new Date(), null, null, null, null);
            waitFor(() -> printed(name), "the cleaned page printed");

            // A page that does not exist must only raise the failure dialog.
            new PrintTiff().print(new File(folder, "gone_1.tiff").getPath(), new Date(), null, null, null, null);
            waitFor(() -> dialogTexts().contains("\u8acb\u6aa2\u67e5\u6587\u4ef6\u662f\u5426\u5df2\u5217\u5370\uff0c\u6216\u624b\u52d5\u5217\u5370\u3002"), "the print failure");
            pressOk();
        } finally {
            Main.setting.setBlur(false);
        }
    }
}
