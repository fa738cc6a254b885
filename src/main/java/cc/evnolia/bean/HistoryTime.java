package cc.evnolia.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One day to pick in the older-history tab; it shows as yyyy/MM/dd.
 */
public class HistoryTime {
    Date day;

    public HistoryTime(Date day) {
        this.day = day;
    }

    public Date getDay() {
        return day;
    }

    @Override
    public String toString() {
        // A null day throws here. A fresh formatter is made on every call.
        return new SimpleDateFormat("yyyy/MM/dd").format(day);
    }
}
