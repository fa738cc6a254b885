/*
 * A JavaFX controller for editing a team: its name, its shortcut key and its member friends.
 * initialize fills the name and key from portal.editingTeam and maps the stored member ids back to
 * Friend objects. The add button and a double-click on the list change the members. Saving with a
 * non-blank name stores the team in Main.teams, updates any matching TeamOrFriend entry, sends the
 * team as JSON through Main.speak, refreshes the portal's friend list and closes the window.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Friend;
import cc.evnolia.bean.Team;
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
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class editTeam {
    public TextField name;
    public Button btnChildren;
    public ComboBox cmbChildren;
    public ChoiceBox shortKey;
    /**
     * Holds Friend objects; the save step casts every item to Friend to read its id.
     */
    public ListView children;
    // The team this window was opened for, though another editor sets portal.editingTeam meanwhile.
    final Team team = portal.editingTeam;

    public void initialize() {
        name.setText(portal.editingTeam.getName());

        List<String> keys = portal.unusedShortKey();
        // A null or empty key both count as no current key. Otherwise the current key goes first,
        // so select(0) keeps it.
        if (portal.editingTeam.getShortKey() != null && !portal.editingTeam.getShortKey().equalsIgnoreCase(""))
            keys.add(0, portal.editingTeam.getShortKey());
        shortKey.setItems(FXCollections.observableArrayList(keys));
        shortKey.getSelectionModel().select(0);

        // Every friend in Main.friends can be chosen as a member; no filter is applied.
        List<Friend> fs = new ArrayList<>(Main.friends.values());
        cmbChildren.setItems(FXCollections.observableArrayList(fs));

        children.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // A double-click removes the selected member; with nothing selected, nothing is
                // removed.
                if (click.getClickCount() == 2) {
                    //Use ListView's getSelected Item
                    children.getItems().remove(children.getSelectionModel().getSelectedItem());
                }
            }
        });

        // A team with no stored ids keeps the list items it was loaded with.
        if (portal.editingTeam.getChildren() != null) {
            List<Friend> kids = new ArrayList<>();
            // A member deleted since the team was loaded is left out.
            for (String id : portal.editingTeam.getChildren())
                if (Main.friends.get(id) != null)
                    kids.add(Main.friends.get(id));

            children.setItems(FXCollections.observableArrayList(kids));
        }
    }

    public void btnChildrenAction(ActionEvent actionEvent) {
        // Adds the chosen friend only if one is chosen and no equal entry is already listed, so
        // members stay unique.
        if (cmbChildren.getSelectionModel().getSelectedItem() != null && !children.getItems().contains(cmbChildren.getSelectionModel().getSelectedItem()))
            children.getItems().add(cmbChildren.getSelectionModel().getSelectedItem());
    }

    public void btnSaveTeamAction(ActionEvent actionEvent) {
        // The save reads portal.editingTeam throughout, so it is set back to the team captured
        // when this window opened.
        portal.editingTeam = team;
        // Only the trimmed name is checked; the name is saved exactly as typed.
        if (!name.getText().trim().equalsIgnoreCase("")) {
            portal.editingTeam.setName(name.getText());
            // The chosen key is saved as its string form.
            portal.editingTeam.setShortKey(shortKey.getSelectionModel().getSelectedItem().toString());
            List<String> childrenIds = new ArrayList<>();
            for (Object f : children.getItems())
                childrenIds.add(((Friend) f).getIdStr());
            // Member ids keep the list order, and an empty list saves an empty array.
            portal.editingTeam.setChildren(childrenIds.toArray(new String[children.getItems().size()]));
            Main.teams.put(portal.editingTeam.getIdStr(), portal.editingTeam);
            // An existing entry gets the team and new name; no entry is created if none exists.
            TeamOrFriend tf = Main.teamOrFriends.get(portal.editingTeam.getIdStr());
            if (tf != null) {
                tf.setTeam(portal.editingTeam);
                tf.setName(portal.editingTeam.getName());
                Main.teamOrFriends.put(portal.editingTeam.getIdStr(), tf);
            }
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(Date.class, new UtilDateSerializer()).
                    registerTypeAdapter(Date.class, new UtilDateDeserializer()).
                    setDateFormat(DateFormat.LONG).
                    create();
            // Sends "editTeam," followed by the team's JSON, after both maps hold the new values.
            Main.speak("editTeam," + gson.toJson(portal.editingTeam));
            portal.refreshLstFriend(true);
            portal.closeStage(this.getClass().getSimpleName());
        } else {
            // A blank name is reset to the stored one and the window stays open, with nothing
            // saved.
            name.setText(portal.editingTeam.getName());
            Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
        }
    }
}
