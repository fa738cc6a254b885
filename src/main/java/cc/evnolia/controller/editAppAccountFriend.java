/*
 * Edits portal.editingAppAccountFriend, an object shared with the portal: its nickname and its
 * list of auto-sent friends. initialize shows the current name, fills the combo with every friend
 * in Main.friends, and fills the list from the ids stored on the record. Double-clicking an entry
 * removes it, and the add button appends the combo's choice. Save writes the nickname and ids
 * back, stores the record in Main.appAccountFriends, sends it as JSON through Main.speak after
 * "editAppAccountFriend,", refreshes the portal list and closes the stage.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Friend;
import cc.evnolia.tool.UtilDateDeserializer;
import cc.evnolia.tool.UtilDateSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class editAppAccountFriend {

    public Label txtName;
    public TextField txtNickname;
    public ComboBox cmbAutoSent;
    public ListView autoSents;

    public void initialize() {
        txtName.setText(portal.editingAppAccountFriend.getNickname());
        // A null nickname falls back to the account id. This changes the shared object even if the
        // window is never saved. txtName was set before the fallback, so it stays empty while the
        // field shows the id.
        if(portal.editingAppAccountFriend.getNickname() == null)
            portal.editingAppAccountFriend.setNickname(portal.editingAppAccountFriend.getAppAccountId());
        txtNickname.setText(portal.editingAppAccountFriend.getNickname());
        List<Friend> fs = new ArrayList<Friend>(Main.friends.values());
        // The combo holds Friend objects and shows each by its toString.
        cmbAutoSent.setItems(FXCollections.observableArrayList(fs));

        // double click removes the entry
        autoSents.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                if (click.getClickCount() == 2) {
                    // With nothing selected, nothing is removed.
                    autoSents.getItems().remove(autoSents.getSelectionModel().getSelectedItem());
                }
            }
        });

        // Without stored ids the list keeps the items it was loaded with.
        if(portal.editingAppAccountFriend.getAutoSents() != null) {
            List<Friend> autos = new ArrayList<Friend>();
            // An id that is not in Main.friends (a friend deleted since) is left out.
            for (String id : portal.editingAppAccountFriend.getAutoSents()) {
                if (Main.friends.get(id) != null)
                    autos.add(Main.friends.get(id));
            }
            autoSents.setItems(FXCollections.observableArrayList(autos));
        }
    }


    public void btnSaveAppUserAction(ActionEvent actionEvent) {
        // A blank nickname is rejected, and the label is reset to the stored name.
        if (txtNickname.getText() == null || txtNickname.getText().trim().equalsIgnoreCase("")) {
            txtName.setText(portal.editingAppAccountFriend.getNickname());
            Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
        } else {
            portal.editingAppAccountFriend.setNickname(txtNickname.getText());
            List<String> autosIds = new ArrayList<String>();
            for(Object f:autoSents.getItems()){
                // Ids are kept in the list's order.
                autosIds.add(((Friend) f).getIdStr());
            }
            portal.editingAppAccountFriend.setAutoSents(autosIds.toArray(new String[autoSents.getItems().size()]));
            // put replaces any earlier entry under the same id.
            Main.appAccountFriends.put(portal.editingAppAccountFriend.getIdStr(), portal.editingAppAccountFriend);
            final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
                    .registerTypeAdapter(Date.class, new UtilDateDeserializer())
                    .setDateFormat(DateFormat.LONG).create();
            Main.speak("editAppAccountFriend,"+ gson.toJson(portal.editingAppAccountFriend));
            portal.refreshlstAppLineAccountFriend();
            portal.closeStage(this.getClass().getSimpleName());
        }
    }

    public void btnbAutoSentAction(ActionEvent actionEvent) {
        // Nothing is added when no friend is chosen or the list already contains it, by Friend's
        // equals, so the list holds no duplicates.
        if(cmbAutoSent.getSelectionModel().getSelectedItem() != null && ! autoSents.getItems().contains(cmbAutoSent.getSelectionModel().getSelectedItem()))
            autoSents.getItems().add(cmbAutoSent.getSelectionModel().getSelectedItem());
    }
}
