/*
 * A JavaFX controller for a document-viewing window that shows one page image, lets the user crop,
 * rotate, stamp text or a QR label onto it, undo edits, print it, save it, and forward it to a
 * "boss" contact. The page tables (lstDocs1..3) mirror Main.pDocumentLists entries 1, 2 and 3, and
 * each boss gets a generated tab whose table mirrors that boss's list in Main.rDocumentLists. Each
 * committed edit is written as a numbered step TIFF that the undo button reads back, so
 * editImgSteps and those files must stay in step. The static helpers reach the on-screen nodes
 * through portal.stages.get("DocViewer") and a scene lookup by id, so they only work while that
 * stage exists. A java.util.Timer can reload the page tables on a fixed period, and every table
 * update it triggers is pushed onto the FX thread.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Friend;
import cc.evnolia.bean.NoteStamp;
import cc.evnolia.bean.PDocument;
import cc.evnolia.bean.RDocument;
import cc.evnolia.tool.PrintTiff;
import cc.evnolia.tool.S3Tool;
import cc.evnolia.tool.StyleChangingRowFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.transform.Transform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.filechooser.FileSystemView;

/**
 * Instance members are bound to the window's controls, while the static fields and methods carry
 * state that the static image helpers also read and write.
 */
public class DocViewer {
    /**
     * Shared by every instance; it is cancelled whenever the interval text changes, the window
     * closes or auto-refresh is unchecked, so at most one schedule is meant to run.
     */
    public static Timer autoRefreshTimer;
    /**
     * Number of the newest step file written under the 暫存 folder (step1.tiff, step2.tiff, ...); 0
     * means none yet, and undo only steps back while it is above 1.
     */
    public static int editImgSteps = 0;
    /**
     * While true, any scroll or viewport change snaps both scroll bars back to the middle; a fresh
     * load sets it, and any mouse press, drag or release on the image clears it.
     */
    private static boolean shouldCenterImg = false;
    public ScrollPane documentScroller;
    public ImageView imgViewer;
    public Button btnCut;
    public Rectangle dragBox;
    public Button btnCutReback;
    public Button btnPasNote;
    public Label noteStampsLabel;
    public AnchorPane imgviewerPane;
    public Button btnNote;
    public TableView lstNoteStamps;
    public TextArea txtNoteContent;
    public Slider txtNoteSize;
    public CheckBox noteBorder;
    public HBox btnGroup1;
    public VBox btnGroup2;
    public StackPane zoomPane;
    public Group group;
    public TabPane tabBosses;
    public Button btnCreateQRCode;
    public Button btnSentTo;
    public VBox boxDocLists;
    public VBox friendsList;
    public TableView lstDocs1;
    public TableView lstDocs2;
    public TableView lstDocs3;
    public TableColumn lstDocs1Label;
    public TableColumn lstDocs1Page;
    public TableColumn lstDocs2Label;
    public TableColumn lstDocs2Page;
    public TableColumn lstDocs3Label;
    public TableColumn lstDocs3Page;
    /**
     * Boss friend id (the tab id) mapped to that tab's table; its items are a separate copy of
     * Main.rDocumentLists for that id, so every change must be applied to both lists at the same
     * index.
     */
    public Map<String, TableView> rDocTables;
    public Button btnSkip;
    /**
     * Text recorded as the source of a forwarded page, e.g. "Invoice- P3" for a PDocument labelled
     * "Invoice" on page 3; an opened local file sets it to "".
     */
    public static String docLabel;
    public TextField txtRDPage;
    public Button btnSetBlank;
    public Button btnClearNoteStampTxt;
    public ImageView qrImg;
    public CheckBox chkAutoRefresh;
    public TextField txtAutoRefreshTimer;
    public Button btnEndPastNote;

    /**
     * Crop start point in the image view's own coordinates, taken on mouse press and normalised to
     * the top-left corner on release.
     */
    int touchx, touchy;
    /**
     * Crop start point in scene coordinates, used only to draw the dragBox rubber band.
     */
    double boxx, boxy;
    /**
     * Static, so the last chosen stamp size carries over to the next window that initialize()
     * builds.
     */
    static int fontSize = 20;

    /**
     * Custom clipboard format used only to mark a drag that starts from a page table row.
     */
    public static DataFormat dataFormat = new DataFormat("mypdata");

    /**
     * canAutoIncreasePage is true only after a row of lstDocs1 is pressed, and makes sending
     * advance to the next row and page; thisIsBlank marks the next send as a blank page.
     */
    public boolean canAutoIncreasePage = false, thisIsBlank = false;

    /**
     * Auto-refresh interval in seconds, kept between 0 and 999 by the three-digit limit on its
     * text field.
     */
    static int autoRefresh = 10;

    /**
     * Does nothing when the label is already showing or no image is loaded; otherwise it places
     * the label's top-left corner at the middle of the image, e.g. a 620x877 image at layout (0,0)
     * puts it at (310, 438.5).
     */
    public void showNoteStampsLabel() {
        if (noteStampsLabel.isVisible() || imgViewer.getImage() == null) return;
        noteStampsLabel.setVisible(true);
        noteStampsLabel.setLayoutX(imgViewer.getLayoutX() + imgViewer.getImage().getWidth() / 2);
        noteStampsLabel.setLayoutY(imgViewer.getLayoutY() + imgViewer.getImage().getHeight() / 2);
    }

    /**
     * Records the current image as the next undo step; the counter is raised first, so the first
     * call after a load writes step1.tiff.
     */
    public static void saveStepImgs() {
        editImgSteps++;
        File file = new File(Main.dir + "/暫存/step" + editImgSteps + ".tiff");
        saveImgViewer(file);

        // The button is only enabled once there are two or more steps, i.e. once at least one edit
        // exists beyond the loaded image.
        if (editImgSteps > 1) {
            Stage s = portal.stages.get("DocViewer");
            Button btnEndPastNote = (Button) s.getScene().lookup("#btnEndPastNote");
            btnEndPastNote.setDisable(false);
        }
    }

    /**
     * Loads an image file into the viewer, scales the zoom group so the page fits the window, and
     * restarts undo history at step 1; a missing file just clears the view.
     */
    public static void loadImage(File f) throws IOException {
        Stage s = portal.stages.get("DocViewer");
        ImageView imgViewer = (ImageView) s.getScene().lookup("#imgViewer");
        if (f.exists()) {
            shouldCenterImg = true; // 新載入的圖要置中
            BufferedImage bi = null;
            bi = ImageIO.read(f);
            WritableImage wr = null;
            if (bi != null) {
                // The AWT image is copied pixel by pixel into a JavaFX WritableImage through
                // getRGB/setArgb, which also turns any source format into plain ARGB.
                wr = new WritableImage(bi.getWidth(), bi.getHeight());
                PixelWriter pw = wr.getPixelWriter();
                for (int x = 0; x < bi.getWidth(); x++)
                    for (int y = 0; y < bi.getHeight(); y++)
                        pw.setArgb(x, y, bi.getRGB(x, y));
                pw = null;
            }
            imgViewer.setImage(wr);
            imgViewer.setFitWidth(wr.getWidth());
            imgViewer.setFitHeight(wr.getHeight());

            Group group = (Group) s.getScene().lookup("#group");
            // The fit leaves 250 px of width and 100 px of height for the surrounding controls;
            // e.g. a 1200x900 stage and a 2480x3508 scan give xRate 950/2480 ≈ 0.383 and yRate
            // 800/3508 ≈ 0.228, so the smaller 0.228 is used.
            double xRate = (float) ((s.getWidth() - 250) / wr.getWidth());
            double yRate = (float) ((s.getHeight() - 100) / wr.getHeight());
            double rate = yRate;
            if (xRate < yRate) {
                rate = xRate;
            }
            // Pages are never enlarged past 100 % by the fit, matching the zoom handlers that also
            // cap the scale at 1.
            if(rate > 1) {
                rate = 1;
            }
            group.setScaleX(rate);
            group.setScaleY(rate);
            // Resetting before saving makes the loaded page step1, which undo treats as its floor.
            editImgSteps = 0;
            saveStepImgs();

            wr = null;
            bi.flush();
            bi = null;
            System.gc();
        } else {
            imgViewer.setImage(null);
        }
    }

    /**
     * Selects the row under a drag, re-evaluates whether Skip is allowed, and moves focus to the
     * table so the selection shows as active.
     */
    private void setSelection(final TableView table, final IndexedCell cell) {
        table.getSelectionModel().select(cell.getIndex());
        btnSkip.setDisable(table.getSelectionModel().getSelectedItems().size()==0);
        table.requestFocus();
    }

