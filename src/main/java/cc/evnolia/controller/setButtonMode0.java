/*
 * Builds five pages of button slots for friends whose account type is not 3 and for teams with
 * button-mode type 0, and lets the user drag a filled slot onto an empty one. initialize creates
 * 18 labels per page and files indices 0–13 into the static friendSet0 list and 14–17 into
 * teamSet0. It then places each matching friend and team by its stored page and index. The nested
 * MouseGestures release handler reads those static lists, so initialize must run first. A
 * successful drop moves the text and id between labels, updates the Friend or Team in Main, sends
 * an edit command and asks portal to refresh its buttons.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.ButtonModeData;
import cc.evnolia.bean.Friend;
import cc.evnolia.bean.Team;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

public class setButtonMode0 {

    public GridPane grid0_0;
    public GridPane grid0_1;
    public GridPane grid0_2;
    public GridPane grid0_3;
    public GridPane grid0_4;

    /**
     * Static lists ordered page by page: 14 friend slots per page (70 in all) and 4 team slots per
     * page (20 in all). initialize clears them so that reloading the view does not append a second
     * set.
     */
    static List<Label> friendSet0 = new ArrayList<>();
    static List<Label> teamSet0 = new ArrayList<>();

    public void initialize() {

        friendSet0.clear();
        teamSet0.clear();

        //label drag control
        MouseGestures mg = new MouseGestures();

        GridPane grid = null;

        for (int p = 0; p < 5; p++) {
            // Selects the grid for loop page p; the label data numbers pages from 1 to 5.
            switch (p) {
                case 0:
                    grid = grid0_0;
                    break;
                case 1:
                    grid = grid0_1;
                    break;
                case 2:
                    grid = grid0_2;
                    break;
                case 3:
                    grid = grid0_3;
                    break;
                case 4:
                    grid = grid0_4;
                    break;
            }


            //create all labels
            for (int i = 0; i < 18; i++) {
                Label txt = new Label("");
                txt.setMinWidth(170);
                txt.setPrefWidth(170);
                txt.setMinHeight(30);
                txt.setPrefHeight(30);
                txt.setStyle("-fx-alignment:center");
                // The font size is added to the alignment style set just before.
                txt.setStyle(txt.getStyle() + ";-fx-font-size: 20px;");
                // Each 170×30 label is then placed column by column (column i % 2, row i / 2),
                // giving 9 rows; for example, i = 15 lands in column 1, row 7.
                GridPane.setMargin(txt, new Insets(2, 2, 2, 2));

                //配置userdata
                ButtonModeData data = new ButtonModeData();

                //配置pagation
                data.setType(0);
                // Each label records its mode, its 1-based page and its index 0–17 on that page.
                // The release handler uses these to pick the slot list and to write the position
                // back.
                data.setPage(p + 1);
                data.setIndex(i);

                //assign userdata
                txt.setUserData(data);

                //put it on the grid
                grid.add(txt, i % 2, Math.floorDiv(i, 2));
                mg.makeDraggable(txt);

                //add it to lists
                if (i >= 14) {

                    teamSet0.add(txt);

                    // Indices 14 to 17 are the four team slots at the bottom of each page and get
                    // the team style class.
                    txt.getStyleClass().add("txtButtonModeTeam0");
                } else {
                    friendSet0.add(txt);
                }
            }

        }


        //好友與群組資料整合
        for (Friend f : Main.friends.values()) {
            if (f.getPage() != null && f.getIndex() != null) {
                Label txt = null;

                if (f.getAccType() != 3) {
                    // A friend at page p, index k maps to friendSet0 entry (p - 1) * 14 + k; for
                    // example, page 3, index 5 gives entry 33.
                    txt = friendSet0.get(((f.getPage() - 1) * 14) + f.getIndex());

                    txt.getStyleClass().add("txtButtonModeSingle0");
                    txt.setText(f.getNickname());
                    ButtonModeData data = (ButtonModeData) txt.getUserData();
                    data.setIdStr(f.getIdStr());
                    txt.setUserData(data);
                }
            }

        }
        for (Team t : Main.teams.values()) {


            if (t.getPage() != null && t.getIndex() != null) {
                Label txt = null;

                if (t.getButtonModeType() == 0) {

                    // Team indices run from 0 to 3, so page 2, index 1 gives teamSet0 entry 5,
                    // which is label index 15 on page 2.
                    txt = teamSet0.get(((t.getPage() - 1) * 4) + t.getIndex());

                    txt.setText(t.getName());
                    ButtonModeData data = (ButtonModeData) txt.getUserData();
                    data.setIdStr(t.getIdStr());
                    txt.setUserData(data);
                }
            }

        }
    }


    public static class MouseGestures {

        /**
         * The press handler stores the offset between the node's translation and the pointer's
         * scene position here. The drag handler only changes the cursor, so a label stays in its
         * cell while being dragged.
         */
        DragContext dragContext = new DragContext();

        public void makeDraggable(final Node node) {
            node.setOnMousePressed(onMousePressedEventHandler);
            node.setOnMouseDragged(onMouseDraggedEventHandler);
            node.setOnMouseReleased(onMouseReleasedEventHandler);

        }

        EventHandler<MouseEvent> onMousePressedEventHandler = event -> {

            Node node = (Node) event.getSource();

            dragContext.x = node.getTranslateX() - event.getSceneX();
            dragContext.y = node.getTranslateY() - event.getSceneY();

        };

        EventHandler<MouseEvent> onMouseDraggedEventHandler = event -> {
            Node node = (Node) event.getSource();

            node.getScene().setCursor(Cursor.MOVE);

        };

        EventHandler<MouseEvent> onMouseReleasedEventHandler = event -> {

            Node node = (Node) event.getSource();

            node.getScene().setCursor(Cursor.DEFAULT);

            // Translation is reset to zero so the label always sits back in its grid cell.
            node.setTranslateX(0);
            node.setTranslateY(0);
            List<Label> set = null;

            ButtonModeData data = (ButtonModeData) node.getUserData();

            // A source index of 14 or more means a team slot was dragged, so only team slots are
            // tested as targets; otherwise only friend slots are.
            if (data.getType() == 0) {
                if (data.getIndex() >= 14) {
                    set = setButtonMode0.teamSet0;
                } else {
                    set = setButtonMode0.friendSet0;
                }
            }

            Label from = (Label) node;
            Label target = null;

            //check and matchup text object
            for (Label overTxt : set) {

                // Hit-tests the release point against each slot's bounds in scene coordinates,
                // excluding the edges. If several slots match, the last one wins.
                Bounds b = overTxt.localToScene(overTxt.getBoundsInLocal());
                if (event.getSceneX() > b.getMinX() && event.getSceneX() < b.getMaxX()) {
                    if (event.getSceneY() > b.getMinY() && event.getSceneY() < b.getMaxY()) {

                        target = overTxt;

                    }


                }

            }

            //判斷目標是否為空，且來源 idStr 有資料
            if (target != null) {


                ButtonModeData fromData = (ButtonModeData) from.getUserData();
                ButtonModeData targetData = (ButtonModeData) target.getUserData();


                // A move happens only from a filled slot onto an empty one. Dropping on itself or
                // on another filled slot changes nothing.
                if (targetData.getIdStr() == null && fromData.getIdStr() != null) {
                    target.setText(from.getText());
                    from.setText("");

                    //config userdata
                    String idStr = fromData.getIdStr();
                    targetData.setIdStr(idStr);
                    fromData.setIdStr(null);

                    target.setUserData(targetData);
                    from.setUserData(fromData);

                    //update server
                    if (fromData.getIndex() >= 14) {
                        //team
                        Team t = Main.teams.get(idStr);
                        t.setPage(targetData.getPage());
                        // A team index is saved relative to the team area; for example, label
                        // index 16 is saved as 2.
                        t.setIndex(targetData.getIndex() - 14);

                        Main.speak("editTeam," + Main.gson.toJson(t));

                    } else {
                        //friend
                        Friend f = Main.friends.get(idStr);
                        f.setPage(targetData.getPage());
                        f.setIndex(targetData.getIndex());

                        // Both friend labels lose all their style classes. The single style is
                        // re-added to the target only when the account type is not 3. Team labels
                        // keep their classes.
                        from.getStyleClass().clear();
                        target.getStyleClass().clear();

                        if (f.getAccType() != 3) {
                            target.getStyleClass().add("txtButtonModeSingle0");
                        }
                        Main.speak("editFriend," + Main.gson.toJson(f));
                    }

                    // Runs after the edit command, for teams and friends alike.
                    portal.refreshButtonModeButtons();
                }
            }


        };

        class DragContext {
            double x;
            double y;
        }

    }


}
