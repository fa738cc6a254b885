/*
 * Runs the main window of a JavaFX client that scans, sends, prints and shows documents. It builds
 * the friend/team table, the app and Line contact table and four history tables, refreshes a
 * status line, and turns table picks, shortcut keys and paged slot buttons into scans for the
 * chosen friends. Much of its state is static, so static helpers and other windows can reach it:
 * the open stages, the editing hand-off objects, the button-mode page and slot, and the viewer's
 * table and row. Every send passes through btnDirectSentAction and then scanAction. Every window
 * opens through newStage.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Account;
import cc.evnolia.bean.AppAccountFriend;
import cc.evnolia.bean.AppLineFriendView;
import cc.evnolia.bean.Document;
import cc.evnolia.bean.Friend;
import cc.evnolia.bean.HistoryTime;
import cc.evnolia.bean.LineAccountFriend;
import cc.evnolia.bean.Team;
import cc.evnolia.bean.TeamOrFriend;
import cc.evnolia.tool.S3Tool;
import cc.evnolia.tool.StyleChangingRowFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.imageio.IIOException;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class portal {

    /**
     * Open windows, keyed by FXML name. newStage adds an entry, and the default close request or
     * closeStage removes it. A name already present is never loaded twice, so code that reads an
     * entry right after newStage gets the new stage or the one already open. The static helpers
     * find their controls through the "portal" entry, so that entry must be registered before they
     * run.
     */
    public static Map<String, Stage> stages = new HashMap<>();

    public TableView lstFriend;
    public CheckBox chkIsVip;
    public Button btnDirectSent1;

    /**
     * The account shown in the title and checked before each send. updateStatus and
     * btnDirectSentAction read it, but nothing in this class assigns it.
     */
    public static Account account;
    /**
     * Hand-off objects for the editor windows, set just before the matching editor stage opens.
     * The edit handlers for existing items leave them alone when that editor is already open, so
     * the open window keeps its object.
     */
    public static Friend editingFriend;
    public static Team editingTeam;
    public static AppAccountFriend editingAppAccountFriend;
    public static LineAccountFriend editingLineAccountFriend;
    public Label appStatus;
    /**
     * Set by initialize to the controller of the latest portal load. Static helpers use it to
     * reach instance methods such as refreshLstFriend and refreshButtonModeButtons.
     */
    public static portal instance;

    /**
     * A custom clipboard format used as a marker for row drags. Both row factories put the string
     * "XData" under it, and this class never reads the dropped content.
     */
    public static DataFormat dataFormat = new DataFormat("mydata");

    public CheckMenuItem chkAccType1Print;
    public CheckMenuItem chkAccType2Print;

    public TableView lstGotHistory;
    public TableView<Document> lstSendHistory;

    /**
     * Document lists shared with other classes, recreated empty by initialize. When the user
     * declines to print waiting documents, the print toggles remove entries from
     * waitPrintDocuments while holding its lock.
     */
    public static List<Document> sendDocuments;
    public static List<Document> gotDocuments;
    public static List<Document> waitPrintDocuments;
    /**
     * Index maps recreated by initialize. queryHistory also clears the two history maps before
     * each new query.
     */
    public static Map<String, Integer> sendIndexMaps;
    public static Map<String, Integer> gotIndexMaps;
    public static Map<String, Integer> gotHistoryIndexMaps;
    public static Map<String, Integer> sendHistoryIndexMaps;
    /**
     * Button-mode state. buttonModeType 0 shows friends with accType 1 or 2, and type 1 shows
     * accType 3. buttonModePage stays between 1 and 5 under the page buttons. The two editing
     * indexes hold the slot last clicked or right-clicked. tabIndexInSetting chooses the settings
     * tab that the menu actions open.
     */
    public static int buttonModeType = 0;
    public static int buttonModePage = 1;
    public static int buttonModeEditingFriendIndex = 1;
    public static int buttonModeEditingTeamIndex = 1;
    public static int tabIndexInSetting = 0;

    public ComboBox lstHistoryDay;
    public ComboBox lstHistoryWho;
    /**
     * Names the history table of the last forward. The redirect handlers set it just before the
     * forward window opens, and tab3Action sets it to "lstHistory".
     */
    public static String currentLstHistoryName = "lstGotHistory";
    public TextArea txtJobDetails;
    public Button btnAddFriend;
    public VBox boxFriends;
    public Label txtScanWaiting;
    public Tab btnDeleteAll;
    public TabPane tabHistories;

    public Button btnSelectAllFriend;
    public TabPane tabFriendTeam;
    public TableView lstAppLineUsers;

    /**
     * Static, so the divider position survives a reload of the portal. initialize binds the
     * divider to it in both directions, and the first pane starts at 40% of the width.
     */
    static DoubleProperty sptCenterPosition = new SimpleDoubleProperty(0.4);
    public Label txtPageIndex;
    public Button btnButtonModeType0;
    public Button btnButtonModeType1;
    public TableView lstGotHistoryOld;
    public TableView lstSendHistoryOld;
    public SplitPane sptToday;
    public SplitPane sptCenter;
    public Button btnCancelScan;
    public VBox boxScanStatus;
    public CheckMenuItem chkQREnable;

    /**
     * Rebuilds the window title and the status line inside Platform.runLater, so the 3-second
     * timer in initialize can call it from its own thread. While the user is logged in and
     * hasGetInitDataed is false, each tick sends "getInitData" again. The text is built only when
     * loading has finished and the portal stage is registered, because it writes to that stage's
     * title and to appStatus.
     */
    public void updateStatus() {
        Platform.runLater(() -> {


            if (Main.hasLogined && !hasGetInitDataed) {
                Main.speak("getInitData");
            }

            if (Main.loadCompleted && (stages.get("portal") != null)) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                String accountStatusStr = "\u6b61\u8fce\u4f7f\u7528" + Main.APP_TITLE + " - \u5e33\u865f:  " + account.getUserId() + "              \u4f7f\u7528\u671f\u9650:  " + dateFormat.format(account.getLimitDate()) + "              \u50b3\u771f\u9ede\u6578: " + account.getPoint();

                // Both start as the same placeholder label. chkAccType1PrintAction and
                // chkAccType2PrintAction treat that label as meaning no printer is set.
                String printer = "\u672a\u8a2d\u5b9a";
                String scanner = "\u672a\u8a2d\u5b9a";
                boolean isConnected;

                if (Main.setting.getPrinter() != null) {
                    printer = Main.setting.getPrinter();
                }
                if (Main.setting.getScanner() != null) {
                    scanner = Main.setting.getScanner().trim();

                    // When Main.canScan returns false, the scanner name gets a suffix, so a
                    // configured but disconnected scanner still shows by name.
                    if (!Main.canScan()) {
                        scanner += "(\u672a\u9023\u7dda)";
                    }
                }
                // Scanner types 1 and 2 have their own labels; 0 and any other value keep the
                // first label.
                String scannerType = "\u81ea\u52d5";
                if (Main.setting.getScannerType() == 1) {
                    scannerType = "\u9001\u7d19\u5668";
                } else if (Main.setting.getScannerType() == 2) {
                    scannerType = "\u5e73\u53f0";
                }

                String appStatusStr = "\u5370\u8868\u6a5f:" + printer + "      \u6383\u63cf\u5668:" + scanner + "(" + scannerType + ")      ver:1.2.1      ";
                // A null MQTT client counts as disconnected, the same rule btnDirectSentAction
                // applies before sending.
                isConnected = false;
                if (Main.mqttClient != null) {
                    isConnected = Main.mqttClient.isConnected();
                }
                if (!isConnected) {
                    appStatusStr += "\u672a\u9023\u4e0a\u4f3a\u670d\u5668 (MQTT)";
                } else {
                    appStatusStr += "\u5df2\u9023\u4e0a\u4f3a\u670d\u5668 (MQTT)";
                }

                stages.get("portal").setTitle(accountStatusStr);
                appStatus.setText(appStatusStr);

                // With no e-mail on the account, the type 2 print toggle is disabled. Nothing in
                // this class enables it again.
                if (account.getEmail() == null) {
                    chkAccType2Print.setDisable(true);
                }
            }
        });
    }

    /**
     * FXML initialisation. It stores this controller in instance so the static helpers can reach
     * it, and it recreates every document list and index map, so those lists are empty after each
     * load of the portal view.
     */
    public void initialize() {


        instance = this;

        sendDocuments = new ArrayList<>();
        gotDocuments = new ArrayList<>();
        waitPrintDocuments = new ArrayList<>();
        sendIndexMaps = new HashMap<>();
        gotIndexMaps = new HashMap<>();
        gotHistoryIndexMaps = new HashMap<>();
        sendHistoryIndexMaps = new HashMap<>();

        // The status task runs at once and then every 3000 ms on the timer's thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateStatus();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 0, 3000);

        sptCenter.getDividers().get(0).positionProperty().bindBidirectional(sptCenterPosition);
        chkQREnable.setSelected(Main.setting.isQRDetectEnable());

        lstFriend.setPrefSize(200, 100);
        // Multiple selection is needed: the row press filter toggles single rows, and
        // btnDirectSentAction sends to every selected row.
        lstFriend.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lstFriend.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // The type column renders accType through IntegerEditingCell, which gives -1, 1, 2, 3 and
        // 4 fixed labels.
        TableColumn accType = new TableColumn("\u985e\u578b");
        accType.setPrefWidth(100);
        accType.setMinWidth(100);
        accType.setMaxWidth(100);
        accType.setStyle("-fx-alignment: CENTER;");
        accType.setCellValueFactory(
                new PropertyValueFactory("accType"));

        accType.setCellFactory(new Callback<TableColumn, TableCell>() {

            @Override
            public IntegerEditingCell call(TableColumn col) {
                return new IntegerEditingCell();
            }
        });

        TableColumn nickname = new TableColumn("\u66b1\u7a31");
        nickname.setStyle("-fx-padding: 0 0 0 25;");

        nickname.setMinWidth(100);

        nickname.setCellValueFactory(
                new PropertyValueFactory("name"));


        TableColumn[] cols = {accType, nickname};
        lstFriend.getColumns().addAll(cols);


        // Each friend row gets an edit/delete context menu, a press filter that toggles selection,
        // drag-to-select, and a double-click that sends at once.
        StyleChangingRowFactory<TeamOrFriend> rowFactory = new StyleChangingRowFactory<>("highlightedRow",
                new Callback<TableView<TeamOrFriend>, TableRow<TeamOrFriend>>() {
                    @Override
                    public TableRow<TeamOrFriend> call(TableView<TeamOrFriend> tableView) {


                        final TableRow<TeamOrFriend> row = new TableRow<TeamOrFriend>() {
                            @Override
                            protected void updateItem(TeamOrFriend f, boolean empty) {
                                super.updateItem(f, empty);

                                //Bind the context menu to a row only when the row is not empty:
                                //Create the context menu and its items
                                if (f != null) {
                                    // A new menu is built on each update that brings an item, so
                                    // the labels and actions use the row's current item. The
                                    // binding below removes the menu when the row turns empty.
                                    ContextMenu contextMenu = new ContextMenu();

                                    String rowLabel = f.getName();

                                    MenuItem editItem = new MenuItem();
                                    editItem.textProperty().bind(Bindings.format("\u4fee\u6539 \"%s\"", rowLabel));
                                    editItem.setOnAction(event -> {
                                        // accType -1 marks a team row. An open team editor keeps
                                        // its team and is only brought forward with its old title.
                                        // An open friend editor makes this item do nothing.
                                        if (f.getAccType() == -1) {

                                            try {
                                                if (stages.get("editTeam") == null) {
                                                    editingTeam = f.getTeam();
                                                }
                                                newStage("editTeam", "\u4fee\u6539" + rowLabel, 700, 600);
                                            } catch (IOException e) {
                                                Main.log.error("error:", e);
                                            }
                                        } else {
                                            try {
                                                if (stages.get("editFriend") == null) {
                                                    editingFriend = f.getFriend();
                                                    newStage("editFriend", "\u4fee\u6539" + rowLabel, 700, 600);
                                                }
                                            } catch (IOException e) {
                                                Main.log.error("error:", e);
                                            }
                                        }
                                    });

                                    MenuItem deleteItem = new MenuItem();
                                    deleteItem.textProperty().bind(Bindings.format("\u522a\u9664 \"%s\"", rowLabel));
                                    deleteItem.setOnAction(event -> {

                                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                        alert.setHeaderText(null);
                                        alert.setTitle("\u518d\u6b21\u78ba\u8a8d");
                                        alert.setContentText("\u662f\u5426\u78ba\u5b9a\u522a\u9664" + rowLabel + "?");
                                        Optional<ButtonType> result = alert.showAndWait();
                                        // On OK the delete command goes to Main.speak first. The
                                        // item then leaves Main.teamOrFriends and either
                                        // Main.teams or Main.friends, and the slot buttons and the
                                        // friend list are rebuilt.
                                        if (result.get() == ButtonType.OK) {
                                            if (f.getAccType() == -1) {


                                                Main.speak("deleteTeam," + f.getIdStr());
                                                lstFriend.getItems().remove(f);
                                                Main.teamOrFriends.remove(f.getIdStr());
                                                Main.teams.remove(f.getIdStr());
                                                instance.refreshButtonModeButtons();
                                            } else {

                                                Main.speak("deleteFriend," + f.getIdStr());
                                                Main.friends.remove(f.getIdStr());
                                                Main.teamOrFriends.remove(f.getIdStr());
                                                instance.refreshButtonModeButtons();


                                            }


                                            lstFriend.getItems().remove(f);
                                            instance.refreshLstFriend(true);

                                        }


                                    });
                                    contextMenu.getItems().addAll(editItem, deleteItem);
                                    //When the context menu is for a row, we do not want the context menu to appear when the table is empty:
                                    contextMenuProperty().bind(
                                            Bindings.when(Bindings.isNotNull(itemProperty()))
                                                    .then(contextMenu)
                                                    .otherwise((ContextMenu) null));
                                }
                            }
                        };
                        // The filter runs before the table's own mouse handling and consumes the
                        // press, so a primary press flips just that row and never clears the
                        // others. Example: with rows 0 and 2 selected, pressing row 2 leaves row
                        // 0; pressing row 1 then gives rows 0 and 1. Presses on empty rows past
                        // the last item pass through untouched.
                        row.addEventFilter(MouseEvent.MOUSE_PRESSED,
                                new EventHandler<MouseEvent>() {
                                    @Override
                                    public void handle(MouseEvent event) {
                                        final int index = row.getIndex();
                                        if (event.isPrimaryButtonDown() && index >= 0 && index < lstFriend.getItems().size()) {
                                            if (lstFriend.getSelectionModel().isSelected(index)) {
                                                lstFriend.getSelectionModel().clearSelection(index);
                                            } else {
                                                lstFriend.getSelectionModel().select(index);
                                            }
                                            event.consume();
                                        }
                                    }
                                });
                        // When a drag started on one row enters another, that row is added to the
                        // selection and the select-all label is updated. Dragging across rows
                        // therefore sweeps out a multi-selection.
                        row.setOnDragEntered(new EventHandler<DragEvent>() {

                            @Override
                            public void handle(DragEvent t) {

                                setSelection(lstFriend, row);
                                lstFriendClicked(null);
                            }
                        });
                        row.setOnDragDetected(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                                // The drag carries only the marker under dataFormat. It exists to
                                // drive the drag-entered selection above.
                                Dragboard db = row.getTableView().startDragAndDrop(TransferMode.COPY);
                                ClipboardContent content = new ClipboardContent();
                                content.put(dataFormat, "XData");
                                db.setContent(content);
                                setSelection(lstFriend, row);
                                t.consume();
                            }
                        });
                        // A double click on a non-empty row narrows the selection to that row and
                        // sends. btnDirectSentAction rebuilds recipients from this selection only
                        // when the second friend tab is selected; otherwise it uses what
                        // Main.selectFriends already holds.
                        row.setOnMouseClicked(event -> {
                            if (event.getClickCount() == 2 && (!row.isEmpty()) ) {

                                // If double click, send job directly.
                                lstFriend.getSelectionModel().clearSelection();
                                lstFriend.getSelectionModel().select(row.getIndex());
                                btnDirectSentAction(null);

                            }
                        });
                        return row;
                    }
                });
        lstFriend.setRowFactory(rowFactory);


