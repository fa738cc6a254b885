package cc.evnolia.bean;

/**
 * An SMS contact.
 */
public class MFriend {
    /**
     * Key in Main.mfriends. Each mfriends answer rebuilds that map whole, in the server's order.
     */
    String idStr;
    String nickname;
    String tel;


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

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
