package cc.evnolia.controller;

import cc.evnolia.bean.Account;
import cc.evnolia.bean.AppAccountFriend;
import cc.evnolia.bean.DayReport;
import cc.evnolia.bean.Document;
import cc.evnolia.bean.Friend;
import cc.evnolia.bean.History;
import cc.evnolia.bean.LineAccountFriend;
import cc.evnolia.bean.MFriend;
import cc.evnolia.bean.NoteStamp;
import cc.evnolia.bean.PDocument;
import cc.evnolia.bean.PlusEmailPrinter;
import cc.evnolia.bean.QRType;
import cc.evnolia.bean.QRWho;
import cc.evnolia.bean.RDocument;
import cc.evnolia.bean.ServerSetting;
import cc.evnolia.bean.Setting;
import cc.evnolia.bean.Team;
import cc.evnolia.bean.TeamOrFriend;
import cc.evnolia.tool.MailTool;
import cc.evnolia.tool.MqttClient;
import cc.evnolia.tool.PrintTiff;
import cc.evnolia.tool.S3Tool;
import cc.evnolia.tool.Scanner;
import cc.evnolia.tool.UtilDateDeserializer;
import cc.evnolia.tool.UtilDateSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program: its start, the login window, the state every window shares, and the glue to the
 * server (speak and read), the scanner, the mail paths and the printer.
 */
public class Main extends Application {

    public static final String APP_TITLE = "雲端傳真";
    public static final String UI_PATH = "/ui/";
    /** Subject prefix the fax gateway reads the number behind. */
    public static final String FAX_SUBJECT_PREFIX = "FAX#";
    public static final Logger log = LoggerFactory.getLogger(Main.class);
    /**
     * Server answers use these Date adapters. The settings file is written by a separate Gson
     * without them, and Setting has no dates.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtilDateSerializer())
            .registerTypeAdapter(Date.class, new UtilDateDeserializer()).create();

    public static Setting setting;
    public static ServerSetting serverSetting;
    public static String dir;
    public static String strAccount;
    public static MqttClient mqttClient;
    public static boolean hasLogined = false;
    public static boolean loadCompleted = false;
    /**
     * Print switches. Type 1 covers account types 1 and 4, type 2 all others. When a switch is
     * off, new pages wait in portal.waitPrintDocuments.
     */
    public static boolean canPrintType1 = false;
    public static boolean canPrintType2 = false;
    public static long lastSpeak;

    public static Map<String, Friend> friends = new HashMap<>();
    public static Map<String, Team> teams = new HashMap<>();
    public static Map<String, TeamOrFriend> teamOrFriends = new HashMap<>();
    public static Map<String, AppAccountFriend> appAccountFriends = new HashMap<>();
    public static Map<String, LineAccountFriend> lineAccountFriends = new HashMap<>();
    /**
     * Null until the first mfriends answer arrives.
     */
    public static Map<String, MFriend> mfriends;
    public static List<NoteStamp> noteStamps = new ArrayList<>();
    public static List<PlusEmailPrinter> plusEmails = new ArrayList<>();
    public static Map<String, String> plusEmailPrinters = new HashMap<>();
    public static List<QRWho> qrWhos = new ArrayList<>();
    public static List<QRType> qrTypes = new ArrayList<>();
    public static List<DayReport> qrReports = new ArrayList<>();
    /**
     * Keys 1 to 3 hold waiting, forwarded and skipped pages. New histories append to list 1.
     */
    public static Map<Integer, List<PDocument>> pDocumentLists = new HashMap<>();
    public static Map<String, List<RDocument>> rDocumentLists = new HashMap<>();

    public static List<Friend> selectFriends = new ArrayList<>();
    public static Scanner scanner = new Scanner();
    /** Scan job options: dpi, pixel type, paper width and height in mm. */
    public static List<String> scanConfig = new ArrayList<>(Arrays.asList("200", "BW", "210", "297"));
    public static int scanIndex = 1;
    public static int redirectType = 1;
    public static String selectFilename;
    public static String viewFilename;
    public static String willViewingFilename = "";
    public static File recentSaveFolder;
    public static File recentOpenFolder;
    /**
     * Defaults only. start replaces them with the primary screen's usable size.
     */
    public static double sw = 1280;
    public static double sh = 1024;
    public static TableView lstGotHistory;
    public static setting settingView;
    /** Opens links and folders in the desktop's browser or file manager. */
    public static HostServices hostServices;
    public static String imageMagickPath;

