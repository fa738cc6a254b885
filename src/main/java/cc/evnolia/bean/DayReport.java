/*
 * Holds one report row: a who group and its name, a type index, the last number seen, and lists of
 * indexes flagged as null or repeated. Helpers turn those lists into display strings. The type
 * name is not stored; it is looked up in Main.qrTypes on each call.
 */
package cc.evnolia.bean;

import cc.evnolia.controller.Main;

import java.util.List;
import java.util.NoSuchElementException;

public class DayReport {

    String whoStr;//who名字
    int who;//-2 未找到 -1 默認（不分組） >= 0 分組
    int type;//索引
    int lastIndex;//最後一個數字
    List<Integer> nullIndexs;//null的索引
    List<Integer> repeatIndexs;//重複的索引

    /**
     * List.toString gives text such as "[3, 7]", and cutting off the first and last characters
     * yields "3, 7". An empty list skips the cut and returns "[]", while a null list returns an
     * empty string.
     */
    public String getNullIndexsStr(){//回傳字串
        String str = "";
        if(nullIndexs!=null) {
            str = nullIndexs.toString();
            if (nullIndexs != null && nullIndexs.size() > 0)
                str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Uses the same formatting as getNullIndexsStr, applied to repeatIndexs.
     */
    public String getRepeatIndexsStr(){
        String str = "";
        if(repeatIndexs!=null) {
            str = repeatIndexs.toString();
            if (repeatIndexs != null && repeatIndexs.size() > 0)
                str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    public void setWhoStr(String str){
        whoStr = str;
    }

    public int getWho() {
        return who;
    }

    public void setWho(int who) {
        this.who = who;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWhoStr() {
        return whoStr;
    }

    public String getTypeStr(){
        try{
            // Finds any element of Main.qrTypes whose getIndex equals type. When none matches,
            // Optional.get throws NoSuchElementException, and that exception becomes a null
            // return.
            return Main.qrTypes.stream().filter(qrType -> qrType.getIndex() == type).findAny().get().getName();
        }catch(NoSuchElementException e){
            return null;
        }
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public List<Integer> getNullIndexs() {
        return nullIndexs;
    }

    public void setNullIndexs(List<Integer> nullIndexs) {
        this.nullIndexs = nullIndexs;
    }

    public List<Integer> getRepeatIndexs() {
        return repeatIndexs;
    }

    public void setRepeatIndexs(List<Integer> repeatIndexs) {
        this.repeatIndexs = repeatIndexs;
    }
}
