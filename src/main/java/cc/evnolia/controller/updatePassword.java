/*
 * Saves a new password typed twice: a matching entry is sent as a setPassword command through
 * Main.speak, and portal.closeStage is then called with this class's name.
 */
package cc.evnolia.controller;

import javafx.event.ActionEvent;
import javafx.scene.control.PasswordField;

public class updatePassword{
    public PasswordField userPw1;
    public PasswordField userPw2;

    public void btnSavePasswordAction(ActionEvent actionEvent) {
        // Whitespace-only input is rejected, but the two fields are compared untrimmed, so "ab"
        // and "ab " count as different.
        if(userPw1.getText().trim().equals("") || !userPw1.getText().equals(userPw2.getText()))
            Main.showMsg("錯誤", "請輸入相同的新密碼。", 2);
        else{
            Main.speak("setPassword," + userPw1.getText());
            portal.closeStage(getClass().getSimpleName());
        }
    }
}
