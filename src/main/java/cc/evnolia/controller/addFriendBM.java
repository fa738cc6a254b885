/*
 * Variant of the add-friend form for a button slot, sending the slot's page and index along with
 * the friend. initialize sets the type tags, the short keys and the Enter handlers as the plain
 * form does, then limits the account type by portal.buttonModeType. submit checks the input,
 * builds a Friend through setters with print always on, sends it as JSON through Main.speak after
 * "addFriend,", and closes its own stage. On bad input it shows an error and keeps the window.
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
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class addFriendBM {

    public Label lblAccount;
    public TextField nickname;
    public TextField account;
    public ChoiceBox shortKey;
    public ToggleGroup accType;
    public RadioButton accType1;
    public RadioButton accType2;
    public RadioButton accType3;
    // The slot this window was opened for, though the portal turns its page or picks another slot.
    final int page = portal.buttonModePage;
    /**
     * Field initializers run when the controller is built, before initialize, so portal must hold
     * these values before the form is loaded.
     */
    final int index = portal.buttonModeEditingFriendIndex;


    public void initialize() {
        accType1.setUserData(1);
        accType2.setUserData(2);
        accType3.setUserData(3);
        shortKey.setItems(FXCollections.observableArrayList(portal.unusedShortKey()));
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

        // Mode 1 allows only phone accounts (type 3). Any other mode allows types 1 and 2 and
        // starts on type 1.
        if(portal.buttonModeType == 1){
            accType1.setDisable(true);
            accType2.setDisable(true);
            accType3.setDisable(false);
            accType3.setSelected(true);
            // The handler ignores its event, so null is accepted; the call sets the label and
            // prompt to match the preselected type.
            accType3Action(null);
        } else {
            accType1.setDisable(false);
            accType2.setDisable(false);
            accType3.setDisable(true);
            accType1.setSelected(true);
            accType1Action(null);
        }

    }

    public void stop(){
        System.out.println("Stage is closing");
    }

    public void submit(){
        boolean validNickname = !nickname.getText().trim().equalsIgnoreCase("");
        boolean validAccount = !account.getText().trim().equalsIgnoreCase("");
        int accTypeValue = (int) accType.getSelectedToggle().getUserData();

        if(validAccount) {
            // Type 2 must pass the email pattern and type 3 the digits-only pattern; type 1 only
            // has to be non-blank.
            if (accTypeValue == 2)
                validAccount = isValidEmailAddress(account.getText());
            else if (accTypeValue == 3)
                validAccount = isValidPhone(account.getText());
        }


        final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
                .registerTypeAdapter(Date.class, new UtilDateDeserializer())
                .setDateFormat(DateFormat.LONG).create();
        if(validNickname && validAccount){
            // Fields not set below keep whatever default Friend gives them.
            Friend f = new Friend();
            f.setAccType(accTypeValue);
            f.setAccount(account.getText().toLowerCase());
            f.setNickname(nickname.getText());
            f.setShortKey(shortKey.getSelectionModel().getSelectedItem().toString());
            // page and index come from the values captured when the window opened, not the
            // portal's current ones.
            f.setPage(page);
            f.setIndex(index);
            f.setPrint(true);

            Main.speak("addFriend,"+gson.toJson(f));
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
    /**
     * The untrimmed text is tested, so spaces or dashes fail, as in "02-8888".
     */
    public static boolean isValidPhone(String number) {
        String PHONE_PATTERN = "^[0-9]*$";
        return number.matches(PHONE_PATTERN);
    }
}
