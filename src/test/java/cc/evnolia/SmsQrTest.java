package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.DayReport;
import cc.evnolia.bean.MFriend;
import cc.evnolia.bean.QRWho;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;
import cc.evnolia.tool.S3Tool;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.FaxService;
import stubs.StartAll;

/**
 * Jobs 12 (SMS), 13 (QR sticker owners) and 14 (the daily QR report).
 */
class SmsQrTest extends ClientTest {

    @BeforeAll
    static void accounts() throws Exception {
        // Tests log this account in before each test and out after it, so each one starts from a
        // fresh portal.
        createAccount("7001", "pw7001", "0277770001");
    }

    @BeforeEach
    void in() {
        login("7001", "pw7001");
    }

    @AfterEach
    void out() {
        logout();
    }

    static Scene scene(String stage) {
        return portal.stages.get(stage).getScene();
    }

    static Button button(Node in, String text) {
        // Fails with NoSuchElementException when no button has this label.
        return (Button) in.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().get();
    }

    @Test
    void anSmsTakesTwoPointsAContactAndIsRefusedWithoutThem() throws Exception {
        fx(() -> {
            portal.instance.menuSMSAction(null);
            return null;
        });
        TableView<MFriend> list = fx(() -> (TableView<MFriend>) scene("sentSms").lookup("#lstMFriend"));
        for (String[] c : new String[][]{{"Amy", "0912345678"}, {"Bob", "0922333444"}, {"Cid", "0933444555"}}) {
            fx(() -> {
                ((TextInputControl) scene("sentSms").lookup("#txtNickname")).setText(c[0]);
                ((TextInputControl) scene("sentSms").lookup("#txtPhone")).setText(c[1]);
                ((Button) scene("sentSms").lookup("#btnAddMFriend")).fire();
            });
            waitFor(() -> list.getItems().stream().anyMatch(f -> f.getTel().equals(c[1])), "contact " + c[0]);
        }
        // runLater because deleting asks for a confirmation that pressOk answers. Only rows that
        // are drawn are looked at, so Cid must be visible.
        Platform.runLater(() -> {
            for (Node n : list.lookupAll(".table-row-cell")) {
                TableRow<MFriend> row = (TableRow<MFriend>) n;
                if (row.getItem() != null && row.getItem().getNickname().equals("Cid")) {
                    row.getContextMenu().getItems().get(0).fire();
                }
            }
        });
        pressOk();
        // Both the table and the client's contact list must drop Cid.
        waitFor(() -> list.getItems().size() == 2 && Main.mfriends.size() == 2, "Cid to go");

        // Selects both contacts and sends by a primary single-click event, not by fire().
        Runnable send = () -> fx(() -> {
            list.getSelectionModel().selectAll();
            ((TextInputControl) scene("sentSms").lookup("#txtMessage")).setText("hello");
            scene("sentSms").lookup("#btnSent").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
        });
        send.run();
        // The new account has no points, so the send is refused.
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.contains("點數不足")), "the refusal");
        pressOk();
        sleep(500);
        // The wait gives a send that was made anyway time to reach the SMS service before the
        // check.
        assertTrue(StartAll.sms.messages.isEmpty());

        // Two contacts at two points each take 4 of the 5 points, leaving 1. The title shows that
        // figure.
        FaxService.setPoints(data, "7001", 5);
        waitFor(() -> portal.account.getPoint() == 5, "the points");
        send.run();
        waitFor(() -> portal.account.getPoint() == 1, "the service to take four points");
        waitFor(() -> portal.stages.get("portal").getTitle().endsWith(": 1"), "the title");
        // One message per contact.
        assertEquals(2, StartAll.sms.messages.size());
        assertEquals("hello", StartAll.sms.messages.get(1).text);
        pressOk();
    }

    @Test
    void anAddedOwnerTakesTheNextIndexAndADeletedOneIsHidden() {
        fx(() -> portal.instance.menuQRPrinterAction(null));
        ComboBox<QRWho> whos = fx(() -> (ComboBox<QRWho>) scene("printQRCode").lookup("#lstQRWhos"));
        for (String name : new String[]{"A", "B"}) {
            fx(() -> {
                ((TextInputControl) scene("printQRCode").lookup("#txtQRWhoName")).setText(name);
                // Owner A gets index 1 and B gets index 2.
                button(whos.getParent(), "新增身份").fire();
            });
            waitFor(() -> whos.getItems().stream().anyMatch(w -> w.getName().equals(name)), "owner " + name);
        }
        // runLater because deleting asks for a confirmation.
        Platform.runLater(() -> button(whos.getParent(), "刪除").fire());
        pressOk();
        waitFor(() -> whos.getItems().size() == 1, "B to go");
        fx(() -> {
            ((TextInputControl) scene("printQRCode").lookup("#txtQRWhoName")).setText("C");
            button(whos.getParent(), "新增身份").fire();
        });
        // C gets index 3, not 2: an index is not given again after a delete, and the deleted owner
        // is hidden.
        waitFor(() -> whos.getItems().size() == 2 && whos.getItems().get(1).getName().equals("C"), "owner C");
        assertEquals("A", fx(() -> whos.getItems().get(0).getName()));
        assertEquals(3, fx(() -> whos.getItems().get(1).getIndex()));
    }

    @Test
    void receivedStickersShowInTheDailyReport() throws Exception {
        fx(() -> {
            portal.instance.chkQREnable.setSelected(true);
            portal.instance.chkQREnable.fire();
        });
        assertTrue(Main.setting.isQRDetectEnable());
        // Page 1 holds stickers 1 and 2, and page 2 holds 2 and 4. So 2 is repeated, 3 is missing
        // and the last index is 4.
        int[][] pages = {{1, 2}, {2, 4}};
        for (int p = 0; p < pages.length; p++) {
            File file = new File(data, "stickers_" + (p + 1) + ".tiff");
            ImageIO.write(page("7001,1,1,", pages[p]), "tiff", file);
            assertTrue(S3Tool.upload(file.getPath()));
        }
        deliver("7001", 3, "0212345678", "stickers", 2, false);
        waitFor(() -> Main.qrReports.size() == 1 && Main.qrReports.get(0).getLastIndex() == 4, "the report");
        DayReport r = Main.qrReports.get(0);
        assertEquals(List.of(3), r.getNullIndexs());
        assertEquals(List.of(2), r.getRepeatIndexs());

        fx(() -> portal.instance.menuDailyReportAction(null));
        // The report window must show the same report the client holds.
        assertEquals(r, fx(() -> ((TableView<?>) scene("DailyReport").lookup("#lstQRReports")).getItems().get(0)));
    }

    /**
     * An A4 page at fax resolution (200 dpi) with 2 cm stickers, encoded as printQRCode encodes them.
     */
    static BufferedImage page(String prefix, int[] numbers) throws Exception {
        // A4 at 200 dpi: 210 mm / 25.4 × 200 ≈ 1654 px wide, 297 mm ≈ 2339 px high.
        BufferedImage page = new BufferedImage(1654, 2339, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = page.createGraphics();
        // A TYPE_BYTE_BINARY image starts all black, so the page is filled white for the codes to
        // be readable.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1654, 2339);
        int x = 200;
        for (int n : numbers) {
            // 2 cm at 200 dpi ≈ 157 px. The stickers are spaced 400 px (about 5 cm) apart, from x
            // = 200.
            g.drawImage(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(prefix + n, BarcodeFormat.QR_CODE, 157, 157,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L))), x, 300, null);
            x += 400;
        }
        return page;
    }

    @Test
    void theDailyReportClearsTheCellsOfARowThatGoes() {
        DayReport r = new DayReport();
        r.setNullIndexs(List.of(3));
        r.setRepeatIndexs(List.of(2));
        fx(() -> portal.instance.menuDailyReportAction(null));
        TableView<DayReport> table = fx(() -> (TableView<DayReport>) scene("DailyReport").lookup("#lstQRReports"));
        fx(() -> {
            // The cells are laid out with a row, then laid out again empty. A reused cell must
            // drop the graphic it showed.
            table.getItems().setAll(r);
            table.layout();
            table.getItems().clear();
            table.layout();
        });
        assertTrue(fx(() -> table.lookupAll(".table-cell").stream().allMatch(c -> ((TableCell<?, ?>) c).getGraphic() == null)));
    }

    @Test
    void printingWithoutAStartNumberIsRefused() {
        fx(() -> portal.instance.menuQRPrinterAction(null));
        ComboBox<QRWho> whos = fx(() -> (ComboBox<QRWho>) scene("printQRCode").lookup("#lstQRWhos"));
        ComboBox<?> types = fx(() -> (ComboBox<?>) scene("printQRCode").lookup("#lstQRTypes"));
        fx(() -> {
            ((TextInputControl) scene("printQRCode").lookup("#txtQRWhoName")).setText("Lin");
            button(whos.getParent(), "新增身份").fire();
            ((TextInputControl) scene("printQRCode").lookup("#txtQRTypeName")).setText("Box");
            button(types.getParent(), "新增類型").fire();
        });
        // Adding an owner and a type selects them, so printing is refused only because the start
        // number is missing.
        waitFor(() -> whos.getValue() != null && types.getValue() != null, "the owner and the type");
        fx(() -> {
            ((ComboBox<String>) scene("printQRCode").lookup("#lstPrinter")).setValue("PDF");
            ((TextInputControl) scene("printQRCode").lookup("#txtStart")).setText("");
            ((TextInputControl) scene("printQRCode").lookup("#txtCopy")).setText("1");
            ((Button) scene("printQRCode").lookup("#btnPrint")).fire();
        });
        waitFor(() -> dialogTexts().contains("請檢查是否填入正確資料。"), "the refusal");
        pressOk();
    }
}
