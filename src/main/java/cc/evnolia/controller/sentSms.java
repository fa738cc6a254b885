/*
 * Drives the SMS screen: a multi-select table of message contacts, fields for adding a contact, a
 * message box, and a send button that charges points. Contact data flows through the shared
 * Main.mfriends map and through comma-separated text commands passed to Main.speak. initialize
 * builds the table and requests the list with "getMFriends", and the static refreshlstMFriend
 * later fills the rows from that map. Sending checks the message length, the selection and the
 * point balance, sends one SMS per selected contact through SMSTool, then reports the total cost
 * with a "sentSMS" command.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.MFriend;
import cc.evnolia.tool.SMSTool;
import cc.evnolia.tool.StyleChangingRowFactory;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class sentSms {
    public Button btnSelectAll;
    public TableView lstMFriend;
    public TextField txtPhone;
    public TextField txtNickname;
    public Button btnAddMFriend;
    public TextArea txtMessage;
    public Button btnSent;
    public Label txtPoint;
    public Label lenStatus;

    public void initialize() {
        // The balance shown here is read once at load. After a send, btnSentAction overwrites it
        // with a locally computed value.
        txtPoint.setText("剩餘點數:" + portal.account.getPoint());

        // Pressing Enter in either the nickname field or the phone field runs the same add routine
        // as the add button, passing a null event that the routine never reads.
        txtNickname.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    btnAddMFriendAction(null);
                }
            }
        });
        txtPhone.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    btnAddMFriendAction(null);
                }
            }
        });

        //set table view
        lstMFriend.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Multiple selection lets one send reach several contacts. Constrained resizing spreads
        // the table width across the two columns, each at least 200 pixels.
        lstMFriend.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn nickname = new TableColumn("暱稱");
        nickname.setMinWidth(200);
        // PropertyValueFactory looks up the named property or getter on MFriend, so "nickname" and
        // "tel" must match accessors on that bean.
        nickname.setCellValueFactory(
                new PropertyValueFactory<MFriend, String>("nickname"));
        TableColumn tel = new TableColumn("號碼");
        tel.setMinWidth(200);
        tel.setCellValueFactory(
                new PropertyValueFactory<MFriend, String>("tel"));

        TableColumn[] cols = {
                nickname,
                tel
        };

        lstMFriend.getColumns().addAll(cols);

        // Rows come from StyleChangingRowFactory, which is given the "highlightedRow" style class
        // name and this inner callback that builds each row.
        StyleChangingRowFactory<MFriend> rowFactory = new StyleChangingRowFactory<>("highlightedRow", new Callback<TableView<MFriend>, TableRow<MFriend>>() {
            @Override
            public TableRow<MFriend> call(TableView<MFriend> tableView) {
                final TableRow<MFriend> row = new TableRow<MFriend>() {
                    @Override
                    protected void updateItem(MFriend f, boolean empty) {

                        // super.updateItem must run first so that the row's item and empty state
                        // are current before the menu is built from f.
                        super.updateItem(f, empty);

                        // Empty rows get no menu. A row holding a contact gets a fresh single-item
                        // delete menu on every update.
                        if (f != null) {

                            ContextMenu contextMenu = new ContextMenu();
                            String rowLabel = f.getNickname();
                            MenuItem deleteItem = new MenuItem();

                            deleteItem.textProperty().bind(Bindings.format("刪除 \"%s\"", rowLabel));
                            deleteItem.setOnAction(event -> {
                                //提醒確認
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                alert.setHeaderText(null);
                                alert.setTitle("再次確認");
                                alert.setContentText("是否確定刪除" + rowLabel + "?");

                                Optional<ButtonType> result = alert.showAndWait();
                                // Only an OK choice deletes. The server is told with
                                // "deleteMFriend,<id>", then the contact is removed from the
                                // visible items and from Main.mfriends, which is keyed by contact
                                // id string.
                                if (result.get() == ButtonType.OK) {
                                    Main.speak("deleteMFriend," + f.getIdStr());
                                    lstMFriend.getItems().remove(f);
                                    Main.mfriends.remove(f.getIdStr());
                                }
                            });

                            contextMenu.getItems().addAll(deleteItem);
                            // The menu is bound rather than set, so it drops away when the row is
                            // reused for an empty slot and itemProperty becomes null.
                            contextMenuProperty().bind(
                                    Bindings.when(Bindings.isNotNull(itemProperty()))
                                            .then(contextMenu)
                                            .otherwise((ContextMenu) null));
                        }
                    }
                };

                // toggle row selection when pressing it:
                row.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        // This filter runs before the table's own press handling. A primary press
                        // on a row holding data (index 0 up to item count minus one) flips only
                        // that row's selection and consumes the event, so clicks add or remove
                        // single rows instead of replacing the whole selection. Presses on empty
                        // rows fall through unchanged.
                        final int index = row.getIndex();
                        if (event.isPrimaryButtonDown() && index >= 0 && index < lstMFriend.getItems().size()) {

                            if (lstMFriend.getSelectionModel().isSelected(index)) {
                                lstMFriend.getSelectionModel().clearSelection(index);
                            } else {
                                lstMFriend.getSelectionModel().select(index);
                            }

                            event.consume();
                        }
                    }
                });
                return row;
            }
        });
        lstMFriend.setRowFactory(rowFactory);

        // The table stays empty here; refreshlstMFriend fills it from Main.mfriends.
        Main.speak("getMFriends");
    }

    /**
     * Static, so it works without the controller instance. It finds the table by the "#lstMFriend"
     * id in the scene of the stage registered as "sentSms" and clears its current items. If
     * Main.mfriends is non-null, it installs a new list of the map's values in the map's iteration
     * order; if the map is null, the table stays empty.
     */
    public static void refreshlstMFriend() {
        TableView lstMFriend = (TableView) portal.stages.get("sentSms").getScene().lookup("#lstMFriend");
        lstMFriend.getItems().clear();
        if (Main.mfriends != null) {
            ObservableList<MFriend> list = FXCollections.observableArrayList(Main.mfriends.values());

            lstMFriend.setItems(list);
        }
    }

    /**
     * Keeps the select-all button label in step with the selection: it offers clearing (清選) when
     * anything is selected and select-all (全選) when nothing is.
     */
    public void lstFriendClicked(MouseEvent mouseEvent) {
        if (lstMFriend.getSelectionModel().getSelectedItems().size() > 0) {
            btnSelectAll.setText("清選");
        } else {
            btnSelectAll.setText("全選");
        }
    }


    /**
     * With any row selected, this clears every selection; otherwise it selects every row. In both
     * cases the label changes to the opposite action.
     */
    public void btnSelectAllAction(ActionEvent actionEvent) {
        if (lstMFriend.getSelectionModel().getSelectedItems().size() > 0) {
            lstMFriend.getSelectionModel().clearSelection();
            btnSelectAll.setText("全選");
        } else {
            lstMFriend.getSelectionModel().selectAll();
            btnSelectAll.setText("清選");
        }
    }

    public void btnAddMFriendAction(ActionEvent actionEvent) {
        //判斷資料是否正確
        if (txtNickname.getText().trim().equalsIgnoreCase("") || txtPhone.getText().trim().equalsIgnoreCase("") || !addFriend.isValidPhone(txtPhone.getText())) {
            Main.showMsg("新增失敗", "請輸入完整資料。", 1);
            return;
        }
        //判斷是否已有在清單上
        boolean existed = false;
        // A contact counts as a duplicate when any stored tel equals the untrimmed phone text,
        // ignoring case.
        if (Main.mfriends != null) {
            for (MFriend f : Main.mfriends.values()) {
                if (f.getTel().equalsIgnoreCase(txtPhone.getText())) {
                    existed = true;
                }
            }
        }
        if (!existed) {
            // Commas are stripped from the nickname because the command fields are
            // comma-separated. The new contact is only sent to the server, not added to the table
            // here, and both fields are then cleared.
            Main.speak("addMFriend," + txtPhone.getText() + "," + txtNickname.getText().replaceAll(",", ""));
            txtPhone.setText("");
            txtNickname.setText("");
        } else {
            Main.showMsg("新增失敗", "已有這筆聯絡人", 1);
            return;
        }
    }


    public void btnSentAction(MouseEvent mouseEvent) {
        int mFriendCount = lstMFriend.getSelectionModel().getSelectedItems().size();
        // Cost is 2 points per selected contact; for example, 3 selected contacts cost 6 points.
        // The message length is measured after trimming and must be from 1 to 70 characters.
        int cost = mFriendCount * 2;
        int len = txtMessage.getText().trim().length();

        //判斷是否有選好友、是否有字、是否超過70個字、是否有點數
        boolean hasMsg = (len > 0 && len <= 70) ? true : false;
        boolean hasMFriend = (mFriendCount > 0) ? true : false;
        boolean hasPoint = (portal.account.getPoint() >= cost) ? true : false;
        if (hasMsg && hasMFriend && hasPoint) {
            // Each selected contact receives the untrimmed message separately through
            // SMSTool.SendSMS. A single "sentSMS,<cost>" command then reports the total.
            for (Object o : lstMFriend.getSelectionModel().getSelectedItems()) {
                MFriend f = (MFriend) o;
                SMSTool.SendSMS(f.getTel(), txtMessage.getText());
            }

            Main.speak("sentSMS," + cost);
            txtMessage.setText("");
            // The displayed balance is the account's current point value minus the cost; for
            // example, 20 points and a cost of 6 shows 14.
            txtPoint.setText("剩餘點數:" + (portal.account.getPoint() - cost));
            Main.showMsg("發送成功", "已將內容發送給" + mFriendCount + " 位好友，扣除 " + cost + " 點數。", 1);
        } else {
            // Only the first failing check is reported, in this order: empty text, more than 70
            // characters, no contact selected, too few points.
            if (len == 0) {
                Main.showMsg("發送失敗", "請輸入簡訊內容。", 1);
            } else if (len > 70) {
                Main.showMsg("發送失敗", "簡訊內容不得超過70個字。", 1);
            } else if (!hasMFriend) {
                Main.showMsg("發送失敗", "請在左側選擇將收到簡訊的好友。", 1);
            } else if (!hasPoint) {
                Main.showMsg("發送失敗", "您的點數不足，請聯繫客服進行儲值。", 1);
            }
        }

    }


    /**
     * Counts the untrimmed text, so leading and trailing spaces appear in this count even though
     * the send check ignores them.
     */
    public void msgKeyinAction(KeyEvent keyEvent) {
        int len = txtMessage.getText().length();
        lenStatus.setText("簡訊最大長度為70個字，目前字數為" + len);
    }


}
