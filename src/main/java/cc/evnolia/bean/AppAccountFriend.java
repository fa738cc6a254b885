package cc.evnolia.bean;

/**
 * A friend who uses the service's App; autoSents holds the friend ids its documents are also sent to.
 */
public class AppAccountFriend {
    /**
     * Key in Main.appAccountFriends. An appFriend answer whose id is already there replaces that
     * entry.
     */
    String idStr;
    String appAccountId;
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

    public String getAppAccountId() {
        return appAccountId;
    }

    public void setAppAccountId(String appAccountId) {
        this.appAccountId = appAccountId;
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
