/*
 * Stores one contact: its id, account type, nickname, account, short key, printing and VIP flags,
 * optional page/index placement, boss settings and a list of auto-send entries. All state is
 * reached through plain getters and setters, and autoSents is also a public field. toString
 * returns the nickname, so the object shows by name wherever it is turned into text.
 */
package cc.evnolia.bean;

public class Friend{

    String idStr;
    int accType;
    String nickname;
    String account;
    String shortKey;
    boolean isPrint;
    boolean isVip;
    /**
     * Boxed Integer, unlike accType, so page and index start as null under both constructors. That
     * lets an unplaced friend be told apart from page or slot 0.
     */
    Integer page;
    Integer index;
    boolean isAllResent;//全複製選項
    boolean isBoss;//老闆
    String bossCode;//老闆

    /**
     * Public, and getAutoSents returns this same array reference, so edits made through either
     * path change the array this Friend holds.
     */
    public String[] autoSents;
    /**
     * isAllResent, isBoss and bossCode are not set by this constructor.
     */
    public Friend(String idStr, int accType, String nickname, String account, String shortKey, boolean isPrint, boolean isVip, String[] autoSents ) {
        this.idStr = idStr;
        this.accType = accType;
        this.nickname = nickname;
        this.account = account;
        this.shortKey = shortKey;
        this.isPrint = isPrint;
        this.isVip = isVip;
        this.autoSents = autoSents;
    }

    /**
     * Leaves every field null, 0 or false, including autoSents.
     */
    public Friend(){}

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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getShortKey() {
        return shortKey;
    }

    public void setShortKey(String shortKey) {
        this.shortKey = shortKey;
    }

    public boolean isPrint() {
        return isPrint;
    }

    public void setPrint(boolean print) {
        isPrint = print;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public String[] getAutoSents() {
        return autoSents;
    }

    public void setAutoSents(String[] autoSents) {
        this.autoSents = autoSents;
    }

    //用這個來印
    @Override
    public String toString(){
        // Returns null when nickname is unset, because the field is returned with no fallback.
        return nickname;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public boolean isAllResent() {
        return isAllResent;
    }

    public void setAllResent(boolean allResent) {
        isAllResent = allResent;
    }

    public boolean isBoss() {
        return isBoss;
    }

    public void setBoss(boolean boss) {
        isBoss = boss;
    }

    public String getBossCode() {
        return bossCode;
    }

    public void setBossCode(String bossCode) {
        this.bossCode = bossCode;
    }
}
