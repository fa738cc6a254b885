/*
 * A JavaFX controller for a window that edits one friend, refreshing the portal's button-mode
 * buttons as well as its friend list. initialize fills the controls from portal.editingFriend and
 * loads the stored auto-send ids as Friend objects. The add button and a double-click on the list
 * edit those targets. Saving with a non-blank nickname writes the fields back, stores the friend
 * in Main.friends, updates its TeamOrFriend entry if one exists, broadcasts it as JSON through
 * Main.speak and closes the window. A blank nickname only resets the field and shows an error.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Friend;
import cc.evnolia.bean.TeamOrFriend;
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
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class editFriendBM {
    public TextField nickname;
    public Label accType;
    public Label account;
    public CheckBox isPrint;
    public CheckBox isVip;
    public ListView autoSents;
    public ChoiceBox shortKey;
    /**
     * Lists all friends except the one being edited; the auto-send list holds the ones picked from
     * it.
     */
    public ComboBox cmbAutoSent;
    public Button btnbAutoSent;
    public TextField bossCode;
    public CheckBox isBoss;
    // The friend this window was opened for, though another editor sets portal.editingFriend meanwhile.
    final Friend friend = portal.editingFriend;

    public void initialize() {
        // The friend's current key is put first so select(0) keeps it; if it is empty the empty
        // entry (no key) that the list starts with is preselected.
        List<String> keys = portal.unusedShortKey();
        // The stored key is used without a null check, so this step relies on getShortKey never
        // returning null.
        if (!portal.editingFriend.getShortKey().equalsIgnoreCase(""))
            keys.add(0, portal.editingFriend.getShortKey());
        shortKey.setItems(FXCollections.observableArrayList(keys));
        shortKey.getSelectionModel().select(0);


        nickname.setText(portal.editingFriend.getNickname());
        // Each of the codes 1, 2 and 3 selects its own label text. An unknown code leaves the
        // label as it was loaded.
        if (portal.editingFriend.getAccType() == 1)
            accType.setText("網內系統");
        else if (portal.editingFriend.getAccType() == 2)
            accType.setText("電子郵件");
        else if (portal.editingFriend.getAccType() == 3)
            accType.setText("市話傳真");
        account.setText(portal.editingFriend.getAccount());
        isPrint.setSelected(portal.editingFriend.isPrint());
        isVip.setSelected(portal.editingFriend.isVip());
        isBoss.setSelected(portal.editingFriend.isBoss());
        bossCode.setText(portal.editingFriend.getBossCode());

        // Removing from a copy keeps Main.friends intact. The match uses Friend.equals.
        List<Friend> fs = new ArrayList<>(Main.friends.values());
        fs.remove(portal.editingFriend);
        cmbAutoSent.setItems(FXCollections.observableArrayList(fs));

        autoSents.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // A double-click drops the selected friend from the targets. A null selection
                // removes nothing.
                if (click.getClickCount() == 2) {
                    //Use ListView's getSelected Item
                    autoSents.getItems().remove(autoSents.getSelectionModel().getSelectedItem());
                }
            }
        });

        // When there are no stored ids, the list is left with the items it was loaded with.
        if (portal.editingFriend.getAutoSents() != null) {
            List<Friend> autos = new ArrayList<>();
            // An id with no entry in Main.friends (a friend deleted since) is left out.
            for (String id : portal.editingFriend.getAutoSents())
                if (Main.friends.get(id) != null)
                    autos.add(Main.friends.get(id));

            autoSents.setItems(FXCollections.observableArrayList(autos));
        }
    }

    public void btnbAutoSentAction(ActionEvent actionEvent) {
        // Adds the chosen friend only when one is chosen and an equal entry is not already listed,
        // so each target appears at most once.
        if (cmbAutoSent.getSelectionModel().getSelectedItem() != null && !autoSents.getItems().contains(cmbAutoSent.getSelectionModel().getSelectedItem()))
            autoSents.getItems().add(cmbAutoSent.getSelectionModel().getSelectedItem());
    }

    public void btnSaveFriendAction(ActionEvent actionEvent) {
        // All following steps go through portal.editingFriend, so it is set back to the friend
        // captured when this window opened.
        portal.editingFriend = friend;
        // A nickname made only of spaces fails this test. Any other text is stored exactly as
        // typed, spaces included.
        if (!nickname.getText().trim().equalsIgnoreCase("")) {
            portal.editingFriend.setNickname(nickname.getText());
            portal.editingFriend.setVip(isVip.isSelected());
            portal.editingFriend.setPrint(isPrint.isSelected());
            portal.editingFriend.setBoss(isBoss.isSelected());
            portal.editingFriend.setBossCode(bossCode.getText());
            // A key is always selected: the list always holds at least the empty entry (no key).
            portal.editingFriend.setShortKey(shortKey.getSelectionModel().getSelectedItem().toString());
            // The ids keep the list's order. An empty list saves an empty array, not null.
            List<String> autosIds = new ArrayList<>();
            for (Object f : autoSents.getItems())
                autosIds.add(((Friend) f).getIdStr());
            portal.editingFriend.setAutoSents(autosIds.toArray(new String[autoSents.getItems().size()]));
            // Writing under the friend's id string replaces the previous entry for that id.
            Main.friends.put(portal.editingFriend.getIdStr(), portal.editingFriend);
            // A missing TeamOrFriend entry is not created. An existing one takes the new friend,
            // nickname and VIP flag.
            TeamOrFriend tf = Main.teamOrFriends.get(portal.editingFriend.getIdStr());
            if (tf != null) {
                tf.setFriend(portal.editingFriend);
                tf.setName(portal.editingFriend.getNickname());
                tf.setVip(portal.editingFriend.isVip());
                Main.teamOrFriends.put(portal.editingFriend.getIdStr(), tf);
            }
            // A new Gson is made per save; its Date adapters shape how date fields are written.
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(Date.class, new UtilDateSerializer()).
                    registerTypeAdapter(Date.class, new UtilDateDeserializer()).
                    setDateFormat(DateFormat.LONG).
                    create();
            // Sends "editFriend," followed by the friend's full JSON.
            Main.speak("editFriend," + gson.toJson(portal.editingFriend));
            // Both refreshes come after the maps change, so they read the saved values; the
            // button-mode buttons are redrawn before the friend list.
            portal.refreshButtonModeButtons();
            portal.refreshLstFriend(true);
            portal.closeStage(this.getClass().getSimpleName());
        } else {
            // Only the nickname field is reset. The window stays open and no map is changed.
            nickname.setText(portal.editingFriend.getNickname());
            Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
        }
    }
}
