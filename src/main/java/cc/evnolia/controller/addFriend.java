/*
 * Controller for a form that creates a friend from a nickname, an account, an account type, a
 * short key and print and VIP flags. initialize tags the three type buttons with the numbers 1, 2
 * and 3, fills the short keys from portal.unusedShortKey(), and lets Enter in either text field
 * submit. submit checks the input, builds a Friend, sends it as JSON through Main.speak after
 * "addFriend,", and closes its own stage. On bad input it shows an error and leaves the window
 * open. The accType actions only change the account label and prompt.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Friend;
import cc.evnolia.tool.UtilDateDeserializer;
import cc.evnolia.tool.UtilDateSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class addFriend {

    public Label lblAccount;
    public TextField nickname;
    public TextField account;
    public ChoiceBox shortKey;
    public CheckBox isPrint;
    public CheckBox isVip;
    public ToggleGroup accType;
    public RadioButton accType1;
    public RadioButton accType2;
    public RadioButton accType3;


    public void initialize() {
        // submit reads the chosen type back from this user data and casts it to int, so each
        // button must carry one of these Integers.
        accType1.setUserData(1);
        accType2.setUserData(2);
        accType3.setUserData(3);
        shortKey.setItems(FXCollections.observableArrayList(portal.unusedShortKey()));
        // The list always starts with the empty entry (no short key), which is selected, so submit
        // always finds a selected item.
        shortKey.getSelectionModel().select(0);
        account.setPromptText("Ex: 1234");

        account.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                   submit();
                }
            }
        });
        nickname.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    submit();
                }
            }
        });
    }

    public void stop(){
        System.out.println("Stage is closing");
    }

    public void submit(){
        // Text that is empty or only spaces counts as missing.
        boolean validNickname = !nickname.getText().trim().equalsIgnoreCase("");
        boolean validAccount = !account.getText().trim().equalsIgnoreCase("");
        int accTypeValue = (int) accType.getSelectedToggle().getUserData();

        // Type 1 only has to be non-blank; type 2 must pass the email pattern and type 3 the
        // digits-only pattern.
        if(validAccount) {
            if (accTypeValue == 2)
                validAccount = isValidEmailAddress(account.getText());
            else if (accTypeValue == 3)
                validAccount = isValidPhone(account.getText());
        }


        final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
                .registerTypeAdapter(Date.class, new UtilDateDeserializer())
                .setDateFormat(DateFormat.LONG).create();
        if(validNickname && validAccount){
            Friend f = new Friend(null, accTypeValue, nickname.getText(), account.getText().toLowerCase(), shortKey.getSelectionModel().getSelectedItem().toString(), isPrint.isSelected(), isVip.isSelected(),null);
            Main.speak("addFriend,"+gson.toJson(f));
            // The stage is found by the simple class name, here "addFriend".
            portal.closeStage(this.getClass().getSimpleName());
        } else {
            Main.showMsg("資料錯誤","請檢查是否填入正確資料。",2);
        }
    }


    public void btnSaveFriendAction(ActionEvent actionEvent) {
        submit();
    }

    public void accType1Action(ActionEvent actionEvent) {
        lblAccount.setText("網內帳號");
        account.setPromptText("Ex: 1234");
    }

    public void accType2Action(ActionEvent actionEvent) {
        lblAccount.setText("電郵地址");
        account.setPromptText("Ex: vip@gmail.com");
    }

    public void accType3Action(ActionEvent actionEvent) {
        lblAccount.setText("市話號碼");
        account.setPromptText("含區碼純數字 Ex:0288888888");
    }

    public static boolean isValidEmailAddress(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return email.matches(EMAIL_PATTERN);
    }
    public static boolean isValidPhone(String number) {
        // The raw text is tested, so " 0288" with a leading space or "02-8888" with a dash fails.
        // An empty string would match, but submit already rejects blank input.
        String PHONE_PATTERN = "^[0-9]*$";
        return number.matches(PHONE_PATTERN);
    }
}
