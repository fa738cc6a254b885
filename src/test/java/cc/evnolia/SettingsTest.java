package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.NoteStamp;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;
import cc.evnolia.controller.setting;
import cc.evnolia.tool.MailTool;
import cc.evnolia.tool.MqttClient;
import cc.evnolia.tool.PrintTiff;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 11 (settings, password, note stamps, plus e-mails), 15 (news), 16 (delete all) and 18
 * (transfer reports).
 */
class SettingsTest extends ClientTest {

    /**
     * Each test uses its own account, so a changed password, a plus e-mail or a delete-all cannot
     * leak into another test. Account 6001 is shared only by tests that leave its password and
     * points alone.
     */
    @BeforeAll
    static void accounts() throws Exception {
        createAccount("6001", "old6001", "0266660001");
        createAccount("6002", "pw6002", "0266660002");
        createAccount("6003", "pw6003", "0266660003");
        createAccount("6004", "pw6004", "0266660004");
        createAccount("6005", "pw6005", "0266660005");
    }

    /**
     * Reads the account's file as the service keeps it under data, not as the client holds it.
     */
    static JsonObject stored(String id) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, "accounts/" + id + ".json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Opens the settings window by a portal menu handler and returns its controller. */
    static setting openSetting(Consumer<portal> menu) {
        // The menu handler runs on the FX thread, and the controller it sets is read after it has
        // returned.
        fx(() -> menu.accept(portal.instance));
        return fx(() -> Main.settingView);
    }

    static void closeSetting() {
        // Removing the stage makes the next openSetting build a new window. Call this only while a
        // settings window is open, or remove gives null.
        fx(() -> portal.stages.remove("setting").close());
    }

    @Test
    void everyTabOpensFromItsMenuAndTheChangesSurviveARestart() {
        login("6001", "old6001");
        List<Consumer<portal>> menus = new ArrayList<>();
        menus.add(p -> call(() -> p.menuMyAccountAction(null)));
        menus.add(p -> call(() -> p.menuPrinterAction(null)));
        menus.add(p -> call(() -> p.menuScannerAction(null)));
        menus.add(p -> call(() -> p.menuMultiMailAction(null)));
        menus.add(p -> call(() -> p.menuAllResentAction(null)));
        menus.add(p -> call(() -> p.menuNoteStampsAction(null)));
        menus.add(p -> call(() -> p.menuFolderAction(null)));
        // The menus are listed in tab order, so menu i must select tab i.
        for (int i = 0; i < menus.size(); i++) {
            setting s = openSetting(menus.get(i));
            assertEquals(i, (int) fx(() -> s.tabPanes.getSelectionModel().getSelectedIndex()));
            closeSetting();
        }
        // an open settings window turns to the tab asked for
        setting s = openSetting(menus.get(6));
        // The window is already open, so no new controller is made and s still points at the one
        // shown.
        openSetting(menus.get(1));
        assertEquals(1, (int) fx(() -> s.tabPanes.getSelectionModel().getSelectedIndex()));
        assertEquals("6001@fax-service.example", fx(() -> s.email.getText()));
        fx(() -> {
            s.lstPrinter.setValue("PDF");
            s.lstPrinterSize.setValue("B4");
            s.barPrinterSpeed.setValue(7);
            // fire toggles the checkbox, so the checks after the restart hold only if it starts
            // unticked for this account.
            s.chkBlur.fire();
            s.lstScannerDpi.setValue("100");
            s.chkAutoDeskew.fire();
        });
        closeSetting();
        // Reloading from disk shows the values were written when the window closed, not just held
        // in memory.
        Main.loadSetting();
        PrintTiff.printers = null; // as after a restart, before anything was printed
        assertEquals("B4", Main.setting.getPrinterSize());
        assertEquals(7, Main.setting.getPrinterSpeed());
        assertTrue(Main.setting.isBlur());
        assertEquals(100, Main.setting.getScannerDpi());
        assertTrue(Main.setting.isScannerAutoDeskew());
        setting again = openSetting(menus.get(2));
        assertEquals("PDF", fx(() -> again.lstPrinter.getValue()));
        assertEquals("100", fx(() -> again.lstScannerDpi.getValue()));
        assertTrue(fx(() -> again.chkAutoDeskew.isSelected()));
        closeSetting();
        logout();
    }

