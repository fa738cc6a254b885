/*
 * Pairs a display id, an owning account id and a nickname with one AppAccountFriend and one
 * LineAccountFriend, so all of them travel together as a single view object. The fields are
 * private and reached only through getters and setters.
 */
package cc.evnolia.bean;

public class AppLineFriendView {

    private String idStr;
    private String accountId;
    private String nickname;
    private AppAccountFriend appAccountFriend;
    private LineAccountFriend lineAccountFriend;

    /**
     * This is the only constructor and it takes all five values. Nothing checks them, so any of
     * them may be null.
     */
    public AppLineFriendView(String idStr, String accountId, String nickname, AppAccountFriend appAccountFriend, LineAccountFriend lineAccountFriend) {
        this.idStr = idStr;
        this.accountId = accountId;
        this.nickname = nickname;
        this.appAccountFriend = appAccountFriend;
        this.lineAccountFriend = lineAccountFriend;
    }

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public AppAccountFriend getAppAccountFriend() {
        return appAccountFriend;
    }

    public void setAppAccountFriend(AppAccountFriend appAccountFriend) {
        this.appAccountFriend = appAccountFriend;
    }

    public LineAccountFriend getLineAccountFriend() {
        return lineAccountFriend;
    }

    public void setLineAccountFriend(LineAccountFriend lineAccountFriend) {
        this.lineAccountFriend = lineAccountFriend;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
