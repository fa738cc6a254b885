/*
 * Runs a friend-picker window: a multi-select table of friends, sorted by account type and then
 * nickname, with a button that toggles between selecting all and clearing, and a send button that
 * hands the work to sentThread. sentThread runs after the list is hidden. It reads the selection
 * back by looking up the table in the "friendlist" stage, then either uploads and forwards the
 * file named in Main.selectFilename or forwards the documents selected in the portal's current
 * history table, depending on Main.redirectType. The rows are built by the row factory in
 * initialize, so that a press toggles a row, dragging across rows adds them, and a double-click
 * sends to that one friend. The window is closed at the end of sentThread.run, whichever branch
 * was taken.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Document;
import cc.evnolia.bean.Friend;
import cc.evnolia.tool.S3Tool;
import cc.evnolia.tool.StyleChangingRowFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class friendlist {

    /**
     * Holds Friend rows, and its selection model is the single source both buttons read from, so
     * the button labels only stay right if every selection change also calls lstFriendClicked.
     */
    public TableView lstFriend;
    public Button btnDirectSent;
    public Button btnSelectAll;
    public Label txtScanWaiting;
    public VBox boxFriends;

    /**
     * Works as a toggle: if anything is selected, even one row, it clears the selection; if
     * nothing is, it selects all. The label then names the action the next click will perform.
     */
    public void btnSelectAllAction(ActionEvent actionEvent) {
        if (lstFriend.getSelectionModel().getSelectedItems().size() > 0) {
            lstFriend.getSelectionModel().clearSelection();
            btnSelectAll.setText("全選");
        } else {
            lstFriend.getSelectionModel().selectAll();
            btnSelectAll.setText("清選");
        }
    }

    /**
     * Only syncs the select-all button label to the current selection; the drag-entered handler
     * calls it with null, so the event argument must stay unused.
     */
    public void lstFriendClicked(MouseEvent mouseEvent) {
        if (lstFriend.getSelectionModel().getSelectedItems().size() > 0) {
            btnSelectAll.setText("清選");
        } else {
            btnSelectAll.setText("全選");
        }
    }

    /**
     * Is static, so it cannot reach the controller's injected fields; it finds the table again by
     * id "#lstFriend" in the scene of the stage registered under "friendlist".
     */
    static class sentThread extends Thread {
        public void run() {
            // The lock check comes first, so a locked account never reaches the network code, yet
            // the window still closes below.
            if (portal.account.isLock) {
                Main.showMsg("操作失敗", "您的帳號已鎖定，請連繫客服進行解鎖。", 2);
            } else {
                // Without a connected client, nothing is sent; a socket thread is started to
                // reconnect and a network error is shown instead.
                if (Main.mqttClient != null && Main.mqttClient.isConnected()) {
                    TableView lstFriend = (TableView) portal.stages.get("friendlist").getScene().lookup("#lstFriend");
                    List<cc.evnolia.bean.Friend> selectFriends = lstFriend.getSelectionModel().getSelectedItems();
                    // Type 1 forwards one file from the 雲端 folder under Main.dir; it is only
                    // forwarded if S3Tool.upload returns true. If Main.selectFilename is null,
                    // nothing happens at all.
                    if (Main.redirectType == 1) {
                        if (Main.selectFilename != null) {
                            if (S3Tool.upload(Main.dir + "/雲端/" + Main.selectFilename)) {
                                List<String> filenames = new ArrayList<>();
                                filenames.add(Main.selectFilename);
                                Main.redirectDocs(selectFriends, filenames);
                            } else {
                                Main.showMsg("轉傳失敗", "檔案處理異常。", 2);
                            }
                        }
                    } else if (Main.redirectType == 2) {
                        // Type 2 collects the filenames of the Document rows selected in the
                        // portal table whose id is stored in portal.currentLstHistoryName.
                        TableView history = (TableView) portal.stages.get("portal").getScene().lookup("#" + portal.currentLstHistoryName);
                        List<String> filenames = new ArrayList<>();
                        for (Object o : history.getSelectionModel().getSelectedItems()) {
                            cc.evnolia.bean.Document d = (cc.evnolia.bean.Document) o;
                            filenames.add(d.getFilename());
                        }
                        Main.redirectDocs(selectFriends, filenames);
                    }
                } else {
                    new Main.startSocketThread().start();
                    Main.showNetworkerror();
                }
            }
            // Reached after every branch, including failures and redirectType values other than 1
            // and 2.
            portal.closeStage("friendlist");
        }
    }

    /**
     * Sending runs on a worker thread, and the list is hidden behind a waiting label first; the
     * window closes when the thread is done.
     */
    public void btnDirectSentAction(ActionEvent actionEvent) {
        // Requires at least one selected friend. The double-click handler calls this with null
        // after narrowing the selection to one row, so actionEvent must not be used.
        if (lstFriend.getSelectionModel().getSelectedItems().size() > 0) {
            btnDirectSent.setDisable(true);
            boxFriends.setVisible(false);
            txtScanWaiting.setVisible(true);

            new sentThread().start();
        } else {
            Main.showMsg("操作失敗", "請選擇傳送對象。", 1);
        }
    }

    /**
     * Rebuilds the item list from Main.friends, ordered by accType first and nickname second; for
     * example, two friends with equal accType appear in nickname order. If Main.friends is null,
     * the table stays empty after the clear.
     */
    public void refreshLstFriend() {
        lstFriend.getItems().clear();
        if (Main.friends != null) {
            ObservableList<cc.evnolia.bean.Friend> list = FXCollections.observableArrayList(Main.friends.values());
            list.sort(Comparator.comparing(cc.evnolia.bean.Friend::getAccType).thenComparing(cc.evnolia.bean.Friend::getNickname));
            lstFriend.setItems(list);
        }
    }

    /**
     * Builds four columns and the row factory, then loads the data; the columns are attached only
     * after refreshLstFriend has set the items.
     */
    public void initialize() {
        lstFriend.setPrefSize(200, 100);
        lstFriend.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lstFriend.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // 設定欄位
        TableColumn isVip = new TableColumn("常用");
        isVip.setMinWidth(10);
        //設定欄位內容
        isVip.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<cc.evnolia.bean.Friend, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<cc.evnolia.bean.Friend, Boolean> cellData) {
                // A read-only wrapper makes the checkbox show isVip, but ticking it is not written
                // back to the Friend.
                return new ReadOnlyBooleanWrapper(cellData.getValue().isVip());
            }
        });

        isVip.setCellFactory(CheckBoxTableCell.forTableColumn(isVip));

        // 設定欄位
        TableColumn isPrintable = new TableColumn("列印");
        isPrintable.setMinWidth(10);
        //設定欄位內容
        isPrintable.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<cc.evnolia.bean.Friend, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<cc.evnolia.bean.Friend, Boolean> cellData) {
                return new ReadOnlyBooleanWrapper(cellData.getValue().isPrint());
            }
        });

        isPrintable.setCellFactory(CheckBoxTableCell.forTableColumn(isPrintable));

        // 設定欄位
        TableColumn accType = new TableColumn("類型");
        accType.setMinWidth(10);
        //設定欄位內容
        accType.setCellValueFactory(
                new PropertyValueFactory<>("accType")
        );

        accType.setCellFactory(col -> new portal.IntegerEditingCell());

        // 設定欄位
        TableColumn nickname = new TableColumn("暱稱");
        nickname.setMinWidth(200);
        //設定欄位內容
        nickname.setCellValueFactory(
                new PropertyValueFactory<>("nickname")
        );

        // The sort type only sets the direction used when the header is clicked; the initial order
        // comes from the sort in refreshLstFriend.
        nickname.setSortable(true);
        nickname.setSortType(TableColumn.SortType.ASCENDING);

        TableColumn[] cols = {isVip, isPrintable, accType, nickname};

        // The inner callback creates the actual rows; StyleChangingRowFactory receives it together
        // with the style class name "highlightedRow".
        StyleChangingRowFactory<cc.evnolia.bean.Friend> rowFactory = new StyleChangingRowFactory("highlightedRow", new Callback<TableView<cc.evnolia.bean.Friend>, TableRow<cc.evnolia.bean.Friend>>() {
            @Override
            public TableRow<cc.evnolia.bean.Friend> call(TableView<cc.evnolia.bean.Friend> tableView) {
                final TableRow<cc.evnolia.bean.Friend> row = new TableRow<cc.evnolia.bean.Friend>() {
                };
                // An event filter sees the press before the table's own selection handling.
                // Consuming it lets a plain primary click add or remove a single row without
                // clearing the others. The index check skips empty filler rows, whose index is -1
                // or past the last item.
                row.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent event) {
                        // on press of primary button,
                        // toggle the selection of the pressed row
                        int index = row.getIndex();
                        if (event.isPrimaryButtonDown() && index >= 0 && index < lstFriend.getItems().size()) {
                            lstFriend.requestFocus();
                            if (lstFriend.getSelectionModel().isSelected(index)) {
                                // update selection
                                lstFriend.getSelectionModel().clearSelection(index);
                            } else {
                                lstFriend.getSelectionModel().select(index);
                            }
                            event.consume();
                        }
                    }
                });
                // Each row a drag passes over is added to the selection, so a drag sweeps up
                // several friends; the label is then re-synced.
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
                        // Starting a real drag-and-drop gesture is what makes other rows receive
                        // DRAG_ENTERED. The "XData" content under portal.dataFormat only gives the
                        // dragboard something to carry.
                        Dragboard db = row.getTableView().startDragAndDrop(TransferMode.COPY);
                        // Put a string on a dragboard
                        ClipboardContent content = new ClipboardContent();
                        content.put(portal.dataFormat, "XData");
                        db.setContent(content);
                        setSelection(lstFriend, row);
                        t.consume();
                    }
                });

                // A double-click on a non-empty row replaces the whole selection with that row and
                // sends immediately.
                row.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2 && !row.isEmpty()) {
                        lstFriend.getSelectionModel().clearSelection();
                        lstFriend.getSelectionModel().select(row.getIndex());
                        btnDirectSentAction(null);
                    }
                });
                return row;
            }
        });

        lstFriend.setRowFactory(rowFactory);
        refreshLstFriend();
        lstFriend.getColumns().addAll(cols);
    }

    /**
     * Adds the cell's row to the selection without clearing the others; focus always goes to
     * lstFriend, whichever table is passed.
     */
    private void setSelection(TableView table, IndexedCell cell) {
        lstFriend.requestFocus();
        table.getSelectionModel().select(cell.getIndex());
    }
}
