package cc.evnolia;

import cc.evnolia.bean.History;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

import stubs.FaxService;
import stubs.StartAll;

/**
 * Starts the stand-ins and the JavaFX toolkit once a test class (each class runs in its own JVM),
 * and drives the program the way its windows do.
 */
public abstract class ClientTest {

    /**
     * A fresh temporary directory per test class; every file the services and the program write
     * lives under it.
     */
    protected static File data;

    @BeforeAll
    static void startStandIns() throws Exception {
        data = Files.createTempDirectory("evnolia").toFile();
        // Set before the services start and before loadSetting, so both read these paths.
        System.setProperty("stub.data", data.getPath());
        System.setProperty("stub.scanFeed", new File(data, "scanfeed").getPath());
        System.setProperty("evnolia.setting", new File(data, "setting.json").getPath());
        StartAll.startServices(data);
        Main.loadSetting();
        // Saved so the later login uses this folder and broker.
        Main.setting.setFolder(new File(data, "client").getPath());
        Main.setting.setMqttBroker(StartAll.BROKER_URL);
        Main.saveSetting();
        // Implicit exit is off so closing every window in logout leaves the toolkit running.
        // Platform.startup may run only once per JVM, which is why each class needs its own JVM.
        Platform.setImplicitExit(false);
        Platform.startup(() -> { });
    }

    protected static void createAccount(String id, String password, String fax) throws Exception {
        // The account expires a year ahead: 365 * 24 * 3600 * 1000 = 31,536,000,000 ms. The 365L
        // keeps that in long, since it overflows int.
        FaxService.createAccount(data, id, password, fax, new java.util.Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
    }

    /**
     * Hands the account a document as the service delivers one: pages filename_1.tiff .. already in
     * the storage stand-in, or with mail set one mailed file filename.
     */
    protected static void deliver(String account, int accType, String from, String filename, int total, boolean mail) throws Exception {
        History h = new History();
        h.setAccType(accType);
        h.setFrom(from);
        h.setFilename(filename);
        h.setTotal(total);
        h.setMail(mail);
        StartAll.service.deliver(account, h);
    }

    /** Logs in through Main.login and waits until the portal holds the server's init data. */
    protected static void login(String id, String password) {
        fx(() -> Main.login(id, password, false));
        waitFor(() -> Main.loadCompleted, "the portal to fill for " + id);
    }

    /** Closes every window and the connection, as closing the program would, but keeps the JVM. */
    protected static void logout() {
        fx(() -> {
            Main.mqttClient.disconnect();
            Main.mqttClient = null;
            // Iterates over a copy because closing a stage may change the map.
            for (Stage s : new ArrayList<>(portal.stages.values())) {
                s.close();
            }
            portal.stages.clear();
            Main.hasLogined = false;
            Main.loadCompleted = false;
            portal.instance = null;
        });
    }

    protected static void fx(Runnable r) {
        fx(() -> {
            r.run();
            return null;
        });
    }

    protected static <T> T fx(Callable<T> c) {
        // Already on the FX thread, the call runs directly; posting it and waiting would deadlock.
        if (Platform.isFxApplicationThread()) {
            try {
                return c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            // Waits at most 30 s. A failure or timeout comes back as a RuntimeException.
            return f.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is evaluated on the FX thread every 100 ms, for up to 30 s.
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(100);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the open message and confirmation dialogs. */
    protected static List<String> dialogTexts() {
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    texts.add(((DialogPane) w.getScene().getRoot()).getContentText());
                }
            }
            return texts;
        });
    }

    /** Answers the open confirmation dialog with OK, from outside its nested event loop. */
    protected static void pressOk() {
        // Must be called off the FX thread while the dialog waits. Only the first dialog found is
        // answered.
        waitFor(() -> !dialogTexts().isEmpty(), "a dialog");
        fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                    return;
                }
            }
        });
    }
}
