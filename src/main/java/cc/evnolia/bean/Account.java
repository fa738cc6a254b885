/*
 * Plain data holder for one user account: identity and contact fields, mail server settings,
 * dates, point and bonus counters, and several flags. All of them are public fields that are also
 * reachable through bean-style getters and setters. Nothing here validates or derives values,
 * because every accessor reads or writes its field directly, so callers may use either path
 * interchangeably. The full constructor fills only some of the fields, and the rest keep their
 * Java defaults or the initialisers declared below.
 */
package cc.evnolia.bean;

import java.util.Date;

public class Account {
    public String userId;
    public String email;
    public String emailPw;
    public String name;
    public String faxNumber;
    public String lineId;
    public Date createDate;
    public Date lastLoginDate;
    public Date limitDate;
    public int point;
    public int bonus;
    public String bonusHistory;
    public String introId;
    /**
     * Starts true rather than false, and neither constructor touches it, so a new account has this
     * enabled until setCanSent(false) is called.
     */
    public boolean isCanSent = true;
    /**
     * Defaults to true like isCanSent and is likewise left alone by both constructors.
     */
    public boolean isCanGot = true;
    public int qrtypeLastIndex;
    public int qrwhoLastIndex;
    /**
     * The explicit false matches the Java default; the full constructor overwrites it with its
     * isLock argument.
     */
    public boolean isLock = false;
    public boolean isMoreFax = false;
    public String mailhost;
    /**
     * Kept as a String, not a number, so a caller that needs a numeric port must parse it itself.
     */
    public String mailport;

    /**
     * Leaves every field at its default: references null, numbers 0, isCanSent and isCanGot true,
     * and the other flags false.
     */
    public Account(){}

    /**
     * Sets twelve fields. lineId, bonus, bonusHistory, introId, both last-index counters,
     * isCanSent, isCanGot and isMoreFax are not parameters and keep their defaults.
     */
    public Account(String userId, String email, String emailPw, String name, String faxNumber, Date createDate, Date lastLoginDate, Date limitDate, int point, boolean isLock, String mailhost, String mailport){
        this.userId = userId;
        this.email = email;
        this.emailPw = emailPw;
        this.name = name;
        this.faxNumber = faxNumber;
        this.createDate = createDate;
        this.lastLoginDate = lastLoginDate;
        this.limitDate = limitDate;
        this.point = point;
        this.isLock = isLock;
        this.mailhost = mailhost;
        this.mailport = mailport;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId( String userId ) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    public String getEmailPw() {
        return emailPw;
    }

    /**
     * The parameter is named password, but the value is stored in emailPw.
     */
    public void setEmailPw( String password ) {
        this.emailPw = password;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber( String faxNumber ) {
        this.faxNumber = faxNumber;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate( Date createDate ) {
        this.createDate = createDate;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate( Date lastLoginDate ) {
        this.lastLoginDate = lastLoginDate;
    }

    public Date getLimitDate() {
        return limitDate;
    }

    public void setLimitDate( Date limitDate ) {
        this.limitDate = limitDate;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint( int point ) {
        this.point = point;
    }

    /**
     * Named isLock/setLock rather than getIsLock, so JavaBeans introspection reports a boolean
     * property called lock.
     */
    public boolean isLock() {
        return isLock;
    }

    public void setLock( boolean lock ) {
        isLock = lock;
    }

    public int getQrtypeLastIndex() {
        return qrtypeLastIndex;
    }

    public void setQrtypeLastIndex( int qrtypeLastIndex ) {
        this.qrtypeLastIndex = qrtypeLastIndex;
    }

    public int getQrwhoLastIndex() {
        return qrwhoLastIndex;
    }

    public void setQrwhoLastIndex( int qrwhoLastIndex ) {
        this.qrwhoLastIndex = qrwhoLastIndex;
    }

    public boolean isMoreFax() {
        return isMoreFax;
    }

    public void setMoreFax( boolean moreFax ) {
        isMoreFax = moreFax;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus( int bonus ) {
        this.bonus = bonus;
    }

    public String getBonusHistory() {
        return bonusHistory;
    }

    public void setBonusHistory( String bonusHistory ) {
        this.bonusHistory = bonusHistory;
    }

    public String getIntroId() {
        return introId;
    }

    public void setIntroId( String introId ) {
        this.introId = introId;
    }

    public boolean isCanSent() {
        return isCanSent;
    }

    public void setCanSent( boolean canSent ) {
        isCanSent = canSent;
    }

    public boolean isCanGot() {
        return isCanGot;
    }

    public void setCanGot( boolean canGot ) {
        isCanGot = canGot;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId( String lineId ) {
        this.lineId = lineId;
    }

    public String getMailhost() {
        return mailhost;
    }

    public void setMailhost( String mailhost ) {
        this.mailhost = mailhost;
    }

    public String getMailport() {
        return mailport;
    }

    public void setMailport( String mailport ) {
        this.mailport = mailport;
    }
}