    @Test
    void aChangedPasswordIsNeededAtTheNextLogin() {
        fx(() -> Main.login("6002", "pw6002", true));
        waitFor(() -> Main.loadCompleted, "the portal");
        setting s = openSetting(p -> call(() -> p.menuMyAccountAction(null)));
        fx(() -> call(() -> s.btnChangePWAction(null)));
        // The old client is kept so the wait below can tell a new connection from the one made
        // with the old password.
        MqttClient old = Main.mqttClient;
        fx(() -> {
            ((TextField) node("updatePassword", "#userPw1")).setText("new6002");
            ((TextField) node("updatePassword", "#userPw2")).setText("new6002");
            button("updatePassword", "\u5132\u5b58").fire();
        });
        waitFor(() -> "new6002".equals(Main.setting.getPassword()), "the saved password to follow");
        waitFor(() -> Main.mqttClient != old && Main.mqttClient.isConnected(), "the connection with the new password");
        // the news menu is answered over it
        fx(() -> portal.instance.menuShowNewsAction(null));
        // The news reaches the window over the new connection; two items must arrive.
        waitFor(() -> portal.stages.get("NewsViewer") != null && ((ListView) node("NewsViewer", "#lstNews")).getItems().size() == 2, "the news");
        closeSetting();
        logout();

        fx(() -> Main.login("6002", "pw6002", false));
        // The old password must be refused by a dialog. It is dismissed before the login with the
        // new password.
        waitFor(() -> !dialogTexts().isEmpty(), "the refusal");
        assertFalse(Main.hasLogined);
        pressOk();
        login("6002", "new6002");
        logout();
    }

