// Stand-in for the SMS gateway SMSTool posts to: an HTTP endpoint that records each message instead of sending it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST http://127.0.0.1:18910/sms with form fields tel and message (UTF-8). Each message is kept
 * in {@link #messages} and appended to {@code <dataDir>/sms.log} as
 * {@code time<TAB>tel<TAB>message} (line breaks in the text written as \n).
 */
public class SmsGateway {

    public static final String HOST = System.getProperty("stub.host", "127.0.0.1");
    public static final int PORT = 18910;
    public static final String PATH = "/sms";

    /** One message the gateway was asked to send. */
    public static class Message {
        public final String phone;
        public final String text;
        public final Date time;

        public Message(String phone, String text, Date time) {
            this.phone = phone;
            this.text = text;
            this.time = time;
        }

        @Override
        public String toString() {
            return phone + ": " + text;
        }
    }

    /** Every message received since start, oldest first. */
    public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    private final File log;
    private final HttpServer server;
    private final ExecutorService executor;

    private SmsGateway(File dataDir, int port) throws IOException {
        dataDir.mkdirs();
        this.log = new File(dataDir, "sms.log");
        this.server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "sms-stub");
            t.setDaemon(true);
            return t;
        });
        server.createContext(PATH, this::handle);
        server.setExecutor(executor);
    }

    /** Starts the gateway on 127.0.0.1:18910, logging to dataDir/sms.log. */
    public static SmsGateway start(File dataDir) throws IOException {
        return start(dataDir, PORT);
    }

    public static SmsGateway start(File dataDir, int port) throws IOException {
        SmsGateway g = new SmsGateway(dataDir, port);
        g.server.start();
        return g;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!ex.getRequestURI().getPath().equals(PATH)) {
                reply(ex, 404, "not found");
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                ex.getResponseHeaders().set("Allow", "POST");
                reply(ex, 405, "use POST");
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.US_ASCII));
            String tel = form.get("tel");
            String text = form.get("message");
            if (tel == null || tel.isBlank() || text == null) {
                reply(ex, 400, "tel and message are required");
                return;
            }
            Message m = new Message(tel.trim(), text, new Date());
            synchronized (this) {
                String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.time) + "\t" + m.phone + "\t"
                        + m.text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n") + "\n";
                Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                messages.add(m);
            }
            reply(ex, 200, "OK");
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "bad form data");
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

}
