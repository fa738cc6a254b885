package cc.evnolia.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's settings, saved as one JSON file by Main.saveSetting and read at start. mqttBroker is the MQTT broker the program connects to.
 */
public class Setting {
    /**
     * Gson builds Setting through its no-arg constructor. Keys missing from the file keep these
     * initial values, and loadSetting writes them back.
     */
    String account;
    /**
     * Kept in the file only while savePW is set. A login without it writes null here.
     */
    String password;
    boolean savePW;
    /**
     * Overridden by a value in the file.
     */
    String mqttBroker = "tcp://203.0.113.10:1883";
    /**
     * Root of the data folders. Every save makes scan, 雲端, 郵件, 列印 and 暫存 under it if they are
     * missing.
     */
    String folder = System.getProperty("user.home") + "/evnolia";
    /**
     * Copied to Main.imageMagickPath on every save.
     */
    String imageMagickPath = "/usr/bin/convert";
    String printer;
    String printerSize = "A4";
    /**
     * Seconds between queued prints. The nth printed page of a batch starts (n-1) × speed seconds
     * after the first, so 3 gives 0, 3, 6 s.
     */
    int printerSpeed = 3;
    String scanner;
    /**
     * Only "A4", in any case, gives a 210 × 297 mm scan. Every other value, this default included,
     * gives 250 × 353 mm.
     */
    String scannerSize = "\u9810\u8a2d";
    int scannerDpi = 200;
    int scannerType;
    boolean scannerAutoBright;
    boolean scannerAutoContrast;
    boolean scannerAutoCrop;
    boolean scannerAutoDeskew;
    boolean scannerThreshold;
    int threshold = 128;
    boolean needResetScanner;
    boolean HP;
    boolean blur;
    boolean autoCut;
    /**
     * These three flags start on. Every other flag starts off.
     */
    boolean showFrom = true;
    boolean showLabelingTool = true;
    boolean showRedirectToFriend = true;
    boolean QRDetectEnable;
    double sx = 100;
    double sy = 50;
    double sw = 900;
    double sh = 800;
    boolean SMax;
    double qx = 100;
    double qy = 50;
    double qw = 700;
    double qh = 700;
    boolean QMax;
    /**
     * After loading, this is the same map object as Main.plusEmailPrinters. saveSetting puts
     * Main's map back here before writing, so changes go through Main.
     */
    Map<String, String> plusEmailPrinters = new HashMap<>();


    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSavePW() {
        return savePW;
    }

    public void setSavePW(boolean savePW) {
        this.savePW = savePW;
    }

    public String getMqttBroker() {
        return mqttBroker;
    }

    public void setMqttBroker(String mqttBroker) {
        this.mqttBroker = mqttBroker;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getImageMagickPath() {
        return imageMagickPath;
    }

    public void setImageMagickPath(String imageMagickPath) {
        this.imageMagickPath = imageMagickPath;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getPrinterSize() {
        return printerSize;
    }

    public void setPrinterSize(String printerSize) {
        this.printerSize = printerSize;
    }

    public int getPrinterSpeed() {
        return printerSpeed;
    }

    public void setPrinterSpeed(int printerSpeed) {
        this.printerSpeed = printerSpeed;
    }

    public String getScanner() {
        return scanner;
    }

    public void setScanner(String scanner) {
        this.scanner = scanner;
    }

    public String getScannerSize() {
        return scannerSize;
    }

    public void setScannerSize(String scannerSize) {
        this.scannerSize = scannerSize;
    }

    public int getScannerDpi() {
        return scannerDpi;
    }

    public void setScannerDpi(int scannerDpi) {
        this.scannerDpi = scannerDpi;
    }

    public int getScannerType() {
        return scannerType;
    }

    public void setScannerType(int scannerType) {
        this.scannerType = scannerType;
    }

    public boolean isScannerAutoBright() {
        return scannerAutoBright;
    }

    public void setScannerAutoBright(boolean scannerAutoBright) {
        this.scannerAutoBright = scannerAutoBright;
    }

    public boolean isScannerAutoContrast() {
        return scannerAutoContrast;
    }

    public void setScannerAutoContrast(boolean scannerAutoContrast) {
        this.scannerAutoContrast = scannerAutoContrast;
    }

    public boolean isScannerAutoCrop() {
        return scannerAutoCrop;
    }

    public void setScannerAutoCrop(boolean scannerAutoCrop) {
        this.scannerAutoCrop = scannerAutoCrop;
    }

    public boolean isScannerAutoDeskew() {
        return scannerAutoDeskew;
    }

    public void setScannerAutoDeskew(boolean scannerAutoDeskew) {
        this.scannerAutoDeskew = scannerAutoDeskew;
    }

    public boolean isScannerThreshold() {
        return scannerThreshold;
    }

    public void setScannerThreshold(boolean scannerThreshold) {
        this.scannerThreshold = scannerThreshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isNeedResetScanner() {
        return needResetScanner;
    }

    public void setNeedResetScanner(boolean needResetScanner) {
        this.needResetScanner = needResetScanner;
    }

    public boolean isHP() {
        return HP;
    }

    public void setHP(boolean HP) {
        this.HP = HP;
    }

    public boolean isBlur() {
        return blur;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    public boolean isAutoCut() {
        return autoCut;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    public boolean isShowFrom() {
        return showFrom;
    }

    public void setShowFrom(boolean showFrom) {
        this.showFrom = showFrom;
    }

    public boolean isShowLabelingTool() {
        return showLabelingTool;
    }

    public void setShowLabelingTool(boolean showLabelingTool) {
        this.showLabelingTool = showLabelingTool;
    }

    public boolean isShowRedirectToFriend() {
        return showRedirectToFriend;
    }

    public void setShowRedirectToFriend(boolean showRedirectToFriend) {
        this.showRedirectToFriend = showRedirectToFriend;
    }

    public boolean isQRDetectEnable() {
        return QRDetectEnable;
    }

    public void setQRDetectEnable(boolean QRDetectEnable) {
        this.QRDetectEnable = QRDetectEnable;
    }

    public double getSx() {
        return sx;
    }

    public void setSx(double sx) {
        this.sx = sx;
    }

    public double getSy() {
        return sy;
    }

    public void setSy(double sy) {
        this.sy = sy;
    }

    public double getSw() {
        return sw;
    }

    public void setSw(double sw) {
        this.sw = sw;
    }

    public double getSh() {
        return sh;
    }

    public void setSh(double sh) {
        this.sh = sh;
    }

    public boolean isSMax() {
        return SMax;
    }

    public void setSMax(boolean SMax) {
        this.SMax = SMax;
    }

    public double getQx() {
        return qx;
    }

    public void setQx(double qx) {
        this.qx = qx;
    }

    public double getQy() {
        return qy;
    }

    public void setQy(double qy) {
        this.qy = qy;
    }

    public double getQw() {
        return qw;
    }

    public void setQw(double qw) {
        this.qw = qw;
    }

    public double getQh() {
        return qh;
    }

    public void setQh(double qh) {
        this.qh = qh;
    }

    public boolean isQMax() {
        return QMax;
    }

    public void setQMax(boolean QMax) {
        this.QMax = QMax;
    }

    public Map<String, String> getPlusEmailPrinters() {
        return plusEmailPrinters;
    }

    public void setPlusEmailPrinters(Map<String, String> plusEmailPrinters) {
        this.plusEmailPrinters = plusEmailPrinters;
    }
}
