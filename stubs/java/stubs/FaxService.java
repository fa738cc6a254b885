// Stand-in for the cloud fax service the client talks to over MQTT: answers every command the
// program speaks from per-account data files, and hands documents to the addressed accounts.
package stubs;

import cc.evnolia.bean.History;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * An MQTT client of the broker (user {@code service}) subscribed to {@code evnolia/client/+}. The
 * topic's last level is the account; each message is {@code command,payload} as the program's
 * {@code Main.speak} writes it, and the answers go to {@code evnolia/server/<account>} as
 * {@code name,json}:
 * <pre>
 * initData     {account, serverSetting, friends, teams, appFriends, lineFriends, noteStamps, plusEmails,
 *               qrWhos, qrTypes, gotHistories (today), sentHistories (today), pDocuments {"1","2","3"}, rDocuments {fid: [...]}}
 * friend       Friend            addFriend, editFriend
 * team         Team              editTeam
 * appFriend    AppAccountFriend  editAppAccountFriend
 * lineFriend   LineAccountFriend editLineAccountFriend
 * account      Account           setPassword, sentSMS, addPoint, addTime
 * mfriends     [MFriend]         getMFriends, addMFriend, deleteMFriend
 * history      {flag, histories} queryHistory
 * newHistory   History           a document delivered to the account
 * qrData       {account, qrWhos, qrTypes}  addQRWho, addQRType, delQRWho, delQRType
 * noteStamps   [NoteStamp]       saveNoteStamp, delNoteStamp, updateNoteStampOrder
 * news         [{title, content, date}]    getNewsList
 * msg          {title, text}     a refusal
 * </pre>
 * Deletes, setAllResent, deleteAllHistory, addNewRDs, updateRD and skipPDs change the data and
 * answer nothing (the program has already changed its own copy). Commands are handled one at a
 * time, in the order they arrive.
 */
public class FaxService {

    public static final String CLIENT_TOPICS = "evnolia/client/+";
    public static final String CLIENT_PREFIX = "evnolia/client/";
    public static final String SERVER_PREFIX = "evnolia/server/";
    /** Addresses of these domains are accounts of the service (see MailTool.sendEmail). */
    public static final String[] SERVICE_DOMAINS = {"@fax-service.example", "@fax-service-alt.example"};

    public static FaxService instance;

    private final File dataDir;
    private final S3Server s3;
    private final AccountStore store;
    private final ExecutorService worker;
    private MqttClient client;

