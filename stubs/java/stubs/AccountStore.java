// Stand-in for the fax service's database: one JSON file per account, <stub.data>/accounts/<id>.json.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An account file holds:
 * <pre>
 * { "account": Account, "password": "...", "nextId": n,
 *   "friends": [Friend], "teams": [Team], "appFriends": [AppAccountFriend], "lineFriends": [LineAccountFriend],
 *   "noteStamps": [NoteStamp], "plusEmails": [PlusEmailPrinter], "qrWhos": [QRWho], "qrTypes": [QRType],
 *   "mfriends": [MFriend], "gotHistories": [History], "sentHistories": [History],
 *   "pDocuments": {"1": [PDocument], "2": [...], "3": [...]}, "rDocuments": {"<friendId>": [RDocument]},
 *   "transferReports": [{kind: "addPoint"|"addTime", time, money, bankAccount, reportedAt}] }
 * </pre>
 * Items are kept as the client's JSON (Gson field names), dates as epoch milliseconds. Every id
 * the service gives (friends, teams, App/Line friends, note stamps, SMS contacts, histories) comes
 * from the account's one counter "nextId", so friend and team ids never clash. All reads and
 * writes hold {@link #LOCK}; each command reads the file and writes it back, so a file changed by
 * the command line is seen at once.
 */
public class AccountStore {

    public static final Object LOCK = new Object();

    /** Account ids: what the broker can take as a user name and a topic level. */
    static final Pattern ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    static final String[] LISTS = {"friends", "teams", "appFriends", "lineFriends", "noteStamps", "plusEmails",
            "qrWhos", "qrTypes", "mfriends", "gotHistories", "sentHistories", "transferReports"};

    /** Gson with dates as epoch milliseconds, the form the client speaks. */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
            .disableHtmlEscaping()
            .create();
    private static final Gson PRETTY = GSON.newBuilder().setPrettyPrinting().create();

    private final File dir;

    AccountStore(File dataDir) {
        this.dir = new File(dataDir.getAbsoluteFile(), "accounts");
    }

    static boolean validId(String id) {
        return id != null && ID.matcher(id).matches() && !id.equals(Broker.SERVICE_USER);
    }

    File file(String id) {
        return new File(dir, id + ".json");
    }

    boolean exists(String id) {
        return validId(id) && file(id).isFile();
    }

    /** The account's data with every list present, or null when there is no such account. */
    JsonObject load(String id) throws IOException {
        synchronized (LOCK) {
            if (!exists(id)) {
                return null;
            }
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(file(id).toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (String list : LISTS) {
                if (!data.has(list) || !data.get(list).isJsonArray()) {
                    data.add(list, new JsonArray());
                }
            }
            if (!data.has("pDocuments") || !data.get("pDocuments").isJsonObject()) {
                data.add("pDocuments", new JsonObject());
            }
            for (int i = 1; i <= 3; i++) {
                JsonObject pds = data.getAsJsonObject("pDocuments");
                if (!pds.has(String.valueOf(i)) || !pds.get(String.valueOf(i)).isJsonArray()) {
                    pds.add(String.valueOf(i), new JsonArray());
                }
            }
            if (!data.has("rDocuments") || !data.get("rDocuments").isJsonObject()) {
                data.add("rDocuments", new JsonObject());
            }
            if (!data.has("nextId")) {
                data.addProperty("nextId", 1);
            }
            return data;
        }
    }

    void save(String id, JsonObject data) throws IOException {
        synchronized (LOCK) {
            dir.mkdirs();
            File tmp = new File(dir, id + ".json.tmp");
            Files.write(tmp.toPath(), PRETTY.toJson(data).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file(id).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** Ids of all accounts. */
    List<String> ids() {
        List<String> ids = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                String id = f.getName().substring(0, f.getName().length() - ".json".length());
                if (validId(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** A fresh id from the account's counter (the caller saves the data). */
    static String newId(JsonObject data) {
        long n = data.has("nextId") ? data.get("nextId").getAsLong() : 1;
        data.addProperty("nextId", n + 1);
        return String.valueOf(n);
    }

    static JsonObject newAccountData(String id, String password, String faxNumber, Date expiry) {
        JsonObject account = new JsonObject();
        account.addProperty("userId", id);
        account.addProperty("email", id + "@fax-service.example");
        account.addProperty("emailPw", password);
        account.addProperty("name", id);
        account.addProperty("faxNumber", faxNumber);
        account.addProperty("createDate", System.currentTimeMillis());
        account.addProperty("limitDate", expiry.getTime());
        account.addProperty("point", 0);
        account.addProperty("bonus", 0);
        account.addProperty("isCanSent", true);
        account.addProperty("isCanGot", true);
        account.addProperty("qrtypeLastIndex", 0);
        account.addProperty("qrwhoLastIndex", 0);
        account.addProperty("isLock", false);
        account.addProperty("isMoreFax", false);
        account.addProperty("mailhost", MailServer.HOST);
        account.addProperty("mailport", "587");
        JsonObject data = new JsonObject();
        data.add("account", account);
        data.addProperty("password", password);
        data.addProperty("nextId", 1);
        for (String list : LISTS) {
            data.add(list, new JsonArray());
        }
        JsonObject pds = new JsonObject();
        for (int i = 1; i <= 3; i++) {
            pds.add(String.valueOf(i), new JsonArray());
        }
        data.add("pDocuments", pds);
        data.add("rDocuments", new JsonObject());
        return data;
    }

    // ---- small JSON helpers ----

    static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The item of the list whose field equals value, or null. */
    static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (e.isJsonObject() && value != null && value.equals(str(e.getAsJsonObject(), field))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Replaces the item with the same field value, or appends it. */
    static void replaceOrAdd(JsonArray list, String field, JsonObject item) {
        String value = str(item, field);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isJsonObject() && value != null && value.equals(str(list.get(i).getAsJsonObject(), field))) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    /** Removes the items whose field equals value; true when one was there. */
    static boolean remove(JsonArray list, String field, String value) {
        boolean removed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isJsonObject() && value != null && value.equals(str(list.get(i).getAsJsonObject(), field))) {
                list.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /** Removes a string from a JSON array of strings held in o.field, if the field is an array. */
    static void removeString(JsonObject o, String field, String value) {
        JsonElement e = o.get(field);
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = a.size() - 1; i >= 0; i--) {
                if (!a.get(i).isJsonNull() && a.get(i).getAsString().equals(value)) {
                    a.remove(i);
                }
            }
        }
    }
}
