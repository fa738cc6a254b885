package cc.evnolia.bean;

/**
 * The button slot a cell of the button-mode layout windows stands for: the friend or team id in it (null when empty), its type, page and index.
 */
public class ButtonModeData {
    /**
     * Null marks an empty slot, so check it before using the id.
     */
    String idStr;
    int type;
    int page;
    /**
     * Position within its page. Page and index together name one slot.
     */
    int index;


    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
