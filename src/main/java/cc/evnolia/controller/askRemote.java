/*
 * Controller for a remote-help prompt: one button hides the window it sits in, and a link opens a
 * download page through Main.hostServices.
 */
package cc.evnolia.controller;

import javafx.event.ActionEvent;
import javafx.scene.Node;

public class askRemote {
    public void btnRDPInviteAction(ActionEvent actionEvent) {
        final Node source = (Node) actionEvent.getSource();
        // The window is reached through the clicked node's scene, so this handler works in any
        // window that holds the button.
        source.getScene().getWindow().hide();
    }

    public void linkTeamviewerAction(ActionEvent actionEvent) {
        Main.hostServices.showDocument("https://www.teamviewer.com/zhtw/download/windows/");
    }
}
