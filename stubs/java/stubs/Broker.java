// Stand-in for the fax service's MQTT broker: starts Debian's mosquitto with the template
// stubs/mosquitto.conf and keeps its password file (accounts and the service's own user).
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The broker's files live in the data folder: {@code mosquitto.conf} (the filled template),
 * {@code mosquitto.passwd}, {@code mosquitto.acl}, {@code mosquitto.pid} and {@code mosquitto.log}.
 * The ACL lets each account write only {@code evnolia/client/<account>} and read only
 * {@code evnolia/server/<account>} and {@code evnolia/broadcast}; the user {@code service} may use
 * every {@code evnolia/} topic.
 */
public class Broker {

    public static final String HOST = System.getProperty("stub.host", "127.0.0.1");
    public static final int PORT = 18830;
    public static final String URL = "tcp://" + HOST + ":" + PORT;
    public static final String SERVICE_USER = "service";

    static final String MOSQUITTO = "/usr/sbin/mosquitto";
    static final String MOSQUITTO_PASSWD = "/usr/bin/mosquitto_passwd";

    /** Serialises changes of the password file inside this JVM. */
    private static final Object PASSWD_LOCK = new Object();

    public static File passwordFile(File dataDir) {
        return new File(dataDir, "mosquitto.passwd");
    }

    public static File pidFile(File dataDir) {
        return new File(dataDir, "mosquitto.pid");
    }

    /**
     * Writes the filled configuration into dataDir, runs mosquitto with it and waits until its
     * port accepts connections. Fails when the port is taken by another process or the broker
     * exits (its output is in mosquitto.log).
     */
    public static Process startBroker(File dataDir) throws IOException, InterruptedException {
        dataDir = dataDir.getAbsoluteFile();
        dataDir.mkdirs();
        File passwd = passwordFile(dataDir);
        if (!passwd.exists()) {
            Files.write(passwd.toPath(), new byte[0]);
        }
        ownerOnly(passwd);
        File acl = new File(dataDir, "mosquitto.acl");
        Files.write(acl.toPath(), aclText().getBytes(StandardCharsets.UTF_8));
        File pid = pidFile(dataDir);
        Files.deleteIfExists(pid.toPath());
        File log = new File(dataDir, "mosquitto.log");

        String conf = new String(Files.readAllBytes(templateFile().toPath()), StandardCharsets.UTF_8)
                .replace("${HOST}", HOST)
                .replace("${PASSWORD_FILE}", passwd.getPath())
                .replace("${ACL_FILE}", acl.getPath())
                .replace("${PID_FILE}", pid.getPath())
                .replace("${USER}", System.getProperty("user.name"));
        File confFile = new File(dataDir, "mosquitto.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));

        // A broker of an earlier run may still be shutting down; give it a moment.
        long end = System.currentTimeMillis() + 5000;
        while (portAccepts()) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("port " + PORT + " is already in use by another process");
            }
            Thread.sleep(100);
        }

        Process p = new ProcessBuilder(mosquittoBinary(), "-c", confFile.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
        end = System.currentTimeMillis() + 10000;
        while (!(portAccepts() && pid.exists())) {
            if (!p.isAlive()) {
                throw new IOException("mosquitto exited with " + p.exitValue() + ": " + tail(log));
            }
            if (System.currentTimeMillis() > end) {
                p.destroy();
                throw new IOException("mosquitto did not open port " + PORT + ": " + tail(log));
            }
            Thread.sleep(50);
        }
        return p;
    }

