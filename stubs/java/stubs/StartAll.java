// Starter of the stand-ins (broker, fax service, object storage, mail, SMS gateway) and, from
// main, of the program against them.
package stubs;

import cc.evnolia.controller.Main;

import java.io.File;

import javafx.application.Application;

public class StartAll {

    public static final String BROKER_URL = Broker.URL;

    public static Process broker;
    public static S3Server s3;
    public static FaxService service;
    public static MailServer mail;
    public static SmsGateway sms;

    /**
     * Starts every stand-in on this machine with its data in dataDir. The mail server goes first:
     * it makes this JVM trust its key before anything else uses TLS.
     */
    public static void startServices(File dataDir) throws Exception {
        dataDir.mkdirs();
        mail = MailServer.start(dataDir);
        broker = FaxService.startBroker(dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> broker.destroy()));
        s3 = S3Server.start(dataDir);
        service = FaxService.start(dataDir, s3);
        sms = SmsGateway.start(dataDir);
    }

    /**
     * Points the program's settings at the local broker, unless another one was chosen.
     */
    public static void useLocalBroker() {
        Main.loadSetting();
        if (Main.setting.getMqttBroker().equals("tcp://203.0.113.10:1883")) {
            Main.setting.setMqttBroker(BROKER_URL);
            Main.saveSetting();
        }
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(System.getProperty("stub.data", "stub-data")).getAbsoluteFile();
        System.setProperty("stub.data", dataDir.getPath());
        if (System.getProperty("evnolia.setting") == null) {
            System.setProperty("evnolia.setting", new File(dataDir, "setting.json").getPath());
        }
        startServices(dataDir);
        useLocalBroker();
        Application.launch(Main.class, args);
    }
}