    private FaxService(File dataDir, S3Server s3) {
        this.dataDir = dataDir.getAbsoluteFile();
        this.s3 = s3;
        this.store = new AccountStore(this.dataDir);
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "fax-service");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Gives the user {@code service} a new random password in the broker's password file, connects
     * to the broker running for dataDir (see {@link #startBroker}) and starts answering.
     * s3 is the object storage documents are copied in.
     */
    public static synchronized FaxService start(File dataDir, S3Server s3) throws IOException, InterruptedException {
        FaxService s = new FaxService(dataDir, s3);
        s.writeDefaults();
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        Broker.setPassword(s.dataDir, Broker.SERVICE_USER, password);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setKeepAliveInterval(30);
        options.setMaxInflight(1000);
        try {
            s.client = Broker.awaitLogin(Broker.SERVICE_USER, password, "evnolia-service-" + UUID.randomUUID(), options, 10000, true);
            s.client.setCallback(s.new Listener());
            s.client.subscribe(CLIENT_TOPICS, 1);
        } catch (MqttException e) {
            throw new IOException("fax service cannot connect to " + Broker.URL + ": " + e.getMessage(), e);
        }
        instance = s;
        log("listening on " + CLIENT_TOPICS + ", data in " + s.dataDir);
        return s;
    }

    /** Starts the broker for dataDir; see {@link Broker#startBroker}. */
    public static Process startBroker(File dataDir) throws IOException, InterruptedException {
        return Broker.startBroker(dataDir);
    }

    public void stop() {
        worker.shutdown();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            log("stop: " + e.getMessage());
        }
        synchronized (FaxService.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public File getDataDir() {
        return dataDir;
    }

    // ---- API for the other stand-ins and the tests ----

    public boolean hasAccount(String id) {
        return store.exists(id);
    }

    /** The account whose fax number is faxNumber (digits compared only), or null. */
    public String accountByFax(String faxNumber) {
        String wanted = digits(faxNumber);
        if (wanted.isEmpty()) {
            return null;
        }
        synchronized (AccountStore.LOCK) {
            for (String id : store.ids()) {
                try {
                    JsonObject data = store.load(id);
                    if (data != null && wanted.equals(digits(AccountStore.str(data.getAsJsonObject("account"), "faxNumber")))) {
                        return id;
                    }
                } catch (IOException | RuntimeException e) {
                    log("accountByFax: cannot read " + id + ": " + e);
                }
            }
        }
        return null;
    }

    /** {account, emailName} of the account that has address (case ignored) as a plus e-mail, or null. */
    public String[] plusEmailOwner(String address) {
        synchronized (AccountStore.LOCK) {
            for (String id : store.ids()) {
                try {
                    for (JsonElement e : list(store.load(id), "plusEmails")) {
                        String name = AccountStore.str(e.getAsJsonObject(), "emailName");
                        if (address.equalsIgnoreCase(name)) {
                            return new String[]{id, name};
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    log("plusEmailOwner: cannot read " + id + ": " + e);
                }
            }
        }
        return null;
    }

    /**
     * Hands a document to the account: kept as received, each page pending (list "1") for the
     * forwarding to bosses, and answered as newHistory. An empty idStr gets an id, an empty gotTime
     * the time now.
     */
    public void deliver(String account, History h) throws IOException {
        JsonObject history = AccountStore.GSON.toJsonTree(h).getAsJsonObject();
        List<String[]> out = new ArrayList<>();
        synchronized (AccountStore.LOCK) {
            JsonObject data = store.load(account);
            if (data == null) {
                throw new IllegalArgumentException("no account " + account);
            }
            deliverInto(account, data, history, out);
            store.save(account, data);
        }
        publishAll(out);
    }

    /** Keeps a document the account sent (from = the recipient). */
    public void recordSent(String account, History h) throws IOException {
        JsonObject history = AccountStore.GSON.toJsonTree(h).getAsJsonObject();
        List<String[]> out = new ArrayList<>();
        synchronized (AccountStore.LOCK) {
            JsonObject data = store.load(account);
            if (data == null) {
                throw new IllegalArgumentException("no account " + account);
            }
            recordSentInto(account, data, history, out);
            store.save(account, data);
        }
        publishAll(out);
    }

    /**
     * Creates an account (see AccountStore.newAccountData for its fields: no points, e-mail
     * id@fax-service.example with the same password), adds it to the broker's password file and
     * makes the broker reload. When the broker of dataDir runs, returns only once it takes the
     * new login.
     */
    public static void createAccount(File dataDir, String id, String password, String faxNumber, Date expiry)
            throws IOException, InterruptedException {
        if (!AccountStore.validId(id)) {
            throw new IllegalArgumentException("account id must be 1-64 of A-Z a-z 0-9 . _ - (and not \"service\"): " + id);
        }
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("empty password");
        }
        AccountStore store = new AccountStore(dataDir);
        synchronized (AccountStore.LOCK) {
            if (store.exists(id)) {
                throw new IllegalArgumentException("account " + id + " exists");
            }
            store.save(id, AccountStore.newAccountData(id, password, faxNumber, expiry));
        }
        Broker.setPassword(dataDir, id, password);
        if (Broker.runningBroker(dataDir).isPresent()) {
            try {
                Broker.awaitLogin(id, password, null, null, 10000, false);
            } catch (MqttException e) {
                throw new IOException("the broker does not take the new account " + id + ": " + e.getMessage(), e);
            }
        }
    }

    /** For tests only: sets the account's points (and tells a logged-in client). */
    public static void setPoints(File dataDir, String id, int points) throws IOException {
        AccountStore store = new AccountStore(dataDir);
        JsonObject account;
        synchronized (AccountStore.LOCK) {
            JsonObject data = store.load(id);
            if (data == null) {
                throw new IllegalArgumentException("no account " + id);
            }
            account = data.getAsJsonObject("account");
            account.addProperty("point", points);
            store.save(id, data);
        }
        FaxService s = instance;
        if (s != null && s.dataDir.equals(dataDir.getAbsoluteFile())) {
            s.publish(id, "account," + AccountStore.GSON.toJson(account));
        }
    }

    /** {@code add <id> <password> <faxNumber> <yyyy-MM-dd>}, data folder = system property stub.data. */
    public static void main(String[] args) throws Exception {
        if (args.length == 5 && args[0].equals("add")) {
            File dataDir = new File(System.getProperty("stub.data", "stub-data")).getAbsoluteFile();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            Date expiry;
            try {
                expiry = f.parse(args[4]);
            } catch (ParseException e) {
                System.err.println("bad date (yyyy-MM-dd): " + args[4]);
                System.exit(2);
                return;
            }
            createAccount(dataDir, args[1], args[2], args[3], expiry);
            System.out.println("account " + args[1] + " created in " + dataDir
                    + (Broker.runningBroker(dataDir).isPresent() ? " (broker reloaded)" : ""));
        } else {
            System.err.println("usage: stubs.FaxService add <id> <password> <faxNumber> <yyyy-MM-dd expiry>"
                    + "   (data folder: -Dstub.data=..., default stub-data)");
            System.exit(2);
        }
    }

    // ---- MQTT ----

    private class Listener implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (reconnect) {
                // clean session: the subscription is gone after a reconnect
                worker.submit(() -> {
                    try {
                        client.subscribe(CLIENT_TOPICS, 1);
                        log("reconnected");
                    } catch (MqttException e) {
                        log("resubscribe failed: " + e.getMessage());
                    }
                });
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            log("connection lost: " + cause.getMessage());
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            if (!topic.startsWith(CLIENT_PREFIX)) {
                return;
            }
            String account = topic.substring(CLIENT_PREFIX.length());
            String text = new String(message.getPayload(), StandardCharsets.UTF_8);
            worker.submit(() -> process(account, text));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    void publish(String account, String text) {
        try {
            MqttMessage m = new MqttMessage(text.getBytes(StandardCharsets.UTF_8));
            m.setQos(1);
            client.publish(SERVER_PREFIX + account, m);
        } catch (MqttException e) {
            log("cannot answer " + account + ": " + e.getMessage());
        }
    }

    private void publishAll(List<String[]> out) {
        for (String[] o : out) {
            publish(o[0], o[1]);
        }
    }

    private void process(String account, String text) {
        if (!AccountStore.validId(account)) {
            return;
        }
        int comma = text.indexOf(',');
        String command = comma < 0 ? text : text.substring(0, comma);
        String arg = comma < 0 ? "" : text.substring(comma + 1);
        log(account + ": " + command);
        List<String[]> out = new ArrayList<>();
        List<Runnable> after = new ArrayList<>();
        try {
            handle(account, command, arg, out, after);
        } catch (Exception e) {
            log(account + ": " + command + " failed: " + e);
            out.clear();
            msg(out, account, "錯誤", "伺服器無法處理「" + command + "」。");
        }
        publishAll(out);
        for (Runnable r : after) {
            r.run();
        }
    }

    // ---- commands ----

    private void handle(String account, String command, String arg, List<String[]> out, List<Runnable> after) throws IOException {
        synchronized (AccountStore.LOCK) {
            JsonObject data = store.load(account);
            if (data == null) {
                msg(out, account, "錯誤", "帳號 " + account + " 不存在。");
                return;
            }
            JsonObject acc = data.getAsJsonObject("account");
            boolean changed = true;
            switch (command) {
                case "getInitData":
                    acc.addProperty("lastLoginDate", System.currentTimeMillis());
                    answer(out, account, "initData", initData(data));
                    break;

                case "addFriend": {
                    JsonObject f = parseObject(arg);
                    f.addProperty("idStr", AccountStore.newId(data));
                    list(data, "friends").add(f);
                    answer(out, account, "friend", f);
                    break;
                }
                case "editFriend": {
                    JsonObject f = parseObject(arg);
                    giveId(data, list(data, "friends"), f);
                    AccountStore.replaceOrAdd(list(data, "friends"), "idStr", f);
                    answer(out, account, "friend", f);
                    break;
                }
                case "deleteFriend": {
                    String id = arg.trim();
                    AccountStore.remove(list(data, "friends"), "idStr", id);
                    for (JsonElement t : list(data, "teams")) {
                        AccountStore.removeString(t.getAsJsonObject(), "children", id);
                    }
                    for (String l : new String[]{"friends", "appFriends", "lineFriends"}) {
                        for (JsonElement o : list(data, l)) {
                            AccountStore.removeString(o.getAsJsonObject(), "autoSents", id);
                        }
                    }
                    break;
                }
                case "editTeam": {
                    JsonObject t = parseObject(arg);
                    giveId(data, list(data, "teams"), t);
                    // only friends that still exist stay members
                    JsonArray children = new JsonArray();
                    JsonElement given = t.get("children");
                    if (given != null && given.isJsonArray()) {
                        for (JsonElement c : given.getAsJsonArray()) {
                            if (!c.isJsonNull() && AccountStore.find(list(data, "friends"), "idStr", c.getAsString()) != null) {
                                children.add(c.getAsString());
                            }
                        }
                    }
                    t.add("children", children);
                    AccountStore.replaceOrAdd(list(data, "teams"), "idStr", t);
                    answer(out, account, "team", t);
                    break;
                }
                case "deleteTeam":
                    AccountStore.remove(list(data, "teams"), "idStr", arg.trim());
                    break;

                case "editAppAccountFriend": {
                    JsonObject f = parseObject(arg);
                    giveId(data, list(data, "appFriends"), f);
                    AccountStore.replaceOrAdd(list(data, "appFriends"), "idStr", f);
                    answer(out, account, "appFriend", f);
                    break;
                }
                case "deleteAppFriend":
                    AccountStore.remove(list(data, "appFriends"), "idStr", arg.trim());
                    break;
                case "editLineAccountFriend": {
                    JsonObject f = parseObject(arg);
                    giveId(data, list(data, "lineFriends"), f);
                    AccountStore.replaceOrAdd(list(data, "lineFriends"), "idStr", f);
                    answer(out, account, "lineFriend", f);
                    break;
                }
                case "deleteLineFriend":
                    AccountStore.remove(list(data, "lineFriends"), "idStr", arg.trim());
                    break;

                case "setPassword": {
                    String pw = arg;
                    if (pw.trim().isEmpty()) {
                        changed = false;
                        msg(out, account, "錯誤", "密碼不可空白。");
                        break;
                    }
                    data.addProperty("password", pw);
                    acc.addProperty("emailPw", pw);
                    answer(out, account, "account", acc);
                    // after the answer is out: the broker takes the new password from now on
                    after.add(() -> {
                        try {
                            Broker.setPassword(dataDir, account, pw);
                        } catch (IOException | InterruptedException e) {
                            log("broker password of " + account + " not changed: " + e);
                        }
                    });
                    break;
                }

                case "sendInnerMail":
                    sendInnerMail(account, data, arg, out);
                    break;

                case "queryHistory":
                    changed = false;
                    queryHistory(account, data, arg, out);
                    break;

                case "deleteAllHistory": {
                    data.add("gotHistories", new JsonArray());
                    data.add("sentHistories", new JsonArray());
                    JsonObject pds = new JsonObject();
                    for (int i = 1; i <= 3; i++) {
                        pds.add(String.valueOf(i), new JsonArray());
                    }
                    data.add("pDocuments", pds);
                    data.add("rDocuments", new JsonObject());
                    break;
                }

                case "getMFriends":
                    changed = false;
                    answer(out, account, "mfriends", list(data, "mfriends"));
                    break;
                case "addMFriend": {
                    String[] p = arg.split(",", 2);
                    String tel = p[0].trim();
                    String nickname = p.length > 1 ? p[1].trim() : "";
                    if (tel.isEmpty() || !tel.matches("[0-9+\\-]+")) {
                        changed = false;
                        msg(out, account, "新增失敗", "電話號碼不正確。");
                    } else if (AccountStore.find(list(data, "mfriends"), "tel", tel) != null) {
                        changed = false;
                        msg(out, account, "新增失敗", "已有這筆聯絡人");
                    } else {
                        JsonObject m = new JsonObject();
                        m.addProperty("idStr", AccountStore.newId(data));
                        m.addProperty("nickname", nickname);
                        m.addProperty("tel", tel);
                        list(data, "mfriends").add(m);
                    }
                    answer(out, account, "mfriends", list(data, "mfriends"));
                    break;
                }
                case "deleteMFriend":
                    AccountStore.remove(list(data, "mfriends"), "idStr", arg.trim());
                    answer(out, account, "mfriends", list(data, "mfriends"));
                    break;

                case "sentSMS": {
                    int cost;
                    try {
                        cost = Integer.parseInt(arg.trim());
                    } catch (NumberFormatException e) {
                        cost = -1;
                    }
                    int points = acc.has("point") ? acc.get("point").getAsInt() : 0;
                    if (cost < 0) {
                        changed = false;
                        msg(out, account, "錯誤", "點數不正確。");
                    } else if (points < cost) {
                        changed = false;
                        msg(out, account, "點數不足", "此次簡訊需要 " + cost + " 點，帳號只剩 " + points + " 點。");
                    } else {
                        acc.addProperty("point", points - cost);
                    }
                    answer(out, account, "account", acc);
                    break;
                }

                case "addQRWho":
                case "addQRType": {
                    boolean who = command.equals("addQRWho");
                    String name = arg.trim();
                    if (name.isEmpty()) {
                        changed = false;
                    } else {
                        String last = who ? "qrwhoLastIndex" : "qrtypeLastIndex";
                        int index = (acc.has(last) ? acc.get(last).getAsInt() : 0) + 1;
                        acc.addProperty(last, index);
                        JsonObject q = new JsonObject();
                        q.addProperty("index", index);
                        q.addProperty("name", name);
                        q.addProperty("hidden", false);
                        list(data, who ? "qrWhos" : "qrTypes").add(q);
                    }
                    answer(out, account, "qrData", qrData(data));
                    break;
                }
                case "delQRWho":
                case "delQRType": {
                    JsonObject q = AccountStore.find(list(data, command.equals("delQRWho") ? "qrWhos" : "qrTypes"), "index", intText(arg));
                    if (q != null) {
                        q.addProperty("hidden", true);
                    } else {
                        changed = false;
                    }
                    answer(out, account, "qrData", qrData(data));
                    break;
                }

                case "saveNoteStamp": {
                    JsonObject ns = parseObject(arg);
                    giveId(data, list(data, "noteStamps"), ns);
                    AccountStore.replaceOrAdd(list(data, "noteStamps"), "idStr", ns);
                    answer(out, account, "noteStamps", noteStamps(data));
                    break;
                }
                case "delNoteStamp":
                    AccountStore.remove(list(data, "noteStamps"), "idStr", arg.trim());
                    answer(out, account, "noteStamps", noteStamps(data));
                    break;
                case "updateNoteStampOrder": {
                    // "4;9;2;": each listed stamp takes its position; stamps not listed go after them
                    List<String> ids = new ArrayList<>();
                    for (String id : arg.split(";")) {
                        if (!id.trim().isEmpty()) {
                            ids.add(id.trim());
                        }
                    }
                    JsonArray sorted = noteStamps(data);
                    int next = ids.size();
                    for (JsonElement e : sorted) {
                        JsonObject ns = e.getAsJsonObject();
                        int pos = ids.indexOf(AccountStore.str(ns, "idStr"));
                        ns.addProperty("order", pos >= 0 ? pos : next++);
                    }
                    answer(out, account, "noteStamps", noteStamps(data));
                    break;
                }

                case "setAllResent": {
                    String[] p = arg.split(",");
                    JsonObject f = p.length == 2 ? AccountStore.find(list(data, "friends"), "idStr", p[0].trim()) : null;
                    if (f != null) {
                        f.addProperty("isAllResent", Boolean.parseBoolean(p[1].trim()));
                    } else {
                        changed = false;
                    }
                    break;
                }

                case "addPoint":
                case "addTime": {
                    // a transfer report only: billing stays unpaid, nothing is credited
                    String[] p = arg.split(",");
                    try {
                        JsonObject r = new JsonObject();
                        r.addProperty("kind", command);
                        r.addProperty("time", Long.parseLong(p[0].trim()));
                        r.addProperty("money", Integer.parseInt(p[1].trim()));
                        r.addProperty("bankAccount", p[2].trim());
                        r.addProperty("reportedAt", System.currentTimeMillis());
                        list(data, "transferReports").add(r);
                    } catch (RuntimeException e) {
                        changed = false;
                        msg(out, account, "失敗", "請輸入正確的資料!");
                    }
                    answer(out, account, "account", acc);
                    break;
                }

                case "getNewsList":
                    changed = false;
                    answer(out, account, "news", news(intOr(arg, 0)));
                    break;

                case "addNewRDs": {
                    for (JsonElement e : JsonParser.parseString(arg).getAsJsonArray()) {
                        putRD(data, e.getAsJsonObject());
                    }
                    break;
                }
                case "updateRD":
                    putRD(data, parseObject(arg));
                    break;
                case "skipPDs": {
                    for (String uuid : arg.split(",")) {
                        movePD(data, uuid.trim(), "1", "3");
                    }
                    break;
                }

                default:
                    changed = false;
                    log(account + ": unknown command " + command);
            }
            if (changed) {
                store.save(account, data);
            }
        }
    }

    private JsonObject initData(JsonObject data) throws IOException {
        JsonObject init = new JsonObject();
        init.add("account", data.get("account"));
        init.add("serverSetting", serverSetting());
        for (String l : new String[]{"friends", "teams", "appFriends", "lineFriends"}) {
            init.add(l, list(data, l));
        }
        init.add("noteStamps", noteStamps(data));
        for (String l : new String[]{"plusEmails", "qrWhos", "qrTypes"}) {
            init.add(l, list(data, l));
        }
        long[] today = day(new Date());
        init.add("gotHistories", inDay(list(data, "gotHistories"), today));
        init.add("sentHistories", inDay(list(data, "sentHistories"), today));
        init.add("pDocuments", data.get("pDocuments"));
        init.add("rDocuments", data.get("rDocuments"));
        return init;
    }

    /**
     * sendInnerMail,&lt;account&gt;@fax-service.example,&lt;f1;f2;...;&gt;,&lt;docUUIDs&gt;: copies each
     * uploaded page to &lt;prefix&gt;_&lt;i&gt;.tiff, delivers it to the addressed account and keeps it as
     * sent for the sender.
     */
    private void sendInnerMail(String account, JsonObject data, String arg, List<String[]> out) throws IOException {
        String[] p = arg.split(",", 3);
        String to = p[0].trim().toLowerCase();
        JsonObject acc = data.getAsJsonObject("account");
        if (bool(acc, "isLock")) {
            msg(out, account, "傳送失敗", "帳號已鎖定，無法傳送。");
            return;
        }
        if (acc.has("isCanSent") && !bool(acc, "isCanSent")) {
            msg(out, account, "傳送失敗", "帳號未開通傳送功能。");
            return;
        }
        String recipient = null;
        for (String domain : SERVICE_DOMAINS) {
            if (to.endsWith(domain)) {
                recipient = to.substring(0, to.length() - domain.length());
            }
        }
        if (recipient == null || !store.exists(recipient)) {
            msg(out, account, "傳送失敗", "找不到收件帳號 " + p[0].trim() + "。");
            return;
        }
        List<String> files = new ArrayList<>();
        if (p.length > 1) {
            for (String f : p[1].split(";")) {
                if (!f.trim().isEmpty()) {
                    files.add(f.trim());
                }
            }
        }
        if (files.isEmpty()) {
            msg(out, account, "傳送失敗", "沒有要傳送的頁面。");
            return;
        }
        if (s3 == null) {
            msg(out, account, "傳送失敗", "文件儲存服務無法使用。");
            return;
        }
        List<File> sources = new ArrayList<>();
        for (String f : files) {
            File src;
            try {
                src = s3.objectFile(f);
            } catch (IllegalArgumentException e) {
                src = null;
            }
            if (src == null || !src.isFile()) {
                msg(out, account, "傳送失敗", "找不到已上傳的頁面 " + f + "。");
                return;
            }
            sources.add(src);
        }
        String prefix = "inner-" + account + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-"
                + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        for (int i = 0; i < sources.size(); i++) {
            s3.put(prefix + "_" + (i + 1) + ".tiff", Files.readAllBytes(sources.get(i).toPath()));
        }
        long now = System.currentTimeMillis();
        JsonObject h = new JsonObject();
        h.addProperty("accType", 1);
        h.addProperty("from", account);
        h.addProperty("filename", prefix);
        h.addProperty("total", sources.size());
        h.addProperty("sendTime", now);
        h.addProperty("gotTime", now);
        h.addProperty("mail", false);

        JsonObject recipientData = recipient.equals(account) ? data : store.load(recipient);
        deliverInto(recipient, recipientData, h, out);
        if (recipientData != data) {
            store.save(recipient, recipientData);
        }
        JsonObject sent = h.deepCopy();
        sent.remove("idStr");
        sent.addProperty("from", recipient);
        recordSentInto(account, data, sent, out);
    }

    private void deliverInto(String account, JsonObject data, JsonObject h, List<String[]> out) {
        if (AccountStore.blank(AccountStore.str(h, "idStr"))) {
            h.addProperty("idStr", AccountStore.newId(data));
        }
        if (h.get("gotTime") == null || h.get("gotTime").isJsonNull()) {
            h.addProperty("gotTime", System.currentTimeMillis());
        }
        list(data, "gotHistories").add(h);
        // every page waits in list "1" for the forwarding to bosses
        String filename = AccountStore.str(h, "filename");
        boolean mail = bool(h, "mail");
        int total = h.has("total") && !h.get("total").isJsonNull() ? h.get("total").getAsInt() : 0;
        JsonArray pending = data.getAsJsonObject("pDocuments").getAsJsonArray("1");
        for (int i = 1; i <= (mail ? 1 : total); i++) {
            // the page's file name is its uuid, so the client names its live copy the same
            JsonObject pd = new JsonObject();
            pd.addProperty("uuid", mail ? filename : filename + "_" + i + ".tiff");
            pd.addProperty("filename", mail ? filename : filename + "_" + i + ".tiff");
            pd.addProperty("label", AccountStore.str(h, "from"));
            pd.addProperty("page", i);
            pending.add(pd);
        }
        answer(out, account, "newHistory", h);
    }

    private void recordSentInto(String account, JsonObject data, JsonObject h, List<String[]> out) {
        if (AccountStore.blank(AccountStore.str(h, "idStr"))) {
            h.addProperty("idStr", AccountStore.newId(data));
        }
        if (h.get("sendTime") == null || h.get("sendTime").isJsonNull()) {
            h.addProperty("sendTime", System.currentTimeMillis());
        }
        list(data, "sentHistories").add(h);
    }

    /**
     * queryHistory,&lt;yyyy/MM/dd&gt;,&lt;flag 0 received|1 sent&gt;,&lt;accType&gt;,&lt;account&gt;; accType -1
     * means everybody, otherwise only documents from (or, sent, to) that address of that type or
     * of an App (type 4).
     */
    private void queryHistory(String account, JsonObject data, String arg, List<String[]> out) {
        String[] p = arg.split(",", 4);
        long[] day;
        int flag;
        int accType;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
            f.setLenient(false);
            day = day(f.parse(p[0].trim()));
            flag = Integer.parseInt(p[1].trim());
            accType = Integer.parseInt(p[2].trim());
        } catch (ParseException | RuntimeException e) {
            msg(out, account, "錯誤", "查詢條件不正確。");
            return;
        }
        String who = p.length > 3 ? p[3].trim() : "-1";
        JsonArray histories = new JsonArray();
        for (JsonElement e : inDay(list(data, flag == 0 ? "gotHistories" : "sentHistories"), day)) {
            JsonObject h = e.getAsJsonObject();
            int type = h.has("accType") ? h.get("accType").getAsInt() : 0;
            if (accType == -1 || (who.equalsIgnoreCase(AccountStore.str(h, "from")) && (type == accType || type == 4))) {
                histories.add(h);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("flag", flag);
        answer.add("histories", histories);
        answer(out, account, "history", answer);
    }

    /** Adds or replaces (by uuid) a boss page in rDocuments[fid]; its source page moves to list "2". */
    private void putRD(JsonObject data, JsonObject rd) {
        String fid = AccountStore.str(rd, "fid");
        if (AccountStore.blank(fid)) {
            return;
        }
        JsonObject rds = data.getAsJsonObject("rDocuments");
        if (!rds.has(fid) || !rds.get(fid).isJsonArray()) {
            rds.add(fid, new JsonArray());
        }
        AccountStore.replaceOrAdd(rds.getAsJsonArray(fid), "uuid", rd);
        String pUUID = AccountStore.str(rd, "pUUID");
        if (!AccountStore.blank(pUUID)) {
            movePD(data, pUUID, "1", "2");
        }
    }

    private void movePD(JsonObject data, String uuid, String from, String to) {
        JsonObject pds = data.getAsJsonObject("pDocuments");
        JsonObject pd = AccountStore.find(pds.getAsJsonArray(from), "uuid", uuid);
        if (pd != null) {
            AccountStore.remove(pds.getAsJsonArray(from), "uuid", uuid);
            AccountStore.replaceOrAdd(pds.getAsJsonArray(to), "uuid", pd);
        }
    }

    private JsonObject qrData(JsonObject data) {
        JsonObject qr = new JsonObject();
        qr.add("account", data.get("account"));
        qr.add("qrWhos", list(data, "qrWhos"));
        qr.add("qrTypes", list(data, "qrTypes"));
        return qr;
    }

    /** The note stamps in their order (the stored list is kept sorted too). */
    private JsonArray noteStamps(JsonObject data) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : list(data, "noteStamps")) {
            items.add(e.getAsJsonObject());
        }
        items.sort(Comparator.comparingInt(o -> o.has("order") && !o.get("order").isJsonNull() ? o.get("order").getAsInt() : 0));
        JsonArray sorted = new JsonArray();
        items.forEach(sorted::add);
        data.add("noteStamps", sorted);
        return sorted;
    }

    /** news.json, newest first, 20 a page. */
    private JsonArray news(int page) throws IOException {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(newsFile().toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            items.add(e.getAsJsonObject());
        }
        items.sort(Comparator.comparingLong((JsonObject o) -> o.has("date") ? o.get("date").getAsLong() : 0).reversed());
        JsonArray a = new JsonArray();
        for (int i = Math.max(page, 0) * 20; i < items.size() && i < (Math.max(page, 0) + 1) * 20; i++) {
            a.add(items.get(i));
        }
        return a;
    }

    private JsonObject serverSetting() throws IOException {
        File f = serverSettingFile();
        if (!f.isFile()) {
            return defaultServerSetting();
        }
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private File newsFile() {
        return new File(dataDir, "news.json");
    }

    private File serverSettingFile() {
        return new File(dataDir, "serverSetting.json");
    }

    /**
     * The service's own data, written on first start: the addresses of the other stand-ins and
     * the bank details for transfer reports (serverSetting.json), and two news items (news.json).
     */
    private void writeDefaults() throws IOException {
        new File(dataDir, "accounts").mkdirs();
        if (!serverSettingFile().isFile()) {
            Files.write(serverSettingFile().toPath(), AccountStore.GSON.newBuilder().setPrettyPrinting().create()
                    .toJson(defaultServerSetting()).getBytes(StandardCharsets.UTF_8));
        }
        if (!newsFile().isFile()) {
            JsonArray news = new JsonArray();
            long now = System.currentTimeMillis();
            news.add(newsItem("服務開通", "歡迎使用雲端傳真服務。帳號開通後即可掃描傳送、接收傳真與電子郵件。", now - 7L * 24 * 3600 * 1000));
            news.add(newsItem("系統維護通知", "本週六凌晨 2:00 至 4:00 進行系統維護，期間暫停收送傳真。", now));
            Files.write(newsFile().toPath(), AccountStore.GSON.newBuilder().setPrettyPrinting().create()
                    .toJson(news).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject defaultServerSetting() {
        JsonObject s = new JsonObject();
        s.addProperty("bankCode", "000");
        s.addProperty("bankAccount", "0000-000-000000");
        s.addProperty("s3Endpoint", "http://" + S3Server.HOST + ":" + S3Server.PORT);
        s.addProperty("s3Bucket", S3Server.BUCKET);
        s.addProperty("s3AccessKey", "stub");
        s.addProperty("s3SecretKey", "stub");
        s.addProperty("smsUrl", "http://" + SmsGateway.HOST + ":" + SmsGateway.PORT + SmsGateway.PATH);
        return s;
    }

    private static JsonObject newsItem(String title, String content, long date) {
        JsonObject n = new JsonObject();
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("date", date);
        return n;
    }

    // ---- helpers ----

    private static void answer(List<String[]> out, String account, String name, JsonElement json) {
        out.add(new String[]{account, name + "," + AccountStore.GSON.toJson(json)});
    }

    private static void msg(List<String[]> out, String account, String title, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("title", title);
        m.addProperty("text", text);
        answer(out, account, "msg", m);
    }

    private static JsonArray list(JsonObject data, String name) {
        return data.getAsJsonArray(name);
    }

    private static JsonObject parseObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** An item without an id, or with one the list does not know, gets a new id. */
    private static void giveId(JsonObject data, JsonArray list, JsonObject item) {
        String id = AccountStore.str(item, "idStr");
        if (AccountStore.blank(id) || AccountStore.find(list, "idStr", id) == null) {
            item.addProperty("idStr", AccountStore.newId(data));
        }
    }

    private static boolean bool(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    /** [start, end) of the local day of d, in epoch milliseconds. */
    private static long[] day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{start, c.getTimeInMillis()};
    }

    /** The histories whose time (gotTime, else sendTime, as the program shows them) is in the day, oldest first. */
    private static JsonArray inDay(JsonArray histories, long[] day) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : histories) {
            long t = timeOf(e.getAsJsonObject());
            if (t >= day[0] && t < day[1]) {
                items.add(e.getAsJsonObject());
            }
        }
        items.sort(Comparator.comparingLong(FaxService::timeOf));
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static long timeOf(JsonObject h) {
        for (String f : new String[]{"gotTime", "sendTime"}) {
            if (h.has(f) && !h.get(f).isJsonNull()) {
                return h.get(f).getAsLong();
            }
        }
        return 0;
    }

    /** The number in text as the form the stored item has it ("3"), or the text itself. */
    private static String intText(String text) {
        try {
            return String.valueOf(Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return text.trim();
        }
    }

    private static int intOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static void log(String text) {
        System.out.println("[fax-service] " + text);
    }
}
