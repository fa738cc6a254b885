package cc.evnolia.bean;

/**
 * An owner of QR stickers; hidden once deleted.
 */
public class QRWho {
    /**
     * Compared with the owner field read from a scanned sticker. The name labels that owner's day
     * report.
     */
    int index;
    String name;
    boolean hidden;


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return name;
    }
}
