/*
 * Prints sheets of numbered QR-code stickers and manages the identity (QRWho) and type (QRType)
 * lists they carry. Text listeners keep the copy, start and max fields numeric and short, and
 * update a page estimate as the copy count changes. Adding or deleting an identity or a type sends
 * a command through Main.speak; deleting also hides the entry locally and refreshes the combo box
 * through refreshQRData. btnPrintAction validates the input, then a timer thread expands the
 * number range once per copy, cuts it into pages of 70, and calls printAction for each page.
 * printAction draws a 5 by 14 grid onto a 1-bit image, saves it as a JPEG and sends that file to
 * the chosen printer.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.QRType;
import cc.evnolia.bean.QRWho;
import cc.evnolia.tool.PrintQR;
import cc.evnolia.tool.PrintTiff;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;

public class printQRCode {
    public TextField txtQRTypeName;
    public TextField txtQRWhoName;
    public TextField txtCopy;
    public ComboBox lstPrinter;
    public ComboBox lstQRTypes;
    public ComboBox lstQRWhos;
    public Label txtCopyDesc;
    public Button btnPrint;
    public TextField txtMax;
    public TextField txtStart;

    /**
     * The numeric filters are registered before the length caps, and listeners run in that order,
     * so text is stripped of non-digits before it is truncated. The defaults 1 and 70 fill exactly
     * one page. The printer combo box is preselected from the saved setting.
     */
    public void initialize() {
        setTextMax(txtQRTypeName, 3);
        setTextMax(txtQRWhoName, 3);
        setTextNumeric(txtCopy);
        setTextNumeric(txtMax);
        setTextNumeric(txtStart);
        setTextMax(txtCopy, 4);
        setTextMax(txtMax, 7);
        setTextMax(txtStart, 7);
        lstPrinter.getItems().addAll(PrintTiff.getPrinterServiceNameList());
        lstQRWhos.getItems().addAll(Main.qrWhos.stream().filter(qrWho -> !qrWho.isHidden()).collect(Collectors.toList()));
        lstQRTypes.getItems().addAll(Main.qrTypes.stream().filter(qrType -> !qrType.isHidden()).collect(Collectors.toList()));
        lstPrinter.getSelectionModel().select(Main.setting.getPrinter());
        txtStart.setText("1");
        txtMax.setText("70");
    }

    /**
     * Truncates to maxLength; the setText call fires this listener again with the shorter text,
     * which then passes. The page estimate below runs only for txtCopy, so editing start or max
     * does not refresh it until the copy count changes.
     */
    public void setTextMax(TextField tf, int maxLength) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            public void changed(final ObservableValue<? extends String> ov, final String oldValue, final String newValue) {
                if (tf.getText().length() > maxLength) {
                    String s = tf.getText().substring(0, maxLength);
                    tf.setText(s);
                }

                if (!tf.getText().trim().equalsIgnoreCase("") && tf == txtCopy && !txtStart.getText().isEmpty() && !txtMax.getText().isEmpty()) {
                    int numCopy = Integer.valueOf(txtCopy.getText());
                    int numStart = Integer.valueOf(txtStart.getText());
                    int numMax = Integer.valueOf(txtMax.getText());
                    // The page estimate uses the same 70-per-page layout as printing. Example:
                    // start 1, max 100, 2 copies gives 200 numbers, and ceil(200/70) = 3 pages.
                    // With start or max empty, as the numeric filter may leave them, it is skipped.
                    int numPapers = (int) Math.ceil((numMax - numStart + 1) * numCopy / 70f);
                    txtCopyDesc.setText("份，共計 " + numPapers + " 頁");
                }
            }
        });
    }

    /**
     * Removes every non-digit, for example turning "12a3" into "123"; the replacement fires the
     * listener again, and the clean text then matches.
     */
    public void setTextNumeric(TextField tf) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d*")) {
                    tf.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });
    }

    /* 新增身份 */
    public void btnAddQRWho(ActionEvent actionEvent) {
        // A name that is blank after trimming is not sent, but the field is cleared either way.
        // Its length is already capped at 3 by setTextMax.
        String name = txtQRWhoName.getText().trim();
        if (name.length() > 0) {
            Main.speak("addQRWho," + name);
        }
        txtQRWhoName.setText("");
    }

    /* 新增類型 */
    public void btnAddQRType(ActionEvent actionEvent) {
        // Same rule as for identities: a blank name is skipped, and the field is always cleared.
        String name = txtQRTypeName.getText().trim();
        if (name.length() > 0) {
            Main.speak("addQRType," + name);
        }
        txtQRTypeName.setText("");
    }

    /**
     * Static, so it can run without a controller reference; it finds both combo boxes in the
     * "printQRCode" stage. Each list that is flagged is rebuilt from the non-hidden entries and
     * gets its last entry selected.
     */
    public static void refreshQRData(boolean selectLastQRWho, boolean selectLastQRType) {
        ComboBox lstQRWhos = (ComboBox) portal.stages.get("printQRCode").getScene().lookup("#lstQRWhos");
        ComboBox lstQRTypes = (ComboBox) portal.stages.get("printQRCode").getScene().lookup("#lstQRTypes");
        if (selectLastQRWho) {
            lstQRWhos.getItems().clear();
            lstQRWhos.getItems().addAll(Main.qrWhos.stream().filter(qrWho -> !qrWho.isHidden()).collect(Collectors.toList()));
            lstQRWhos.getSelectionModel().select(lstQRWhos.getItems().size() - 1);
        }
        if (selectLastQRType) {
            lstQRTypes.getItems().clear();
            lstQRTypes.getItems().addAll(Main.qrTypes.stream().filter(qrType -> !qrType.isHidden()).collect(Collectors.toList()));
            lstQRTypes.getSelectionModel().select(lstQRTypes.getItems().size() - 1);
        }
    }

    /**
     * Deletion only hides the entry locally and sends its index; after the rebuild, the hidden
     * entry is filtered out of the combo box.
     */
    public void btnDelQRWhoAction(ActionEvent actionEvent) {
        QRWho qrWho = (QRWho) lstQRWhos.getSelectionModel().getSelectedItem();
        if (qrWho != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setContentText("您確定要刪除" + qrWho.getName() + "?");
            alert.setTitle("確定刪除");
            alert.setHeaderText(null);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                qrWho.setHidden(true);
                Main.speak("delQRWho," + qrWho.getIndex());
                refreshQRData(true, false);
            }
        }
    }

    public void btnDelQRTypeAction(ActionEvent actionEvent) {
        QRType qrType = (QRType) lstQRTypes.getSelectionModel().getSelectedItem();
        if (qrType != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setContentText("您確定要刪除" + qrType.getName() + "?");
            alert.setTitle("確定刪除");
            alert.setHeaderText(null);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                qrType.setHidden(true);
                Main.speak("delQRType," + qrType.getIndex());
                refreshQRData(false, true);
            }
        }
    }

    public void btnPrintAction(ActionEvent actionEvent) {
        // All three number fields must be filled, an identity and a type must be chosen, copies
        // must be above 0, and the printer name must be neither empty nor "未設定"; either failure
        // shows the same message.
        if (!txtCopy.getText().trim().equalsIgnoreCase("") && !txtStart.getText().isEmpty() && !txtMax.getText().isEmpty()) {
            QRWho who = (QRWho) lstQRWhos.getSelectionModel().getSelectedItem();
            QRType type = (QRType) lstQRTypes.getSelectionModel().getSelectedItem();
            int numCopy = Integer.valueOf(txtCopy.getText());
            String printerName = (String) lstPrinter.getSelectionModel().getSelectedItem();
            if (who != null && type != null && numCopy > 0 && printerName != null && !printerName.equalsIgnoreCase("") && !printerName.equalsIgnoreCase("未設定")) {
                btnPrint.setDisable(true);
                btnPrint.setText("列印中");
                // 排程列印程序
                new Timer().schedule(
                        new TimerTask() {
                            public void run() {
                                // Copies repeat the whole range rather than each number: start 1,
                                // max 3, 2 copies gives 1,2,3,1,2,3. If start exceeds max, the
                                // list is empty and nothing prints.
                                List<Integer> allNums = new ArrayList<>();
                                int numStart = Integer.parseInt(txtStart.getText());
                                int numEnd = Integer.parseInt(txtMax.getText());
                                for (int r = 0; r < numCopy; r++) {
                                    for (int i = numStart; i <= numEnd; i++) {
                                        allNums.add(i);
                                    }
                                }

                                // Pages take 70 numbers each, and the last page takes the
                                // remainder: 150 numbers give 70, 70 and 10. The remainder branch
                                // runs only when fewer than 70 remain, so it never yields 0.
                                for (int last = 0, countInThisPage; last < allNums.size(); last += countInThisPage) {
                                    countInThisPage = 70;
                                    if (last + 70 > allNums.size()) {
                                        countInThisPage = allNums.size() % 70;
                                    }
                                    List<Integer> pageNums = new ArrayList<>();
                                    for (int i = last; i < last + countInThisPage; i++) {
                                        pageNums.add(allNums.get(i));
                                    }
                                    // The encoded prefix is the account, the identity index and
                                    // the type index, separated by commas; printAction appends
                                    // each number to it.
                                    printAction(Main.strAccount + "," + who.getIndex() + "," + type.getIndex() + ",", who.getName(), type.getName(), printerName, pageNums);
                                }
                            }
                        }, 500
                );
                // 排程復原
                new Timer().schedule(
                        new TimerTask() {
                            public void run() {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        btnPrint.setDisable(false);
                                        btnPrint.setText("列印貼紙");
                                    }
                                });
                            }
                        }, 3000L
                );
            } else {
                Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
            }
        } else {
            Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
        }
    }

    public void printAction(String data, String who, String type, String printerName, List<Integer> nums) {
        int pw = 2480;
        int ph = 3508;
        int dpi = 300;

        double qrSizeCM = 2;
        // A 2 cm code at 300 dpi gives 2 / 2.54 * 300 = 236.2, truncated to 236 pixels.
        int size = (int) (qrSizeCM / 2.54 * dpi);

        int cw = (int) PrintQR.cmsToPixel(20, dpi);
        int ch = (int) PrintQR.cmsToPixel(28.4, dpi) + 7;

        // The canvas size comes from cw and ch, replacing the initial pixel values.
        pw = cw;
        ph = ch;

        // 5 columns times 14 rows gives 70 cells, matching the 70 numbers per page in
        // btnPrintAction.
        int col = 5;
        int row = 14;

        // The file is written under the 暫存 directory. If rendering
        // fails, the exception is only logged and printing still tries to load this path.
        String filePath = Main.dir + "/暫存/" + Main.newFilename() + ".jpg";
        String fileType = "jpg";
        File myFile = new File(filePath);

        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            // A 1-bit image holds only black and white, so the whole page is painted white first,
            // and drawing then uses black with antialiasing off.
            BufferedImage image = new BufferedImage(pw, ph, BufferedImage.TYPE_BYTE_BINARY);
            image.createGraphics();

            Graphics2D graphics = (Graphics2D) image.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, pw, ph);
            graphics.setColor(Color.BLACK);

            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);

            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

            int p = 1;

            for (Integer v : nums) {
                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                BitMatrix byteMatrix = qrCodeWriter.encode(data + v, BarcodeFormat.QR_CODE,
                        size, size, hintMap);

                int matrixWidth = byteMatrix.getWidth();

                // p is the 1-based cell number: p 7 gives column 1 and row 1. x centres the code
                // in its cell and then moves it 60 pixels left, leaving room for the text on its
                // right.
                int ix = (p - 1) % col;
                int iy = (int) Math.floor((p - 1) / col);
                int x = ix * (cw / col) + (cw / col / 2) - (size / 2) - 60;
                int y = iy * (ch / row) + (ch / row / 2) - (size / 2);

                // Paints each set module of the matrix as one pixel; the matrix is as wide as
                // QRCodeWriter produced for the requested size.
                for (int i = 0; i < matrixWidth; i++) {
                    for (int j = 0; j < matrixWidth; j++) {
                        if (byteMatrix.get(i, j)) {
                            graphics.fillRect(i + x, j + y, 1, 1);
                        }
                    }
                }

                graphics.setFont(new Font("DFKai-SB", Font.BOLD, 50));
                // The identity name goes to the right of the code, above its centre, and the
                // number below it.
                graphics.drawString(who, x + size / 2 + 93, y + size / 2 - 30);
                graphics.drawString(String.valueOf(v), x + size / 2 + 93, y + size / 2 + 70);

                String typeStr = "";
                // The type is drawn one character at a time in a column left of the code, with
                // each offset times 4: two characters sit at -48 and +48; three sit at -48, 0 and
                // +48. Any other length gets offset 0 for every character.
                for (int si = 0; si < type.length(); si++) {
                    String w = type.substring(si, si + 1);
                    int yDis = 0;
                    if (type.length() == 2) {
                        if (si == 0) {
                            yDis = -12;
                        } else {
                            yDis = 12;
                        }
                    } else if (type.length() == 3) {
                        if (si == 0) {
                            yDis = -12;
                        } else if (si == 2) {
                            yDis = 12;
                        }
                    }
                    graphics.drawString(w, x - 50, y + size / 2 + 22 + yDis * 4);
                }
                p++;
            }

            // If encoding or writing fails, the exception is only printed, and printing below
            // still uses filePath.
            ImageIO.write(image, fileType, myFile);

        } catch (WriterException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The paper is 21 by 29.7 cm converted to pixels at 300 dpi; MediaPrintableArea gets the
        // same size divided back by dpi, in inches, so the whole sheet is printable.
        double width = PrintQR.cmsToPixel(21, dpi);
        double height = PrintQR.cmsToPixel(29.7, dpi);

        PrintService printService = PrintQR.findPrintService(printerName);
        PrintQR p = new PrintQR();
        p.setFilepath(filePath);

        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat pageFormat = job.defaultPage();
        Paper paper = pageFormat.getPaper();
        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width, height);

        pageFormat.setPaper(paper);
        pageFormat.setOrientation(PageFormat.PORTRAIT);

        HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        attr.add(new MediaPrintableArea(0, 0, (float) width / (float) dpi, (float) height / (float) dpi, Size2DSyntax.INCH));
        attr.add(MediaSizeName.ISO_A4);

        // If the printer cannot be set, a message is shown and the page is dropped; the caller's
        // loop still goes on to the next page.
        try {
            job.setPrintService(printService);
        } catch (PrinterException e) {
            e.printStackTrace();
            Main.showMsg("列印失敗", "請先設定一台印表機", 2);
            return;
        }
        job.setPrintable(p);

        try {
            // A failed print job only shows a message; the JPEG remains in the 暫存 folder.
            job.print(attr);
        } catch (PrinterException e) {
            Main.showMsg("列印失敗", "請檢查文件是否已列印，或手動列印。", 2);
        }
    }
}