    /**
     * The stamp list: stored templates first, then the built-in symbols, numbered on after the
     * highest stored order (deleted stamps leave gaps). The hidden order column keeps that
     * sequence when sorting.
     */
    static List<NoteStamp> noteStampItems() {
        List<NoteStamp> theNoteStamps = new ArrayList<>(Main.noteStamps);
        String[] words = {"★", "□", "●", "○", "✔", "✖", "↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        // Numbering starts one past the highest stored order; e.g. stored orders 0, 2 and 5 give i
        // = 6, so the fourteen symbols get orders 6 to 19.
        int i = 0;
        for (NoteStamp n : Main.noteStamps) {
            i = Math.max(i, n.getOrder() + 1);
        }
        for (String w : words) {
            NoteStamp n = new NoteStamp();
            n.setContent(w);
            n.setOrder(i);
            theNoteStamps.add(n);
            i++;
        }
        return theNoteStamps;
    }

    /**
     * Called once by the FXML loader after the fields are injected; it wires every listener, fills
     * the page tables, builds one tab per boss and removes controls that the settings turn off.
     */
    public void initialize() {
        // One-element arrays let the drag lambdas below share and update start and offset values
        // that a plain local variable could not hold.
        double[] startDragX = new double[]{0.0};
        double[] startDragY = new double[]{0.0};
        double[] oldX = new double[]{0.0};
        double[] oldY = new double[]{0.0};

        editImgSteps = 0;
        btnSkip.setDisable(true);

        txtAutoRefreshTimer.setText(String.valueOf(autoRefresh));

        // Any edit to the interval stops the running timer; setting the field's own text re-enters
        // this listener, so the final pass sees the cleaned value.
        txtAutoRefreshTimer.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {

                if(autoRefreshTimer != null) {
                    autoRefreshTimer.cancel();
                    autoRefreshTimer = null;
                }

                // Non-digits are stripped, e.g. "1a5" becomes "15".
                if (!newValue.matches("\\d*")) {
                    txtAutoRefreshTimer.setText(newValue.replaceAll("[^\\d]", ""));
                }

                // Keeps at most three digits, so "12345" becomes "123" and the interval can never
                // exceed 999 seconds.
                if (txtAutoRefreshTimer.getText().length() > 3) {
                    String s = txtAutoRefreshTimer.getText().substring(0, 3);
                    txtAutoRefreshTimer.setText(s);
                }

                // 空白視為 0
                String text = txtAutoRefreshTimer.getText();
                autoRefresh = text.isEmpty() ? 0 : Integer.parseInt(text);

                // The box is unchecked so that the user must re-check it to start a timer with the
                // new interval.
                chkAutoRefresh.setSelected(false);
            }
        });