    static Stage loginStage;
    /**
     * login reads this after connect returns, to tell a refused login from a network failure.
     */
    static boolean authFailed = false;
    /**
     * Once true, a dropped client reconnects by hand rather than connecting afresh.
     */
    static boolean everConnected = false;
    static String password;
    /**
     * Sticker numbers seen since start, per "who,type" key. Duplicates are kept so repeats can be
     * counted. Guarded by itself.
     */
    static final Map<String, List<Integer>> qrSeen = new HashMap<>();
    /**
     * Only a call made on the same thread as takeMail sees the flag. This is how split mail pages
     * come back marked as not new.
     */
    static final ThreadLocal<Boolean> replayedMail = ThreadLocal.withInitial(() -> false);
    /**
     * Separates names made within the same second.
     */
    private static final AtomicInteger fileCounter = new AtomicInteger();
    /**
     * Made under the data folder on every save. Paths elsewhere use these same names, so keep them
     * in step.
     */
    private static final String[] FOLDERS = {"scan", "雲端", "郵件", "列印", "暫存"};

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        hostServices = getHostServices();
        // Must come first, because showLogin fills its fields from the settings.
        loadSetting();
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        sw = bounds.getWidth();
        sh = bounds.getHeight();
        showLogin(stage);
    }

    /**
     * Reads the settings file (system property evnolia.setting, default setting.json), writes it
     * back with any missing defaults, and makes the data folders.
     */
    public static void loadSetting() {
        // Cleared first, so a failed read falls back to defaults instead of keeping the old
        // settings.
        setting = null;
        File file = settingFile();
        if (file.exists()) {
            try {
                // An unreadable file is logged and replaced by defaults. The save below then
                // overwrites it.
                setting = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), Setting.class);
            } catch (Exception e) {
                log.error("error:", e);
            }
        }
        if (setting == null) {
            setting = new Setting();
        }
        // Shares one map, so edits made in Main are what gets saved.
        plusEmailPrinters = setting.getPlusEmailPrinters();
        // The scan paper size as the settings window sets it: A4, or 250 by 353 mm for the others.
        boolean a4 = "A4".equalsIgnoreCase(setting.getScannerSize());
        // scanConfig index 2 is the width and index 3 the height, in mm.
        scanConfig.set(2, a4 ? "210" : "250");
        scanConfig.set(3, a4 ? "297" : "353");
        // Saving also sets dir and imageMagickPath and makes the folders, so nothing may read dir
        // before this.
        saveSetting();
    }

    static File settingFile() {
        // The relative default resolves against the working directory.
        return new File(System.getProperty("evnolia.setting", "setting.json"));
    }

    public static void saveSetting() {
        // Main's map is the current one, so it is put back before writing.
        setting.setPlusEmailPrinters(plusEmailPrinters);
        dir = setting.getFolder();
        imageMagickPath = setting.getImageMagickPath();
        for (String folder : FOLDERS) {
            new File(dir, folder).mkdirs();
        }
        try {
            // A write failure is only logged. The settings in memory stay in use.
            FileUtils.writeStringToFile(settingFile(), new GsonBuilder().setPrettyPrinting().create().toJson(setting), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("error:", e);
        }
    }

    /**
     * The login window: account, password and remember password, filled from the saved login.
     */
    void showLogin(Stage stage) {
        loginStage = stage;
        TextField txtAccount = new TextField(setting.getAccount() == null ? "" : setting.getAccount());
        txtAccount.setId("txtAccount");
        PasswordField txtPassword = new PasswordField();
        txtPassword.setId("txtPassword");
        CheckBox chkSavePW = new CheckBox("記住密碼");
        chkSavePW.setId("chkSavePW");
        chkSavePW.setSelected(setting.isSavePW());
        // The saved password fills the field only while remember-password is on.
        if (setting.isSavePW() && setting.getPassword() != null) {
            txtPassword.setText(setting.getPassword());
        }
        Button btnLogin = new Button("登入");
        btnLogin.setId("btnLogin");
        btnLogin.setDefaultButton(true);
        btnLogin.setOnAction(event -> {
            // The account is trimmed and the password is not. If either is empty, nothing happens.
            if (!txtAccount.getText().trim().isEmpty() && !txtPassword.getText().isEmpty()) {
                // Stays disabled until the login ends. enableLogin turns it back on after a
                // failure.
                btnLogin.setDisable(true);
                login(txtAccount.getText().trim(), txtPassword.getText(), chkSavePW.isSelected());
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        grid.addRow(0, new Label("帳號"), txtAccount);
        grid.addRow(1, new Label("密碼"), txtPassword);
        grid.add(chkSavePW, 1, 2);
        grid.add(btnLogin, 1, 3);
        stage.setTitle(APP_TITLE + " - 登入");
        stage.getIcons().add(new Image(Main.class.getResourceAsStream(UI_PATH + "imgs/printer.png")));
        stage.setScene(new Scene(grid, 360, 200));
        stage.show();
    }

    /**
     * Connects to the server with the account and password as MQTT credentials. A refused login
     * comes back through handleMqttAuthenticationError and leaves the login window open; on
     * success the login is saved as chosen and the portal opens.
     */
    public static void login(String account, String pw, boolean savePW) {
        strAccount = account;
        password = pw;
        // Reset so that a refusal on an earlier try does not hide a network error now.
        authFailed = false;
        // Each try gets a new client. The client from a failed try is dropped.
        mqttClient = new MqttClient(account);
        mqttClient.setCredentials(account, pw);
        // connect blocks, so it runs off the FX thread. The result is handled back on the FX
        // thread.
        new Thread(() -> {
            mqttClient.connect();
            Platform.runLater(() -> {
                // mqttClient is null here if the broker refused the login.
                if (mqttClient != null && mqttClient.isConnected()) {
                    everConnected = true;
                    setting.setAccount(account);
                    setting.setSavePW(savePW);
                    // The password is kept only when asked. Otherwise any saved one is cleared.
                    setting.setPassword(savePW ? pw : null);
                    saveSetting();
                    openPortal();
                } else {
                    if (!authFailed) {
                        showNetworkerror();
                    }
                    enableLogin();
                }
            });
        }).start();
    }

    static void enableLogin() {
        // Looked up by id, so this works from any later call and does nothing once the login scene
        // is gone.
        if (loginStage != null && loginStage.getScene() != null && loginStage.getScene().lookup("#btnLogin") != null) {
            loginStage.getScene().lookup("#btnLogin").setDisable(false);
        }
    }

    static void openPortal() {
        hasLogined = true;
        if (loginStage != null) {
            loginStage.hide();
        }
        try {
            portal.newStage("portal", APP_TITLE, 1200, 760, -1, -1);
            // Closing the portal ends the program.
            portal.stages.get("portal").setOnCloseRequest(event -> closeApp());
        } catch (IOException e) {
            log.error("error:", e);
        }
    }

    /**
     * The server took a new password: the saved login follows, and the connection, which the
     * broker closes for the old password, is made again with the new one.
     */
    static void passwordChanged(String newPassword) {
        password = newPassword;
        // Mail uses the same password as the connection.
        MailTool.init(portal.account.getEmail(), newPassword);
        if (setting.isSavePW()) {
            setting.setPassword(newPassword);
            saveSetting();
        }
        // Held because mqttClient is replaced below, and only this client must be closed.
        MqttClient old = mqttClient;
        new Thread(() -> {
            old.disconnect();
            try {
                // Pause between closing and reconnecting. An interrupt gives up without
                // reconnecting.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            MqttClient client = new MqttClient(strAccount);
            client.setCredentials(strAccount, newPassword);
            // Assigned before connect, so speak may reach this client while it is still
            // connecting.
            mqttClient = client;
            client.connect();
        }).start();
    }

    public static void handleMqttAuthenticationError() {
        authFailed = true;
        // Null marks the refusal for login's check and makes speak drop messages.
        mqttClient = null;
        showMsg("登入失敗", "帳號或密碼錯誤，請重新輸入。", 2);
        enableLogin();
    }

    public static void speak(String message) {
        // Messages are dropped while there is no client, for example after a refused login.
        if (mqttClient != null) {
            mqttClient.publish(message);
        }
    }

    /**
     * Takes one answer of the server, "name,json", into the shared state and the open windows.
     */
    public static void read(String message) {
        // Splits at the first comma only, because the JSON holds commas. "friend,{...}" gives the
        // name friend. With no comma, the whole message is the name and the payload is empty.
        int comma = message.indexOf(',');
        String name = comma < 0 ? message : message.substring(0, comma);
        String payload = comma < 0 ? "" : message.substring(comma + 1);
        // Answers that arrive before the portal exists are dropped.
        if (portal.instance == null) {
            return;
        }
        try {
            switch (name) {
                case "initData":
                    takeInitData(gson.fromJson(payload, JsonObject.class));
                    break;
                case "friend":
                    putFriend(gson.fromJson(payload, Friend.class));
                    refreshFriendViews();
                    break;
                case "team":
                    putTeam(gson.fromJson(payload, Team.class));
                    refreshFriendViews();
                    break;
                case "appFriend":
                    AppAccountFriend af = gson.fromJson(payload, AppAccountFriend.class);
                    appAccountFriends.put(af.getIdStr(), af);
                    portal.refreshlstAppLineAccountFriend();
                    break;
                case "lineFriend":
                    LineAccountFriend lf = gson.fromJson(payload, LineAccountFriend.class);
                    lineAccountFriends.put(lf.getIdStr(), lf);
                    portal.refreshlstAppLineAccountFriend();
                    break;
                case "account":
                    portal.account = gson.fromJson(payload, Account.class);
                    // A mail password that differs from the one logged in with is treated as a
                    // password change.
                    if (portal.account.getEmailPw() != null && !portal.account.getEmailPw().equals(password)) {
                        passwordChanged(portal.account.getEmailPw());
                    }
                    portal.instance.updateStatus();
                    break;
                case "mfriends":
                    // Rebuilt whole on every answer. LinkedHashMap keeps the server's order.
                    mfriends = new LinkedHashMap<>();
                    for (MFriend f : gson.fromJson(payload, MFriend[].class)) {
                        mfriends.put(f.getIdStr(), f);
                    }
                    if (portal.stages.get("sentSms") != null) {
                        sentSms.refreshlstMFriend();
                    }
                    break;
                case "history":
                    takeQueriedHistory(gson.fromJson(payload, JsonObject.class));
                    break;
                case "newHistory":
                    History h = gson.fromJson(payload, History.class);
                    // Each page also waits for the forwarding to bosses, named as the server names it.
                    for (int i = 1; i <= (h.isMail() ? 1 : h.getTotal()); i++) {
                        PDocument p = new PDocument();
                        // Example: file x with total 3 gives x_1.tiff, x_2.tiff and x_3.tiff. A
                        // mail gives one entry with the file's own name.
                        p.setFilename(h.isMail() ? h.getFilename() : h.getFilename() + "_" + i + ".tiff");
                        p.setUuid(p.getFilename());
                        p.setLabel(h.getFrom());
                        p.setPage(i);
                        pDocumentLists.computeIfAbsent(1, k -> new ArrayList<>()).add(p);
                    }
                    gotNewHistory(h, true);
                    break;
                case "qrData":
                    JsonObject qr = gson.fromJson(payload, JsonObject.class);
                    portal.account = gson.fromJson(qr.get("account"), Account.class);
                    qrWhos = new ArrayList<>(Arrays.asList(gson.fromJson(qr.get("qrWhos"), QRWho[].class)));
                    qrTypes = new ArrayList<>(Arrays.asList(gson.fromJson(qr.get("qrTypes"), QRType[].class)));
                    if (portal.stages.get("printQRCode") != null) {
                        printQRCode.refreshQRData(true, true);
                    }
                    break;
                case "noteStamps":
                    noteStamps = new ArrayList<>(Arrays.asList(gson.fromJson(payload, NoteStamp[].class)));
                    // A stable sort, so equal orders keep the server's order.
                    noteStamps.sort(Comparator.comparingInt(NoteStamp::getOrder));
                    if (settingView != null && portal.stages.get("setting") != null) {
                        // Read before setAll, which replaces the items and drops the selection.
                        NoteStamp editing = (NoteStamp) settingView.lstNoteStamps.getSelectionModel().getSelectedItem();
                        settingView.lstNoteStamps.getItems().setAll(noteStamps);
                        settingView.lstNoteStamps.sort();
                        // the stamp being edited stays selected, so it can be saved again
                        for (NoteStamp n : noteStamps) {
                            // Matched by id, because the list now holds new objects.
                            if (editing != null && n.getIdStr().equals(editing.getIdStr())) {
                                settingView.lstNoteStamps.getSelectionModel().select(n);
                            }
                        }
                    }
                    if (portal.stages.get("DocViewer") != null) {
                        TableView viewerStamps = (TableView) portal.stages.get("DocViewer").getScene().lookup("#lstNoteStamps");
                        // Skipped while the viewer is closed. It reloads its stamps when opened.
                        viewerStamps.getItems().setAll(DocViewer.noteStampItems());
                        viewerStamps.sort();
                    }
                    break;
                case "news":
                    showNews(gson.fromJson(payload, JsonObject[].class));
                    break;
                case "msg":
                    JsonObject msg = gson.fromJson(payload, JsonObject.class);
                    showMsg(msg.get("title").getAsString(), msg.get("text").getAsString(), 2);
                    break;
                default:
                    log.debug("unhandled answer: " + name);
            }
        } catch (Exception e) {
            log.error("error reading " + name + ":", e);
        }
    }

    /**
     * A missing field or JSON null gives an empty, modifiable list, so callers may sort it or add
     * to it.
     */
    static <T> List<T> listOf(JsonElement e, Class<T[]> type) {
        List<T> list = new ArrayList<>();
        if (e != null && !e.isJsonNull()) {
            list.addAll(Arrays.asList(gson.fromJson(e, type)));
        }
        return list;
    }

    static void takeInitData(JsonObject data) {
        // Runs once per portal. A repeated initData is ignored.
        if (portal.instance == null || portal.instance.hasGetInitDataed) {
            return;
        }
        portal.account = gson.fromJson(data.get("account"), Account.class);
        serverSetting = gson.fromJson(data.get("serverSetting"), ServerSetting.class);
        // Fresh maps, because putFriend and putTeam fill friends, teams and teamOrFriends
        // together.
        friends = new HashMap<>();
        teams = new HashMap<>();
        teamOrFriends = new HashMap<>();
        for (Friend f : listOf(data.get("friends"), Friend[].class)) {
            putFriend(f);
        }
        for (Team t : listOf(data.get("teams"), Team[].class)) {
            putTeam(t);
        }
        appAccountFriends = new HashMap<>();
        for (AppAccountFriend f : listOf(data.get("appFriends"), AppAccountFriend[].class)) {
            appAccountFriends.put(f.getIdStr(), f);
        }
        lineAccountFriends = new HashMap<>();
        for (LineAccountFriend f : listOf(data.get("lineFriends"), LineAccountFriend[].class)) {
            lineAccountFriends.put(f.getIdStr(), f);
        }
        noteStamps = listOf(data.get("noteStamps"), NoteStamp[].class);
        noteStamps.sort(Comparator.comparingInt(NoteStamp::getOrder));
        plusEmails = listOf(data.get("plusEmails"), PlusEmailPrinter[].class);
        qrWhos = listOf(data.get("qrWhos"), QRWho[].class);
        qrTypes = listOf(data.get("qrTypes"), QRType[].class);
        pDocumentLists = new HashMap<>();
        JsonObject pds = data.has("pDocuments") ? data.getAsJsonObject("pDocuments") : new JsonObject();
        // Keys 1 to 3 are always present. Each is empty when the server sends none.
        for (int i = 1; i <= 3; i++) {
            pDocumentLists.put(i, listOf(pds.get(String.valueOf(i)), PDocument[].class));
        }
        Type rType = new TypeToken<Map<String, List<RDocument>>>() { }.getType();
        rDocumentLists = data.has("rDocuments") ? gson.fromJson(data.get("rDocuments"), rType) : new HashMap<>();

        // Must run before the histories below, since mailed files among them are fetched and split
        // through MailTool.
        MailTool.init(portal.account.getEmail(), portal.account.getEmailPw());
        refreshFriendViews();
        portal.refreshlstAppLineAccountFriend();
        // Runs after the friend and team maps are filled, because the buttons show them.
        portal.initButtonModeButtons();
        // Passed as not new, so these pages are listed but neither announced nor printed.
        for (History h : listOf(data.get("gotHistories"), History[].class)) {
            gotNewHistory(h, false);
        }
        for (History h : listOf(data.get("sentHistories"), History[].class)) {
            for (int i = 1; i <= h.getTotal(); i++) {
                Document d = newDocument(h, i);
                d.setSent(true);
                portal.sendDocuments.add(d);
                portal.instance.lstSendHistory.getItems().add(d);
            }
        }
        // Set last. If anything above throws, the flag stays false and the next initData can try
        // again.
        portal.instance.hasGetInitDataed = true;
        loadCompleted = true;
        portal.instance.updateStatus();
    }

    static void putFriend(Friend f) {
        friends.put(f.getIdStr(), f);
        // Friends and teams share one id space in teamOrFriends. A friend and a team with the same
        // id overwrite each other.
        teamOrFriends.put(f.getIdStr(), new TeamOrFriend(f.getIdStr(), f.getAccType(), f.getNickname(), f.isVip(), null, f));
    }

    static void putTeam(Team t) {
        // A new team is kept under a null id until the server answers it with its id.
        teams.remove(null);
        teamOrFriends.remove(null);
        if (t.getChildren() == null) {
            // Never null after this, so callers can loop over the children.
            t.setChildren(new String[0]);
        }
        teams.put(t.getIdStr(), t);
        // accType -1 marks a team entry.
        teamOrFriends.put(t.getIdStr(), new TeamOrFriend(t.getIdStr(), -1, t.getName(), false, t, null));
    }

    static void refreshFriendViews() {
        portal.refreshLstFriend(true);
        portal.refreshButtonModeButtons();
    }

    static void takeQueriedHistory(JsonObject answer) {
        // flag 0 fills the older received table. Any other value fills the older sent table.
        int flag = answer.get("flag").getAsInt();
        TableView table = flag == 0 ? portal.instance.lstGotHistoryOld : portal.instance.lstSendHistoryOld;
        List<Document> rows = new ArrayList<>();
        for (History h : listOf(answer.get("histories"), History[].class)) {
            // Each history gets at least one row, even when its total is 0.
            for (int i = 1; i <= Math.max(h.getTotal(), 1); i++) {
                rows.add(newDocument(h, i));
            }
        }
        table.setItems(javafx.collections.FXCollections.observableArrayList(rows));
        table.sort();
    }

    /**
     * One table row a page: page i of a history is the file filename_i.tiff.
     */
    static Document newDocument(History h, int page) {
        // Uses the received time first, then the sent time, then now.
        Date time = h.getGotTime() != null ? h.getGotTime() : h.getSendTime();
        if (time == null) {
            time = new Date();
        }
        // Example: x with page 2 gives x_2.tiff. A mail keeps its own name on every page.
        String filename = h.isMail() ? h.getFilename() : h.getFilename() + "_" + page + ".tiff";
        Friend friend = findFriend(h.getAccType(), h.getFrom());
        // A sender not found among friends shows as its raw address.
        String who = friend != null ? friend.getNickname() : h.getFrom();
        Document d = new Document(who, page, new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss").format(time), filename,
                false, h.getAccType(), h.getGotTime(), h.getSendTime(), h.getPlusEmailName());
        d.setFriend(friend);
        return d;
    }

    static Friend findFriend(int accType, String account) {
        for (Friend f : friends.values()) {
            // The account match ignores case. accType 4 matches a friend of any type. The first
            // match in map order wins.
            if (f.getAccount() != null && f.getAccount().equalsIgnoreCase(account) && (f.getAccType() == accType || accType == 4)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A document for the account. A mailed or faxed file is downloaded and split into pages
     * first, which comes back here as a new history. Each page becomes a row of today's received
     * table; new pages are printed at once when printing for their kind is on, otherwise they
     * wait for the portal's print switches.
     */
    public static void gotNewHistory(History h, boolean isNew) {
        if (h.isMail()) {
            // Downloading and splitting block, so they run on their own thread. The replay flag
            // travels on that thread to the split pages.
            new Thread(() -> {
                replayedMail.set(!isNew);
                takeMail(h);
            }).start();
            return;
        }
        // A mail given back with the login data comes back here split, but is not new again.
        boolean fresh = isNew && !replayedMail.get();
        // Table changes happen on the FX thread.
        Platform.runLater(() -> {
            List<Document> docs = new ArrayList<>();
            for (int i = 1; i <= h.getTotal(); i++) {
                Document d = newDocument(h, i);
                docs.add(d);
                portal.gotDocuments.add(d);
                portal.instance.lstGotHistory.getItems().add(d);
            }
            portal.instance.lstGotHistory.sort();
            if (fresh) {
                showDetail("收到 " + h.getFrom() + " 的文件 " + h.getTotal() + " 頁");
                // Downloading and printing run off the FX thread.
                new Thread(() -> takeNewDocuments(docs)).start();
            }
        });
    }

    static void takeNewDocuments(List<Document> docs) {
        // Only pages that are printed add to the delay. With speed 3, printed pages start at 0, 3
        // and 6 s.
        int delay = 0;
        for (Document d : docs) {
            File file = new File(dir + "/雲端/" + d.getFilename());
            // A file already on disk is not downloaded again.
            if (!file.exists()) {
                S3Tool.download(d.getFilename(), d.getGotTime());
            }
            d.setDownloaded(file.exists());
            // Each Document is counted at most once.
            if (setting.isQRDetectEnable() && !d.isDayReported() && file.exists()) {
                countQRCodes(file);
                d.setDayReported(true);
            }
            // Types 1 and 4 follow switch 1. All other types follow switch 2.
            boolean canPrint = (d.getAccType() == 1 || d.getAccType() == 4) ? canPrintType1 : canPrintType2;
            if (canPrint) {
                delayPrint(file.getPath(), d.getSentTime(), d.getGotTime(), d.getPlusEmailName(), d.getWho(), String.valueOf(d.getIndex()), delay);
                delay += setting.getPrinterSpeed() * 1000;
                d.setPrinted(true);
            } else {
                d.setWaitPrint(true);
                // Locked because printWaiting reads this queue from another thread.
                synchronized (portal.waitPrintDocuments) {
                    portal.waitPrintDocuments.add(d);
                }
            }
        }
    }

    /**
     * Prints the pages waiting for the print switch of their kind (types 1 and 4, or 2 and 3),
     * once it is switched on; pages printed by hand meanwhile leave the queue unprinted.
     */
    public static void printWaiting(boolean type1) {
        List<Document> docs = new ArrayList<>();
        synchronized (portal.waitPrintDocuments) {
            for (Iterator<Document> it = portal.waitPrintDocuments.iterator(); it.hasNext(); ) {
                Document d = it.next();
                if ((d.getAccType() == 1 || d.getAccType() == 4) == type1) {
                    if (d.isWaitPrint()) {
                        d.setWaitPrint(false);
                        docs.add(d);
                    }
                    // Every page of this kind leaves the queue, printed or not.
                    it.remove();
                }
            }
        }
        // takeNewDocuments checks the switch again, so pages are queued again if it was turned off
        // in the meantime.
        new Thread(() -> takeNewDocuments(docs)).start();
    }

    /**
     * Counts this account's QR stickers ("account,who,type,number") on a received page: per owner
     * and kind, the highest number, the numbers missing below it and those seen more than once.
     */
    static void countQRCodes(File page) {
        Result[] results;
        try {
            BufferedImage image = ImageIO.read(page);
            // TRY_HARDER trades speed for finding more codes.
            results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            // A page without any code is not an error.
            return;
        } catch (IOException e) {
            log.error("error:", e);
            return;
        }
        synchronized (qrSeen) {
            for (Result r : results) {
                String[] parts = r.getText().split(",");
                // Stickers of other accounts and texts in any other form are skipped.
                if (parts.length != 4 || !parts[0].equals(strAccount)) {
                    continue;
                }
                int who = Integer.parseInt(parts[1]);
                int type = Integer.parseInt(parts[2]);
                // Example: owner 2 with type 5 gives the key "2,5".
                List<Integer> seen = qrSeen.computeIfAbsent(who + "," + type, k -> new ArrayList<>());
                seen.add(Integer.parseInt(parts[3]));
                DayReport report = null;
                for (DayReport q : qrReports) {
                    if (q.getWho() == who && q.getType() == type) {
                        report = q;
                    }
                }
                if (report == null) {
                    report = new DayReport();
                    report.setWho(who);
                    report.setType(type);
                    // whoStr stays null when no owner has that index.
                    for (QRWho w : qrWhos) {
                        if (w.getIndex() == who) {
                            report.setWhoStr(w.getName());
                        }
                    }
                    qrReports.add(report);
                }
                // Seen 1, 2, 2, 4 gives last 4, missing [3] and repeated [2]. Only numbers from 1
                // up are checked.
                int last = Collections.max(seen);
                List<Integer> missing = new ArrayList<>();
                List<Integer> repeated = new ArrayList<>();
                for (int i = 1; i <= last; i++) {
                    int times = Collections.frequency(seen, i);
                    if (times == 0) {
                        missing.add(i);
                    } else if (times > 1) {
                        repeated.add(i);
                    }
                }
                report.setLastIndex(last);
                report.setNullIndexs(missing);
                report.setRepeatIndexs(repeated);
            }
        }
    }

    static void takeMail(History h) {
        String key = h.getFilename();
        S3Tool.download(key, h.getGotTime());
        File downloaded = new File(dir + "/雲端/" + key);
        // The download lands in 雲端. The copy in 郵件 is the one that gets split.
        File mail = new File(dir + "/郵件/" + key);
        try {
            FileUtils.copyFile(downloaded, mail);
            String lower = key.toLowerCase();
            // TIFF files are split by page. Any other file goes to toTiff.
            if (lower.endsWith(".tif") || lower.endsWith(".tiff")) {
                MailTool.splitTiff(mail, h.getAccType(), h.getFrom(), h.getSendTime(), h.getPlusEmailName());
            } else {
                MailTool.toTiff(mail.getPath(), h.getAccType(), h.getFrom(), h.getSendTime(), h.getPlusEmailName());
            }
        } catch (IOException e) {
            // A failed download shows up here as a failed copy and is only logged.
            log.error("error:", e);
        }
    }

    /**
     * Sends the named pages to each friend by its type: 1 an account of the service (uploaded,
     * then handed to the server), 2 an e-mail address, 3 a fax number through the fax gateway.
     * Each page shows in today's sent table.
     */
    public static void redirectDocs(List friendList, List<String> filenames) {
        List<String> paths = new ArrayList<>();
        for (String filename : filenames) {
            File file = new File(dir + "/雲端/" + filename);
            File scanned = new File(dir + "/scan/" + filename);
            try {
                // A scanned page is copied into 雲端 so every send reads from one folder. Otherwise
                // the page is downloaded.
                if (!file.exists() && scanned.exists()) {
                    FileUtils.copyFile(scanned, file);
                } else if (!file.exists()) {
                    S3Tool.download(filename, null);
                }
            } catch (IOException e) {
                log.error("error:", e);
            }
            paths.add(file.getPath());
        }
        String[] files = paths.toArray(new String[0]);
        String subject = "傳真文件 - " + strAccount;
        for (Object o : friendList) {
            // Every entry must be a Friend, or the cast throws.
            Friend f = (Friend) o;
            List<Document> docs = new ArrayList<>();
            Date now = new Date();
            for (int i = 0; i < filenames.size(); i++) {
                Document d = new Document(f.getNickname(), i + 1, new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss").format(now),
                        filenames.get(i), false, f.getAccType(), null, now, null);
                d.setFriend(f);
                docs.add(d);
            }
            // Rows are added on the FX thread while sending continues here.
            Platform.runLater(() -> {
                portal.sendDocuments.addAll(docs);
                portal.instance.lstSendHistory.getItems().addAll(docs);
                portal.instance.lstSendHistory.sort();
            });
            if (f.getAccType() == 1) {
                boolean uploaded = true;
                for (String path : files) {
                    // &= keeps going after a failure, so every page is tried, but any failure
                    // stops the hand-over.
                    uploaded &= S3Tool.upload(path);
                }
                // Handed over only while connected. Otherwise the rows stay marked unsent.
                if (uploaded && mqttClient != null && mqttClient.isConnected()) {
                    MailTool.sendEmail(f.getAccount() + "@fax-service.example", subject, files, null);
                    for (Document d : docs) {
                        d.setSent(true);
                    }
                }
            } else if (f.getAccType() == 2) {
                MailTool.sendEmail(f.getAccount(), subject, files, null);
            } else if (f.getAccType() == 3) {
                // Any other type gets table rows but is not sent.
                MailTool.sendRealFax(f.getAccount(), files);
            }
        }
        showDetail(filenames.size() + "頁文件已傳送給 " + friendList.size() + " 位對象");
    }

    public static boolean canScan() {
        // Without a chosen scanner, the answer is false and the scanner is not asked.
        return setting.getScanner() != null && scanner.isReachable(setting.getScanner());
    }

    /**
     * Scans one job on its own thread, sends its pages to the selected friends, and gives the
     * portal back its friend box.
     */
    public static void scan() {
        // Copied now, because the selection may change while scanning.
        List<Friend> targets = new ArrayList<>(selectFriends);
        // The name is taken on the caller's thread, before the scan starts.
        String name = newFilename();
        new Thread(() -> {
            List<String> paths = new ArrayList<>();
            try {
                paths = scanner.scan(name);
            } catch (Exception e) {
                // A failed scan is treated like an empty one.
                log.error("error:", e);
            }
            // The portal's controls come back whether or not anything was scanned.
            Platform.runLater(() -> {
                portal p = portal.instance;
                p.boxScanStatus.setVisible(false);
                p.boxFriends.setVisible(true);
                p.btnDirectSent1.setDisable(false);
                p.lstFriend.setDisable(false);
                p.chkIsVip.setDisable(false);
                p.btnSelectAllFriend.setDisable(false);
                p.btnAddFriend.setDisable(false);
            });
            if (paths.isEmpty()) {
                showDetail("沒有掃描到文件");
            } else {
                List<String> filenames = new ArrayList<>();
                for (String path : paths) {
                    filenames.add(new File(path).getName());
                }
                // Sends from this scan thread.
                redirectDocs(targets, filenames);
            }
        }).start();
    }

    public static void print(String source, Date sentTime, Date gotTime, String plusEmailName, String from, String index) {
        // Each print runs on its own thread. Errors are only logged.
        new Thread(() -> {
            try {
                new PrintTiff().print(source, sentTime, gotTime, plusEmailName, from, index);
            } catch (Exception e) {
                log.error("error:", e);
            }
        }).start();
    }

    public static void delayPrint(String source, Date sentTime, Date gotTime, String plusEmailName, String from, String index, int delay) {
        // A daemon timer, so pending prints do not keep the program alive. A negative delay prints
        // at once.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                print(source, sentTime, gotTime, plusEmailName, from, index);
            }
        }, Math.max(delay, 0));
    }

    public static String newFilename() {
        // Example: account a with counter 7 gives a-yyyyMMddHHmmss-7.
        return strAccount + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + fileCounter.incrementAndGet();
    }

    /**
     * A message window: type 1 information, 2 error. It may be called from any thread.
     */
    public static void showMsg(String title, String text, int type) {
        // Calls from other threads re-post to the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showMsg(title, text, type));
            return;
        }
        Alert alert = new Alert(type == 2 ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        // show, not showAndWait, so the caller does not wait for the window.
        alert.show();
    }

    /**
     * Adds a timed line to the portal's job details.
     */
    public static void showDetail(String text) {
        Platform.runLater(() -> {
            // Dropped while the portal or its details box does not exist yet.
            if (portal.instance != null && portal.instance.txtJobDetails != null) {
                portal.instance.txtJobDetails.appendText(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + text + "\n");
            }
        });
    }

    public static void showNetworkerror() {
        showMsg("網路錯誤", "未連上伺服器，請檢查網路連線後再試一次。", 2);
    }

    static void showNews(JsonObject[] news) throws IOException {
        portal.newStage("NewsViewer", "最新消息", 600, 400);
        ListView<String> lstNews = (ListView<String>) portal.stages.get("NewsViewer").getScene().lookup("#lstNews");
        lstNews.getItems().clear();
        for (JsonObject n : news) {
            // date is in epoch milliseconds, and an item without it shows no date. title and
            // content must be present.
            String date = n.has("date") ? new SimpleDateFormat("yyyy/MM/dd").format(new Date(n.get("date").getAsLong())) + "  " : "";
            lstNews.getItems().add(date + n.get("title").getAsString() + "\n" + n.get("content").getAsString());
        }
    }

    public static void closeApp() {
        if (mqttClient != null) {
            mqttClient.disconnect();
        }
        Platform.exit();
        // Ends the JVM even while other threads are running.
        System.exit(0);
    }

    /**
     * Restarts the server connection: a client that was connected before reconnects by itself, so
     * only a client that never got through is connected again.
     */
    public static class startSocketThread extends Thread {
        @Override
        public void run() {
            // With no client yet, this makes a first connect with the stored login.
            if (mqttClient == null) {
                mqttClient = new MqttClient(strAccount);
                mqttClient.setCredentials(strAccount, password);
                mqttClient.connect();
            } else if (!mqttClient.isConnected()) {
                if (everConnected) {
                    mqttClient.manualReconnect();
                } else {
                    mqttClient.connect();
                    // Records whether this try got through, so the next restart takes the
                    // reconnect path.
                    everConnected = mqttClient.isConnected();
                }
            }
        }
    }
}
