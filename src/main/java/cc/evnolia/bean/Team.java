/*
 * Describes a named group of friend ids with a short key, a selection flag, a button mode type and
 * a page/slot position. getChildrenStr builds the display text by resolving each child id through
 * Main.friends, so the text reflects that map at the time of the call.
 */
package cc.evnolia.bean;

import cc.evnolia.controller.Main;

public class Team {

    String idStr;
    String name;
    public String[] children;
    public String shortKey;
    boolean isSelected;
    Integer buttonModeType;//設定按鈕對應的功能類型
    Integer page;//第X頁
    Integer index;//第X格

    /**
     * Leaves children null. getChildrenStr iterates children without a check, so children must be
     * set before that call.
     */
    public Team(){
    }
    public Team(String idStr, String name, String[] children){
        this.idStr = idStr;
        this.name = name;
        this.children = children;
    }

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getChildren() {
        return children;
    }

    public void setChildren(String[] children) {
        this.children = children;
    }

    public String getShortKey() {
        return shortKey;
    }

    public void setShortKey(String shortKey) {
        this.shortKey = shortKey;
    }

    /**
     * Joins the nicknames of known children with "、", skipping unknown ids, removes the trailing
     * separator, then appends a fill style chosen by isSelected. For example, ids a and b naming
     * Amy and Bob, not selected, give "Amy、Bob;-fx-fill:black"; with no known ids the result is
     * just ";-fx-fill:black".
     */
    public String getChildrenStr(){
        String kidNames="";
        for(String id:children){
            Friend f = Main.friends.get(id);
            if(f!=null){
                kidNames+=(f.getNickname()+"、");
            }
        }
        if (kidNames.length()>0)
            kidNames = kidNames.substring(0,kidNames.length()-1);
        if(isSelected){
            kidNames+=(";-fx-fill:white");
        } else {
            kidNames+=(";-fx-fill:black");
        }

        return kidNames;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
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

    public Integer getButtonModeType() {
        return buttonModeType;
    }

    public void setButtonModeType(Integer buttonModeType) {
        this.buttonModeType = buttonModeType;
    }
}
