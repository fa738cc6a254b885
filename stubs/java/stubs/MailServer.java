// Stand-in for the service's mail host and fax gateway that MailTool sends to: a GreenMail SMTPS server that keeps every mail and hands mail for accounts of the service on as received documents.
package stubs;

import cc.evnolia.bean.History;
import cc.evnolia.controller.Main;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SMTPS on 127.0.0.1:587 (the port MailTool.sendEmailRunnable connects to with the JVM's default
 * SSLSocketFactory). Any login is accepted. Every mail is kept by GreenMail
 * ({@link #getReceivedMessages()}) and written to {@code <dataDir>/mail/*.eml}.
 *
 * <p>Hand-on, once per recipient of a mail and per image attachment (tif, tiff, png, jpg, bmp):
 * the attachment is stored in the S3 stand-in as {@code mail_<uuid>.<ext>}. Mail to
 * {@code <account>@fax-service.example} (or another of FaxService.SERVICE_DOMAINS) of an existing
 * account is delivered to that account as a History with accType 2 from the sender address; so is
 * mail to one of an account's plus e-mail addresses, with that address as plusEmailName. Mail
 * to {@code mail2fax@fax-gateway.example} with the subject {@code Main.FAX_SUBJECT_PREFIX + <number>}, where
 * number is an account's fax number, is delivered to that account with accType 3 from the sender
 * account's fax number (or the sender address). A mail from {@code <account>@fax-service.example}
 * of an existing account is also recorded as sent for that account (from = the recipient address,
 * or the number for the fax gateway). Mail to anyone else is only kept.
 *
 * <p>TLS: {@link #start(File)} generates the key ({@code <dataDir>/mail.p12}, by the JDK's
 * keytool) that GreenMail's DummySSLServerSocketFactory loads through the system properties
 * {@code greenmail.tls.keystore.file}/{@code .password} and {@code greenmail.tls.key.password},
 * and makes this JVM trust it: {@code javax.net.ssl.trustStore} (type PKCS12,
 * {@code <dataDir>/mail-trust.p12}: the JDK's CA certificates plus this key's certificate) and
 * {@link SSLContext#setDefault}. The JDK builds its default SSLSocketFactory once, so start() must
 * run before anything in the JVM uses TLS. GreenMail too builds its server key once, so later
 * starts in the same JVM keep the key of the first.
 */
public class MailServer {

    public static final String HOST = System.getProperty("stub.host", "127.0.0.1");
    public static final int PORT = 587;
    public static final String FAX_GATEWAY = "mail2fax@fax-gateway.example";
    static final String STORE_PASSWORD = "mail-stand-in";
    static final String KEY_ALIAS = "mail";
    static final String[] IMAGE_TYPES = {"tif", "tiff", "png", "jpg", "bmp"};

    private static boolean tlsReady = false;

    private final File mailDir;
    private final GreenMail greenMail;
    private final ExecutorService worker;
    private final AtomicInteger counter = new AtomicInteger();
    private volatile S3Server storage;

    private MailServer(File dataDir, int port, S3Server storage) {
        this.mailDir = new File(dataDir.getAbsoluteFile(), "mail");
        this.storage = storage;
        mailDir.mkdirs();
        this.greenMail = new GreenMail(new ServerSetup(port, HOST, ServerSetup.PROTOCOL_SMTPS));
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "mail-stub");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Makes the TLS key, makes this JVM trust it, and starts SMTPS on 127.0.0.1:587. Run it before
     * anything else in the JVM uses TLS. The S3 stand-in is the one given to
     * {@link #setStorage}, or else {@code StartAll.s3}.
     */
    public static MailServer start(File dataDir) throws Exception {
        return start(dataDir, PORT, null);
    }

    public static MailServer start(File dataDir, int port, S3Server storage) throws Exception {
        dataDir.mkdirs();
        prepareTls(dataDir.getAbsoluteFile());
        MailServer m = new MailServer(dataDir, port, storage);
        m.greenMail.start();
        // The managers exist once GreenMail has started; every delivery to a mailbox passes here.
        UserManager users = m.greenMail.getUserManager();
        MessageDeliveryHandler store = users.getMessageDeliveryHandler();
        users.setMessageDeliveryHandler((msg, to) -> {
            GreenMailUser user = store.handle(msg, to);
            m.received(msg.getMessage(), msg.getReturnPath(), to);
            return user;
        });
        System.out.println("Mail stand-in (SMTPS) on " + HOST + ":" + port + ", mails in " + m.mailDir.getPath());
        return m;
    }

    public void stop() {
        greenMail.stop();
        worker.shutdown();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The S3 stand-in attachments are stored in. */
    public void setStorage(S3Server storage) {
        this.storage = storage;
    }

    /** Every mail received since start, one copy per recipient. */
    public MimeMessage[] getReceivedMessages() {
        return greenMail.getReceivedMessages();
    }


    public GreenMail getGreenMail() {
        return greenMail;
    }

    // ---- TLS ----

    static synchronized void prepareTls(File dataDir) throws Exception {
        if (tlsReady) {
            return;
        }
        File keyFile = new File(dataDir, "mail.p12");
        File trustFile = new File(dataDir, "mail-trust.p12");
        keyFile.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-noprompt",
                "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST + ", OU=mail stand-in",
                "-ext", "SAN=ip:" + HOST + ",dns:localhost",
                "-keystore", keyFile.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !keyFile.exists()) {
            throw new IOException("keytool failed: " + out);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        Certificate cert = keys.getCertificate(KEY_ALIAS);

        KeyStore trust = baseTrustStore();
        trust.setCertificateEntry("evnolia-mail-stand-in", cert);
        try (OutputStream o = new FileOutputStream(trustFile)) {
            trust.store(o, STORE_PASSWORD.toCharArray());
        }

        System.setProperty("greenmail.tls.keystore.file", keyFile.getPath());
        System.setProperty("greenmail.tls.keystore.password", STORE_PASSWORD);
        System.setProperty("greenmail.tls.key.password", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // The properties count only if the default SSLContext was not made yet; setting it here
        // also covers a JVM where something already asked for it (but not for its socket factory).
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        tlsReady = true;
    }

    /** The trust store the JVM would use otherwise (a set javax.net.ssl.trustStore, or the JDK's cacerts). */
    static KeyStore baseTrustStore() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        File file = path != null ? new File(path) : new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (file.isFile()) {
            try {
                return KeyStore.getInstance(file, pw.toCharArray());
            } catch (Exception e) {
                System.err.println("Mail stand-in: cannot read trust store " + file + ": " + e);
            }
        }
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        return empty;
    }

    // ---- hand-on ----

    /** Called by GreenMail for each recipient of a mail; the work runs on the worker thread. */
    void received(MimeMessage message, MailAddress returnPath, MailAddress to) {
        try {
            MimeMessage copy = new MimeMessage(message);
            String envelopeFrom = returnPath != null ? returnPath.getEmail() : null;
            String rcpt = to.getEmail();
            worker.execute(() -> handOn(copy, envelopeFrom, rcpt));
        } catch (Exception e) {
            System.err.println("Mail stand-in: cannot take mail for " + to + ": " + e);
        }
    }

    void handOn(MimeMessage m, String envelopeFrom, String rcpt) {
        try {
            keep(m, rcpt);
            FaxService service = FaxService.instance;
            if (service == null) {
                System.out.println("Mail stand-in: mail for " + rcpt + " kept (no fax service running)");
                return;
            }
            String sender = senderAddress(m, envelopeFrom);
            String senderAccount = accountOf(sender, service);

            int accType;
            String sentTo;
            String plusEmailName = null;
            String deliverTo;
            if (rcpt.equalsIgnoreCase(FAX_GATEWAY)) {
                accType = 3;
                String number = faxNumberInSubject(m.getSubject());
                sentTo = number != null ? number : rcpt;
                deliverTo = number != null ? service.accountByFax(number) : null;
            } else {
                accType = 2;
                sentTo = rcpt;
                deliverTo = accountOf(rcpt, service);
                String[] plus = deliverTo == null ? service.plusEmailOwner(rcpt) : null;
                if (plus != null) {
                    deliverTo = plus[0];
                    plusEmailName = plus[1];
                }
            }
            if (deliverTo == null && senderAccount == null) {
                System.out.println("Mail stand-in: mail from " + sender + " to " + rcpt + " kept (no account of the service)");
                return;
            }

            List<Attachment> attachments = new ArrayList<>();
            collectAttachments(m, attachments);
            if (attachments.isEmpty()) {
                System.out.println("Mail stand-in: mail from " + sender + " to " + rcpt + " has no image attachment");
                return;
            }
            S3Server s3 = storage != null ? storage : StartAll.s3;
            if (s3 == null) {
                System.err.println("Mail stand-in: no S3 stand-in to store attachments of the mail to " + rcpt);
                return;
            }

            String from = sender;
            if (accType == 3 && senderAccount != null) {
                String fax = faxNumberOf(service, senderAccount);
                if (fax != null && !fax.isEmpty()) {
                    from = fax;
                }
            }
            Date sent = m.getSentDate() != null ? m.getSentDate() : new Date();

            for (Attachment a : attachments) {
                String key = "mail_" + UUID.randomUUID() + "." + a.ext;
                s3.put(key, a.data);
                if (deliverTo != null) {
                    History h = new History();
                    h.setAccType(accType);
                    h.setFrom(from);
                    h.setFilename(key);
                    h.setTotal(1);
                    h.setMail(true);
                    h.setSendTime(sent);
                    h.setGotTime(new Date());
                    h.setPlusEmailName(plusEmailName);
                    service.deliver(deliverTo, h);
                    System.out.println("Mail stand-in: " + key + " from " + from + " delivered to " + deliverTo);
                }
                if (senderAccount != null) {
                    History h = new History();
                    h.setAccType(accType);
                    h.setFrom(sentTo);
                    h.setFilename(key);
                    h.setTotal(1);
                    h.setMail(true);
                    h.setSendTime(sent);
                    h.setGotTime(new Date());
                    service.recordSent(senderAccount, h);
                }
            }
        } catch (Exception e) {
            System.err.println("Mail stand-in: cannot hand on the mail to " + rcpt + ": " + e);
            e.printStackTrace();
        }
    }

    /** Writes the mail to dataDir/mail/<time>-<n>-<recipient>.eml. */
    void keep(MimeMessage m, String rcpt) {
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + counter.incrementAndGet()
                + "-" + rcpt.replaceAll("[^A-Za-z0-9@._+-]", "_") + ".eml";
        try (OutputStream o = new FileOutputStream(new File(mailDir, name))) {
            m.writeTo(o);
        } catch (Exception e) {
            System.err.println("Mail stand-in: cannot write " + name + ": " + e);
        }
    }

    static String senderAddress(MimeMessage m, String envelopeFrom) throws MessagingException {
        Address[] from = m.getFrom();
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
            return ((InternetAddress) from[0]).getAddress();
        }
        return envelopeFrom != null ? envelopeFrom : "";
    }

    /** The account id of an address <id>@fax-service.example (or another service domain), when that account exists. */
    static String accountOf(String address, FaxService service) {
        if (address == null) {
            return null;
        }
        int at = address.lastIndexOf('@');
        if (at <= 0) {
            return null;
        }
        String domain = address.substring(at).toLowerCase(Locale.ROOT);
        for (String d : FaxService.SERVICE_DOMAINS) {
            if (d.equals(domain)) {
                String id = address.substring(0, at);
                return service.hasAccount(id) ? id : null;
            }
        }
        return null;
    }

    /** The number behind Main.FAX_SUBJECT_PREFIX in the subject, or null when the subject is not for the gateway. */
    static String faxNumberInSubject(String subject) {
        if (subject == null) {
            return null;
        }
        String s = subject.trim();
        if (!s.startsWith(Main.FAX_SUBJECT_PREFIX)) {
            return null;
        }
        String number = s.substring(Main.FAX_SUBJECT_PREFIX.length()).trim();
        return number.isEmpty() ? null : number;
    }

    /** The fax number of an account of the service, or null. */
    static String faxNumberOf(FaxService service, String account) {
        try {
            JsonObject data = new AccountStore(service.getDataDir()).load(account);
            return data == null ? null : AccountStore.str(data.getAsJsonObject("account"), "faxNumber");
        } catch (Exception e) {
            return null;
        }
    }

    /** One image attachment: its normalised extension and its bytes. */
    static class Attachment {
        final String ext;
        final byte[] data;

        Attachment(String ext, byte[] data) {
            this.ext = ext;
            this.data = data;
        }
    }

    static void collectAttachments(Part part, List<Attachment> out) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                collectAttachments(bp, out);
            }
            return;
        }
        String filename = part.getFileName();
        if (filename != null) {
            try {
                filename = MimeUtility.decodeText(filename);
            } catch (Exception ignored) {
                // keep it as it is
            }
        }
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || filename != null
                || part.isMimeType("image/*");
        if (!attachment) {
            return;
        }
        String ext = extension(filename, part.getContentType());
        if (ext == null) {
            System.out.println("Mail stand-in: attachment " + filename + " (" + part.getContentType() + ") is no image, not handed on");
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = part.getInputStream()) {
            in.transferTo(buf);
        }
        out.add(new Attachment(ext, buf.toByteArray()));
    }

    /** tif, tiff, png, jpg or bmp, from the file name or else the content type; null for anything else. */
    static String extension(String filename, String contentType) {
        String ext = null;
        if (filename != null && filename.lastIndexOf('.') >= 0) {
            ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).trim();
        } else if (contentType != null) {
            try {
                String base = new ContentType(contentType).getBaseType().toLowerCase(Locale.ROOT);
                switch (base) {
                    case "image/tiff":
                        ext = "tiff";
                        break;
                    case "image/png":
                        ext = "png";
                        break;
                    case "image/jpeg":
                        ext = "jpg";
                        break;
                    case "image/bmp":
                    case "image/x-ms-bmp":
                        ext = "bmp";
                        break;
                    default:
                        ext = null;
                }
            } catch (Exception e) {
                ext = null;
            }
        }
        if ("jpeg".equals(ext)) {
            ext = "jpg";
        }
        for (String t : IMAGE_TYPES) {
            if (t.equals(ext)) {
                return ext;
            }
        }
        return null;
    }
}