// lstAppLineUsers start
        lstAppLineUsers.setPrefSize(200, 100);
        // This table is filled by refreshlstAppLineAccountFriend. Its row actions tell the two
        // contact kinds apart only by account id: an id equal to "Line", ignoring case, is handled
        // as a Line friend.
        lstAppLineUsers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn appUserAcc = new TableColumn("\u5e33\u865f");
        appUserAcc.setStyle("-fx-alignment: CENTER;");
        appUserAcc.setMinWidth(100);
        appUserAcc.setCellValueFactory(
                new PropertyValueFactory("accountId"));

        TableColumn appUserNickname = new TableColumn("\u66b1\u7a31");
        appUserNickname.setStyle("-fx-alignment: CENTER;");
        // setStyle replaces the whole inline style, so this call drops the centring set just
        // before and the column keeps only the left padding.
        appUserNickname.setStyle("-fx-padding: 0 0 0 25;");
        appUserNickname.setMinWidth(50);
        appUserNickname.setCellValueFactory(
                new PropertyValueFactory("nickname"));

        TableColumn[] aCols = {appUserAcc, appUserNickname};
        lstAppLineUsers.getColumns().addAll(aCols);
        StyleChangingRowFactory<AppLineFriendView> aRowFactory = new StyleChangingRowFactory<>("highlightedRow",
                new Callback<TableView<AppLineFriendView>, TableRow<AppLineFriendView>>() {
                    @Override
                    public TableRow<AppLineFriendView> call(TableView<AppLineFriendView> tableView) {


                        final TableRow<AppLineFriendView> row = new TableRow<AppLineFriendView>() {
                            @Override
                            protected void updateItem(AppLineFriendView g, boolean empty) {
                                super.updateItem(g, empty);

                                //Bind the context menu to a row only when the row is not empty:
                                //Create the context menu and its items
                                if (g != null) {
                                    ContextMenu contextMenu = new ContextMenu();

                                    String rowLabel = g.getNickname();

                                    MenuItem editItem = new MenuItem();
                                    editItem.textProperty().bind(Bindings.format("\u4fee\u6539 \"%s\"", rowLabel));
                                    editItem.setOnAction(event -> {
                                        // An open editor of either kind keeps its object and is
                                        // only brought to front.
                                        if (g.getAccountId().equalsIgnoreCase("Line")) {
                                            try {
                                                if (stages.get("editLineAccountFriend") == null) {
                                                    editingLineAccountFriend = g.getLineAccountFriend();
                                                }
                                                newStage("editLineAccountFriend", "\u4fee\u6539" + rowLabel, 700, 500);
                                            } catch (IOException e) {
                                                Main.log.error("error:", e);
                                            }
                                        } else {
                                            try {
                                                if (stages.get("editAppAccountFriend") == null) {
                                                    editingAppAccountFriend = g.getAppAccountFriend();
                                                }
                                                newStage("editAppAccountFriend", "\u4fee\u6539" + rowLabel, 700, 500);
                                            } catch (IOException e) {
                                                Main.log.error("error:", e);
                                            }
                                        }

                                    });

                                    MenuItem deleteItem = new MenuItem();
                                    deleteItem.textProperty().bind(Bindings.format("\u522a\u9664 \"%s\"", rowLabel));
                                    deleteItem.setOnAction(event -> {

                                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                        alert.setHeaderText(null);
                                        alert.setTitle("\u518d\u6b21\u78ba\u8a8d");
                                        alert.setContentText("\u662f\u5426\u78ba\u5b9a\u522a\u9664" + rowLabel + "?");
                                        Optional<ButtonType> result = alert.showAndWait();
                                        // On OK the matching delete command goes to Main.speak,
                                        // then the row leaves the table and the contact leaves its
                                        // map. Unlike the friend table, no other list is
                                        // refreshed.
                                        if (result.get() == ButtonType.OK) {
                                            if (g.getAccountId().equalsIgnoreCase("Line")) {
                                                Main.speak("deleteLineFriend," + g.getIdStr());
                                                lstAppLineUsers.getItems().remove(g);
                                                Main.lineAccountFriends.remove(g.getIdStr());
                                            } else {
                                                Main.speak("deleteAppFriend," + g.getIdStr());
                                                lstAppLineUsers.getItems().remove(g);
                                                Main.appAccountFriends.remove(g.getIdStr());
                                            }
                                            lstAppLineUsers.getItems().remove(g);
                                        }


                                    });
                                    contextMenu.getItems().addAll(editItem, deleteItem);

                                    contextMenuProperty().bind(
                                            Bindings.when(Bindings.isNotNull(itemProperty()))
                                                    .then(contextMenu)
                                                    .otherwise((ContextMenu) null));
                                }
                            }
                        };
                        return row;
                    }
                });
        lstAppLineUsers.setRowFactory(aRowFactory);


