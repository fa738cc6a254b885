package cc.evnolia.bean;

/**
 * A received page waiting to be forwarded to a boss (list 1), forwarded (2) or skipped (3).
 */
public class PDocument {
    /**
     * For a new history, Main sets this to the filename, so each page has one uuid.
     */
    String uuid;
    String filename;
    String label;
    /**
     * Counts from 1 within its document. A mailed file is always page 1.
     */
    int page;


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
