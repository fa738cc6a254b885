/*
 * Carries a Team reference, a Friend reference and common id, account type, name and VIP fields,
 * so teams and friends can be handled as one type.
 */
package cc.evnolia.bean;

public class TeamOrFriend {
    String idStr;
    int accType;
    String name;
    boolean isVip;
    Team team;
    Friend friend;
    /**
     * The common fields are copies taken here. Later changes to the wrapped team or friend do not
     * update them, and nothing checks which of team and friend is null.
     */
    public TeamOrFriend(String idStr, int accType, String name, boolean isVip, Team team, Friend friend) {
        this.idStr = idStr;
        this.accType = accType;
        this.name = name;
        this.isVip = isVip;
        this.team = team;
        this.friend = friend;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public Friend getFriend() {
        return friend;
    }

    public void setFriend(Friend friend) {
        this.friend = friend;
    }
}
