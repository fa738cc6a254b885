/*
 * Models one fax document: who it belongs to and its Friend, its serial index, date, filename and
 * uuid, plus flags for waiting to print, downloaded, reported, printed and sent. Two JavaFX string
 * properties mirror the sent and printed flags as displayable text, and setSent and setPrinted
 * keep each pair in step. The print timer and retry count are only stored here; this class never
 * changes them itself.
 */
package cc.evnolia.bean;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;

public class Document {

    String who;
    Friend friend;

    int index;//流水號index
    String when;//日期
    String filename;//filename
    String uuid;//取uuid
    //簡表用
    boolean isWaitPrint = false;
    boolean isDownloaded = false;
    boolean isDayReported = false;
    boolean isPrinted = false;
    boolean isSent = false;

    int accType;
    Date gotTime;//取傳真時間 app傳遞
    Date sentTime;//送傳真時間 go傳遞
    String plusEmailName;//後綴名

    //firPrint type property
    int waitPrintTimer = 0;//要算秒數 算完就加進retryPrintTimes並歸零
    int retryPrintTimes = 0;//嘗試列印的次數
    /**
     * Created in both constructors. Every status getter and setter dereferences these properties,
     * so a new constructor that skipped creating them would make those calls throw
     * NullPointerException.
     */
    SimpleStringProperty sentStatus;
    SimpleStringProperty printStatus;

    /**
     * Leaves every non-property field at its default, so who, friend, filename and the dates are
     * null until set.
     */
    public Document(){
        sentStatus = new SimpleStringProperty("");
        printStatus = new SimpleStringProperty("");
    }

    /**
     * Does not set friend, uuid or the downloaded, reported, printed and sent flags. The status
     * properties start as empty strings, which matches those flags being false.
     */
    public Document(String who, int index, String when, String filename, boolean isWaitPrint, int accType, Date gotTime, Date sentTime, String plusEmailName){
        this.who = who;
        this.index = index;
        this.when = when;
        this.filename = filename;
        this.isWaitPrint = isWaitPrint;
        this.accType = accType;
        this.gotTime = gotTime;
        this.sentTime = sentTime;
        this.plusEmailName = plusEmailName;

        sentStatus = new SimpleStringProperty("");
        printStatus = new SimpleStringProperty("");
    }

    public Date getSentTime() {
        return sentTime;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    public Date getGotTime() {
        return gotTime;
    }

    public void setGotTime(Date gotTime) {
        this.gotTime = gotTime;
    }

    public int getAccType() {
        return accType;
    }

    public void setAccType(int accType) {
        this.accType = accType;
    }

    public boolean isWaitPrint() {
        return isWaitPrint;
    }

    public void setWaitPrint(boolean waitPrint) {
        isWaitPrint = waitPrint;
    }

    public String getWho() {
        return who;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPlusEmailName() {
        return plusEmailName;
    }

    public void setPlusEmailName(String plusEmailName) {
        this.plusEmailName = plusEmailName;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isDayReported() {
        return isDayReported;
    }

    public void setDayReported(boolean dayReported) {
        isDayReported = dayReported;
    }

    public boolean isPrinted() {
        return isPrinted;
    }

    /**
     * Updates the flag and its display text together: true shows "是", and false clears it. Calling
     * setPrintStatus directly changes only the text and leaves isPrinted as it was.
     */
    public void setPrinted(boolean printed) {
        isPrinted = printed;
        if( isPrinted ) {
            setPrintStatus("是");
        }else{
            setPrintStatus("");
        }
    }

    public boolean isSent() {
        return isSent;
    }

    /**
     * Uses the same pairing as setPrinted, applied to isSent and sentStatus.
     */
    public void setSent(boolean sent) {
        isSent = sent;
        if( isSent ) {
            setSentStatus("是");
        }else{
            setSentStatus("");
        }
    }

    public Friend getFriend() {
        return friend;
    }

    public void setFriend(Friend friend) {
        this.friend = friend;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getWaitPrintTimer() {
        return waitPrintTimer;
    }

    public void setWaitPrintTimer(int waitPrintTimer) {
        this.waitPrintTimer = waitPrintTimer;
    }

    public int getRetryPrintTimes() {
        return retryPrintTimes;
    }

    public void setRetryPrintTimes(int retryPrintTimes) {
        this.retryPrintTimes = retryPrintTimes;
    }

    public String getSentStatus() {
        return sentStatus.get();
    }

    /**
     * The nameProperty accessor follows the JavaFX convention, so property-based cell factories
     * and bindings can find this value and observe it. Listeners are notified when the text
     * changes.
     */
    public SimpleStringProperty sentStatusProperty() {
        return sentStatus;
    }

    public void setSentStatus(String sentStatus) {
        this.sentStatus.set(sentStatus);
    }

    public String getPrintStatus() {
        return printStatus.get();
    }

    /**
     * Observable counterpart of printStatus, named by the same convention as sentStatusProperty.
     */
    public SimpleStringProperty printStatusProperty() {
        return printStatus;
    }

    public void setPrintStatus(String printStatus) {
        this.printStatus.set(printStatus);
    }
}//end class
