package cc.evnolia.controller;

import java.awt.Desktop;
import java.net.URL;

import javafx.event.ActionEvent;
import javafx.scene.Node;

public class askRemote {
    public void btnRDPInviteAction(ActionEvent actionEvent) {
        final Node source = (Node) actionEvent.getSource();
        // Only hides the dialog window; nothing else is sent or started.
        source.getScene().getWindow().hide();
    }

    public void linkTeamviewerAction(ActionEvent actionEvent) {
        try {
            // Any failure to open the browser is ignored.
            Desktop.getDesktop().browse(new URL("https://www.teamviewer.com/zhtw/download/windows/").toURI());
        } catch (Exception e) {
        }
    }
}
