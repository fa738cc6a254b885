package cc.evnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.evnolia.bean.TeamOrFriend;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 1 (log in, the portal filled from the server), the deletes of job 2 and 17's status bar.
 */
class LoginTest extends ClientTest {

    @BeforeAll
    static void accounts() throws Exception {
        createAccount("1001", "pw1001", "0211110001");
    }

    static TableView<TeamOrFriend> friendTable() {
        return (TableView<TeamOrFriend>) portal.stages.get("portal").getScene().lookup("#lstFriend");
    }

    @Test
    void loginFillsThePortalAndADeletedFriendStaysDeleted() {
        login("1001", "pw1001");
        assertTrue(fx(() -> portal.stages.get("portal").getTitle().contains("1001")));
        assertTrue(fx(() -> portal.portal_2.appStatus.getText().contains("(MQTT)")));
        Main.speak("addFriend,{\"accType\":3,\"nickname\":\"Office\",\"account\":\"0233334444\",\"shortKey\":\"\"}");
        waitFor(() -> friendTable().getItems().size() == 1, "the added friend");
        logout();

        login("1001", "pw1001");
        TeamOrFriend office = fx(() -> friendTable().getItems().get(0));
        assertEquals("Office", office.getName());
        assertTrue(office.getIdStr() != null && !office.getIdStr().isEmpty());

        MenuItem delete = fx(() -> {
            for (Node n : friendTable().lookupAll(".table-row-cell")) {
                TableRow<TeamOrFriend> row = (TableRow<TeamOrFriend>) n;
                if (row.getItem() == office) {
                    return row.getContextMenu().getItems().get(1);
                }
            }
            return null;
        });
        Platform.runLater(delete::fire);
        pressOk();
        waitFor(() -> friendTable().getItems().isEmpty(), "the friend to go");
        sleep(500);
        logout();

        login("1001", "pw1001");
        assertTrue(fx(() -> friendTable().getItems().isEmpty()));
        assertTrue(Main.friends.isEmpty());
        logout();
    }

    @Test
    void aWrongPasswordIsRefused() {
        fx(() -> Main.login("1001", "wrong", false));
        waitFor(() -> !dialogTexts().isEmpty(), "the refusal");
        assertFalse(Main.hasLogined);
        assertNull(Main.mqttClient);
        assertNull(portal.stages.get("portal"));
        pressOk();
    }
}
