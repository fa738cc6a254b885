package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.AppAccountFriend;
import cc.evnolia.bean.AppLineFriendView;
import cc.evnolia.bean.ButtonModeData;
import cc.evnolia.bean.Friend;
import cc.evnolia.bean.Team;
import cc.evnolia.bean.TeamOrFriend;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2-5: friends, teams, App and Line friends, and the button mode.
 */
class FriendsTest extends ClientTest {

    @BeforeAll
    static void accounts() throws Exception {
        for (String id : new String[]{"3001", "3002", "3003", "3004", "3005"}) {
            createAccount(id, "pw" + id, "02333" + id);
        }
    }

    @AfterEach
    void closeAll() {
        if (Main.hasLogined) {
            logout();
        }
    }

    static Scene scene(String stage) {
        return portal.stages.get(stage).getScene();
    }

    static <T extends Node> T find(String stage, String id) {
        // An unchecked cast; a wrong node type fails only where the result is used.
        return (T) scene(stage).lookup("#" + id);
    }

    static void type(String stage, String id, String text) {
        fx(() -> ((TextField) find(stage, id)).setText(text));
    }

    /** Presses the window's save button. */
    static void save(String stage) {
        // Finds the button by its label. get() throws if the window has none.
        fx(() -> scene(stage).getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> b.getText().equals("儲存")).findFirst().get().fire());
    }

    static TableView<TeamOrFriend> friendTable() {
        return find("portal", "lstFriend");
    }

    static List<String> friendNames() {
        return fx(() -> friendTable().getItems().stream().map(TeamOrFriend::getName).collect(Collectors.toList()));
    }

    static Friend friend(String nickname) {
        return fx(() -> Main.friends.values().stream().filter(f -> nickname.equals(f.getNickname())).findFirst().orElse(null));
    }

    /** Fires item i of the context menu of the table row holding item. */
    static void rowMenu(TableView<?> table, Object item, int i) {
        // Layout first so the rows exist as cells. Only rows with a cell can be found; otherwise m
        // is null and the next line throws.
        MenuItem m = fx(() -> {
            table.layout();
            for (Node n : table.lookupAll(".table-row-cell")) {
                if (((TableRow<?>) n).getItem() == item) {
                    return ((TableRow<?>) n).getContextMenu().getItems().get(i);
                }
            }
            return null;
        });
        // Posted rather than run through fx, since a confirmation dialog the item opens would
        // block the waiting thread.
        Platform.runLater(m::fire);
    }

    static void addFriend(String nickname, String account, int accType) {
        // JSON built by concatenation, so nickname and account must not contain quotes.
        Main.speak("addFriend,{\"accType\":" + accType + ",\"nickname\":\"" + nickname + "\",\"account\":\"" + account + "\",\"shortKey\":\"\"}");
        waitFor(() -> friend(nickname) != null, nickname);
    }

    @Test
    void addFriendRefusesBadInputAndTakesTheServicesId() throws Exception {
        login("3001", "pw3001");
        fx(() -> {
            portal.instance.btnAddFriendAction(null);
            return null;
        });
        String[][] refused = {{"1", "", "3002"}, {"2", "Mail", "not-an-address"}, {"3", "Fax", "02-2345x"}};
        // Each row is the type, the nickname and the account. Each is expected to be refused with
        // a message dialog, answered with OK.
        for (String[] r : refused) {
            fx(() -> ((RadioButton) find("addFriend", "accType" + r[0])).fire());
            type("addFriend", "nickname", r[1]);
            type("addFriend", "account", r[2]);
            save("addFriend");
            pressOk();
        }
        // The type selected by the last refused row, 3, stays selected, which is why Boss is
        // expected to be accType 3.
        type("addFriend", "nickname", "Boss");
        type("addFriend", "account", "0223456789");
        fx(() -> ((CheckBox) find("addFriend", "isVip")).setSelected(true));
        save("addFriend");
        waitFor(() -> friend("Boss") != null, "the service's answer");
        // Only Boss exists: none of the refused entries were kept. Its key is the id the service
        // gave.
        assertEquals(1, Main.friends.size());
        assertEquals(Main.friends.keySet().iterator().next(), friend("Boss").getIdStr());
        assertEquals(3, friend("Boss").getAccType());
        assertEquals(List.of("Boss"), friendNames());

        addFriend("Clerk", "3002", 1);
        // With the VIP filter on, only the VIP Boss is listed, not Clerk.
        fx(() -> {
            ((CheckBox) find("portal", "chkIsVip")).setSelected(true);
            portal.instance.chkVipAction(null);
        });
        assertEquals(List.of("Boss"), friendNames());
    }

    @Test
    void aNewTeamGetsItsIdAndMembersAndAnEditSkipsADeletedMember() throws Exception {
        login("3002", "pw3002");
        addFriend("Ann", "3001", 1);
        addFriend("Bob", "bob@example.com", 2);
        fx(() -> {
            portal.instance.btnAddTeamAction(null);
            return null;
        });
        type("editTeam", "name", "Office");
        for (String name : new String[]{"Ann", "Bob"}) {
            fx(() -> {
                ((ComboBox<Friend>) find("editTeam", "cmbChildren")).getSelectionModel().select(friend(name));
                ((Button) find("editTeam", "btnChildren")).fire();
            });
        }
        save("editTeam");
        // The new team is held under a null key until the service answers with its id.
        waitFor(() -> Main.teams.size() == 1 && !Main.teams.containsKey(null), "the team's id");
        Team office = Main.teams.values().iterator().next();
        assertArrayEquals(new String[]{friend("Ann").getIdStr(), friend("Bob").getIdStr()}, office.getChildren());
        assertTrue(friendNames().contains("Office"));

        TeamOrFriend bob = fx(() -> Main.teamOrFriends.get(friend("Bob").getIdStr()));
        // In these tests item 0 of a row menu opens the editor and item 1 deletes after a
        // confirmation.
        rowMenu(friendTable(), bob, 1);
        pressOk();
        waitFor(() -> friend("Bob") == null, "Bob to go");
        rowMenu(friendTable(), fx(() -> Main.teamOrFriends.get(office.getIdStr())), 0);
        waitFor(() -> portal.stages.get("editTeam") != null, "the team editor");
        // Saved unchanged, the editor is expected to drop the deleted Bob from the members.
        save("editTeam");
        // The saved team is a new object under the same id, not the old one changed.
        waitFor(() -> Main.teams.get(office.getIdStr()) != office, "the saved team");
        assertArrayEquals(new String[]{friend("Ann").getIdStr()}, Main.teams.get(office.getIdStr()).getChildren());
    }

    static Label slot(int page, int index) {
        return fx(() -> (Label) scene("setButtonMode0").getRoot().lookupAll(".label").stream()
                .filter(n -> n.getUserData() instanceof ButtonModeData
                        && ((ButtonModeData) n.getUserData()).getPage() == page && ((ButtonModeData) n.getUserData()).getIndex() == index)
                .findFirst().get());
    }

    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Node at) {
        Bounds b = at.localToScene(at.getBoundsInLocal());
        // Scene coordinates of the node's centre, primary button, click count 1, primary button
        // down.
        return new MouseEvent(type, b.getCenterX(), b.getCenterY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    static String buttonText(int index) {
        return fx(() -> ((Button) find("portal", "btnButtonModeSingle" + index)).getText());
    }

    @Test
    void aFriendAddedOnASlotStaysThereAndADragMovesItForGood() {
        login("3003", "pw3003");
        fx(() -> {
            // Slot 2 of page 1 is chosen before paging up. The friend is expected to keep page 1
            // even though the view has moved.
            portal.buttonModeType = 0;
            portal.buttonModePage = 1;
            portal.buttonModeEditingFriendIndex = 2;
            portal.editButtonModeFriend();
            portal.instance.btnPageUp(null);
        });
        type("addFriendBM", "account", "3001");
        type("addFriendBM", "nickname", "Desk");
        save("addFriendBM");
        waitFor(() -> friend("Desk") != null, "the slot's friend");
        assertEquals(1, (int) friend("Desk").getPage());
        assertEquals(2, (int) friend("Desk").getIndex());
        fx(() -> portal.instance.btnPageDown(null));
        assertEquals("Desk", buttonText(2));

        fx(() -> portal.instance.btnSetButtonModePlaceAction(null));
        Label from = slot(1, 2);
        Label to = slot(2, 5);
        assertEquals("Desk", fx(from::getText));
        fx(() -> {
            // All three events go to the source label. The drag and release carry the target's
            // coordinates.
            from.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, from));
            from.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, to));
            from.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, to));
        });
        assertEquals("Desk", fx(to::getText));
        assertEquals("", buttonText(2));
        // Gives the move time to reach the service before logging out; the check after the new
        // login reads it back.
        sleep(500);
        logout();

        login("3003", "pw3003");
        assertEquals(2, (int) friend("Desk").getPage());
        assertEquals(5, (int) friend("Desk").getIndex());
        fx(() -> portal.instance.btnPageUp(null));
        assertEquals("Desk", buttonText(5));
    }

    @Test
    void anAppFriendsEditIsKeptAfterANewLogin() throws Exception {
        // App friends come from the service's App side: stored in the account's file as the service keeps them.
        File file = new File(data, "accounts/3004.json");
        JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // nextId is stored as a string. It is advanced so the service does not hand out the same
        // id again.
        String id = account.get("nextId").getAsString();
        account.addProperty("nextId", Integer.parseInt(id) + 1);
        JsonObject app = new JsonObject();
        app.addProperty("idStr", id);
        app.addProperty("appAccountId", "app-0912");
        app.addProperty("nickname", "Mr Wu");
        account.getAsJsonArray("appFriends").add(app);
        Files.write(file.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));

        login("3004", "pw3004");
        addFriend("Copy", "3001", 1);
        TableView<AppLineFriendView> table = find("portal", "lstAppLineUsers");
        // The only App friend is row 0.
        rowMenu(table, fx(() -> table.getItems().get(0)), 0);
        waitFor(() -> portal.stages.get("editAppAccountFriend") != null, "the App friend editor");
        type("editAppAccountFriend", "txtNickname", "Wu (App)");
        fx(() -> {
            ((ComboBox<Friend>) find("editAppAccountFriend", "cmbAutoSent")).getSelectionModel().select(friend("Copy"));
            portal.stages.get("editAppAccountFriend").getScene().getRoot().lookupAll(".button").stream()
                    .map(n -> (Button) n).filter(b -> b.getText().equals("加入")).findFirst().get().fire();
        });
        save("editAppAccountFriend");
        assertEquals("Wu (App)", fx(() -> table.getItems().get(0).getNickname()));
        // Gives the edit time to reach the service before logging out.
        sleep(500);
        logout();

        login("3004", "pw3004");
        // After a new login these values come from the service, not from the edited objects.
        assertEquals("Wu (App)", Main.appAccountFriends.get(id).getNickname());
        assertArrayEquals(new String[]{friend("Copy").getIdStr()}, Main.appAccountFriends.get(id).getAutoSents());
        assertEquals("Wu (App)", fx(() -> table.getItems().get(0).getNickname()));
    }

    @Test
    void deletesShowAtOnceAndAShortcutKeyGoesThroughTheSendChecks() {
        login("3005", "pw3005");
        fx(() -> {
            portal.buttonModeType = 0;
            portal.buttonModePage = 1;
        });
        // The friend and the team both sit on slot 0 of page 1. The button shows the short key as
        // "<K>Key".
        Main.speak("addFriend,{\"accType\":1,\"nickname\":\"Key\",\"account\":\"3001\",\"shortKey\":\"K\",\"page\":1,\"index\":0}");
        Main.speak("editTeam,{\"name\":\"Crew\",\"children\":[],\"buttonModeType\":0,\"page\":1,\"index\":0}");
        waitFor(() -> friend("Key") != null && Main.teams.size() == 1, "the friend and the team");
        assertEquals("<K>Key", buttonText(0));

        // Posted because the refusal dialog waits. The test expects no scan to start without a
        // scanner, so the scan status box stays hidden.
        Platform.runLater(() -> portal.instance.rootKeyPress(new KeyEvent(KeyEvent.KEY_PRESSED, "k", "k", KeyCode.K, false, false, false, false)));
        waitFor(() -> dialogTexts().contains("請設定一台掃描器進行操作。"), "the refusal for no scanner");
        assertFalse(fx(() -> portal.instance.boxScanStatus.isVisible()));
        pressOk();

        rowMenu(friendTable(), fx(() -> Main.teamOrFriends.get(friend("Key").getIdStr())), 1);
        pressOk();
        waitFor(() -> friend("Key") == null, "the friend to go");
        assertEquals("", buttonText(0));

        // Posted because the delete asks for a confirmation that waits.
        Platform.runLater(() -> {
            portal.buttonModeEditingTeamIndex = 0;
            portal.delButtonModeTeam();
        });
        pressOk();
        waitFor(() -> Main.teams.isEmpty(), "the team to go");
        assertEquals(List.of(), friendNames());
    }

    @Test
    void aSlotsDeletedFriendLeavesTheTableAndAnOpenAppEditorKeepsItsFriend() throws Exception {
        createAccount("3006", "pw3006", "0233303006");
        login("3006", "pw3006");
        fx(() -> {
            portal.buttonModeType = 0;
            portal.buttonModePage = 1;
        });
        Main.speak("addFriend,{\"accType\":1,\"nickname\":\"Slot\",\"account\":\"3001\",\"shortKey\":\"\",\"page\":1,\"index\":3}");
        waitFor(() -> friend("Slot") != null, "the slot's friend");
        Platform.runLater(() -> {
            portal.buttonModeEditingFriendIndex = 3;
            portal.delButtonModeFriend();
        });
        pressOk();
        waitFor(() -> friend("Slot") == null, "the friend to go");
        assertEquals(List.of(), friendNames());

        AppAccountFriend[] apps = new AppAccountFriend[2];
        // Put straight into the map without the service, then the table is refreshed from it.
        for (int i = 0; i < 2; i++) {
            apps[i] = new AppAccountFriend();
            apps[i].setIdStr("app" + i);
            apps[i].setAppAccountId("app-" + i);
            apps[i].setNickname("App " + i);
            Main.appAccountFriends.put(apps[i].getIdStr(), apps[i]);
        }
        fx(portal::refreshlstAppLineAccountFriend);
        TableView<AppLineFriendView> table = find("portal", "lstAppLineUsers");
        rowMenu(table, fx(() -> table.getItems().get(0)), 0);
        waitFor(() -> portal.stages.get("editAppAccountFriend") != null, "the App friend editor");
        // A second editor request while one is open is expected to leave the first editor's friend
        // in place.
        rowMenu(table, fx(() -> table.getItems().get(1)), 0);
        assertEquals(apps[0], fx(() -> portal.editingAppAccountFriend));
    }

    @Test
    void friendEditorsSkipADeletedAutoSendTarget() throws Exception {
        createAccount("3007", "pw3007", "023333007");
        login("3007", "pw3007");
        addFriend("Gone", "3001", 1);
        addFriend("Kept", "3002", 1);
        addFriend("Host", "3003", 1);
        String gone = friend("Gone").getIdStr();
        String kept = friend("Kept").getIdStr();
        Main.speak("editAppAccountFriend,{\"appAccountId\":\"app-0913\",\"nickname\":\"Wu\"}");
        waitFor(() -> Main.appAccountFriends.size() == 1, "the App friend");
        rowMenu(friendTable(), fx(() -> Main.teamOrFriends.get(gone)), 1);
        pressOk();
        waitFor(() -> friend("Gone") == null, "Gone to go");
        for (String editor : new String[]{"editFriend", "editFriendBM", "editAppAccountFriend"}) {
            // Both the friend and the App friend point at the deleted and the kept id. Saving each
            // editor is expected to keep only the id that still exists.
            AppAccountFriend app = fx(() -> Main.appAccountFriends.values().iterator().next());
            Friend host = friend("Host");
            fx(() -> {
                // Reset on each pass, since the previous save trimmed the arrays.
                host.setAutoSents(new String[]{gone, kept});
                app.setAutoSents(new String[]{gone, kept});
                portal.editingFriend = host;
                portal.editingAppAccountFriend = app;
                portal.newStage(editor, editor, 700, 600);
                return null;
            });
            save(editor);
            assertArrayEquals(new String[]{kept}, editor.equals("editAppAccountFriend") ? app.getAutoSents() : host.getAutoSents());
        }
    }
}