    /** Adds the user to the password file, or changes its password, and makes the broker reload. */
    public static void setPassword(File dataDir, String user, String password) throws IOException, InterruptedException {
        synchronized (PASSWD_LOCK) {
            File passwd = passwordFile(dataDir.getAbsoluteFile());
            if (!passwd.exists()) {
                passwd.getParentFile().mkdirs();
                Files.write(passwd.toPath(), new byte[0]);
                ownerOnly(passwd);
            }
            Process p = new ProcessBuilder(mosquittoPasswdBinary(), "-b", passwd.getPath(), user, password)
                    .redirectErrorStream(true)
                    .start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) {
                throw new IOException("mosquitto_passwd failed for " + user + ": " + out);
            }
        }
        reload(dataDir);
    }

    /**
     * Sends SIGHUP to the broker of this data folder (the pid in mosquitto.pid), so it reads its
     * password file again. False when no such broker runs.
     */
    public static boolean reload(File dataDir) throws IOException, InterruptedException {
        Optional<ProcessHandle> broker = runningBroker(dataDir);
        if (!broker.isPresent()) {
            return false;
        }
        Process kill = new ProcessBuilder("kill", "-HUP", String.valueOf(broker.get().pid()))
                .redirectErrorStream(true)
                .start();
        kill.getInputStream().readAllBytes();
        return kill.waitFor() == 0;
    }

    /** The mosquitto process whose pid is in the data folder's pid file, if it still runs. */
    public static Optional<ProcessHandle> runningBroker(File dataDir) {
        File pid = pidFile(dataDir.getAbsoluteFile());
        if (!pid.exists()) {
            return Optional.empty();
        }
        try {
            long id = Long.parseLong(new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim());
            // The pid may be stale and reused by another program: only a mosquitto process counts.
            return ProcessHandle.of(id).filter(ProcessHandle::isAlive)
                    .filter(h -> h.info().command().map(c -> c.endsWith("mosquitto")).orElse(false));
        } catch (IOException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Connects as the user until the broker accepts the password (it reloads its password file
     * asynchronously after SIGHUP). The connected client is returned when keep is true, otherwise
     * it is disconnected and null is returned. Throws the last refusal after the timeout.
     */
    static MqttClient awaitLogin(String user, String password, String clientId, MqttConnectOptions options,
                                 long timeoutMillis, boolean keep) throws MqttException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            MqttClient c = new MqttClient(URL, clientId != null ? clientId : "check-" + UUID.randomUUID(), new MemoryPersistence());
            MqttConnectOptions o = options != null ? options : new MqttConnectOptions();
            o.setUserName(user);
            o.setPassword(password.toCharArray());
            try {
                c.connect(o);
                if (keep) {
                    return c;
                }
                c.disconnect();
                c.close();
                return null;
            } catch (MqttException e) {
                c.close();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static String aclText() {
        return "# Written by stubs.Broker: each account speaks on its own topics only.\n"
                + "pattern write evnolia/client/%u\n"
                + "pattern read evnolia/server/%u\n"
                + "pattern read evnolia/broadcast\n"
                + "\n"
                + "user " + SERVICE_USER + "\n"
                + "topic readwrite evnolia/#\n";
    }

    static boolean portAccepts() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * stubs/mosquitto.conf, looked up in the working folder (the project folder when run by Maven)
     * and next to the compiled classes; the system property stub.mosquittoConf names another one.
     */
    static File templateFile() throws IOException {
        List<File> candidates = new ArrayList<>();
        String prop = System.getProperty("stub.mosquittoConf");
        if (prop != null) {
            candidates.add(new File(prop));
        }
        candidates.add(new File("stubs/mosquitto.conf"));
        try {
            Path classes = Paths.get(Broker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // target/classes -> project folder
            candidates.add(classes.resolve("../../stubs/mosquitto.conf").normalize().toFile());
        } catch (Exception e) {
            // no code source: only the other candidates
        }
        for (File f : candidates) {
            if (f.isFile()) {
                return f;
            }
        }
        throw new IOException("broker configuration template not found: " + candidates);
    }

    static String mosquittoBinary() {
        return new File(MOSQUITTO).exists() ? MOSQUITTO : "mosquitto";
    }

    static String mosquittoPasswdBinary() {
        return new File(MOSQUITTO_PASSWD).exists() ? MOSQUITTO_PASSWD : "mosquitto_passwd";
    }

    private static void ownerOnly(File f) {
        f.setReadable(false, false);
        f.setWritable(false, false);
        f.setReadable(true, true);
        f.setWritable(true, true);
    }

    private static String tail(File log) {
        try {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            return String.join(" | ", lines.subList(Math.max(0, lines.size() - 5), lines.size()));
        } catch (IOException e) {
            return "(no log)";
        }
    }
}
