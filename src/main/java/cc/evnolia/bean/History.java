package cc.evnolia.bean;

import java.util.Date;

/**
 * One document of the account as the server keeps it: its pages are filename_1.tiff to filename_total.tiff; with mail set, filename is one mailed or faxed file still to be split into pages.
 */
public class History {
    String idStr;
    int accType;
    String from;
    /**
     * Base name without the page suffix. For filename x with total 3, the pages are x_1.tiff,
     * x_2.tiff and x_3.tiff. With mail set, this is the whole file's own name.
     */
    String filename;
    /**
     * Ignored while mail is set: the file counts as one waiting page until it is split.
     */
    int total;
    Date sendTime;
    /**
     * Rows take gotTime first and fall back to sendTime. Either may be null.
     */
    Date gotTime;
    String plusEmailName;
    boolean mail;


    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public int getAccType() {
        return accType;
    }

    public void setAccType(int accType) {
        this.accType = accType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Date getGotTime() {
        return gotTime;
    }

    public void setGotTime(Date gotTime) {
        this.gotTime = gotTime;
    }

    public String getPlusEmailName() {
        return plusEmailName;
    }

    public void setPlusEmailName(String plusEmailName) {
        this.plusEmailName = plusEmailName;
    }

    public boolean isMail() {
        return mail;
    }

    public void setMail(boolean mail) {
        this.mail = mail;
    }
}