// lstAppLineUsers end
        createHistoryTable(lstGotHistory);
        // The four history tables share one layout and one row behaviour. createHistoryTable tells
        // them apart by identity to choose their columns.
        createHistoryTable(lstSendHistory);
        createHistoryTable(lstGotHistoryOld);
        createHistoryTable(lstSendHistoryOld);


        List<HistoryTime> hts = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            // Offers today and the ten days before it, newest first. The offset is int arithmetic:
            // at i = 10 it is 86,400,000 × 10 = 864,000,000 ms. That is still below
            // Integer.MAX_VALUE, and it widens to long only in the subtraction.
            HistoryTime t = new HistoryTime(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * i));
            hts.add(t);
        }

        lstHistoryDay.setItems(FXCollections.observableArrayList(hts));
        lstHistoryDay.getSelectionModel().select(0);

        // Type 0 starts as the chosen button mode, matching the static default of buttonModeType.
        btnButtonModeType0.getStyleClass().clear();
        btnButtonModeType1.getStyleClass().clear();
        btnButtonModeType0.getStyleClass().add("btnButtonModeType_chose");
        btnButtonModeType1.getStyleClass().add("btnButtonModeType");


    }


    /**
     * Adds the who, page and time columns to a history table, plus a print-status column for
     * lstGotHistory or a sent-status column for lstSendHistory, and sorts by time, newest first.
     * Rows toggle on press and extend on drag, and a plain click opens the row's document in the
     * viewer.
     */
    private void createHistoryTable(TableView table) {
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn who = new TableColumn("\u5c0d\u8c61");
        who.setMinWidth(80);
        who.setCellValueFactory(
                new PropertyValueFactory("who"));

        TableColumn index = new TableColumn("\u9801");
        index.setStyle("-fx-alignment: CENTER-RIGHT;");
        index.setMinWidth(50);
        index.setMaxWidth(50);
        index.setCellValueFactory(
                new PropertyValueFactory("index"));

        TableColumn when = new TableColumn("\u6642\u9593");
        when.setStyle("-fx-alignment: CENTER;");
        when.setMinWidth(100);
        when.setMaxWidth(100);
        when.setCellValueFactory(
                new PropertyValueFactory("when"));

        when.setCellFactory(new Callback<TableColumn, TableCell>() {

            @Override
            public TableCell call(TableColumn p) {

                TableCell cell = new TableCell<Document, String>() {

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty cells show nothing. A value shorter than 12 characters makes
                        // getString throw StringIndexOutOfBoundsException.
                        setText(empty ? null : getString());
                        setGraphic(null);
                    }

                    private String getString() {
                        // drop the first 12 characters of the value
                        return getItem() == null ? "" : getItem().toString().substring(12);
                    }
                };
                return cell;

            }
        });

        // Once the column is added to getSortOrder below, this descending order applies when the
        // table sorts.
        when.setSortable(true);
        when.setSortType(TableColumn.SortType.DESCENDING);


        final TableColumn<Document, String> print = new TableColumn<Document, String>("\u5370");
        print.setStyle("-fx-alignment: CENTER;");
        print.setMinWidth(50);
        print.setMaxWidth(50);
        print.setCellValueFactory(
                new PropertyValueFactory<>("printStatus"));


        TableColumn<Document, String> sent = new TableColumn<Document, String>("\u50b3");
        sent.setStyle("-fx-alignment: CENTER;");
        sent.setMinWidth(50);
        sent.setMaxWidth(50);
        sent.setCellValueFactory(
                new PropertyValueFactory<>("sentStatus"));


        TableColumn[] col;
        // The who column's maximum width leaves room for the fixed columns. The today tables have
        // 50 + 100 + 50 = 200 pixels of them and reserve 230; the old tables have 50 + 100 = 150.
        // Example: a 600-pixel today table caps who at 370.
        if (table.equals(lstGotHistory)) {
            col = new TableColumn[]{who, index, when, print};
            who.maxWidthProperty().bind(table.widthProperty().subtract(230));
        } else if (table.equals(lstSendHistory)) {
            col = new TableColumn[]{who, index, when, sent};
            who.maxWidthProperty().bind(table.widthProperty().subtract(230));
        } else {
            col = new TableColumn[]{who, index, when};
            who.maxWidthProperty().bind(table.widthProperty().subtract(150));
        }

        table.getColumns().addAll(col);
        table.getSortOrder().add(when);


        StyleChangingRowFactory<Document> rowFactory = new StyleChangingRowFactory<>("highlightedRow",
                new Callback<TableView<Document>, TableRow<Document>>() {
                    @Override
                    public TableRow<Document> call(TableView<Document> tableView) {

                        final TableRow<Document> row = new TableRow<Document>() {
                            @Override
                            protected void updateItem(Document d, boolean empty) {
                                super.updateItem(d, empty);
                            }

                        };

                        // The same toggling press filter as the friend table: a primary press
                        // flips one row and is consumed.
                        row.addEventFilter(MouseEvent.MOUSE_PRESSED,
                                new EventHandler<MouseEvent>() {
                                    @Override
                                    public void handle(MouseEvent event) {
                                        final int index = row.getIndex();
                                        if (event.isPrimaryButtonDown() && index >= 0 && index < table.getItems().size()) {
                                            if (table.getSelectionModel().isSelected(index)) {
                                                table.getSelectionModel().clearSelection(index);
                                            } else {
                                                table.getSelectionModel().select(index);
                                            }
                                            event.consume();
                                        }
                                    }
                                });
                        row.setOnDragEntered(new EventHandler<DragEvent>() {

                            @Override
                            public void handle(DragEvent t) {
                                setSelection(table, row);
                            }
                        });
                        row.setOnDragDetected(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                                Dragboard db = row.getTableView().startDragAndDrop(TransferMode.COPY);
                                ClipboardContent content = new ClipboardContent();
                                content.put(dataFormat, "XData");
                                db.setContent(content);
                                setSelection(table, row);
                                t.consume();
                            }
                        });

                        // Only plain clicks open a document. With Ctrl or Shift held, the
                        // selection stays as the press filter left it, so rows can be gathered for
                        // print, save or forward without opening each one.
                        row.setOnMouseClicked(event -> {

                            if ((!row.isEmpty()) && (!event.isControlDown()) && !event.isShiftDown()) {
                                // Plain click selects only this row and shows its document.
                                table.getSelectionModel().clearSelection();
                                table.getSelectionModel().select(row.getIndex());
                                Document d = tableView.getItems().get(row.getIndex());

                                // Only documents with accType 1 or 4 pass their got time. The
                                // others pass null, and that null reaches S3Tool.download if the
                                // file has to be fetched.
                                if (d.getAccType() != 1 && d.getAccType() != 4) {
                                    showDocument(d.getFilename(), null, tableView, row.getIndex());
                                } else {
                                    showDocument(d.getFilename(), d.getGotTime(), tableView, row.getIndex());
                                }
                            }


                        });
                        return row;
                    }

                });
        table.setRowFactory(rowFactory);
    }

    /**
     * In MULTIPLE mode, select adds the row without clearing the others. Drags widen the selection
     * this way.
     */
    private void setSelection(TableView table, IndexedCell cell) {
        table.getSelectionModel().select(cell.getIndex());
    }

    /**
     * Rebuilds the friend table and, when asked, the history who combo, finding both by id in the
     * portal scene. The combo gets a made-up first entry with accType -1, account "-1" and id "-1"
     * that stands for everyone, followed by the friends sorted by nickname. The table shows
     * Main.teamOrFriends, only the VIP ones when chkIsVip is ticked, sorted by accType and then
     * name, so team rows (-1) come first.
     */
    public static void refreshLstFriend(boolean syncToLstHistoryWho) {
        TableView lstFriend = (TableView) stages.get("portal").getScene().lookup("#lstFriend");
        lstFriend.getItems().clear();
        CheckBox chkIsVip = (CheckBox) stages.get("portal").getScene().lookup("#chkIsVip");
        ComboBox lstHistoryWho = (ComboBox) stages.get("portal").getScene().lookup("#lstHistoryWho");
        if (syncToLstHistoryWho) {
            lstHistoryWho.setItems(null);
        }

        List<Friend> fList = new ArrayList<>();
        Friend fAll = new Friend();
        fAll.setAccType(-1);

        fAll.setAccount(String.valueOf(-1));
        fAll.setIdStr("-1");
        fAll.setNickname("\u6240\u6709");
        fList.add(fAll);

        // When Main.friends is null, both stay empty, and the combo stays null if it was reset
        // above.
        if (Main.friends != null) {

            List<Friend> tmpList = new ArrayList<>();
            tmpList.addAll(Main.friends.values());
            tmpList.sort(Comparator.comparing(Friend::getNickname));
            fList.addAll(tmpList);
            if (syncToLstHistoryWho) {
                lstHistoryWho.setItems(FXCollections.observableArrayList(fList));
                lstHistoryWho.getSelectionModel().select(0);
            }


            ObservableList<TeamOrFriend> list;
            if (chkIsVip.isSelected()) {
                List vips = new ArrayList<>();
                for (TeamOrFriend f : Main.teamOrFriends.values()) {
                    if (f.isVip()) {
                        vips.add(f);
                    }
                }
                list = FXCollections.observableArrayList(vips);

            } else {
                list = FXCollections.observableArrayList(Main.teamOrFriends.values());
            }
            list.sort(Comparator.comparing(TeamOrFriend::getAccType).thenComparing(TeamOrFriend::getName));
            lstFriend.setItems(list);
        }


        // Each refresh also hands the got-history table to Main.
        Main.lstGotHistory = (TableView) stages.get("portal").getScene().lookup("#lstGotHistory");
    }

    /**
     * Lists app and Line contacts together. App friends carry their app account id and Line
     * friends the fixed id "Line". Sorting by that id and then nickname puts the Line contacts
     * wherever "Line" falls among the app ids. A null map is skipped.
     */
    public static void refreshlstAppLineAccountFriend() {
        TableView lstAppLineUsers = (TableView) stages.get("portal").getScene().lookup("#lstAppLineUsers");
        lstAppLineUsers.getItems().clear();

        List<AppLineFriendView> datas = new ArrayList<>();
        if (Main.appAccountFriends != null) {
            for (AppAccountFriend f : Main.appAccountFriends.values()) {
                datas.add(new AppLineFriendView(f.getIdStr(), f.getAppAccountId(), f.getNickname(), f, null));
            }
        }
        if (Main.lineAccountFriends != null) {
            for (LineAccountFriend f : Main.lineAccountFriends.values()) {
                datas.add(new AppLineFriendView(f.getIdStr(), "Line", f.getNickname(), null, f));
            }
        }
        ObservableList<AppLineFriendView> list = FXCollections.observableArrayList(datas);
        list.sort(Comparator.comparing(AppLineFriendView::getAccountId).thenComparing(AppLineFriendView::getNickname));
        lstAppLineUsers.setItems(list);

    }

    /**
     * Wraps showDocumentAction in a Runnable, so the retry timer's thread can post it with
     * Platform.runLater.
     */
    public static class showDocumentThread implements Runnable {
        String filename;
        Date gotTime;

        public showDocumentThread(String _filename, Date _gotTime) {
            filename = _filename;
            gotTime = _gotTime;
        }

        @Override
        public void run() {
            showDocumentAction(filename, gotTime);
        }
    }


    public void menuSMSAction(ActionEvent actionEvent) throws IOException {

        newStage("sentSms", "\u767c\u9001\u624b\u6a5f\u7c21\u8a0a", 900, 700);

    }

    /**
     * Opens the program at the first of two fixed install paths that exists, trying the (x86) path
     * first. If neither exists, it opens a download page through Main.hostServices.
     */
    public void menuRDPAction(ActionEvent actionEvent) throws IOException, URISyntaxException {

        File file64 = new File("C:\\Program Files (x86)\\TeamViewer\\TeamViewer.exe");
        File file32 = new File("C:\\Program Files\\TeamViewer\\TeamViewer.exe");

        if (file64.exists()) {
            Desktop.getDesktop().open(file64);
        } else if (file32.exists()) {
            Desktop.getDesktop().open(file32);
        } else {
            Main.hostServices.showDocument("https://www.teamviewer.com/zhtw/download/windows/");
        }


    }

    /**
     * Every send arrives here: the double-click, the send button, shortcut keys and the slot
     * buttons. It resets Main.scanIndex to 1, then stops with a message at the first failed check:
     * locked account, sending not enabled, no scanner set, scanner not reachable. If the MQTT
     * client is missing or disconnected, it starts Main.startSocketThread, shows the network error
     * and returns, so the user has to send again.
     */
    public void btnDirectSentAction(ActionEvent actionEvent) {


        Main.scanIndex = 1;
        if (account.isLock) {
            Main.showMsg("\u64cd\u4f5c\u5931\u6557", "\u60a8\u7684\u5e33\u865f\u5df2\u9396\u5b9a\uff0c\u8acb\u9023\u7e6b\u5ba2\u670d\u9032\u884c\u89e3\u9396\u3002", 2);
            return;
        }
        if (!account.isCanSent) {
            Main.showMsg("\u64cd\u4f5c\u5931\u6557", "\u60a8\u7684\u5e33\u865f\u672a\u958b\u901a\u6383\u63cf\u529f\u80fd\uff0c\u8acb\u806f\u7e6b\u5ba2\u670d\u9032\u884c\u958b\u901a\u3002", 2);
            return;
        }
        if (Main.setting.getScanner() == null) {
            Main.showMsg("\u64cd\u4f5c\u5931\u6557", "\u8acb\u8a2d\u5b9a\u4e00\u53f0\u6383\u63cf\u5668\u9032\u884c\u64cd\u4f5c\u3002", 2);
            return;
        }
        if (!Main.canScan()) {
            Main.showMsg("\u64cd\u4f5c\u5931\u6557", "\u672a\u9023\u63a5\u6383\u63cf\u5668,\u6216\u8a2d\u5b9a\u53e6\u4e00\u53f0\u6383\u63cf\u5668\u9032\u884c\u64cd\u4f5c\u3002", 2);
            return;
        }

        if (Main.mqttClient == null || (!Main.mqttClient.isConnected())) {
            new Main.startSocketThread().start();

            Main.showNetworkerror();

            return;
        }


        // Recipients are rebuilt from the table only when tab 1 is selected and no shortcut key
        // chose them. Otherwise the caller must already have filled Main.selectFriends, as the
        // button-mode and shortcut-key paths do.
        if (tabFriendTeam.getSelectionModel().getSelectedIndex() == 1 && !(actionEvent != null && actionEvent.getSource() instanceof KeyEvent)) {
            // friend team
            Main.selectFriends = new ArrayList<>();
            for (Object o : lstFriend.getSelectionModel().getSelectedItems()) {
                TeamOrFriend tf = (TeamOrFriend) o;
                // A team adds each child id that still resolves in Main.friends; ids that are
                // missing are skipped.
                if (tf.getAccType() == -1) {
                    // team
                    for (String fid : tf.getTeam().getChildren()) {
                        Friend f = Main.friends.get(fid);
                        if (f != null) {
                            Main.selectFriends.add(f);
                        }
                    }
                } else {
                    Main.selectFriends.add(tf.getFriend());
                }
            }
        }
        // scanAction does nothing when no recipient was found.
        scanAction();


    }

    /**
     * Locks the friend-picking controls, swaps the friend box for the scan-status box with its
     * cancel button enabled, then calls Main.scan. Nothing in this class unlocks those controls
     * again; btnCancelScanAction disables only its own button.
     */
    public void scanAction() {
        if (Main.selectFriends.size() > 0) {
            btnDirectSent1.setDisable(true);
            lstFriend.setDisable(true);
            chkIsVip.setDisable(true);
            btnSelectAllFriend.setDisable(true);
            btnAddFriend.setDisable(true);
            boxFriends.setVisible(false);
            boxScanStatus.setVisible(true);
            btnCancelScan.setDisable(false);
            boxScanStatus.requestFocus();

            Main.scan();
        }
    }


    public void chkVipAction(ActionEvent actionEvent) {
        refreshLstFriend(false);
    }

    /**
     * Read by updateStatus: while it is false and the user is logged in, each status tick asks for
     * the initial data again. Nothing in this class sets it.
     */
    public boolean hasGetInitDataed = false;

    public void unselect(TableView table) {
        table.getSelectionModel().clearSelection();
    }

    /**
     * With a non-empty selection, sets Main.redirectType to 2 and opens the forward window; an
     * empty selection does nothing. The callers set currentLstHistoryName first.
     */
    public void redirect(TableView table) {
        if (table.getSelectionModel().getSelectedItems().size() > 0) {
            Main.redirectType = 2;
            try {
                newStage("friendlist", "\u7acb\u523b\u8f49\u767c", 500, 600);
            } catch (IOException e) {
                Main.log.error("error:", e);
            }
        }
    }

    /**
     * Queues each selected document for printing 3000 ms after the previous one: the first at 0
     * ms, the second at 3000 ms, the third at 6000 ms. Each is marked as no longer waiting. A file
     * missing from the local folder is downloaded on its own thread, and the print is scheduled
     * for the same local path either way. The sender shown is the friend's nickname when the
     * document has a friend, else its who text.
     */
    public void printInTable(TableView table) {
        if (table.getSelectionModel().getSelectedItems().size() > 0) {

            Main.showDetail(table.getSelectionModel().getSelectedItems().size() + "\u4efd\u6587\u4ef6\u958b\u59cb\u5217\u5370");
            int i = 0;
            for (Object o : table.getSelectionModel().getSelectedItems()) {

                Document d = (Document) o;

                d.setWaitPrint(false);
                if (!new File(Main.dir + "/\u96f2\u7aef/" + d.getFilename()).exists()) {
                    Runnable r = new S3Tool.downloadRunnabler(d.getFilename(), d.getGotTime());
                    new Thread(r).start();
                }
                String fromStr = d.getWho();

                if (d.getFriend() != null) {
                    fromStr = d.getFriend().getNickname();
                }

                Main.delayPrint(Main.dir + "/\u96f2\u7aef/" + d.getFilename(), d.getSentTime(), d.getGotTime(), d.getPlusEmailName(), fromStr, String.valueOf(d.getIndex()), 3000 * i);

                i++;
            }

        }
    }

    /**
     * Copies the selected documents' local files into a folder the user picks. The chooser starts
     * in the last folder used, or else in the home directory. A missing file starts a download and
     * makes the result message report failure. An IOException from a copy stops the loop, is
     * logged, and no message is shown. Cancelling the chooser does nothing.
     */
    public void saveas(TableView table) {

        if (table.getSelectionModel().getSelectedItems().size() > 0) {

            DirectoryChooser directoryChooser = new DirectoryChooser();

            if (Main.recentSaveFolder != null) {
                directoryChooser.setInitialDirectory(Main.recentSaveFolder);
            } else {
                directoryChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
            }

            File folder = directoryChooser.showDialog(stages.get("portal"));

            if (folder != null) {
                Main.recentSaveFolder = folder;
                boolean allSaved = true;
                try {

                    for (Object o : table.getSelectionModel().getSelectedItems()) {

                        Document d = (Document) o;

                        File f = new File(Main.dir + "/\u96f2\u7aef/" + d.getFilename());
                        if (!f.exists()) {
                            allSaved = false;
                            S3Tool.download(f.getName(), null);
                        } else {
                            FileUtils.copyFileToDirectory(f, folder);
                        }
                    }
                    if (allSaved) {
                        Main.showMsg("\u53e6\u5b58\u6210\u529f", "\u5716\u7247\u5df2\u5b58\u6a94\u3002", 1);
                    } else {
                        Main.showMsg("\u53e6\u5b58\u5931\u6557", "\u67d0\u4e9b\u5716\u7247\u6b63\u5728\u4e0b\u8f09\uff0c\u8acb\u518d\u8a66\u4e00\u6b21\u3002", 2);
                    }
                } catch (IOException e) {
                    Main.log.error("error:", e);
                }
            }
        }
    }

    public void unselectGot(ActionEvent actionEvent) {
        unselect(lstGotHistory);
    }

    /**
     * The forward handlers record the table name before redirect opens the window. Unselect, print
     * and save-as need no such record.
     */
    public void redirectGot(ActionEvent actionEvent) {
        currentLstHistoryName = "lstGotHistory";
        redirect(lstGotHistory);
    }

    public void printGot(ActionEvent actionEvent) {
        printInTable(lstGotHistory);

    }

    public void saveasGot(ActionEvent actionEvent) {
        saveas(lstGotHistory);
    }

    public void unselectSent(ActionEvent actionEvent) {
        unselect(lstSendHistory);
    }

    public void redirectSent(ActionEvent actionEvent) {
        currentLstHistoryName = "lstSendHistory";
        redirect(lstSendHistory);
    }

    public void printSent(ActionEvent actionEvent) {
        printInTable(lstSendHistory);
    }

    public void saveasSent(ActionEvent actionEvent) {
        saveas(lstSendHistory);
    }


    public void unselectGotOld(ActionEvent actionEvent) {
        unselect(lstGotHistoryOld);
    }

    public void redirectGotOld(ActionEvent actionEvent) {
        currentLstHistoryName = "lstGotHistoryOld";
        redirect(lstGotHistoryOld);
    }

    public void printGotOld(ActionEvent actionEvent) {
        printInTable(lstGotHistoryOld);
    }

    public void saveasGotOld(ActionEvent actionEvent) {
        saveas(lstGotHistoryOld);
    }

    public void unselectSentOld(ActionEvent actionEvent) {
        unselect(lstSendHistoryOld);
    }


    public void redirectSentOld(ActionEvent actionEvent) {
        currentLstHistoryName = "lstSendHistoryOld";
        redirect(lstSendHistoryOld);
    }

    public void printSentOld(ActionEvent actionEvent) {
        printInTable(lstSendHistoryOld);
    }

    public void saveasSentOld(ActionEvent actionEvent) {
        saveas(lstSendHistoryOld);
    }

    /**
     * Clears the old history tables and their index maps, then requests the chosen day's history
     * twice, with 0 and then 1 as the third field. Each request reads queryHistory,<yyyy/MM/dd>,<0
     * or 1>,<accType>,<account>; for the made-up all entry, the last two fields are -1,-1. With no
     * friend or no day chosen, nothing is sent, but the tables are still cleared.
     */
    public void queryHistory() {

        gotHistoryIndexMaps.clear();
        sendHistoryIndexMaps.clear();
        lstGotHistoryOld.setItems(FXCollections.observableArrayList());
        lstSendHistoryOld.setItems(FXCollections.observableArrayList());
        Friend f = (Friend) lstHistoryWho.getSelectionModel().getSelectedItem();

        if (f != null) {
            for (int i = 0; i <= 1; i++) {
                String sql = "queryHistory,";
                if ((HistoryTime) lstHistoryDay.getSelectionModel().getSelectedItem() != null) {
                    Date day = ((HistoryTime) lstHistoryDay.getSelectionModel().getSelectedItem()).getDay();

                    sql += new SimpleDateFormat("yyyy/MM/dd").format(day) + ",";
                    sql += i + ",";
                    sql += f.getAccType() + "," + f.getAccount();
                    Main.speak(sql);
                }

            }
        }


    }

    public void lstHistoryDayAction(ActionEvent actionEvent) {
        queryHistory();
    }

    public void lstHistoryTypeAction(ActionEvent actionEvent) {
        queryHistory();
    }

    public void lstHistoryWhoAction(ActionEvent actionEvent) {
        queryHistory();
    }

    public void tab3Action(Event event) {
        currentLstHistoryName = "lstHistory";
        queryHistory();
    }

    /**
     * Turns a typed character into a send. Every friend whose short key matches, ignoring case, is
     * added, and so is every child of a matching team that resolves in Main.friends. Keys without
     * text, such as arrows, give an empty string and are ignored. The ActionEvent built below has
     * the key event as its source, which tells btnDirectSentAction not to rebuild recipients from
     * the table.
     */
    public void rootKeyPress(KeyEvent keyEvent) {
        String code = keyEvent.getText().toLowerCase();

        if (code != null && !code.equalsIgnoreCase("")) {

            Main.selectFriends = new ArrayList<>();

            for (Friend f : Main.friends.values()) {
                if (code.equalsIgnoreCase(f.getShortKey())) {
                    Main.selectFriends.add(f);
                }
            }
            for (Team t : Main.teams.values()) {
                if (code.equalsIgnoreCase(t.getShortKey())) {
                    for (String fid : t.getChildren()) {
                        Friend f = Main.friends.get(fid);
                        if (f != null) {
                            Main.selectFriends.add(f);
                        }
                    }
                }
            }

            // Through the same checks as the send button.
            if (Main.selectFriends.size() > 0) {
                btnDirectSentAction(new ActionEvent(keyEvent, null));
            }


        }
    }


    /**
     * Switches automatic printing of documents with accType 1 or 4. Ticking it with no printer, or
     * with the placeholder printer name, shows an error and unticks the box. Otherwise it counts
     * waiting documents of those types; for example, waiting types 1, 4 and 2 give 2. If there are
     * any, the user either prints them now through Main.printWaiting(true) or drops them from
     * waitPrintDocuments. Each path that switches it on ends with Main.canPrintType1 true.
     */
    public void chkAccType1PrintAction(ActionEvent actionEvent) {

        if (chkAccType1Print.isSelected()) {

            if (Main.setting.getPrinter() == null || Main.setting.getPrinter().equalsIgnoreCase("\u672a\u8a2d\u5b9a")) {
                Main.showMsg("\u555f\u52d5\u5931\u6557", "\u8acb\u5148\u8a2d\u5b9a\u4e00\u53f0\u5370\u8868\u6a5f", 2);
                chkAccType1Print.setSelected(false);

            } else {
                Main.showDetail("\u81ea\u52d5\u5370\u51fa\u4f86\u81ea\u7cfb\u7d71\u7db2\u5167\u7684\u50b3\u771f\u6587\u4ef6");

                int leftPrintDocs = 0;
                for (Document d : waitPrintDocuments) {
                    if (d.isWaitPrint() && ((d.getAccType() == 1) || (d.getAccType() == 4))) {
                        leftPrintDocs++;
                    }
                }
                if (leftPrintDocs > 0) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);


                    alert.setTitle("\u6587\u4ef6\u5f85\u5217\u5370");
                    alert.setHeaderText(null);
                    alert.setContentText("\u6aa2\u6e2c\u5230\u6709 " + leftPrintDocs + " \u4efd\u7db2\u5167\u6587\u4ef6\u7b49\u5f85\u5217\u5370\uff0c\u8acb\u554f\u662f\u5426\u8981\u5217\u5370\uff1f");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {

                        Main.canPrintType1 = true;
                        Main.printWaiting(true);
                    } else {
                        // drop the waiting documents instead of printing them

                        Iterator<Document> it = waitPrintDocuments.iterator();
                        // Removal goes through the iterator while the list's lock is held. Entries
                        // of other types, and entries no longer waiting, stay.
                        synchronized (waitPrintDocuments) {
                            while (it.hasNext()) {
                                Document d = it.next();
                                if (d != null && d.isWaitPrint() && ((d.getAccType() == 1) || (d.getAccType() == 4))) {

                                    it.remove();
                                }
                            }
                        }

                        Main.canPrintType1 = true;
                    }
                } else {
                    Main.canPrintType1 = true;
                }

            }
        } else {
            Main.showDetail("\u4e0d\u5370\u51fa\u4f86\u81ea\u7cfb\u7d71\u7db2\u5167\u7684\u50b3\u771f\u6587\u4ef6");
            Main.canPrintType1 = false;
        }
    }

    /**
     * Same flow as type 1 printing, but for documents of type 2 or 3.
     */
    public void chkAccType2PrintAction(ActionEvent actionEvent) {

        if (chkAccType2Print.isSelected()) {
            if (Main.setting.getPrinter() == null || Main.setting.getPrinter().equalsIgnoreCase("\u672a\u8a2d\u5b9a")) {
                Main.showMsg("\u555f\u52d5\u5931\u6557", "\u8acb\u5148\u8a2d\u5b9a\u4e00\u53f0\u5370\u8868\u6a5f", 2);
                chkAccType2Print.setSelected(false);

            } else {
                Main.showDetail("\u81ea\u52d5\u5370\u51fa\u4f86\u81ea\u5e02\u8a71\u4ee3\u8868\u865f\u8207\u96fb\u5b50\u4fe1\u7bb1\u7684\u50b3\u771f\u6587\u4ef6");

                int leftPrintDocs = 0;
                for (Document d : waitPrintDocuments) {
                    if (d.isWaitPrint() && ((d.getAccType() == 2) || (d.getAccType() == 3))) {
                        leftPrintDocs++;
                    }
                }
                if (leftPrintDocs > 0) {


                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);


                    alert.setTitle("\u6587\u4ef6\u5f85\u5217\u5370");
                    alert.setHeaderText(null);
                    alert.setContentText("\u6aa2\u6e2c\u5230\u6709 " + leftPrintDocs + " \u4efd\u5e02\u8a71\u4ee3\u8868\u865f\u8207\u96fb\u5b50\u4fe1\u7bb1\u7684\u6587\u4ef6\u7b49\u5f85\u5217\u5370\uff0c\u8acb\u554f\u662f\u5426\u8981\u5217\u5370\uff1f");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {

                        Main.canPrintType2 = true;
                        // printWaiting gets false here; the type 1 handler passes true.
                        Main.printWaiting(false);
                    } else {
                        // drop the waiting documents instead of printing them

                        Iterator<Document> it = waitPrintDocuments.iterator();
                        synchronized (waitPrintDocuments) {
                            while (it.hasNext()) {
                                Document d = it.next();
                                if (d != null && d.isWaitPrint() && ((d.getAccType() == 2) || (d.getAccType() == 3))) {

                                    it.remove();
                                }
                            }
                        }

                        Main.canPrintType2 = true;
                    }
                } else {
                    Main.canPrintType2 = true;
                }

            }
        } else {
            Main.showDetail("\u4e0d\u5370\u51fa\u50b3\u81f3\u5e02\u8a71\u4ee3\u8868\u865f\u8207\u96fb\u5b50\u4fe1\u7bb1\u7684\u50b3\u771f\u6587\u4ef6");
            Main.canPrintType2 = false;
        }
    }


    /**
     * After confirmation, sends deleteAllHistory and deletes every file under "/scan/" and the
     * four other local folders, including files in subfolders, while the folders themselves
     * remain. It then clears the saved account and password and asks the user to close. A file
     * that fails to delete is logged, and the rest still go. Declining selects the first history
     * tab again.
     */
    public void btnDeleteAllAction(Event event) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("\u522a\u9664\u8cc7\u6599");
        alert.setHeaderText(null);

        alert.setContentText("\u60a8\u662f\u5426\u78ba\u5b9a\u8981\u522a\u9664\u6240\u6709\u8cc7\u6599\uff1f");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            Main.speak("deleteAllHistory");

            for (String folderName
                    : new String[]{"/scan/", "/\u96f2\u7aef/", "/\u90f5\u4ef6/", "/\u5217\u5370/", "/\u66ab\u5b58/"}
            ) {
                File folder = new File(Main.dir + folderName);
                if (folder.exists()) {
                    List<File> files = (List<File>) FileUtils.listFiles(folder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
                    for (File file : files) {
                        try {
                            FileUtils.forceDelete(file);
                        } catch (IOException e) {
                            Main.log.error("error:", e);
                        }
                    }
                }
            }


            Main.setting.setAccount(null);
            Main.setting.setPassword(null);
            Main.setting.setSavePW(false);
            Main.saveSetting();

            Alert alert2 = new Alert(Alert.AlertType.WARNING);
            alert2.setTitle("\u95dc\u9589\u7cfb\u7d71");
            alert2.setHeaderText(null);
            alert2.setContentText("\u8cc7\u6599\u5df2\u5168\u6578\u522a\u9664\uff0c\u8acb\u95dc\u9589\u7cfb\u7d71\u3002");
            Optional<ButtonType> result2 = alert2.showAndWait();
            if (result2.get() == ButtonType.OK) {
                Main.closeApp();
            }

        } else {
            tabHistories.getSelectionModel().select(0);
        }


    }

    /**
     * Always replaces editingTeam with a new unnamed team, even when the team editor is already
     * open and is only brought to front.
     */
    public void btnAddTeamAction(ActionEvent actionEvent) throws IOException {

        editingTeam = new Team();
        editingTeam.setName("");
        newStage("editTeam", "\u65b0\u589e\u7fa4\u7d44", 700, 600);
    }


    public void menuQRPrinterAction(ActionEvent actionEvent) {

        try {

            newStage("printQRCode", "\u6a19\u7c64\u5217\u5370", 800, 380);
        } catch (IOException e) {
            Main.log.error("error:", e);
        }

    }

    public void btnFriendTabAction0(Event event) {
    }

    public void btnFriendTabAction1(Event event) {
    }

    public void btnFriendTabAction2(Event event) {
    }

    /**
     * Finds the friend in the current slot. Its accType must suit buttonModeType (1 or 2 for type
     * 0, 3 for type 1), its page must be set and equal buttonModePage, and its index must equal
     * buttonModeEditingFriendIndex. If several match, the last one iterated wins; null means the
     * slot is free.
     */
    public static Friend getChooseBMFriend() {
        Friend result = null;

        for (Friend f : Main.friends.values()) {
            if (((buttonModeType == 0 && (f.getAccType() == 1 || f.getAccType() == 2)) || (buttonModeType == 1 && f.getAccType() == 3)) && f.getPage() != null && f.getPage() == buttonModePage && f.getIndex() == buttonModeEditingFriendIndex) {
                result = f;
            }
        }

        return result;

    }

    /**
     * The same search for teams. A team carries its own button-mode type instead of an accType,
     * and a team with no type never matches.
     */
    public static Team getChooseBMTeam() {
        Team result = null;
        for (Team t : Main.teams.values()) {
            if (t.getButtonModeType() != null && (t.getButtonModeType() == buttonModeType) && t.getPage() == buttonModePage && t.getIndex() == buttonModeEditingTeamIndex) {
                result = t;
            }
        }

        return result;

    }


    /**
     * A free slot opens the add-friend window. A taken slot opens the slot editor for that friend,
     * and an editor that is already open keeps its friend.
     */
    public static void editButtonModeFriend() {
        Friend f = getChooseBMFriend();
        if (f == null) {
            try {
                newStage("addFriendBM", "\u65b0\u589e\u597d\u53cb", 700, 300);
            } catch (IOException e) {
                Main.log.error("error:", e);
            }

        } else {
            try {
                if (stages.get("editFriendBM") == null) {
                    editingFriend = f;
                }
                newStage("editFriendBM", "\u4fee\u6539" + f.getNickname(), 700, 600);
            } catch (IOException e) {
                Main.log.error("error:", e);
            }
        }


    }

    /**
     * Deletes the friend in the current slot after confirmation, with the same steps as the
     * table's delete item.
     */
    public static void delButtonModeFriend() {
        Friend f = getChooseBMFriend();

        if (f != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText(null);
            alert.setTitle("\u518d\u6b21\u78ba\u8a8d");
            alert.setContentText("\u662f\u5426\u78ba\u5b9a\u522a\u9664" + f.getNickname() + "?");
            Optional<ButtonType> result = alert.showAndWait();

            if (result.get() == ButtonType.OK) {
                Main.speak("deleteFriend," + f.getIdStr());

                TableView lstFriend = (TableView) stages.get("portal").getScene().lookup("#lstFriend");

                lstFriend.getItems().remove(f);
                Main.friends.remove(f.getIdStr());
                Main.teamOrFriends.remove(f.getIdStr());
                refreshButtonModeButtons();
                instance.refreshLstFriend(true);


            }
        }

    }

    /**
     * A free slot opens the slot team editor for a new unnamed team; a taken slot edits that team.
     */
    public static void editButtonModeTeam() {

        Team t = getChooseBMTeam();
        if (t == null) {


            editingTeam = new Team();
            editingTeam.setName("");
            try {
                newStage("editTeamBM", "\u65b0\u589e\u7fa4\u7d44", 700, 600);
            } catch (IOException e) {
                Main.log.error("error:", e);
            }

        } else {
            try {

                if (stages.get("editTeamBM") == null) {
                    editingTeam = t;
                }

                newStage("editTeamBM", "\u4fee\u6539" + t.getName(), 700, 600);
            } catch (IOException e) {
                Main.log.error("error:", e);
            }
        }


    }


    public static void delButtonModeTeam() {


        Team t = getChooseBMTeam();

        if (t != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText(null);
            alert.setTitle("\u518d\u6b21\u78ba\u8a8d");
            alert.setContentText("\u662f\u5426\u78ba\u5b9a\u522a\u9664" + t.getName() + "?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                TableView lstFriend = (TableView) stages.get("portal").getScene().lookup("#lstFriend");
                Main.speak("deleteTeam," + t.getIdStr());
                lstFriend.getItems().remove(t);
                Main.teamOrFriends.remove(t.getIdStr());
                Main.teams.remove(t.getIdStr());
                instance.refreshButtonModeButtons();
                instance.refreshLstFriend(true);

            }


        }
    }


    /**
     * Gives each of the 14 friend slot buttons and the 4 team slot buttons a right-click menu with
     * edit and delete. The buttons are found by id in the portal scene, so the portal stage must
     * be registered first. The loop index is copied into slot because lambdas and inner classes
     * need an effectively final value, and each item sets the editing index to its slot before
     * calling the static helper.
     */
    public static void initButtonModeButtons() {
        for (int i = 0; i < 14; i++) {
            Button btn = (Button) stages.get("portal").getScene().lookup("#btnButtonModeSingle"+ i);

            final ContextMenu contextMenu = new ContextMenu();
            MenuItem edit = new MenuItem("\u50b3\u9001\u5e33\u865f\u8a2d\u5b9a");
            MenuItem del = new MenuItem("\u522a\u9664\u672c\u5e33\u865f");
            contextMenu.getItems().addAll(edit, del);

            int slot = i;
            edit.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    buttonModeEditingFriendIndex = slot;
                    editButtonModeFriend();
                }
            });
            del.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    buttonModeEditingFriendIndex = slot;
                    delButtonModeFriend();
                }
            });


            btn.setOnContextMenuRequested(e -> {
                contextMenu.show(btn, e.getScreenX(), e.getScreenY());
            });


        }
        for (int i = 0; i < 4; i++) {
            Button btn = (Button) stages.get("portal").getScene().lookup("#btnButtonModeTeam"+ i);


            final ContextMenu contextMenu = new ContextMenu();
            MenuItem edit = new MenuItem("\u50b3\u9001\u7fa4\u7d44\u8a2d\u5b9a");
            MenuItem del = new MenuItem("\u522a\u9664\u672c\u7fa4\u7d44");


            contextMenu.getItems().addAll(edit, del);

            int slot = i;
            edit.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    buttonModeEditingTeamIndex = slot;
                    editButtonModeTeam();
                }
            });
            del.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    buttonModeEditingTeamIndex = slot;
                    delButtonModeTeam();
                }
            });


            btn.setOnContextMenuRequested(e -> {
                contextMenu.show(btn, e.getScreenX(), e.getScreenY());
            });


        }
    }


    /**
     * A click on a taken slot sends to that one friend; a free slot does nothing.
     * btnDirectSentAction keeps the recipients set here unless the second friend tab is selected.
     */
    public void btnButtonModeSingleAction(int index) {

        buttonModeEditingFriendIndex = index;

        Friend f = getChooseBMFriend();
        if (f != null) {
            Main.selectFriends = new ArrayList<>();
            Main.selectFriends.add(getChooseBMFriend());
            btnDirectSentAction(null);
        }
    }

    /**
     * A team slot sends only when at least one of its children resolves to a friend.
     */
    public void btnButtonModeTeamAction(int index) {

        buttonModeEditingTeamIndex = index;

        Team t = getChooseBMTeam();
        if (t != null) {
            Main.selectFriends = new ArrayList<>();
            for (String fid : t.getChildren()) {
                Friend f = Main.friends.get(fid);
                if (f != null) {
                    Main.selectFriends.add(f);
                }
            }
            if (Main.selectFriends.size() > 0) {
                btnDirectSentAction(null);
            }
        }


    }


    /**
     * Redraws the slot buttons for the current page and type. Every friend button is first reset
     * to an empty label with the style btnButtonModeSingleNull plus the type. Each matching friend
     * that has an index then restyles its button and sets its text, with the short key in angle
     * brackets when there is one. Example: type 0, page 2, and a friend of accType 2 on page 2 at
     * index 5 with key K and nickname Desk give button 5 the style btnButtonModeSingle0 and the
     * text <K>Desk.
     */
    public static void refreshButtonModeButtons() {

        Label txtPageIndex = (Label) stages.get("portal").getScene().lookup("#txtPageIndex");
        txtPageIndex.setText(String.valueOf(buttonModePage));


        for (int i = 0; i < 14; i++) {
            Button btn = (Button) stages.get("portal").getScene().lookup("#btnButtonModeSingle"+ i);
            btn.getStyleClass().clear();
            btn.getStyleClass().add("btnButtonModeSingleNull" + buttonModeType);

            btn.setText("");
        }
        for (Friend f : Main.friends.values()) {
            if (((buttonModeType == 0 && (f.getAccType() == 1 || f.getAccType() == 2)) || (buttonModeType == 1 && f.getAccType() == 3)) && f.getPage() != null && f.getPage() == buttonModePage && f.getIndex() != null) {
                Button btn = (Button) stages.get("portal").getScene().lookup("#btnButtonModeSingle"+ f.getIndex());
                btn.getStyleClass().clear();
                btn.getStyleClass().add("btnButtonModeSingle" + buttonModeType);
                if (f.getShortKey() != null && (!f.getShortKey().equalsIgnoreCase(""))) {
                    btn.setText("<" + f.getShortKey() + ">" + f.getNickname());
                } else {
                    btn.setText(f.getNickname());
                }
            }

        }


        for (int i = 0; i < 4; i++) {
            Button btn = (Button) stages.get("portal").getScene().lookup("#btnButtonModeTeam"+ i);
            btn.setText("");

            btn.getStyleClass().clear();
            btn.getStyleClass().add("btnButtonModeTeam" + buttonModeType);

        }
        // Team buttons keep the style set above whether or not a team fills them; only their text
        // changes.
        for (Team t : Main.teams.values()) {
            if (t.getButtonModeType() != null && (t.getButtonModeType() == buttonModeType) && t.getPage() == buttonModePage && t.getIndex() != null) {
                Button btn = (Button) stages.get("portal").getScene().lookup("#btnButtonModeTeam"+ t.getIndex());

                if (t.getShortKey() != null && (!t.getShortKey().equalsIgnoreCase(""))) {
                    btn.setText("<" + t.getShortKey() + ">" + t.getName());
                } else {
                    btn.setText(t.getName());
                }
            }

        }


    }

    /**
     * The page never drops below 1.
     */
    public void btnPageDown(ActionEvent actionEvent) {

        if (buttonModePage > 1) {
            buttonModePage--;
            refreshButtonModeButtons();
        }
    }

    /**
     * The page never goes above 5.
     */
    public void btnPageUp(ActionEvent actionEvent) {


        if (buttonModePage < 5) {
            buttonModePage++;
            refreshButtonModeButtons();
        }
    }

    /**
     * Opens setButtonMode0 or setButtonMode1, the FXML named after the current button-mode type.
     */
    public void btnSetButtonModePlaceAction(ActionEvent actionEvent) {
        try {
            newStage("setButtonMode" + buttonModeType, "\u8a2d\u5b9a\u6309\u9215\u4f4d\u7f6e", 1200, 660);
        } catch (IOException e) {
            Main.log.error("error:", e);
        }
    }

    public void btnButtonModeType0(ActionEvent actionEvent) {
        btnButtonModeType0.getStyleClass().clear();
        btnButtonModeType1.getStyleClass().clear();

        btnButtonModeType0.getStyleClass().add("btnButtonModeType_chose");
        btnButtonModeType1.getStyleClass().add("btnButtonModeType");
        buttonModeType = 0;
        refreshButtonModeButtons();
    }

    public void btnButtonModeType1(ActionEvent actionEvent) {
        btnButtonModeType0.getStyleClass().clear();
        btnButtonModeType1.getStyleClass().clear();
        btnButtonModeType0.getStyleClass().add("btnButtonModeType");
        btnButtonModeType1.getStyleClass().add("btnButtonModeType_chose");
        buttonModeType = 1;
        refreshButtonModeButtons();
    }

    public void btnButtonModeSingle0(ActionEvent actionEvent) {
        btnButtonModeSingleAction(0);
    }

    public void btnButtonModeSingle1(ActionEvent actionEvent) {
        btnButtonModeSingleAction(1);
    }

    public void btnButtonModeSingle2(ActionEvent actionEvent) {
        btnButtonModeSingleAction(2);
    }

    public void btnButtonModeSingle3(ActionEvent actionEvent) {
        btnButtonModeSingleAction(3);
    }

    public void btnButtonModeSingle4(ActionEvent actionEvent) {
        btnButtonModeSingleAction(4);
    }

    public void btnButtonModeSingle5(ActionEvent actionEvent) {
        btnButtonModeSingleAction(5);
    }

    public void btnButtonModeSingle6(ActionEvent actionEvent) {
        btnButtonModeSingleAction(6);
    }

    public void btnButtonModeSingle7(ActionEvent actionEvent) {
        btnButtonModeSingleAction(7);
    }

    public void btnButtonModeSingle8(ActionEvent actionEvent) {
        btnButtonModeSingleAction(8);
    }

    public void btnButtonModeSingle9(ActionEvent actionEvent) {
        btnButtonModeSingleAction(9);
    }

    public void btnButtonModeSingle10(ActionEvent actionEvent) {
        btnButtonModeSingleAction(10);
    }

    public void btnButtonModeSingle11(ActionEvent actionEvent) {
        btnButtonModeSingleAction(11);
    }

    public void btnButtonModeSingle12(ActionEvent actionEvent) {
        btnButtonModeSingleAction(12);
    }

    public void btnButtonModeSingle13(ActionEvent actionEvent) {
        btnButtonModeSingleAction(13);
    }

    public void btnButtonModeSingle14(ActionEvent actionEvent) {
        btnButtonModeSingleAction(14);
    }

    public void btnButtonModeSingle15(ActionEvent actionEvent) {
        btnButtonModeSingleAction(15);
    }

    public void btnButtonModeTeam0(ActionEvent actionEvent) {
        btnButtonModeTeamAction(0);
    }

    public void btnButtonModeTeam1(ActionEvent actionEvent) {
        btnButtonModeTeamAction(1);
    }

    public void btnButtonModeTeam2(ActionEvent actionEvent) {
        btnButtonModeTeamAction(2);
    }

    public void btnButtonModeTeam3(ActionEvent actionEvent) {
        btnButtonModeTeamAction(3);
    }


    /**
     * The menu actions set tabIndexInSetting and then open the settings window. If that window is
     * already open, newStage selects the tab itself.
     */
    public void menuPrinterAction(ActionEvent actionEvent) throws IOException {


        tabIndexInSetting = 1;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }

    public void menuMultiMailAction(ActionEvent actionEvent) throws IOException {
        tabIndexInSetting = 3;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }

    public void menuScannerAction(ActionEvent actionEvent) throws IOException {
        tabIndexInSetting = 2;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }


    public void menuMyAccountAction(ActionEvent actionEvent) throws IOException {
        tabIndexInSetting = 0;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }

    public void menuAllResentAction(ActionEvent actionEvent) throws IOException {
        tabIndexInSetting = 4;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }


    public void menuFolderAction(ActionEvent actionEvent) throws IOException {
        tabIndexInSetting = 6;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }

    /**
     * Opens or fronts the viewer with no size limits, then applies the saved bounds and the
     * maximised flag. Its close request replaces the one newStage installed, so closeStage has to
     * save the bounds and remove the map entry.
     */
    public void menuShowDocViewerAction(ActionEvent actionEvent) throws IOException {

        newStage("DocViewer", "\u6aa2\u8996\u6587\u4ef6", 600, 700, -1, -1);

        Stage s = stages.get("DocViewer");
        s.setMaximized(Main.setting.isSMax());

        s.setX(Main.setting.getSx());
        s.setY(Main.setting.getSy());
        s.setWidth(Main.setting.getSw());
        s.setHeight(Main.setting.getSh());
        s.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent we) {

                closeStage("DocViewer");

            }
        });


    }

    public void menuShowNewsAction(ActionEvent actionEvent) {

        Main.speak("getNewsList,0");

    }

    /**
     * Disables its own button, sets Main.scanner.shouldCancel and clears the pending scanning
     * filenames, then makes the three calls on Main.scanner.tw.
     */
    public void btnCancelScanAction(ActionEvent actionEvent) {
        btnCancelScan.setDisable(true);
        Main.scanner.shouldCancel = true;
        Main.scanner.scanningFilenames.clear();
        Main.scanner.tw.TWAIN_DisableSource();
        Main.scanner.tw.TWAIN_CloseSource();
        Main.scanner.tw.TWAIN_BreakModalLoop();
    }

    /**
     * The QR setting is saved as soon as the box changes.
     */
    public void chkQREnableAction(ActionEvent actionEvent) {
        Main.setting.setQRDetectEnable(chkQREnable.isSelected());
        Main.saveSetting();
    }

    public void menuNoteStampsAction(ActionEvent actionEvent) throws IOException {
        tabIndexInSetting = 5;
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);
    }

    public void menuAddPointAction(ActionEvent actionEvent) throws IOException {
        newStage("addPoint", "\u532f\u6b3e\u8cfc\u8cb7\u9ede\u6578", 600, 300);
    }

    public void menuAddTimeAction(ActionEvent actionEvent) throws IOException {
        newStage("addTime", "\u532f\u6b3e\u5ef6\u9577\u671f\u9650", 600, 300);
    }


    /**
     * Limits resizing to the minimum width and 100 pixels above the minimum height. Example: 700 ×
     * 600 gives a maximum of 700 × 700.
     */
    public static void newStage(final String name, String title, int minW, int minH) throws IOException {
        newStage(name, title, minW, minH, minW, minH + 100);
    }

    /**
     * Loads the FXML named after name from Main.UI_PATH and shows it in a new stage, or brings the
     * stage already registered under that name to front; for an existing stage, the title and
     * sizes are ignored. A maximum of 0 or less leaves that side unlimited. The new stage's close
     * request removes it from stages; callers that set their own close request must remove it
     * themselves, as closeStage does.
     */
    public static void newStage(final String name, String title, int minW, int minH, int maxW, int maxH) throws IOException {

        Stage exist = stages.get(name);
        if (exist == null) {

            FXMLLoader fxmlLoader = new FXMLLoader(Main.class.getResource(Main.UI_PATH + name + ".fxml"));
            Parent root = fxmlLoader.load();
            Stage stage = new Stage();
            stage.setTitle(title);
            stage.getIcons().add(new Image(Main.class.getResourceAsStream(Main.UI_PATH + "imgs/printer.png")));
            Scene scene = new Scene(root, minW, minH);
            stage.setScene(scene);
            stage.setMinWidth(minW);
            stage.setMinHeight(minH);
            if (maxW > 0) {
                stage.setMaxWidth(maxW);
            }
            if (maxH > 0) {
                stage.setMaxHeight(maxH);
            }

            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                public void handle(WindowEvent we) {
                    stages.remove(name);
                }
            });
            stage.show();

            // The stage is registered only after it is shown. A failed FXML load throws
            // IOException before anything is stored.
            stages.put(name, stage);
        } else {
            // An open settings window turns to the tab the menu asks for.
            if (name.equals("setting")) {
                Main.settingView.tabPanes.getSelectionModel().select(tabIndexInSetting);
            }
            exist.show();
            exist.toFront();
        }

    }

    /**
     * Before closing, saves the viewer's or the daily report's bounds into their own setting
     * fields so the next opening restores them. For the viewer it also resets
     * DocViewer.editImgSteps and stops its refresh timer. The close and the removal run later on
     * the FX thread and skip names that are already gone.
     */
    public static void closeStage(final String name) {

        if (name.equalsIgnoreCase("DocViewer")) {
            Stage s = stages.get(name);
            if (s != null) {
                Main.setting.setSx(s.getX());
                Main.setting.setSy(s.getY());
                Main.setting.setSw(s.getWidth());
                Main.setting.setSh(s.getHeight());
                Main.setting.setSMax(s.isMaximized());
                Main.saveSetting();
                DocViewer.editImgSteps = 0;
                if (DocViewer.autoRefreshTimer != null) {
                    DocViewer.autoRefreshTimer.cancel();
                    DocViewer.autoRefreshTimer = null;
                }
                System.gc();

            }
        }
        if (name.equalsIgnoreCase("DailyReport")) {
            Stage s = stages.get(name);
            if (s != null) {
                Main.setting.setQx(s.getX());
                Main.setting.setQy(s.getY());
                Main.setting.setQw(s.getWidth());
                Main.setting.setQh(s.getHeight());
                Main.setting.setQMax(s.isMaximized());
                Main.saveSetting();

            }
        }


        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (stages.get(name) != null) {
                    stages.get(name).close();
                    stages.remove(name);
                }
            }
        });
    }

    public void btnSettingAction(ActionEvent actionEvent) throws IOException {
        newStage("setting", "\u7cfb\u7d71\u8a2d\u5b9a", 900, 500);

    }

    public void btnAddFriendAction(ActionEvent actionEvent) throws IOException {
        newStage("addFriend", "\u65b0\u589e\u597d\u53cb", 700, 300);

    }


    /**
     * Opens the daily report with no size limits and restores its saved bounds. Its close request
     * goes through closeStage so the bounds are saved again.
     */
    public void menuDailyReportAction(ActionEvent actionEvent) {

        try {
            newStage("DailyReport", "\u672c\u65e5\u7d71\u8a08", 600, 700, -1, -1);

            Stage s = stages.get("DailyReport");
            s.setMaximized(Main.setting.isQMax());

            s.setX(Main.setting.getQx());
            s.setY(Main.setting.getQy());
            s.setWidth(Main.setting.getQw());
            s.setHeight(Main.setting.getQh());
            s.setOnCloseRequest(new EventHandler<WindowEvent>() {
                public void handle(WindowEvent we) {

                    closeStage("DailyReport");

                }
            });
        } catch (IOException e) {
            Main.log.error("error:", e);
        }


    }

    /**
     * Sets the select-all button's label from whether anything is selected, the same two labels
     * btnSelectAllFriendAction switches between.
     */
    public void lstFriendClicked(MouseEvent mouseEvent) {

        if (lstFriend.getSelectionModel().getSelectedItems().size() > 0) {
            btnSelectAllFriend.setText("\u6e05\u9078");
        } else {

            btnSelectAllFriend.setText("\u5168\u9078");
        }

    }


    /**
     * Shows the file again after the delay, on the FX thread, while it is still the file the user
     * wants to see. The timer ends with its one run.
     */
    static void retryShowDocument(String filename, Date gotTime, long delay) {
        Timer retry = new Timer();
        retry.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        retry.cancel();
                        if (Main.willViewingFilename.equalsIgnoreCase(filename)) {
                            Platform.runLater(new showDocumentThread(filename, gotTime));
                        }
                    }
                },
                delay
        );
    }

    /**
     * Shows a downloaded file in the viewer, or starts fetching it. The DocViewer stage must be
     * registered, which showDocument ensures. The image is cleared first, so a failed load leaves
     * the viewer blank rather than showing the previous document.
     */
    public static void showDocumentAction(String filename, Date gotTime) {

        Stage s = stages.get("DocViewer");


        ImageView imgViewer = (ImageView) s.getScene().lookup("#imgViewer");

        if (imgViewer != null) {
            imgViewer.setImage(null);
        }

        if (filename != null) {

            File f = new File(Main.dir + "/\u96f2\u7aef/" + filename);
            if (f.exists()) {

                Main.viewFilename = f.getPath();



                // IIOException is a subclass of IOException and is caught first, so image-reading
                // errors are only logged and never start the download below. Running out of memory
                // is logged and a collection is requested.
                try {

                    DocViewer.loadImage(f);


                } catch (IIOException e) {
                    Main.log.error("error:", e);

                } catch (OutOfMemoryError E) {
                    Main.log.error("error:", E);
                    System.gc();
                } catch (IOException e) {
                    Main.log.error("error:", e);
                    // An unreadable file is downloaded again and the display retried after 500 ms
                    // while it is still the file the user wants to see.
                    S3Tool.download(filename, gotTime);

                    // retry once the download had time to start
                    retryShowDocument(filename, gotTime, 500);

                } catch (Exception e1) {
                    Main.log.error("error:", e1);
                }

            } else {
                // With no local file, Main.viewFilename is cleared. If S3Tool reports the file as
                // stored, a download starts unless a file with the same name plus an underscore
                // already exists, and the display is retried after 200 ms. The retries go on until
                // the file appears or another file is wanted. A file that is not stored leaves the
                // viewer blank.
                Main.viewFilename = null;
                File downloadingTmp = new File(Main.dir + "/\u96f2\u7aef/" + filename + "_");
                if (S3Tool.isExist(filename)) {

                    if (!downloadingTmp.exists()) {
                        S3Tool.download(filename, gotTime);
                    }

                    retryShowDocument(filename, gotTime, 200);
                }


            }
        }


    }

    /**
     * The table and row shown in the viewer. btnNextAction and btnPrevAction use them to step
     * through the table's current item order.
     */
    public static TableView viewerTable;
    public static int viewerIndex = 0;

    /**
     * Records the table, row and wanted filename, then opens the viewer or brings it to front. It
     * sets the viewer's title and DocViewer.docLabel from the row's document and hands over to
     * showDocumentAction. Each call writes the filename to standard output.
     */
    public static void showDocument(String filename, Date gotTime, TableView table, int index) {

        System.out.println(filename);
        viewerTable = table;
        viewerIndex = index;
        Main.willViewingFilename = filename;
        if (stages.get("DocViewer") != null) {
            ImageView imgViewer = (ImageView) stages.get("DocViewer").getScene().lookup("#imgViewer");
            imgViewer.setImage(null);
        }
        try {
            Stage s = stages.get("DocViewer");
            if (s != null) {
                s.toFront();

            } else {
                newStage("DocViewer", "\u6aa2\u8996\u6587\u4ef6", 600, 700, -1, -1);
                s = stages.get("DocViewer");

                s.setMaximized(Main.setting.isSMax());
                // A new viewer uses the saved bounds unless they lie entirely off the screen size
                // held in Main.sw and Main.sh; then it starts at the middle. Example: with sw
                // 1920, a saved x of -900 and width 800 give -100 < 0, so x becomes 960.
                if (Main.setting.getSx() + Main.setting.getSw() < 0 || Main.setting.getSx() > Main.sw) {
                    s.setX(Main.sw / 2);
                } else {
                    s.setX(Main.setting.getSx());
                }

                if (Main.setting.getSy() + Main.setting.getSh() < 0 || Main.setting.getSy() > Main.sh) {
                    s.setY(Main.sh / 2);
                } else {
                    s.setY(Main.setting.getSy());
                }

                s.setWidth(Main.setting.getSw());
                s.setHeight(Main.setting.getSh());


                s.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    public void handle(WindowEvent we) {

                        closeStage("DocViewer");

                    }
                });
            }
        } catch (IOException e) {
            Main.log.error("error:", e);
        }

        // index must still be valid in table. The title shows who, page and time.
        Document d = (Document) table.getItems().get(index);

        Stage stg = stages.get("DocViewer");
        stg.setTitle("\u6aa2\u8996\u6587\u4ef6 - " + d.getWho() + " / " + d.getIndex() + " / " + d.getWhen());
        stg.setIconified(false);

        DocViewer.docLabel = d.getWho() + " -P" + d.getIndex();
        showDocumentAction(filename, gotTime);

    }


    /**
     * Steps to the next row. Past the end, get throws and the exception is swallowed, so nothing
     * changes. showDocument updates viewerIndex.
     */
    public static void btnNextAction() {

        try {
            Document d = (Document) viewerTable.getItems().get(viewerIndex + 1);
            if (d != null) {
                viewerTable.getSelectionModel().clearSelection();
                viewerTable.getSelectionModel().select(viewerIndex + 1);
                showDocument(d.getFilename(), d.getGotTime(), viewerTable, viewerIndex + 1);
            }

        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Steps to the previous row. At row 0 the index -1 throws, and the broad catch swallows it.
     */
    public static void btnPrevAction() {
        try {

            Document d = (Document) viewerTable.getItems().get(viewerIndex - 1);
            if (d != null) {
                viewerTable.getSelectionModel().clearSelection();
                viewerTable.getSelectionModel().select(viewerIndex - 1);
                showDocument(d.getFilename(), d.getGotTime(), viewerTable, viewerIndex - 1);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
    }

    /**
     * With anything selected, clears the selection; otherwise selects every row. The button label
     * switches to match.
     */
    public void btnSelectAllFriendAction(ActionEvent actionEvent) {
        if (lstFriend.getSelectionModel().getSelectedItems().size() > 0) {
            lstFriend.getSelectionModel().clearSelection();
            btnSelectAllFriend.setText("\u5168\u9078");

        } else {
            lstFriend.getSelectionModel().selectAll();
            btnSelectAllFriend.setText("\u6e05\u9078");

        }
    }

    /**
     * Returns the digits and capital letters that no friend or team uses as a short key, compared
     * ignoring case, with an empty string first for no key. Example: with keys a and 3 in use, 34
     * of the 36 remain, so the list has 35 entries starting with the empty string.
     */
    public static List unusedShortKey() {
        List<String> keys = new ArrayList<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"));

        for (Friend f : Main.friends.values()) {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equalsIgnoreCase(f.getShortKey())) {
                    keys.remove(i);
                }
            }
        }
        for (Team t : Main.teams.values()) {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equalsIgnoreCase(t.getShortKey())) {
                    keys.remove(i);
                }
            }
        }
        keys.add(0, "");
        return keys;
    }

    /**
     * Cell for the type column that shows accType as a label and, while editing, as a text field.
     * An edit ends on Enter or loss of focus: text that is an optional minus and digits is
     * committed and written to the row's item through setAccType, and anything else cancels. A
     * digit string beyond the int range matches the pattern but makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static class IntegerEditingCell extends TableCell<Friend, Number> {

        private final TextField textField = new TextField();

        private final Pattern intPattern = Pattern.compile("-?\\d+");

        public IntegerEditingCell() {

            textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                if (!isNowFocused) {

                    processEdit();
                }
            });

            textField.setOnAction(event -> {
                processEdit();
            });

        }

        private void processEdit() {
            String text = textField.getText();
            if (intPattern.matcher(text).matches()) {

                commitEdit(Integer.parseInt(text));
            } else {
                cancelEdit();
            }
        }

        @Override
        public void updateItem(Number value, boolean empty) {
            super.updateItem(value, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                if (isEditing()) {
                    setText(null);

                    textField.setText(value.toString());
                    setGraphic(textField);

                } else {
                    // Only -1, 1, 2, 3 and 4 have labels; other values set no text here.
                    if (value.intValue() == -1) {
                        setText("\u7fa4\u7d44");
                    } else if (value.intValue() == 1) {
                        setText("\u7db2\u5167");
                    } else if (value.intValue() == 2) {
                        setText("\u90f5\u4ef6");
                    } else if (value.intValue() == 3) {
                        setText("\u5e02\u8a71");
                    } else if (value.intValue() == 4) {
                        setText("App");
                    }

                    setGraphic(null);
                }
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();

            Number value = getItem();
            if (value != null) {
                textField.setText(value.toString());
                setGraphic(textField);

                setText(null);
            }
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();


            setText(getItem().toString());
            setGraphic(null);
        }

        @Override
        public void commitEdit(Number value) {
            super.commitEdit(value);

            getTableRow().getItem().setAccType(value.intValue());
        }
    }

    /**
     * A checkbox cell that stays disabled until editing starts. startEdit enables the box on
     * non-empty rows, and a toggle while editing commits at once, with null taken as false. Commit
     * and cancel disable it again. A null item leaves the box as it was.
     */
    class BooleanCell extends TableCell<Friend, Boolean> {
        private CheckBox checkBox;

        public BooleanCell() {
            checkBox = new CheckBox();
            checkBox.setDisable(true);

            // commit as soon as the box is toggled while editing
            checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (BooleanCell.this.isEditing()) {
                        BooleanCell.this.commitEdit(newValue == null ? false : newValue);
                    }
                }
            });

            this.setGraphic(checkBox);
            this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            this.setEditable(true);
        }

        @Override
        public void startEdit() {
            super.startEdit();
            if (isEmpty()) {
                return;
            }
            checkBox.setDisable(false);
            checkBox.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            checkBox.setDisable(true);
        }

        @Override
        public void commitEdit(Boolean value) {
            super.commitEdit(value);
            checkBox.setDisable(true);
        }

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!isEmpty()) {
                if (item != null) {
                    checkBox.setSelected(item);
                }
            }
        }
    }


} // end class