    /**
     * The table's items are read on the FX thread.
     */
    static List<String> contents(TableView<NoteStamp> table) {
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            table.getItems().forEach(n -> texts.add(n.getContent()));
            return texts;
        });
    }

    @Test
    void noteStampsMadeHereGetIdsShowInTheViewerAndKeepTheirOrder() {
        login("6003", "pw6003");
        setting s = openSetting(p -> call(() -> p.menuNoteStampsAction(null)));
        fx(() -> call(() -> portal.instance.menuShowDocViewerAction(null)));
        TableView<NoteStamp> viewer = fx(() -> (TableView<NoteStamp>) node("DocViewer", "#lstNoteStamps"));
        for (String text : new String[]{"A", "B"}) {
            // The new stamp is appended at index n and has an id before it is ever saved.
            int n = fx(() -> s.lstNoteStamps.getItems().size());
            fx(() -> button("setting", "\u65b0\u589e").fire());
            waitFor(() -> s.lstNoteStamps.getItems().size() == n + 1, "the new stamp");
            NoteStamp made = fx(() -> (NoteStamp) s.lstNoteStamps.getItems().get(n));
            assertNotNull(made.getIdStr());
            fx(() -> {
                // Selecting row n makes the save apply to the stamp just made.
                s.lstNoteStamps.getSelectionModel().select(n);
                s.txtNoteStamp.setText(text);
                button("setting", "\u5132\u5b58").fire();
            });
            // Row n of the viewer must match, so the viewer keeps the same order as the settings
            // list.
            waitFor(() -> contents(viewer).get(n).equals(text), "the stamp in the viewer");
        }
        // the saved stamp stays selected and can be saved again
        fx(() -> {
            // B, at index 1, is still selected, so C replaces B. After the move below the list
            // reads [C, A].
            s.txtNoteStamp.setText("C");
            button("setting", "\u5132\u5b58").fire();
        });
        waitFor(() -> contents(viewer).get(1).equals("C"), "the stamp saved again");
        // Moves the stamp at index 1 to index 0.
        fx(() -> s.moveNoteStamp(1, 0));
        waitFor(() -> Main.noteStamps.get(0).getContent().equals("C"), "the new order");
        logout();

        login("6003", "pw6003");
        // After a new login the order and texts come back as they were saved, which shows both
        // were stored.
        assertEquals("[C, A]", contents(openSetting(p -> call(() -> p.menuNoteStampsAction(null))).lstNoteStamps).toString());
        logout();
    }

    /** A one-page TIFF to mail. */
    static String page() throws Exception {
        // Each call writes over the same file.
        File f = new File(data, "page.tif");
        BufferedImage image = new BufferedImage(400, 500, BufferedImage.TYPE_BYTE_BINARY);
        image.getGraphics().fillRect(0, 0, 400, 500);
        ImageIO.write(image, "tiff", f);
        return f.getPath();
    }

    /** True when cups-pdf wrote the print job named after this page. */
    static boolean printed(String page) {
        // The cups-pdf output folder may be in the home folder or the spool, with subfolders,
        // hence the recursive listing and the prefix match on the name.
        for (File dir : new File[]{new File(System.getProperty("user.home"), "PDF"), new File("/var/spool/cups-pdf")}) {
            if (dir.isDirectory() && FileUtils.listFiles(dir, null, true).stream().anyMatch(f -> f.getName().startsWith(page))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void aDocumentToAPlusEmailIsPrintedOnThePrinterChosenForIt() throws Exception {
        String plus = "shop6004@mail.example";
        JsonObject account = stored("6004");
        // The plus e-mail is written into the stored account before login so the login loads it.
        // The address is put into JSON text as it is, so it must hold no quote.
        account.getAsJsonArray("plusEmails").add(JsonParser.parseString("{\"emailName\":\"" + plus + "\",\"tel\":\"0266669999\"}"));
        Files.write(new File(data, "accounts/6004.json").toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
        login("6004", "pw6004");
        setting s = openSetting(p -> call(() -> p.menuPrinterAction(null)));
        fx(() -> {
            s.lstPrinter.setValue("PDF");
            portal.instance.chkAccType2Print.setSelected(true);
            portal.instance.chkAccType2Print.fire();
        });
        assertTrue(Main.canPrintType2);
        openSetting(p -> call(() -> p.menuMultiMailAction(null)));
        // The first combo box inside the plus e-mail list is the printer chooser of its one row.
        fx(() -> ((ComboBox) s.lstPlusEmail.lookup(".combo-box")).setValue("PDF"));
        assertEquals("PDF", Main.plusEmailPrinters.get(plus));
        // with no main printer, only the plus e-mail's own printer can print it
        fx(() -> s.lstPrinter.setValue("\u672a\u8a2d\u5b9a"));
        // After a reload the plus e-mail keeps its own printer even though the main one is unset.
        Main.loadSetting();
        assertEquals("PDF", Main.plusEmailPrinters.get(plus));

        MailTool.sendEmail(plus, "order", new String[]{page()}, null);
        waitFor(() -> portal.gotDocuments.stream().anyMatch(d -> plus.equals(d.getPlusEmailName())), "the document to " + plus);
        // This account gets only the one document, so index 0 is it.
        String name = fx(() -> portal.gotDocuments.get(0).getFilename());
        waitFor(() -> printed(name), name + " printed");
        fx(() -> {
            portal.instance.chkAccType2Print.setSelected(false);
            portal.instance.chkAccType2Print.fire();
        });
        closeSetting();
        logout();
    }

    @Test
    void deleteAllEmptiesTheAccountHereAndOnTheService() throws Exception {
        fx(() -> Main.login("6005", "pw6005", true));
        waitFor(() -> Main.loadCompleted, "the portal");
        // The fax goes to this account's own number.
        MailTool.sendRealFax("0266660005", new String[]{page()});
        waitFor(() -> !portal.gotDocuments.isEmpty() && portal.gotDocuments.get(0).isDownloaded(), "the fax to arrive");
        assertEquals(1, stored("6005").getAsJsonArray("gotHistories").size());

        // runLater rather than fx: the handler waits on a confirmation, which pressOk answers from
        // this thread.
        Platform.runLater(() -> portal.instance.btnDeleteAllAction(null));
        pressOk();
        waitFor(() -> dialogTexts().size() == 1 && dialogTexts().get(0).contains("\u8cc7\u6599\u5df2\u5168\u6578\u522a\u9664"), "the request to close");
        // The service clears its copy after the local wipe, so this is waited for, not checked at
        // once.
        waitFor(() -> call(() -> stored("6005").getAsJsonArray("gotHistories").size() == 0), "the service's history to go");
        JsonObject left = stored("6005");
        assertEquals(0, left.getAsJsonArray("sentHistories").size());
        assertEquals(0, left.getAsJsonObject("pDocuments").getAsJsonArray("1").size());
        // Every local file of the account must be gone, not only the lists.
        assertTrue(FileUtils.listFiles(new File(Main.dir), null, true).isEmpty());
        assertNull(Main.setting.getAccount());
        assertNull(Main.setting.getPassword());
        // answering OK closes the program (and this JVM): the test declines instead
        fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    // Leaving Cancel as the only button and firing it closes the dialog without
                    // the answer that ends the program.
                    pane.getButtonTypes().setAll(ButtonType.CANCEL);
                    ((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
                }
            }
        });
        logout();
    }

    @Test
    void transferReportsAreRecordedAndCreditNothing() throws Exception {
        login("6001", "old6001");
        // Each pair holds the window name and the amount reported in it.
        String[][] reports = {{"addPoint", "1000"}, {"addTime", "2000"}};
        fx(() -> call(() -> portal.instance.menuAddPointAction(null)));
        fx(() -> call(() -> portal.instance.menuAddTimeAction(null)));
        for (String[] r : reports) {
            fx(() -> {
                ((DatePicker) node(r[0], "#ActionDate")).setValue(LocalDate.now());
                ((ComboBox) node(r[0], "#ActionHour")).setValue("09");
                ((ComboBox) node(r[0], "#ActionMin")).setValue("30");
                ((TextField) node(r[0], "#bankAccount")).setText("01234");
                ((TextField) node(r[0], "#money")).setText(r[1]);
                button(r[0], "\u9001\u51fa").fire();
            });
        }
        // The reports are saved one after another. The check below expects them in the order they
        // were sent, addTime second.
        waitFor(() -> call(() -> stored("6001").getAsJsonArray("transferReports").size() == 2), "both reports");
        JsonObject report = stored("6001").getAsJsonArray("transferReports").get(1).getAsJsonObject();
        assertEquals("addTime", report.get("kind").getAsString());
        assertEquals(2000, report.get("money").getAsInt());
        assertEquals("01234", report.get("bankAccount").getAsString());
        // A report is only recorded; the account's points stay 0.
        assertEquals(0, stored("6001").getAsJsonObject("account").get("point").getAsInt());
        logout();
    }

    static Node node(String view, String selector) {
        // Gives null when nothing matches, and fails if that window is not open.
        return portal.stages.get(view).getScene().lookup(selector);
    }

    /** The button of the open window with this text, to fire as a click would. */
    static Button button(String view, String text) {
        // Buttons are found by their label. A missing one fails the test with a message rather
        // than giving null.
        for (Node n : portal.stages.get(view).getScene().getRoot().lookupAll(".button")) {
            if (text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text + " in " + view);
    }

    /**
     * Lets lambdas throw checked exceptions. call rethrows them unchecked so they can run inside
     * fx.
     */
    interface Call {
        void run() throws Exception;
    }

    static void call(Call c) {
        try {
            c.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The same as above, for calls that return a value.
     */
    static <T> T call(java.util.concurrent.Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void aTransferReportWithoutHourOrMinuteIsRefused() throws Exception {
        // The account is made here because only this test uses it.
        createAccount("6006", "pw6006", "0266660006");
        login("6006", "pw6006");
        fx(() -> call(() -> portal.instance.menuAddPointAction(null)));
        fx(() -> call(() -> portal.instance.menuAddTimeAction(null)));
        for (String view : new String[]{"addPoint", "addTime"}) {
            fx(() -> {
                ((DatePicker) node(view, "#ActionDate")).setValue(LocalDate.now());
                ((ComboBox) node(view, "#ActionHour")).setValue(view.equals("addPoint") ? "09" : null);
                ((TextField) node(view, "#bankAccount")).setText("01234");
                ((TextField) node(view, "#money")).setText("1000");
                button(view, "\u9001\u51fa").fire();
            });
        }
        // Each form must give its own refusal, counted by the message text.
        waitFor(() -> dialogTexts().stream().filter("\u8acb\u8f38\u5165\u6b63\u78ba\u7684\u8cc7\u6599!"::equals).count() == 2, "both refusals");
        // Gives a report that was sent anyway time to reach the store before the count is checked.
        sleep(500);
        assertEquals(0, stored("6006").getAsJsonArray("transferReports").size());
        // A refused form stays open.
        assertNotNull(portal.stages.get("addPoint"));
        assertNotNull(portal.stages.get("addTime"));
        // One press for each refusal dialog.
        pressOk();
        pressOk();
        logout();
    }
}
