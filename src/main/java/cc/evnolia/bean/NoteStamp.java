package cc.evnolia.bean;

/**
 * A note-stamp template pasted onto pages in the viewer.
 */
public class NoteStamp {
    /**
     * The settings list matches on this to keep the edited stamp selected after a reload, so it
     * must not be null.
     */
    String idStr;
    String content;
    public int fontSize;
    public boolean hasBorder;
    /**
     * Main sorts the stamps by this, ascending, on every load. The sort is stable, so equal orders
     * keep the server's order.
     */
    int order;


    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isHasBorder() {
        return hasBorder;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
