/*
 * A JavaFX controller for editing a team that sits on a button-mode slot. It captures the team and
 * the portal's current mode type, page and index when created, and writes that slot back into the
 * team on save. Only friends that have a page and suit the current mode can be added as members.
 * Saving with a non-blank name stores the team and its members, updates any TeamOrFriend entry,
 * sends the team as JSON through Main.speak, refreshes the friend list and closes the window.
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

public class editTeamBM {
    public TextField name;
    public Button btnChildren;
    public ComboBox cmbChildren;
    public ChoiceBox shortKey;
    public ListView children;
    // The team and slot this window was opened for, though another editor or slot is chosen meanwhile.
    final Team team = portal.editingTeam;
    /**
     * type, page and index are taken from the portal when the controller is created, so the save
     * uses the slot chosen at that time.
     */
    final int type = portal.buttonModeType;
    final int page = portal.buttonModePage;
    final int index = portal.buttonModeEditingTeamIndex;

    public void initialize() {
        name.setText(portal.editingTeam.getName());

        List<String> keys = portal.unusedShortKey();
        // The current key is listed first only when it is neither null nor empty; select(0) then
        // keeps it.
        if (portal.editingTeam.getShortKey() != null && !portal.editingTeam.getShortKey().equalsIgnoreCase(""))
            keys.add(0, portal.editingTeam.getShortKey());
        shortKey.setItems(FXCollections.observableArrayList(keys));
        shortKey.getSelectionModel().select(0);

        // Only friends placed on a page and matching the current button mode type can be children
        List<Friend> fs = new ArrayList<>();
        // For example, in mode 0 a friend with account type 2 and a page is offered, while one
        // with type 3 is not. In mode 1 only type 3 is offered. Any other mode value offers no
        // friends at all.
        for (Friend ff : Main.friends.values())
            if (ff.getPage() != null && ((portal.buttonModeType == 0 && (ff.getAccType() == 1 || ff.getAccType() == 2) || (portal.buttonModeType == 1 && ff.getAccType() == 3))))
                fs.add(ff);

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

        // Stored members are loaded without the page and mode filter, so a member the combo would
        // not offer still stays listed.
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
        // Adds the chosen friend only if one is chosen and an equal entry is not already a member.
        if (cmbChildren.getSelectionModel().getSelectedItem() != null && !children.getItems().contains(cmbChildren.getSelectionModel().getSelectedItem()))
            children.getItems().add(cmbChildren.getSelectionModel().getSelectedItem());
    }

    public void btnSaveTeamAction(ActionEvent actionEvent) {
        // Points portal.editingTeam back at the captured team, because every later step reads it.
        portal.editingTeam = team;
        // A name of only spaces is rejected. Other text is saved untrimmed.
        if (!name.getText().trim().equalsIgnoreCase("")) {
            portal.editingTeam.setName(name.getText());
            portal.editingTeam.setShortKey(shortKey.getSelectionModel().getSelectedItem().toString());
            // Places the team at the button slot this window was opened for, in that mode and page.
            portal.editingTeam.setButtonModeType(type);
            portal.editingTeam.setPage(page);
            portal.editingTeam.setIndex(index);
            // Member ids are saved in list order; an empty list saves an empty array.
            List<String> childrenIds = new ArrayList<>();
            for (Object f : children.getItems())
                childrenIds.add(((Friend) f).getIdStr());
            portal.editingTeam.setChildren(childrenIds.toArray(new String[children.getItems().size()]));
            // Stores the team under its id string, replacing any previous entry for that id.
            Main.teams.put(portal.editingTeam.getIdStr(), portal.editingTeam);
            // Only an existing entry is updated, with the team and its name.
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
            // Sends "editTeam," followed by the team's JSON, now including the mode type, page and
            // index set above.
            Main.speak("editTeam," + gson.toJson(portal.editingTeam));
            portal.refreshLstFriend(true);
            portal.closeStage(this.getClass().getSimpleName());
        } else {
            // The name field is reset to the stored name, and nothing is saved or closed.
            name.setText(portal.editingTeam.getName());
            Main.showMsg("資料錯誤", "請檢查是否填入正確資料。", 2);
        }
    }
}