        // The page box accepts only digits and at most three of them; empty stays allowed and
        // means "send the daily summary" in btnSentToAction.
        txtRDPage.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {

                if (!newValue.matches("\\d*")) {
                    txtRDPage.setText(newValue.replaceAll("[^\\d]", ""));
                }

                if (txtRDPage.getText().length() > 3) {
                    String s = txtRDPage.getText().substring(0, 3);
                    txtRDPage.setText(s);
                }
            }
        });

        // PDocument
        lstDocs1.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE);
        lstDocs1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        lstDocs1Label.setCellValueFactory(new PropertyValueFactory<PDocument, String>("label"));
        lstDocs1Page.setCellValueFactory(new PropertyValueFactory<PDocument, Integer>("page"));

        // One row factory is shared by all three page tables, and each row it builds works on
        // whichever table created it, via the tableView argument.
        StyleChangingRowFactory<PDocument> rowFactory = new StyleChangingRowFactory<>(
                "highlightedRow", new Callback<TableView<PDocument>, TableRow<PDocument>>() {
            @Override
            public TableRow<PDocument> call(final TableView<PDocument> tableView) {
                final TableRow<PDocument> row = new TableRow<PDocument>() {
                    @Override
                    protected void updateItem(PDocument item, boolean empty) {
                        super.updateItem(item, empty);
                    }
                };
                // Registered as a filter so the press is handled before the row's own selection
                // logic; only primary-button presses on a row that holds an item load a page.
                row.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        final int index = row.getIndex();
                        if (event.isPrimaryButtonDown()) {
                            if (index >= 0 && index < tableView.getItems().size()) {
                                // Only pages picked from lstDocs1 allow the send to move on to the
                                // next row and page number automatically.
                                canAutoIncreasePage = (tableView == lstDocs1);

                                // With an empty page box the next page number is the selected
                                // boss's record count plus one, e.g. 7 records suggest page 8.
                                if (txtRDPage.getText().length() == 0) {
                                    String fid = tabBosses.getSelectionModel().getSelectedItem().getId();
                                    txtRDPage.setText(String.valueOf(Main.rDocumentLists.get(fid).size() + 1));
                                }

                                tableView.getSelectionModel().select(index);

                                PDocument p = tableView.getSelectionModel().getSelectedItem();
                                File f = new File(Main.dir + "/雲端/" + p.getFilename());
                                try {
                                    Main.viewFilename = f.getPath();
                                    // docLabel is built before loading so it can label the record
                                    // later; e.g. label "Invoice", page 3 gives "Invoice- P3".
                                    docLabel = p.getLabel() + "- P" + p.getPage();
                                    loadImage(f);

                                    portal.stages.get("DocViewer").setTitle("檢視文件 - " + docLabel);
                                } catch (IOException e) {
                                    Main.log.error("error:", e);
                                }

                                // Consuming stops the row's default press handling, which is why
                                // the row is selected by hand just above.
                                event.consume();
                            }

                            // Skip is enabled whenever the table has any selection, including
                            // presses outside the item range.
                            btnSkip.setDisable(tableView.getSelectionModel().getSelectedItems().size() == 0);
                        }
                        tableView.requestFocus();
                    }
                });

                // Dragging across rows selects each row the drag enters.
                row.setOnDragEntered(new EventHandler<DragEvent>() {
                    @Override
                    public void handle(DragEvent dragEvent) {
                        DocViewer.this.setSelection(tableView, row);
                    }
                });

                // A COPY drag starts from the table so the rows it passes over get DragEntered
                // events; the clipboard only carries a marker string.
                row.setOnDragDetected(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        Dragboard db = row.getTableView().startDragAndDrop(
                                TransferMode.COPY);
                        ClipboardContent content = new ClipboardContent();
                        content.put(dataFormat, "XData");
                        db.setContent(content);
                        DocViewer.this.setSelection(tableView, row);
                        event.consume();
                    }
                });

                // A plain click narrows a multi-row selection to the clicked row and makes the
                // next send a normal page; Ctrl or Shift clicks keep the extended selection.
                row.setOnMouseClicked(event -> {
                    if (!row.isEmpty() && !event.isControlDown() && !event.isShiftDown()) {
                        tableView.getSelectionModel().clearSelection();
                        tableView.getSelectionModel().select(row.getIndex());
                        thisIsBlank = false;
                    }
                });
                return row;
            }
        });
        // lstDocs2 and lstDocs3 keep the default single selection; only lstDocs1 was set to
        // MULTIPLE, which Skip relies on.
        lstDocs1.setRowFactory(rowFactory);
        lstDocs2.setRowFactory(rowFactory);
        lstDocs3.setRowFactory(rowFactory);

        // FXCollections.observableArrayList(collection) copies the list, so table items and
        // Main.pDocumentLists are separate and must be updated together.
        if (Main.pDocumentLists.get(1) != null)
            lstDocs1.setItems(FXCollections
                    .observableArrayList(Main.pDocumentLists.get(1)));

        lstDocs2.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        lstDocs2Label.setCellValueFactory(new PropertyValueFactory<PDocument, String>("label"));
        lstDocs2Page.setCellValueFactory(new PropertyValueFactory<PDocument, Integer>("page"));

        if (Main.pDocumentLists.get(2) != null)
            lstDocs2.setItems(FXCollections
                    .observableArrayList(Main.pDocumentLists.get(2)));

        lstDocs3.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        lstDocs3Label.setCellValueFactory(new PropertyValueFactory<PDocument, String>("label"));
        lstDocs3Page.setCellValueFactory(new PropertyValueFactory<PDocument, Integer>("page"));

        if (Main.pDocumentLists.get(3) != null)
            lstDocs3.setItems(FXCollections
                    .observableArrayList(Main.pDocumentLists.get(3)));

        // Rebuilt on each initialize, and filled below with one entry per boss friend.
        rDocTables = new HashMap<>();
        boolean hasBoss = false;
        // Every friend marked as boss gets a tab holding a summary button and a table of the pages
        // already forwarded to them.
        for (Friend f : Main.friends.values()) {
            if (f.isBoss()) {
                hasBoss = true;

                // 每個王建立一個分頁
                String bossName = f.getNickname() + (f.getBossCode() != null ? "(" + f.getBossCode() + ")" : "");
                Tab tab = new Tab();
                tab.setText(bossName);
                VBox vbox = new VBox();
                Button btn = new Button();
                btn.setText("傳送今日結果給" + bossName);
                // Builds the day's summary as an unsaved note on a blank sheet; the user still
                // pastes and sends it.
                btn.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        // A 630x891 white 1-bit sheet replaces whatever page is shown.
                        BufferedImage bi = new BufferedImage(630, 891, BufferedImage.TYPE_BYTE_BINARY);
                        Graphics2D graphics = bi.createGraphics();
                        graphics.setBackground(java.awt.Color.WHITE);
                        graphics.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                        WritableImage newImage = SwingFXUtils.toFXImage(bi, null);
                        imgViewer.setImage(newImage);
                        imgViewer.setFitWidth(newImage.getWidth());
                        imgViewer.setFitHeight(newImage.getHeight());

                        noteBorder.setSelected(true);
                        txtNoteSize.setValue(24);


                        // Counters start at 1 so the modulo checks insert a line break after every
                        // fifth repeat entry and every tenth blank entry.
                        int repeatNum = 1, blankNum = 1;
                        StringBuilder repeatStr = new StringBuilder(""), blankStr = new StringBuilder("");


                        // Creates and stores an empty list when the boss has no records yet, so
                        // the count below is 0 rather than failing.
                        if (Main.rDocumentLists.get(f.getIdStr()) == null) {
                            Main.rDocumentLists.put(f.getIdStr(), new ArrayList<>());
                        }
                        Iterator<RDocument> rIterator = Main.rDocumentLists.get(f.getIdStr()).iterator();
                        while (rIterator.hasNext()) {
                            RDocument rd = rIterator.next();
                            if (rd.isRepeat()) {
                                // Each repeat adds an entry such as "P3x2 ," for page 3 sent
                                // twice.
                                repeatStr.append("P" + rd.getPage()).append("x").append(rd.getRepeatTimes()).append(" ,");
                                if (repeatNum % 5 == 0) repeatStr.append("\n      ");
                                repeatNum++;
                            }
                            if (rd.isBlank()) {
                                blankStr.append("P" + rd.getPage()).append(" ,");
                                if (blankNum % 10 == 0) blankStr.append("\n      ");
                                blankNum++;
                            }
                        }
                        // Only the last comma is removed, so "P3x1 ,P7x2 ," becomes "P3x1 ,P7x2 "
                        // with its trailing space kept.
                        if (repeatStr.length() > 0) {
                            repeatStr.deleteCharAt(repeatStr.lastIndexOf(","));
                        }
                        if (blankStr.length() > 0) {
                            blankStr.deleteCharAt(blankStr.lastIndexOf(","));
                        }

                        // Setting txtNoteContent fires its listener, which shows the note label
                        // with this text.
                        String resultStr = bossName + "\n\n本日共 " + Main.rDocumentLists.get(f.getIdStr()).size() +
                                "張\n\n重傳: " + repeatStr.toString() + "\n\n空單: " + blankStr.toString();
                        txtNoteContent.setText(resultStr);

                        // Deferred until after layout so the label's width reflects the new text;
                        // it is centred across the 630 px sheet and set 100 px below the image
                        // top.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                noteStampsLabel.setLayoutX(imgViewer.getLayoutX() + (630 - noteStampsLabel.getWidth()) / 2);
                                noteStampsLabel.setLayoutY(imgViewer.getLayoutY() + 100);
                            }
                        });

                        repeatStr = null;
                        blankStr = null;
                        bi.flush();
                        bi = null;
                        graphics.dispose();
                        graphics = null;
                        newImage = null;
                        System.gc();

                        // Emptying the page box makes the next send count as the daily summary,
                        // not as a page.
                        txtRDPage.setText("");
                    }
                });

                vbox.getChildren().add(btn);

                // A missing list is only replaced locally here; unlike the summary button, nothing
                // is stored in Main.rDocumentLists.
                List<RDocument> ds = Main.rDocumentLists.get(f.getIdStr());
                if (ds == null) {
                    ds = new ArrayList<>();
                }
                // A copy of the records; sends update Main.rDocumentLists and these items at the
                // same index.
                ObservableList<RDocument> docs = FXCollections.observableArrayList(ds);

                TableView<RDocument> listView = new TableView<>();
                listView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                TableColumn pageCol = new TableColumn("轉傳頁");
                pageCol.setSortable(false);
                pageCol.setStyle("-fx-padding: 0 0 0 20;");
                pageCol.setCellValueFactory(new PropertyValueFactory<RDocument, String>("label"));
                TableColumn[] cols = {pageCol};
                listView.getColumns().addAll(cols);
                listView.setItems(docs);

                // Clicking a forwarded record reloads its file, puts its page in the page box and
                // sets up a possible re-send of that page.
                listView.setRowFactory(tv -> {
                    TableRow<RDocument> row = new TableRow<RDocument>();
                    row.setOnMouseClicked(event -> {
                        if (!row.isEmpty()) {
                            // Re-sends from this table never advance to the next row or page.
                            canAutoIncreasePage = false;
                            RDocument d = row.getItem();
                            // A record that is already blank cannot be marked blank again.
                            btnSetBlank.setDisable(d.isBlank());
                            txtRDPage.setText(String.valueOf(d.getPage()));
                            Main.selectFilename = d.getFilename();
                            Main.viewFilename = Main.dir + "/雲端/" + Main.selectFilename;
                            try {
                                loadImage(new File(Main.viewFilename));
                                docLabel = d.getFrom();
                                portal.stages.get("DocViewer").setTitle("檢視文件 - " + docLabel);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            thisIsBlank = false;
                        }
                    });
                    return row;
                });

                VBox.setVgrow(listView, Priority.ALWAYS);

                vbox.setPadding(new Insets(5, 0, 5, 0));
                vbox.setSpacing(10);
                vbox.getChildren().add(listView);

                vbox.setAlignment(Pos.TOP_CENTER);
                tab.setContent(vbox);
                // The tab id is the friend id, which is the key for rDocTables,
                // Main.rDocumentLists and Main.friends in later lookups.
                tab.setId(f.getIdStr());
                tabBosses.getTabs().add(tab);
                rDocTables.put(f.getIdStr(), listView);
            }
        }

        // The first boss tab starts selected; with 12 records the page box shows 13.
        if (hasBoss) {
            btnSentTo.setText("給 " + tabBosses.getTabs().get(0).getText());
            txtRDPage.setText(String.valueOf(rDocTables.get(tabBosses.getTabs().get(0).getId()).getItems().size() + 1));
        }

        // Turning the forwarding feature off removes its controls from their parents; the fields
        // stay set, so the code that still touches them does not fail.
        if (!Main.setting.isShowRedirectToFriend()) {
            ((Pane) btnSentTo.getParent()).getChildren().remove(btnSentTo);
            ((Pane) btnCreateQRCode.getParent()).getChildren().remove(btnCreateQRCode);
            ((Pane) tabBosses.getParent()).getChildren().remove(tabBosses);
            ((Pane) btnSetBlank.getParent()).getChildren().remove(btnSetBlank);
            ((Pane) boxDocLists.getParent()).getChildren().remove(boxDocLists);
            ((Pane) friendsList.getParent()).getChildren().remove(friendsList);
        }

        if (!Main.setting.isShowLabelingTool()) {
            ((Pane) btnGroup2.getParent()).getChildren().remove(btnGroup2);
        }

        // Switching boss updates the send button text and suggests that boss's record count plus
        // one as the page.
        tabBosses.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<Tab>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Tab> ov,
                            Tab oldTab, Tab newTab) {
                        btnSentTo.setText("給 " + newTab.getText());
                        txtRDPage.setText(String.valueOf(rDocTables.get(newTab.getId()).getItems().size() + 1));
                    }
                });

        // The floating note label starts hidden at the origin, in red with a 5 px red rounded
        // border, at the stored font size.
        noteStampsLabel.setVisible(false);
        noteStampsLabel.setFont(new Font("DFKai-sb", fontSize));
        noteStampsLabel.setStyle("-fx-font-weight: bold");
        noteStampsLabel.getStyleClass().clear();
        noteStampsLabel.getStyleClass().add("noteStampsBLabel");
        noteStampsLabel.setLayoutX(0);
        noteStampsLabel.setLayoutY(0);
        noteStampsLabel.setStyle("-fx-font-size:" + Math.round(fontSize) + "px");
        noteStampsLabel.setBorder(new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, new CornerRadii(5), new BorderWidths(5))));

        // Double-clicking the note commits it into the image, the same as the paste button.
        noteStampsLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        btnPasNoteAction(null);
                    }
                }
            }
        });

        // The press position is divided by the group's scale so that moves are measured in
        // unscaled image units.
        noteStampsLabel.setOnMousePressed(event -> {
            startDragX[0] = event.getSceneX() / group.getScaleX();
            startDragY[0] = event.getSceneY() / group.getScaleY();
            oldX[0] = noteStampsLabel.getLayoutX();
            oldY[0] = noteStampsLabel.getLayoutY();
            event.consume();
        });

        // At group scale 0.5, dragging 10 scene pixels down moves the label 20 layout units down,
        // so the label stays under the pointer.
        noteStampsLabel.setOnMouseDragged(event -> {
            noteStampsLabel.setLayoutX(-event.getSceneX() / group.getScaleX() + startDragX[0] + oldX[0]);
            noteStampsLabel.setLayoutY(event.getSceneY() / group.getScaleY() - startDragY[0] + oldY[0]);
            event.consume();
        });

        // The QR overlay uses the same double-click commit and the same scale-corrected drag as
        // the note label.
        qrImg.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        btnPasNoteAction(null);
                    }
                }
            }
        });

        qrImg.setOnMousePressed(event -> {
            startDragX[0] = event.getSceneX() / group.getScaleX();
            startDragY[0] = event.getSceneY() / group.getScaleY();
            oldX[0] = qrImg.getLayoutX();
            oldY[0] = qrImg.getLayoutY();
            event.consume();
        });

        qrImg.setOnMouseDragged(event -> {
            qrImg.setLayoutX(-event.getSceneX() / group.getScaleX() + startDragX[0] + oldX[0]);
            qrImg.setLayoutY(event.getSceneY() / group.getScaleY() - startDragY[0] + oldY[0]);
            event.consume();
        });

        // In cut mode (scroller not pannable) a press starts a zero-size rubber band; outside cut
        // mode the press is left to the scroller for panning.
        imgViewer.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                shouldCenterImg = false;
                if (!documentScroller.isPannable()) {
                    touchx = (int) event.getX();
                    touchy = (int) event.getY();
                    dragBox.setX(event.getSceneX());
                    dragBox.setY(event.getSceneY());

                    boxx = event.getSceneX();
                    boxy = event.getSceneY();

                    dragBox.setWidth(0);
                    dragBox.setHeight(0);

                    dragBox.setVisible(true);
                    event.consume();
                }
            }
        });
        // The rubber band follows the pointer in any direction: its corner moves when the pointer
        // goes above or left of the start, and its size is the absolute distance.
        imgViewer.addEventHandler(MouseEvent.MOUSE_DRAGGED,
                new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent event) {
                        shouldCenterImg = false;
                        if (!documentScroller.isPannable()) {
                            if (event.getSceneX() < boxx) dragBox.setX(event.getSceneX());
                            if (event.getSceneY() < boxy) dragBox.setY(event.getSceneY());
                            dragBox.setWidth(Math.abs(boxx - event.getSceneX()));
                            dragBox.setHeight(Math.abs(boxy - event.getSceneY()));
                            event.consume();
                        }
                    }
                });
        // On release in cut mode, the dragged rectangle is cut out of the image and becomes the
        // new image.
        imgViewer.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                shouldCenterImg = false;
                if (!documentScroller.isPannable()) {
                    dragBox.setVisible(false);
                    // Dragging from (300,200) back to (100,50) gives w = 200, h = 150, and the
                    // start is moved to (100,50) so it is the top-left corner.
                    int w = (int) Math.abs(touchx - event.getX());
                    int h = (int) Math.abs(touchy - event.getY());
                    if (touchx > event.getX())
                        touchx = (int) event.getX();
                    if (touchy > event.getY())
                        touchy = (int) event.getY();
                    if (touchx < 0)
                        touchx = 0;
                    if (touchy < 0)
                        touchy = 0;
                    // The rectangle is clipped to the image; e.g. x 500 with w 200 on a 620 px
                    // wide image is cut to w 120.
                    if ((touchx + w) > imgViewer.getImage().getWidth()) {
                        w = (int) (imgViewer.getImage().getWidth() - touchx);
                    }
                    if ((touchy + h) > imgViewer.getImage().getHeight())
                        h = (int) (imgViewer.getImage().getHeight() - touchy);
                    // A click without a drag, or a rectangle wholly outside the image, crops
                    // nothing and leaves cut mode on.
                    if (w > 0 && h > 0) {
                        PixelReader reader = imgViewer.getImage()
                                .getPixelReader();

                        // The new image holds a copy of the selected pixels read from the current
                        // image.
                        WritableImage newImage = new WritableImage(
                                reader,
                                touchx,
                                touchy, w,
                                h);
                        imgViewer.setImage(newImage);
                        imgViewer.setFitWidth(newImage.getWidth());
                        imgViewer.setFitHeight(newImage.getHeight());
                        btnCut.setText("裁切區域");
                        documentScroller.setPannable(true);
                        imgViewer.setCursor(Cursor.DEFAULT);
                        // A successful crop leaves cut mode and records the result as a new undo
                        // step.
                        saveStepImgs();
                    }
                    event.consume();
                }
            }
        });

        // NoteStamp
        List<NoteStamp> theNoteStamps = noteStampItems();

        // The visible content column cannot be sorted by the user; the hidden order column is the
        // table's only sort key.
        TableColumn noteContent = new TableColumn("標籤樣版");
        noteContent.setStyle("-fx-alignment: CENTER;");
        TableColumn order = new TableColumn("順序");
        order.setVisible(false);
        noteContent.setCellValueFactory(new PropertyValueFactory<NoteStamp, String>("content"));
        noteContent.setSortable(false);
        order.setCellValueFactory(new PropertyValueFactory<NoteStamp, Integer>("order"));
        order.setSortable(true);
        TableColumn[] nsCols = {noteContent, order};
        lstNoteStamps.getColumns().addAll(nsCols);
        lstNoteStamps.setItems(FXCollections
                .observableArrayList(theNoteStamps));
        // Putting the hidden column in the sort order shows the stamps in order value sequence.
        lstNoteStamps.getSortOrder().add(order);


        // Choosing a stamp shows its text on the note label in red, bordered or not as the
        // checkbox says.
        lstNoteStamps.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        // The first stamp over an empty label is shifted 30 units right and down
                        // from its last spot.
                        if (noteStampsLabel.getText().length() == 0) {
                            noteStampsLabel.setLayoutX(noteStampsLabel.getLayoutX() + 30);
                            noteStampsLabel.setLayoutY(noteStampsLabel.getLayoutY() + 30);
                        }
                        noteStampsLabel.setText(((NoteStamp) newSelection).getContent());
                        showNoteStampsLabel();
                        txtNoteContent.setText(((NoteStamp) newSelection).getContent());
                        noteStampsLabel.setTextFill(Color.RED);
                        if (noteBorder.isSelected()) {
                            noteStampsLabel.setBorder(new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, new CornerRadii(5), new BorderWidths(5))));
                        } else {
                            noteStampsLabel.setBorder(null);
                        }
                    }
                });

        // A second listener on the same selection also copies the stamp's stored border flag and
        // font size into the controls, and noteBorderAction applies that border at once.
        lstNoteStamps.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        NoteStamp n = (NoteStamp) newSelection;
                        txtNoteContent.setText(n.getContent());
                        noteBorder.setSelected(n.hasBorder);
                        noteBorderAction(null);
                        txtNoteSize.setValue(n.fontSize);
                    }
                });

        // Every text change is mirrored onto the note label; an empty label is first moved to the
        // middle of the shown image.
        txtNoteContent.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {

                if (noteStampsLabel.getText().length() == 0) {
                    noteStampsLabel.setLayoutX(imgViewer.getLayoutX() + imgViewer.getFitWidth() / 2);
                    noteStampsLabel.setLayoutY(imgViewer.getLayoutY() + imgViewer.getFitHeight() / 2);
                }

                noteStampsLabel.setText(newValue);
                if (newValue.length() > 0) {
                    showNoteStampsLabel();
                }
                // Paste is only allowed while there is text to paste.
                btnPasNote.setDisable(newValue.length() == 0);
                noteStampsLabel.setTextFill(Color.RED);
                if (noteBorder.isSelected()) {
                    noteStampsLabel.setBorder(new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, new CornerRadii(5), new BorderWidths(5))));
                } else {
                    noteStampsLabel.setBorder(null);
                }
            }
        });

        // The slider starts at the static size left by the last window; while a QR label is
        // showing it resizes the QR instead of the text.
        txtNoteSize.setValue(fontSize);
        txtNoteSize.valueProperty().addListener((obs, oldValue, newValue) -> {

            fontSize = newValue.intValue();
            if (qrImg.getImage() != null && qrImg.isVisible()) {
                // The QR box is 180x220 at size 20 and scales linearly, e.g. size 30 gives
                // 270x330.
                qrImg.setFitWidth(180 * (fontSize / 20f));
                qrImg.setFitHeight(220 * (fontSize / 20f));
            } else {
                noteStampsLabel.setStyle("-fx-font-size:" + Math.round(fontSize) + "px");
            }
        });


        // Each wheel notch scales the group by 1.1 up or 1/1.1 down.
        final double SCALE_DELTA = 1.1;
        zoomPane.setOnScroll(new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                event.consume();
                // Events with no vertical delta, such as a pure horizontal scroll, change nothing.
                if (event.getDeltaY() == 0) {
                    return;
                }
                double scaleFactor = (event.getDeltaY() > 0)
                        ? SCALE_DELTA
                        : 1 / SCALE_DELTA;
                group.setScaleX(group.getScaleX() * scaleFactor);
                group.setScaleY(group.getScaleY() * scaleFactor);
                // Zooming in stops at 100 %, e.g. 0.95 × 1.1 = 1.045 is set back to 1; zooming out
                // has no lower bound.
                if (group.getScaleX() > 1) {
                    group.setScaleX(1);
                    group.setScaleY(1);
                }
                group.requestLayout();
            }
        });

        // Re-centres on every viewport or scroll change while shouldCenterImg is set, so a freshly
        // loaded page stays centred until the user presses on it.
        ChangeListener<Object> changeListener = new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<? extends Object> observable,
                                Object oldValue,
                                Object newValue) {
                if (shouldCenterImg) {
                    documentScroller.setHvalue(.5);
                    documentScroller.setVvalue(.5);
                }
            }
        };

        documentScroller.viewportBoundsProperty().addListener(changeListener);
        documentScroller.hvalueProperty().addListener(changeListener);
        documentScroller.vvalueProperty().addListener(changeListener);
    }

    /**
     * Grows the zoom by 1.1 up to at most 1 and re-centres the view; at scale 1 or above only the
     * re-centring happens.
     */
    public void zoomInAction(ActionEvent actionEvent) {
        if (group.getScaleX() < 1) {
            group.setScaleX(Math.min(1, group.getScaleX() * 1.1));
            group.setScaleY(Math.min(1, group.getScaleY() * 1.1));
        }
        documentScroller.setHvalue(.5);
        documentScroller.setVvalue(.5);
    }

    /**
     * Shrinks the zoom by 1.1 with no lower bound, e.g. 1 → 0.909 → 0.826, and re-centres the
     * view.
     */
    public void zoomOutAction(ActionEvent actionEvent) {
        group.setScaleX(group.getScaleX() / 1.1);
        group.setScaleY(group.getScaleY() / 1.1);
        documentScroller.setHvalue(.5);
        documentScroller.setVvalue(.5);
    }

    /**
     * Saves the shown image into the 雲端 folder under a "redirect_" name and opens the friend list
     * window for forwarding; nothing happens without an image.
     */
    public void redirectAction(ActionEvent actionEvent) {
        if (imgViewer.getImage() != null) {
            Main.redirectType = 1;
            Main.selectFilename = "redirect_" + Main.newFilename() + ".tiff";
            File f = new File(Main.dir + "/雲端/" + Main.selectFilename);
            saveImgViewer(f);
            try {
                portal.newStage("friendlist", "立刻轉發", 500, 600);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the transform with bilinear filtering; passing null lets AffineTransformOp create
     * the destination image.
     */
    public BufferedImage getRotatedImage(AffineTransform atf, BufferedImage bufferedImage) {
        AffineTransformOp op = new AffineTransformOp(atf, AffineTransformOp.TYPE_BILINEAR);
        return op.filter(bufferedImage, null);
    }

    /**
     * Rotating a width-by-height image a quarter turn about its centre leaves the result shifted
     * by half the difference of the sides, and the translation cancels that shift.
     */
    private AffineTransform rotateClockwise90(BufferedImage source) {
        AffineTransform transform = new AffineTransform();
        transform.rotate(Math.PI / 2, source.getWidth() / 2, source.getHeight() / 2);
        // Integer arithmetic: a 600x800 page gives (600 − 800) / 2 = −100 before it is turned into
        // a double.
        double offset = (source.getWidth() - source.getHeight()) / 2;
        transform.translate(offset, offset);
        return transform;
    }

    /**
     * The mirror of rotateClockwise90: a negative quarter turn with the same offset negated.
     */
    private AffineTransform rotateCounterClockwise90(BufferedImage source) {
        AffineTransform transform = new AffineTransform();
        transform.rotate(-Math.PI / 2, source.getWidth() / 2, source.getHeight() / 2);
        double offset = (source.getWidth() - source.getHeight()) / 2;
        transform.translate(-offset, -offset);
        return transform;
    }

    /**
     * Rotates the shown image a quarter turn to the left and fits the view to the swapped size;
     * this does not record an undo step.
     */
    public void rotationLeftAction(ActionEvent actionEvent) {
        if (imgViewer.getImage() != null) {
            BufferedImage buffImg = SwingFXUtils.fromFXImage(imgViewer.getImage(), null);
            buffImg = getRotatedImage(rotateCounterClockwise90(buffImg), buffImg);

            imgViewer.setImage(SwingFXUtils.toFXImage(buffImg, null));
            imgViewer.setFitWidth(buffImg.getWidth());
            imgViewer.setFitHeight(buffImg.getHeight());
        }
    }

    /**
     * Rotates the shown image a quarter turn to the right and fits the view to the swapped size;
     * this does not record an undo step.
     */
    public void rotationRightAction(ActionEvent actionEvent) {
        if (imgViewer.getImage() != null) {
            BufferedImage buffImg = SwingFXUtils.fromFXImage(imgViewer.getImage(), null);
            buffImg = getRotatedImage(rotateClockwise90(buffImg), buffImg);

            imgViewer.setImage(SwingFXUtils.toFXImage(buffImg, null));
            imgViewer.setFitWidth(buffImg.getWidth());
            imgViewer.setFitHeight(buffImg.getHeight());
        }
    }

    /**
     * Prints through a fresh TIFF in the 暫存 folder, so the print shows every edit made so far.
     */
    public void justPrintAction(ActionEvent actionEvent) {
        if (imgViewer.getImage() != null) {
            File file = new File(Main.dir + "/暫存/" + Main.newFilename() + ".tiff");
            saveImgViewer(file);
            Main.print(file.getPath(), null, null, null, null, "");
            Main.showDetail("1份文件開始列印");
        }
    }

    private static void configureFileChooser(final FileChooser fileChooser) {
        fileChooser.setTitle("View Pictures");
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
    }

    /**
     * Writes the shown image as a 1-bit TIFF; with no image loaded no file is written, and write
     * errors are only printed.
     */
    public static void saveImgViewer(File output) {
        Stage s = portal.stages.get("DocViewer");
        ImageView imgViewer = (ImageView) s.getScene().lookup("#imgViewer");
        BufferedImage newImg;
        if (imgViewer.getImage() != null) {
            BufferedImage image = SwingFXUtils.fromFXImage(imgViewer.getImage(), null);
            int IMAGE_WIDTH = image.getWidth();
            int IMAGE_HEIGHT = image.getHeight();
            // Drawing onto a TYPE_BYTE_BINARY image reduces the page to black and white, which the
            // CCITT encoding below needs.
            newImg = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = (Graphics2D) newImg.getGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();

            // CCITT T.6 (Group 4) fax compression only accepts bilevel images; tiling is turned
            // off so the page is written as strips.
            TIFFImageWriterSpi tiffspi = new TIFFImageWriterSpi();
            ImageWriter writer = null;
            try {
                writer = tiffspi.createWriterInstance();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setTilingMode(ImageWriteParam.MODE_DISABLED);
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("CCITT T.6");
                ImageOutputStream ios = ImageIO.createImageOutputStream(output);
                writer.setOutput(ios);
                writer.write(null, (new IIOImage(newImg, null, null)), param);
                ios.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the user pick a place to save the shown image, starting in the last folder used for
     * saving, or the home directory the first time.
     */
    public void saveasAction(ActionEvent actionEvent) {
        if (imgViewer.getImage() != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("另存檔案");
            if (Main.recentSaveFolder != null) {
                fileChooser.setInitialDirectory(Main.recentSaveFolder);
            } else {
                fileChooser.setInitialDirectory(FileSystemView.getFileSystemView()
                        .getHomeDirectory());
            }

            // The suggested name is the current time as 14 digits (year to second) plus ".tiff".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            fileChooser.setInitialFileName(sdf.format(new Date()) + ".tiff");

            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("TIF (*.tiff)", "*.tiff");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(portal.stages.get("portal"));
            if (file != null) {
                Main.recentSaveFolder = file.getParentFile();
                saveImgViewer(file);
            }
        }
    }

    /**
     * Opens an image from disk into the viewer; formats other than TIFF are first converted to a
     * 1-bit TIFF by an external command.
     */
    public void sendFileAction(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("開啟檔案");
        if (Main.recentOpenFolder != null) {
            fileChooser.setInitialDirectory(Main.recentOpenFolder);
        } else {
            fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
        }
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image Files",
                "*.bmp", "*.png", "*.jpg", "*.gif", "*.tif", "*.tiff"));
        File file = fileChooser.showOpenDialog(portal.stages.get("portal"));
        File target = null;
        if (file != null) {
            Main.recentOpenFolder = file.getParentFile();
            Main.viewFilename = file.getPath();
            // The extension check is case-insensitive, so ".TIF" files are loaded as they are.
            if (!file.getPath().toLowerCase().endsWith(".tiff") && !file.getPath().toLowerCase().endsWith(".tif")) {
                File tmp = null;
                try {
                    target = new File(Main.dir + "/暫存/" + UUID.randomUUID().toString().replaceAll("-", "") + ".tiff");
                    tmp = File.createTempFile(UUID.randomUUID().toString().replaceAll("-", ""), ".tiff");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The options ask for a 1-bit bilevel monochrome result with LZW compression and a
                // local adaptive threshold, written to a UUID-named file in 暫存.
                String cmd = " -lat 20x20-10%  -depth 1 -monochrome -type bilevel -compress LZW ";
                Runtime rt = Runtime.getRuntime();
                try {
                    Process pr = rt.exec(PrintTiff.magickArgs(file.getCanonicalPath(), cmd, target.getCanonicalPath()));
                    // Waiting for the converter ensures the file is complete before loadImage
                    // reads it.
                    pr.waitFor();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (tmp != null) {
                    tmp.delete();
                }
                file = target;
            }
            Main.viewFilename = file.getPath();
            try {
                loadImage(file);
                // A page opened from disk has no source label, so a later send records an empty
                // source.
                docLabel = "";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void btnNextAction(ActionEvent actionEvent) {
        portal.btnNextAction();
    }

    public void btnPrevAction(ActionEvent actionEvent) {
        portal.btnPrevAction();
    }

    /**
     * The timer is cancelled before closing; a java.util.Timer created with new Timer() runs a
     * non-daemon thread that would otherwise keep firing reloads.
     */
    public void btnCloseAction(ActionEvent actionEvent) {
        if (autoRefreshTimer != null) {
            autoRefreshTimer.cancel();
            autoRefreshTimer = null;
        }
        portal.closeStage("DocViewer");
    }

    /**
     * Toggles cut mode: cropping works only while the scroller is not pannable, and the crosshair
     * cursor shows that state.
     */
    public void btnCutAction(ActionEvent actionEvent) {
        if (!documentScroller.isPannable()) {
            btnCut.setText("裁切區域");
            documentScroller.setPannable(true);
            imgViewer.setCursor(Cursor.DEFAULT);
        } else {
            btnCut.setText("取消裁切");
            documentScroller.setPannable(false);
            imgViewer.setCursor(Cursor.CROSSHAIR);
        }
    }

    /**
     * Discards any unpasted note or QR, then reloads the previous step file; at step 1 only the
     * overlays are cleared.
     */
    public void btnCutRebackAction(ActionEvent actionEvent) {
        noteStampsLabel.setVisible(false);
        txtNoteContent.setText("");
        qrImg.setImage(null);
        qrImg.setVisible(false);
        // 回復前一個狀況
        if (editImgSteps > 1) {
            // After load (step1), crop (step2) and paste (step3), undo sets the counter to 2 and
            // shows step2.tiff; the next saved edit overwrites step3.tiff.
            editImgSteps--;
            File f = new File(Main.dir + "/暫存/step" + editImgSteps + ".tiff");
            BufferedImage bi = null;
            try {
                bi = ImageIO.read(f);
            } catch (IOException e) {
                e.printStackTrace();
            }

            WritableImage wr = null;
            if (bi != null) {
                wr = new WritableImage(bi.getWidth(), bi.getHeight());
                PixelWriter pw = wr.getPixelWriter();
                for (int x = 0; x < bi.getWidth(); x++)
                    for (int y = 0; y < bi.getHeight(); y++)
                        pw.setArgb(x, y, bi.getRGB(x, y));
                pw = null;
            }
            imgViewer.setImage(wr);
            imgViewer.setFitWidth(wr.getWidth());
            imgViewer.setFitHeight(wr.getHeight());
            Stage s = portal.stages.get("DocViewer");
            Button btnEndPastNote = (Button) s.getScene().lookup("#btnEndPastNote");
            // Disabled again once only the loaded image (step 1) is left.
            btnEndPastNote.setDisable(editImgSteps <= 1);
        }
    }

    /**
     * Bound to the border checkbox: a red 5 px rounded border when checked, none when unchecked.
     */
    public void noteBorderAction(ActionEvent actionEvent) {
        if (noteBorder.isSelected()) {
            noteStampsLabel.setBorder(new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, new CornerRadii(5), new BorderWidths(5))));
        } else {
            noteStampsLabel.setBorder(null);
        }
    }

    /**
     * Only hides the note label; its text and the image are unchanged.
     */
    public void btnEndPastNoteAction(ActionEvent actionEvent) {
        noteStampsLabel.setVisible(false);
    }

    /**
     * Copies any image into a 1-bit black-and-white image of the same size.
     */
    public static BufferedImage convertToBinary(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics g = result.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * Commits the note label and/or QR overlay into the image through a snapshot of the zoom
     * group, then clears the overlays; with neither present it does nothing.
     */
    public void btnPasNoteAction(ActionEvent actionEvent) {
        if (noteStampsLabel.getText().length() > 0 || (qrImg.getImage() != null && qrImg.isVisible())) {
            // The overlay is turned black just before the snapshot, so the committed mark is black
            // even though it is previewed in red.
            noteStampsLabel.setTextFill(Color.BLACK);
            if (noteBorder.isSelected()) {
                noteStampsLabel.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(5), new BorderWidths(5))));
            } else {
                noteStampsLabel.setBorder(null);
            }

            // The QR image is reduced to 1 bit before the snapshot.
            if (qrImg.getImage() != null) {
                BufferedImage qi = SwingFXUtils.fromFXImage(qrImg.getImage(), null);
                qi = convertToBinary(qi);
                qrImg.setImage(SwingFXUtils.toFXImage(qi, null));
            }

            SnapshotParameters spaLabel = new SnapshotParameters();
            spaLabel.setFill(Color.WHITE);
            spaLabel.setTransform(Transform.scale(-1, 1));
            // The snapshot is taken at scale 1 so the new image keeps full resolution; the user's
            // zoom is restored afterwards.
            double oldScale = group.getScaleX();
            group.setScaleX(1);
            group.setScaleY(1);
            WritableImage image = group.snapshot(spaLabel, null);
            group.setScaleX(oldScale);
            group.setScaleY(oldScale);
            imgViewer.setImage(image);
            // The committed result becomes the next undo step.
            saveStepImgs();
            noteStampsLabel.setVisible(false);
            qrImg.setImage(null);
            qrImg.setVisible(false);
            // Clearing the text also disables the paste button through the text listener.
            txtNoteContent.setText("");
            lstNoteStamps.getSelectionModel().clearSelection();
        }
    }

    /**
     * Shows a blank 620x877 white page fitted like loadImage, but without resetting the undo
     * counter or saving a step.
     */
    public void newFileAction(ActionEvent actionEvent) {
        shouldCenterImg = true;
        Stage s = portal.stages.get("DocViewer");
        ImageView imgViewer = (ImageView) s.getScene().lookup("#imgViewer");
        BufferedImage bi = new BufferedImage(620, 877, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bi.createGraphics();

        g.setPaint(java.awt.Color.white);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.dispose();
        WritableImage wr = null;
        if (bi != null) {
            wr = new WritableImage(bi.getWidth(), bi.getHeight());
            PixelWriter pw = wr.getPixelWriter();
            for (int x = 0; x < bi.getWidth(); x++)
                for (int y = 0; y < bi.getHeight(); y++)
                    pw.setArgb(x, y, bi.getRGB(x, y));
            pw = null;
        }
        imgViewer.setImage(wr);
        imgViewer.setFitWidth(wr.getWidth());
        imgViewer.setFitHeight(wr.getHeight());

        Group group = (Group) s.getScene().lookup("#group");
        double xRate = (float) ((s.getWidth() - 250) / wr.getWidth());
        double yRate = (float) ((s.getHeight() - 100) / wr.getHeight());
        double rate = yRate;

        if (xRate < yRate) {
            rate = xRate;
        }

        if(rate > 1) {
            rate = 1;
        }
        group.setScaleX(rate);
        group.setScaleY(rate);
        wr = null;
        bi.flush();
        bi = null;
        System.gc();
    }

    /**
     * Draws a red label card with the boss code, page, repeat marking and a QR code into the QR
     * overlay, placed over the page for pasting.
     */
    public void btnCreateQRCode(boolean isBlank) throws WriterException {
        // 展示空白或重傳標籤
        int repeatTimes = 0;

        // The page box must hold a number here.
        int page = Integer.parseInt(txtRDPage.getText());
        String fid = tabBosses.getSelectionModel().getSelectedItem().getId();

        // Records are stored so page p sits at index p − 1, since btnSentToAction fills any gaps
        // with blanks; an existing record means this card marks a repeat.
        if (Main.rDocumentLists.get(fid) != null && Main.rDocumentLists.get(fid).size() >= page) {
            RDocument r = Main.rDocumentLists.get(fid).get(page - 1);
            if (r != null) {
                repeatTimes = r.getRepeatTimes() + 1;
                // A page already recorded as blank stays blank whatever is asked.
                isBlank = r.isBlank() ? r.isBlank() : isBlank;
            }
        }

        qrImg.setImage(null);
        Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // 纠错等级
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);

        // The card canvas is 1800x2200 pixels (400 × 4.5 by 400 × 5.5).
        int size = 400;
        int pw = (int) (size * 4.5);
        int ph = (int) (size * 5.5);
        BufferedImage bi = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        bi.createGraphics();

        Graphics2D graphics = (Graphics2D) bi.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, pw, ph);
        graphics.setColor(java.awt.Color.RED);

        Friend f = Main.friends.get(fid);

        graphics.setFont(new java.awt.Font("DFKai-SB", java.awt.Font.BOLD, 250));
        // The bottom line reads e.g. "A1  P12": boss code, a space, then " P" and the page.
        String label = f.getBossCode() + " ";

        if (txtRDPage.getText().length() > 0) {
            label = label + " P" + txtRDPage.getText();
        }
        graphics.drawString(label, 250, ph - 100);

        label = "";
        // Blank cards carry no repeat mark; otherwise the first repeat shows "重" and later ones "重
        // x2", "重 x3" and so on.
        if (!isBlank) {
            if (repeatTimes > 1) {
                label += "重 x" + repeatTimes;
            } else if (repeatTimes == 1) {
                label += "重";
            }
        }
        graphics.drawString(label, 250, 240);

        graphics.setColor(java.awt.Color.RED);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // The payload is a comma-separated line such as "CQ,<account>,<bossCode>,1,12,0", whose
        // last field is 1 for blank and 0 otherwise.
        BitMatrix byteMatrix = qrCodeWriter.encode("CQ," + f.getAccount() +
                        "," + f.getBossCode() + ",1," + txtRDPage.getText() + "," + (isBlank ? "1" : "0"),
                BarcodeFormat.QR_CODE, size, size, hintMap);

        int matrixWidth = byteMatrix.getWidth();

        // Each set module of the 400x400 matrix is painted as a 5x5 block at (5i − 90, 5j + 50),
        // e.g. module (20,20) lands at (10,150).
        for (int i = 0; i < matrixWidth; i++) {
            for (int j = 0; j < matrixWidth; j++) {
                if (byteMatrix.get(i, j)) {
                    graphics.fillRect((i * 5 - 190) + 100, (j * 5) - 190 + 240, 5, 5);
                }
            }
        }

        WritableImage newImage = SwingFXUtils.toFXImage(bi, null);

        qrImg.setImage(newImage);
        qrImg.setVisible(true);

        // An overlay not yet placed starts at the image's top-left corner; a moved one stays where
        // the user left it.
        if (qrImg.getLayoutX() == 0 && qrImg.getLayoutY() == 0) {
            qrImg.setLayoutX(imgViewer.getLayoutX());
            qrImg.setLayoutY(imgViewer.getLayoutY());
        }

        bi.flush();
        bi = null;
        graphics.dispose();
        graphics = null;
        newImage = null;
        System.gc();

        // Blank cards are moved 200 units right and down from the image corner.
        if (isBlank) {
            qrImg.setLayoutX(imgViewer.getLayoutX() + size / 2);
            qrImg.setLayoutY(imgViewer.getLayoutY() + size / 2);
        }
        btnPasNote.setDisable(false);
    }

    /**
     * Creates a normal (not blank) card; encoding errors are only logged.
     */
    public void btnCreateQRCodeAction(ActionEvent actionEvent) {
        try {
            btnCreateQRCode(false);
        } catch (WriterException e) {
            Main.log.debug(e.toString());
        }
    }

    /**
     * Sending first bakes any visible note or QR into the image, so the uploaded file includes it.
     * The file is uploaded, and only when the upload succeeds is it redirected to the selected
     * boss and recorded. When the page box is empty, the send is treated as the daily summary and
     * no page record is made.
     */
    public void btnSentToAction(ActionEvent actionEvent) {
        if (imgViewer.getImage() != null) {
            // Committing first means the uploaded file carries any note or QR card.
            if (noteStampsLabel.isVisible() || qrImg.isVisible()) {
                btnPasNoteAction(null);
            }
            Main.selectFilename = "redirect_" + Main.newFilename() + ".tiff";
            File f = new File(Main.dir + "/雲端/" + Main.selectFilename);
            saveImgViewer(f);

            String fid = tabBosses.getSelectionModel().getSelectedItem().getId();

            // Records and redirects only after the upload returns true; a failure shows an error
            // and changes nothing.
            if (S3Tool.upload(Main.dir + "/雲端/" + Main.selectFilename)) {
                List fs = new ArrayList<>();
                fs.add(Main.friends.get(fid));
                List<String> filenames = new ArrayList<>();
                filenames.add(Main.selectFilename);
                Main.redirectDocs(fs, filenames);
            } else {
                Main.showMsg("轉傳失敗", "檔案處理異常。", 2);
                return;
            }

            // An empty page box means the daily summary from the boss tab button, so only a notice
            // is shown.
            if (txtRDPage.getText().equalsIgnoreCase("")) {
                // 本日統計畫面
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("本日統計");
                alert.setHeaderText("");
                alert.setContentText("本日統計已成功傳出!");
                alert.showAndWait();
            } else {
                int page = Integer.parseInt(txtRDPage.getText());

                // 由重頭到尾缺號的轉出成空單
                List<RDocument> arr = Main.rDocumentLists.get(fid);
                if (arr == null) {
                    arr = new ArrayList<>();
                    Main.rDocumentLists.put(fid, arr);
                }
                List<RDocument> rds = new ArrayList<>();

                int lastPage = 0;

                // lastPage is the page of the last stored record, which equals the record count
                // while the index rule holds.
                if (Main.rDocumentLists.get(fid).size() > 0) {
                    lastPage = Main.rDocumentLists.get(fid).get(Main.rDocumentLists.get(fid).size() - 1).getPage();
                }

                // With records up to page 5 and page 8 sent, blank records for pages 6 and 7 are
                // queued before page 8.
                if (page > lastPage + 1) {
                    for (int i = lastPage + 1; i < page; i++) {
                        RDocument rd = new RDocument();
                        rd.setUuid(UUID.randomUUID().toString());
                        rd.setUserId(Main.strAccount);
                        rd.setFrom("");
                        rd.setFid(fid);
                        rd.setPage(i);
                        rd.setLabel("P" + i + " 空");
                        rd.setBlank(true);
                        rd.setRepeat(false);
                        rds.add(rd);// 頁數需填補成空單
                    }
                }

                RDocument rd = new RDocument();
                rd.setUuid(UUID.randomUUID().toString());
                rd.setUserId(Main.strAccount);
                rd.setFrom(docLabel);
                rd.setFid(fid);
                rd.setPage(page);
                rd.setFilename(Main.selectFilename);
                rd.setOldFilename(Main.viewFilename);

                // A blank send over an existing page becomes a repeat, which is then stored at
                // that page's index.
                if (thisIsBlank) {
                    rd.setBlank(true);
                    rd.setRepeat(page <= lastPage);
                    rd.setLabel("P" + page + " 空");
                } else {
                    rd.setBlank(false);
                    // Sending a page at or below the last stored page is a repeat; its count and
                    // label are recomputed from the stored record further down.
                    if (lastPage > 0) {
                        if (page > lastPage) {
                            rd.setRepeat(false);
                            rd.setLabel("P" + page + "(" + docLabel + ")");
                        } else {
                            rd.setRepeat(true);
                            rd.setRepeatTimes(rd.getRepeatTimes() + 1);
                            rd.setLabel("P" + page + " 重" + (rd.getRepeatTimes() > 1 ? " x"
                                    + rd.getRepeatTimes() : "") + " (" + docLabel + ")");
                        }
                    } else {
                        rd.setRepeat(false);
                        rd.setLabel("P" + page + "(" + docLabel + ")");
                    }
                }

                rds.add(rd);

                // 依檔名找出目前文件，移到已轉傳清單並記下 pUUID
                String pUUID = null;
                // The page being sent is matched against lstDocs1 by the end of the viewed path,
                // then moved to lstDocs2 and to Main's list 2, and its uuid is kept as pUUID.
                if (lstDocs1.getItems().size() > 0) {
                    Iterator<PDocument> pIterator = lstDocs1.getItems().iterator();
                    while (pIterator.hasNext()) {
                        PDocument p = pIterator.next();
                        if (Main.viewFilename.endsWith(p.getFilename())) {
                            int index = 0;
                            pUUID = p.getUuid();

                            // The row position is saved before removal, so the next page slides
                            // into the same index.
                            if (canAutoIncreasePage) {
                                index = lstDocs1.getSelectionModel().getSelectedIndex();
                            }

                            lstDocs2.getItems().add(p);
                            Main.pDocumentLists.get(2).add(p);

                            pIterator.remove();
                            Main.pDocumentLists.get(1).remove(p);

                            // Selects the page that moved up into the old row and points
                            // viewFilename at it; the image shown stays the same until a row is
                            // pressed.
                            if (canAutoIncreasePage) {
                                lstDocs1.getSelectionModel().clearSelection();
                                if (lstDocs1.getItems().size() > index) {
                                    lstDocs1.getSelectionModel().select(index);
                                    Main.viewFilename = Main.dir + "/雲端/" + ((PDocument) lstDocs1.getSelectionModel().getSelectedItem()).getFilename();
                                    lstDocs1.requestFocus();
                                }
                            }

                            break;
                        }
                    }
                }

                // A repeat replaces the record at index page − 1, keeps that record's uuid and
                // counts one more repeat, e.g. a page sent twice before becomes x3.
                if (rd.isRepeat()) {
                    RDocument oldRd = Main.rDocumentLists.get(fid).get(page - 1);
                    rd.setRepeatTimes(oldRd.getRepeatTimes() + 1);

                    if (rd.isBlank()) {
                        rd.setLabel("P" + page + " 空");
                    } else {
                        rd.setLabel("P" + page + " 重" + (rd.getRepeatTimes() > 1 ? " x"
                                + rd.getRepeatTimes() : "") + " (" + docLabel + ")");
                    }

                    rd.setUuid(oldRd.getUuid());
                    rd.setpUUID(pUUID);
                    Main.rDocumentLists.get(fid).set(page - 1, rd);
                    rDocTables.get(fid).getItems().set(page - 1, rd);
                    // Other parts of the program are told of the change through Main.speak as a
                    // command name followed by JSON.
                    Main.speak("updateRD," + Main.gson.toJson(rd));

                } else {
                    // A new page appends the queued gap blanks and the page itself, together, to
                    // both the stored list and the table.
                    rd.setpUUID(pUUID);
                    Main.rDocumentLists.get(fid).addAll(rds);
                    rDocTables.get(fid).getItems().addAll(rds);
                    Main.speak("addNewRDs," + Main.gson.toJson(rds));
                }

                // The page number only advances when the page came from lstDocs1, e.g. 8 becomes
                // 9.
                if (txtRDPage.getText() != null && txtRDPage.getText().length() > 0 && canAutoIncreasePage) {
                    int p = Integer.parseInt(txtRDPage.getText());
                    txtRDPage.setText(String.valueOf(p + 1));
                }
            }
        }
    }

    /**
     * Replaces each page table's items with a fresh copy of Main.pDocumentLists, so the tables
     * show whatever those lists hold now; the timer calls this on the FX thread.
     */
    public void btnReloadPDS(ActionEvent actionEvent) {
        System.out.println("btnReloadPDS");
        // Clearing the old items touches only the table's copy, not Main.pDocumentLists.
        lstDocs1.getItems().clear();
        if (Main.pDocumentLists.get(1) != null)
            lstDocs1.setItems(FXCollections
                    .observableArrayList(Main.pDocumentLists.get(1)));

        lstDocs2.getItems().clear();
        if (Main.pDocumentLists.get(2) != null)
            lstDocs2.setItems(FXCollections
                    .observableArrayList(Main.pDocumentLists.get(2)));

        lstDocs3.getItems().clear();
        if (Main.pDocumentLists.get(3) != null)
            lstDocs3.setItems(FXCollections
                    .observableArrayList(Main.pDocumentLists.get(3)));
    }

    /**
     * Moves every selected page of lstDocs1 to the skipped list, in Main's lists and in the
     * tables.
     */
    public void btnSkipAction(ActionEvent actionEvent) {
        if (lstDocs1.getSelectionModel().getSelectedItems().size() > 0) {
            // The selection is copied first because removing rows changes the live selected-items
            // list.
            List<PDocument> items = new ArrayList<PDocument>(lstDocs1
                    .getSelectionModel().getSelectedItems());
            // Sends "skipPDs," followed by each uuid and a comma, e.g. "skipPDs,u1,u2," for two
            // pages.
            StringBuilder cmd = new StringBuilder("skipPDs,");

            for (PDocument p : items) {
                cmd.append(p.getUuid()).append(",");
            }
            Main.speak(cmd.toString());
            Main.pDocumentLists.get(3).addAll(items);
            Main.pDocumentLists.get(1).removeAll(items);

            lstDocs3.getItems().addAll(items);
            lstDocs1.getItems().removeAll(items);

            lstDocs1.getSelectionModel().clearSelection();
            btnSkip.setDisable(true);
        }
    }

    /**
     * Marks the page selected in the boss table as blank: a blank card is drawn, then the record
     * is rewritten and announced.
     */
    public void btnSetBlankAction(ActionEvent actionEvent) {
        thisIsBlank = true;
        try {
            btnCreateQRCode(true);
        } catch (WriterException e) {
            Main.log.debug(e.toString());
        }

        btnSetBlank.setDisable(true);
        //讀到tab內的文件頁面更新資訊
        String fid = tabBosses.getSelectionModel().getSelectedItem().getId();
        // Uses the row selected in the current boss tab, so a row must be selected.
        RDocument rd = (RDocument) rDocTables.get(fid).getSelectionModel().getSelectedItem();

        rd.setBlank(true);
        rd.setRepeat(false);
        rd.setFrom(null);
        rd.setLabel("P" + rd.getPage() + " 空");

        // The record is written back at index page − 1 in both the stored list and the table,
        // following the page-index rule.
        Main.rDocumentLists.get(fid).set(rd.getPage() - 1, rd);
        rDocTables.get(fid).getItems().set(rd.getPage() - 1, rd);

        Main.speak("updateRD," + Main.gson.toJson(rd));
    }

    /**
     * Checking starts a repeating reload of the page tables; unchecking stops it.
     */
    public void chkAutoRefreshAction(ActionEvent actionEvent) {
        if (chkAutoRefresh.isSelected()) {
            // An interval of 0 is raised to 1 second.
            if (autoRefresh == 0) {
                autoRefresh = 1;
                txtAutoRefreshTimer.setText("1");
                // the text listener has just unchecked the box
                chkAutoRefresh.setSelected(true);
            }
            if (autoRefresh > 0) {
                autoRefreshTimer = new Timer();

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // 表格只能在 FX 執行緒更新
                        Platform.runLater(() -> btnReloadPDS(null));
                    }
                };

                // Both the first delay and the period are the interval in milliseconds, e.g. 15
                // gives a reload every 15000 ms starting after 15 s.
                autoRefreshTimer.schedule(task, autoRefresh * 1000, autoRefresh * 1000);
            }
        } else {
            if (autoRefreshTimer != null) {
                autoRefreshTimer.cancel();
                autoRefreshTimer = null;
            }
        }
    }
}
