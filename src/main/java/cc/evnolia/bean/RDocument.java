package cc.evnolia.bean;

/**
 * One numbered page forwarded to a boss (fid), blank or repeated as marked.
 */
public class RDocument {
    /**
     * Main fills these only from the login data's rDocuments map, as one list per string key. If
     * that map is absent, the result is empty.
     */
    String uuid;
    String pUUID;
    String userId;
    String fid;
    String from;
    int page;
    String label;
    String filename;
    /**
     * Kept alongside filename exactly as the server gives it.
     */
    String oldFilename;
    boolean blank;
    boolean repeat;
    int repeatTimes;


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getpUUID() {
        return pUUID;
    }

    public void setpUUID(String pUUID) {
        this.pUUID = pUUID;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getOldFilename() {
        return oldFilename;
    }

    public void setOldFilename(String oldFilename) {
        this.oldFilename = oldFilename;
    }

    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public void setRepeatTimes(int repeatTimes) {
        this.repeatTimes = repeatTimes;
    }
}
