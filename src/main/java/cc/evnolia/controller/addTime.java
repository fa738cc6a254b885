/*
 * Form for reporting a transfer, matching addPoint step for step but sending the "addTime"
 * message. It shows the bank details from Main.serverSetting and collects a date, hour, minute,
 * amount and account. On save it builds one time and sends "addTime,<epoch ms>,<amount>,<account>"
 * through Main.speak, then closes the "addTime" stage. Any exception from a missing date, a bad
 * time or non-numeric fields shows a single error and leaves the window open.
 */
package cc.evnolia.controller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

public class addTime {
    public TextField bankInfo;
    public DatePicker ActionDate;
    public ComboBox ActionHour;
    public ComboBox ActionMin;
    public TextField bankAccount;
    public TextField money;

    public void initialize() {
        bankInfo.setText("銀行代碼:"+ Main.serverSetting.getBankCode()+"     匯款帳號:"+Main.serverSetting.getBankAccount());
        // Values are padded to two digits, so minute 5 becomes "05" and fits HH:mm.
        for(int i=0;i<24;i++){
            String s = String.valueOf(i);
            if(i<10)
                s = "0"+s;
            ActionHour.getItems().add(s);
        }
        for(int i=0;i<60;i++){
            String s = String.valueOf(i);
            if(i<10)
                s = "0"+s;
            ActionMin.getItems().add(s);
        }

    }

    public void btnSaveAddTimeAction(ActionEvent actionEvent) {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            LocalDate localDate = ActionDate.getValue();
            // Only the date part of this local midnight is used. A null date throws into the outer
            // catch.
            Instant instant = Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()));
            Date actionTime = Date.from(instant);
            String dayStr = sdf1.format(actionTime)+" " + ActionHour.getValue() +":"+ActionMin.getValue();
            try {
                // Without an hour or minute the text does not parse, and the failure is
                // reported below like any other wrong input.
                actionTime = sdf2.parse(dayStr);
            } catch (ParseException e) {
                e.printStackTrace();
                throw e;
            }
            // Commas or decimals in the amount fail parsing and show the error.
            int moneyValue = Integer.parseInt(money.getText());
            // Sent as typed (digits only), so last five digits such as "01234" keep their zero.
            String bankAccountValue = bankAccount.getText().trim();
            // The value is discarded; this only forces non-numeric or out-of-range text into the
            // catch.
            Integer.parseInt(bankAccountValue);
            Main.speak("addTime,"+actionTime.getTime()+","+moneyValue+","+bankAccountValue);
            portal.closeStage("addTime");
        } catch (Exception e){
            Main.showMsg("失敗", "請輸入正確的資料!", 2);
        }
    }
}
