/*
 * A JavaFX controller for editing one line-account friend: its nickname and the friends it
 * auto-sends to. Unlike the friend and team editors, it keeps no copy of the edited object; it
 * reads portal.editingLineAccountFriend both in initialize and again on save. Saving with a
 * non-blank nickname stores the object in Main.lineAccountFriends, sends it as JSON through
 * Main.speak, refreshes the portal's line-account list and closes the window.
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

public class editLineAccountFriend {
    public Label txtName;
    public TextField txtNickname;
    public ComboBox cmbAutoSent;
    public ListView autoSents;

    public void initialize() {
        // The label shows the nickname as it was before the fallback, so a null nickname leaves
        // the label without the id.
        txtName.setText(portal.editingLineAccountFriend.getNickname());
        // The fallback to the line id is written into the object right away, so it holds even if
        // the window is closed without saving.
        if (portal.editingLineAccountFriend.getNickname() == null)
            portal.editingLineAccountFriend.setNickname(portal.editingLineAccountFriend.getLineId());
        txtNickname.setText(portal.editingLineAccountFriend.getNickname());

        // Every friend is offered, since a line-account friend is not itself in Main.friends.
        List<Friend> fs = new ArrayList<>(Main.friends.values());
        cmbAutoSent.setItems(FXCollections.observableArrayList(fs));

        autoSents.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // A double-click removes the selected friend; with no selection nothing is
                // removed.
                if (click.getClickCount() == 2) {
                    //Use ListView's getSelected Item
                    autoSents.getItems().remove(autoSents.getSelectionModel().getSelectedItem());
                }
            }
        });

        if (portal.editingLineAccountFriend.getAutoSents() != null) {
            List<Friend> autos = new ArrayList<>();
            // Stored ids with no entry left in Main.friends are dropped.
            for (String id : portal.editingLineAccountFriend.getAutoSents())
                if (Main.friends.get(id) != null)
                    autos.add(Main.friends.get(id));

            autoSents.setItems(FXCollections.observableArrayList(autos));
        }
    }

    public void btnSaveLineUserAction(ActionEvent actionEvent) {
        // Null and text that is blank after trimming are both rejected; accepted text is stored
        // untrimmed.
        if (txtNickname.getText() != null && !txtNickname.getText().trim().equalsIgnoreCase("")) {
            portal.editingLineAccountFriend.setNickname(txtNickname.getText());
            List<String> autosIds = new ArrayList<>();
            // Ids are kept in list order, and an empty list gives an empty array.
            for (Object f : autoSents.getItems())
                autosIds.add(((Friend) f).getIdStr());
            portal.editingLineAccountFriend.setAutoSents(autosIds.toArray(new String[autoSents.getItems().size()]));
            // The object is stored under its id string. No TeamOrFriend entry is touched here.
            Main.lineAccountFriends.put(portal.editingLineAccountFriend.getIdStr(), portal.editingLineAccountFriend);
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(Date.class, new UtilDateSerializer()).
                    registerTypeAdapter(Date.class, new UtilDateDeserializer()).
                    setDateFormat(DateFormat.LONG).
                    create();
            // The message prefix "editLineAccountFriend," precedes the object's JSON, with dates
            // written by the registered adapters.
            Main.speak("editLineAccountFriend," + gson.toJson(portal.editingLineAccountFriend));
            portal.refreshlstAppLineAccountFriend();
            portal.closeStage(this.getClass().getSimpleName());
        } else {
            // On rejection the label, not the text field, is set to the stored nickname, so the
            // blank text stays in txtNickname and the window stays open.
            txtName.setText(portal.editingLineAccountFriend.getNickname());
            Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
        }
    }

    public void btnbAutoSentAction(ActionEvent actionEvent) {
        // A friend is added only if one is chosen and no equal entry is already listed.
        if (cmbAutoSent.getSelectionModel().getSelectedItem() != null && !autoSents.getItems().contains(cmbAutoSent.getSelectionModel().getSelectedItem()))
            autoSents.getItems().add(cmbAutoSent.getSelectionModel().getSelectedItem());
    }
}
