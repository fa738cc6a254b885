package cc.evnolia.bean;

/**
 * A friend reached through Line; autoSents holds the friend ids its documents are also sent to.
 */
public class LineAccountFriend {
    /**
     * Key in Main.lineAccountFriends. A lineFriend answer whose id is already there replaces that
     * entry.
     */
    String idStr;
    String lineId;
    String nickname;
    /**
     * Holds friend ids. It is null when the server leaves the field out.
     */
    String[] autoSents;


    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String[] getAutoSents() {
        return autoSents;
    }

    public void setAutoSents(String[] autoSents) {
        this.autoSents = autoSents;
    }
}
