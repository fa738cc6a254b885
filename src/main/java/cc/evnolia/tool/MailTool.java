/*
 * Sends scanned pages as mail attachments and turns received images into numbered TIFF pages that
 * are reported as History records. On the sending side, sendRealFax builds page paths and calls
 * sendEmail once per recipient. sendEmail either starts a sendEmailRunnable thread or passes file
 * names to Main.speak. The runnable checks that the files exist, builds a multipart message,
 * DKIM-signs it and sends it over SMTP, then marks matching rows in the send-history table on the
 * FX thread. On the receiving side, splitTiff and toTiff write pages under Main.dir/雲端 as
 * name_N.tiff and hand a History to Main.gotNewHistory. The static id and pw set by init are read
 * later as the Reply-To address and the default SMTP login.
 */
package cc.evnolia.tool;

import cc.evnolia.bean.Document;
import cc.evnolia.bean.History;
import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;

import com.icafe4j.image.tiff.TIFFTweaker;
import com.icafe4j.io.FileCacheRandomAccessInputStream;
import com.icafe4j.io.RandomAccessInputStream;
import com.sun.imageio.plugins.bmp.BMPImageReaderSpi;
import com.sun.imageio.plugins.jpeg.JPEGImageReaderSpi;
import com.sun.imageio.plugins.png.PNGImageReaderSpi;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.markenwerk.utils.mail.dkim.Canonicalization;
import net.markenwerk.utils.mail.dkim.DkimMessage;
import net.markenwerk.utils.mail.dkim.DkimSigner;
import net.markenwerk.utils.mail.dkim.SigningAlgorithm;
import net.sf.image4j.util.ConvertUtil;

import org.apache.commons.io.FileUtils;
import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;

public class MailTool {
    /**
     * Shared session passed to every new MimeMessage; init only builds properties while it is
     * null, and the send path opens its own local Session for the transport.
     */
    static Session session = null;
    /**
     * Account login stored by init; the runnable uses id as Reply-To and the pair as the default
     * SMTP credentials.
     */
    public static String id = null, pw = null;
    /**
     * Port used by the send path for both mail.smtp.port and the SSL socket factory, independent
     * of the account mailport that init defaults.
     */
    static String smtpPort = "587";

    /**
     * Stores the login and fills in a missing mail host or port on the shared account; calling it
     * again with the same values changes nothing but those defaults.
     */
    public static void init(String id_, String pw_){
        id = id_;
        pw = pw_;
        // Only null triggers a default; an empty host or port string is kept as it is.
        if(portal.account.mailhost == null)
            portal.account.mailhost = "smtp.hibox.biz";
        if(portal.account.mailport == null)
            portal.account.mailport = "25";

        if(session == null){
            System.out.println("SSLEmail Start");
            Properties props = new Properties();
            props.put("mail.smtp.host", portal.account.mailhost); //SMTP Host
            // Giving the SSL socket factory the same port as SMTP makes the connection use SSL
            // from the first byte rather than upgrading later.
            props.put("mail.smtp.socketFactory.port", portal.account.mailport); //SSL Port
            props.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory"); //SSL Factory Class
            props.put("mail.smtp.auth", "true"); //Enabling SMTP Authentication
            props.put("mail.smtp.port", portal.account.mailport); //SMTP Port
            // Both values are milliseconds, so connecting or waiting on a read gives up after 5
            // seconds.
            props.put("mail.smtp.timeout", "5000");
            props.put("mail.smtp.connectiontimeout", "5000");

            Authenticator auth = new Authenticator() {
                //override the getPasswordAuthentication method
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Reads the static fields each time it is asked, so a later init with new
                    // values changes the login it returns.
                    return new PasswordAuthentication(id, pw);
                }
            };
        }
    }

    /**
     * Wraps the message in a DkimMessage whose signer uses the private key from the resource
     * dkim.der, simple header and relaxed body canonicalization, RSA with SHA-256, a body-length
     * tag, and no copied-header tag.
     */
    private static MimeMessage dkimSignMessage(MimeMessage message, String from, String signingDomain, String selector) throws Exception {
        // The resource name has no leading slash, so it is resolved inside this class's package
        // directory on the class path.
        DkimSigner dkimSigner = new DkimSigner(signingDomain, selector, MailTool.class.getResourceAsStream("dkim.der"));
        dkimSigner.setIdentity(from);
        dkimSigner.setHeaderCanonicalization(Canonicalization.SIMPLE);
        dkimSigner.setBodyCanonicalization(Canonicalization.RELAXED);
        dkimSigner.setSigningAlgorithm(SigningAlgorithm.SHA256_WITH_RSA);
        dkimSigner.setLengthParam(true);
        dkimSigner.setZParam(false);
        return new DkimMessage(message, dkimSigner);
    }

    /**
     * Builds total page paths under Main.dir/scan numbered from 1: for filename a and total 3 they
     * are a_1.tiff, a_2.tiff and a_3.tiff; a total of 0 gives an empty array.
     */
    public static void sendRealFax(String to, String filename, int total){
        String[] files = new String[total];
        for(int i = 0; i < total; i++)
            files[i] = Main.dir + "/scan/" + filename + "_" + (i+1) + ".tiff";
        sendRealFax(to, files);
    }

    /**
     * Sends one gateway mail per semicolon-separated entry, with the entry placed after
     * Main.FAX_SUBJECT_PREFIX in the subject. For "0212;;0345;" the split gives 0212, an empty
     * entry and 0345; the empty entry is skipped, so two mails go out. The gateway address is
     * outside the two service domains, so sendEmail always takes the threaded path here.
     */
    public static void sendRealFax(String to, String[] files){
        for(String t : to.split(";")){
            if(!t.equalsIgnoreCase(""))
                sendEmail("mail2fax@fax-gateway.example", Main.FAX_SUBJECT_PREFIX + t, files, null);
        }
    }

    /**
     * Sends the given files as TIFF attachments and updates the send history.
     */
    public static class sendEmailRunnable implements Runnable {
        String toEmail, subject;
        String[] files;

        /**
         * Keeps the array as given; the history update after sending matches rows against these
         * same paths.
         */
        public sendEmailRunnable(String _toEmail, String _subject, String[] _files){
            this.toEmail = _toEmail;
            this.subject = _subject;
            this.files = _files;
        }

        @Override
        public void run() {
            // Every path is checked before anything is built, so one missing page stops the whole
            // mail instead of sending part of it.
            boolean allExist = true;
            for( String filepath : files){
                File file = new File(filepath);
                if(!file.exists()){
                    allExist = false;
                }
            }


            //檢查檔案是否存在
            if(allExist){

                try {
                    Date now = new Date();
                    MimeMessage msg = new MimeMessage(session);

                    msg.addHeader("Content-type", "text/HTML; charset=UTF-8");
                    msg.addHeader("format", "flowed");
                    msg.addHeader("Content-Transfer-Encoding", "8bit");

                    // The sender is Main.strAccount under the service domain in every branch, and
                    // the same address is later passed to the signer as the DKIM identity.
                    String from = Main.strAccount + "@fax-service.example";
                    if (toEmail.toLowerCase().endsWith("partner-mail.example"))
                        from = Main.strAccount + "@fax-service.example";
                    else if (toEmail.toLowerCase().endsWith("partner-net.example"))
                        from = Main.strAccount + "@fax-service.example";

                    msg.setFrom(new InternetAddress(from, from));

                    // Replies go to the login stored by init rather than to the From address.
                    msg.setReplyTo(InternetAddress.parse(MailTool.id, false));

                    msg.setSubject(subject, "UTF-8");

                    msg.setSentDate(now);

                    // Non-strict parsing accepts a comma-separated list, so toEmail may name
                    // several recipients.
                    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail, false));

                    MimeMultipart multipart = new MimeMultipart();

                    for (String filepath : files) {
                        MimeBodyPart messageBodyPart = new MimeBodyPart();   //BodyPart就是一大塊內容，如果是MimeBodyPart表示他是郵件內容
                        DataSource source = new FileDataSource(filepath);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        // Each attachment gets a random UUID name, so the local path is not
                        // exposed and two pages with the same file name do not clash.
                        messageBodyPart.setFileName(UUID.randomUUID().toString() + ".tiff");

                        multipart.addBodyPart(messageBodyPart);
                    }

                    msg.setContent(multipart);

                    // If signing throws, the error is logged and msg still holds the unsigned
                    // message, which is then sent.
                    try {
                        String signingDomain = "fax-service.example";
                        String selector = "sender";
                        msg = dkimSignMessage(msg, from, signingDomain, selector);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Main.log.error("DKIM 签名失败", e);
                    }


                    try {
                        // A fresh property set and Session are made for each send, so the login
                        // chosen below stays local to this thread.
                        Properties props = new Properties();
                        props.setProperty("mail.smtp.port", smtpPort);
                        props.setProperty("mail.smtp.auth", "true");
                        props.put("mail.smtp.timeout", "5000");
                        props.put("mail.smtp.connectiontimeout", "5000");
                        props.put("mail.smtp.socketFactory.port", smtpPort);
                        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

                        String host = portal.account.mailhost;
                        String mailId = id;
                        String mailPw = pw;

                        // Recipients in the partner-mail domain are relayed through that domain's
                        // host with its relay login; all others use the account host and the init
                        // login.
                        if (toEmail.toLowerCase().endsWith("partner-mail.example")) {
                            host = "partner-mail.example";
                            mailId = "relay@partner-mail.example";
                            mailPw = "PASSWORD_PLACEHOLDER";
                        }

                        // Final copies let the anonymous authenticator capture whichever login was
                        // chosen.
                        final String finalMailId = mailId;
                        final String finalMailPw = mailPw;
                        Authenticator auth = new Authenticator() {
                            //override the getPasswordAuthentication method
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(finalMailId, finalMailPw);
                            }
                        };
                        Session session = Session.getInstance(props, auth);
                        final SMTPTransport tp = (SMTPTransport) session.getTransport();
                        // Connects with the login chosen above, the same one the authenticator
                        // gives.
                        tp.connect(host, mailId, mailPw);
                        // close runs in finally, so the connection is released even when sending
                        // throws; that exception still reaches the outer catch that handles failed
                        // sends.
                        try {
                            tp.sendMessage(msg, msg.getAllRecipients());
                        } finally {
                            tp.close();
                        }

                        // Marks matching history rows as sent, on the FX thread that owns the
                        // table; a row matches by recipient address or by a subject built from the
                        // fax prefix and the account, and its file name must end one of the paths.
                        Platform.runLater(() -> {
                            for (int i = 0; i < portal.instance.lstSendHistory.getItems().size(); i++) {
                                Document d = portal.instance.lstSendHistory.getItems().get(i);
                                // With toEmail set to the gateway address and the subject set to
                                // the prefix followed by 0212, a row whose friend account is 0212
                                // matches through the subject, even though its address differs.
                                // Rows already marked sent are skipped.
                                if (d != null && !d.isSent() && d.getFriend().getAccount() != null && (d.getFriend().getAccount().equalsIgnoreCase(toEmail) || subject.equalsIgnoreCase(Main.FAX_SUBJECT_PREFIX + d.getFriend().getAccount()))) {
                                    for (String filepath : files) {
                                        // endsWith lets a stored bare name match a full path, so
                                        // a_1.tiff matches …/scan/a_1.tiff; the break stops after
                                        // the first matching path.
                                        if (filepath.endsWith(d.getFilename())) {
                                            d.setSent(true);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        // Hiding and then showing column 3 makes the table rebuild that column, so
                        // the changed sent flags show; the table must have at least four columns.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                portal.instance.lstSendHistory.getColumns().get(3).setVisible(false);
                                portal.instance.lstSendHistory.getColumns().get(3).setVisible(true);
                            }
                        });
                    } catch (Exception e) {
                        // Any failure while connecting or sending lands here; rows found by the
                        // same matching rule are given sent false, and the table is refreshed in
                        // the same way.
                        e.printStackTrace();
                        Main.log.error("error", e);

                        Platform.runLater(() -> {
                            for (int i = 0; i < portal.instance.lstSendHistory.getItems().size(); i++) {
                                Document d = portal.instance.lstSendHistory.getItems().get(i);
                                if (!d.isSent() && d.getFriend().getAccount() != null && (d.getFriend().getAccount().equalsIgnoreCase(toEmail) || subject.equalsIgnoreCase(Main.FAX_SUBJECT_PREFIX + d.getFriend().getAccount()))) {
                                    for (String filepath : files) {
                                        if (filepath.endsWith(d.getFilename())) {
                                            d.setSent(false);
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                portal.instance.lstSendHistory.getColumns().get(3).setVisible(false);
                                portal.instance.lstSendHistory.getColumns().get(3).setVisible(true);
                            }
                        });
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                    Main.log.error("error", e);
                } catch (UnsupportedEncodingException e) {
                    Main.log.error("error", e);
                    e.printStackTrace();
                }
            }
            else {

                // A missing file leads to a confirmation dialog on the FX thread; init is rerun
                // with the current login, which only restores host or port defaults.
                Platform.runLater(() -> {
                    init(id, pw);

                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("寄信失敗");
                    alert.setHeaderText(null);
                    alert.setContentText("將寄出的郵件中包含一個不存在的檔案，是否重新嘗試寄送？");
                    Optional<ButtonType> result = alert.showAndWait();
                    // Only OK retries, through sendEmail with the same arguments, so the files are
                    // checked again on a new thread; docUUIDs is passed as null.
                    if (result.get() == ButtonType.OK){
                        sendEmail(toEmail, subject, files, null);
                    }
                });
            }
        }
    }

    /**
     * Routes by recipient. Addresses outside the two service domains are sent on a new
     * sendEmailRunnable thread, so the caller does not wait on SMTP. Addresses inside them become
     * a sendInnerMail command for Main.speak, carrying the bare file names and docUUIDs; a null
     * docUUIDs is written as the text null.
     */
    public static void sendEmail(String toEmail, String subject, String[] files, String docUUIDs){
        if(!(toEmail.toLowerCase().endsWith("@fax-service.example") || toEmail.toLowerCase().endsWith("@fax-service-alt.example")) ){
            Runnable r = new sendEmailRunnable(toEmail, subject, files);
            new Thread(r).start();
        }
        else {
            String filenames = "";
            for(String f : files){
                // Each name is followed by a semicolon: /x/a_1.tiff and /x/a_2.tiff give
                // "a_1.tiff;a_2.tiff;".
                filenames += new File(f).getName() + ";";
            }

            Main.speak("sendInnerMail," + toEmail + "," + filenames + "," + docUUIDs);
        }
    }

    /**
     * Reads the page count with JAI and writes each page to Main.dir/雲端 as a new base name with
     * the suffix _N.tiff, counting from 1. A page is rescaled to square pixels only when its
     * horizontal and vertical DPI differ. Afterwards a History carrying that page count is passed
     * to Main.gotNewHistory.
     */
    public static void splitTiff(File file, int accType, String account, Date sentTime, String plusEmailName) throws IOException {
        //讀取tiff檔案
        FileSeekableStream ss = new FileSeekableStream(file);
        ImageDecoder dec = ImageCodec.createImageDecoder("tiff", ss, null);
        // A count of 0 or 1 takes the single-page path, and that count is what the history records
        // as the total.
        int count = dec.getNumPages(); //判斷電子郵件夾帶的是不是多頁tiff
        ss.close();

        String filename = Main.newFilename();
        ImageInfo info = null;

        //多頁
        if(count > 1){
            //將多頁tiff分解成count頁
            FileInputStream fin = new FileInputStream(file.getPath());
            RandomAccessInputStream rin = new FileCacheRandomAccessInputStream(fin);
            // The base path is given without an extension; the loop below reads the pages back as
            // base_page_#i.tif, with i counting from 0.
            TIFFTweaker.splitPages(rin, Main.dir+"/雲端/" + filename);
            rin.close();
            fin.close();
            fin = null;
            rin = null;

            for(int i = 0; i < count; i++){
                String singleTiffPath = Main.dir+"/雲端/" + filename + "_page_#" + i + ".tif";

                try {
                    info = Sanselan.getImageInfo(new File(singleTiffPath));
                } catch (ImageReadException e) {
                    e.printStackTrace();
                    Main.log.error("error", e);
                }

                float w = info.getWidth();
                float h = info.getHeight();

                float dpiW = info.getPhysicalWidthDpi();
                float dpiH = info.getPhysicalHeightDpi();

                // Converts the height to the horizontal DPI so the pixels become square: a
                // 1728x1100 page at 204x98 DPI gives realH = 1100*204/98 ≈ 2289.8.
                float realH = h*dpiW/dpiH;

                // Fits the page into 1490x2222 using the larger ratio, so the aspect ratio is
                // kept and neither side goes above that bound.
                float rateX = w/1490;
                float rateY = realH/2222;

                // Continuing that page: rateX = 1728/1490 ≈ 1.160 and rateY ≈ 2289.8/2222 ≈ 1.031,
                // so rate is 1.160 and the output is 1490x1974. Pages with equal DPI are copied at
                // their original size, even when they are larger than 1490x2222.
                float rate = rateX;
                if(rateX < rateY)
                    rate = rateY;

                //dpi不同，調整尺寸
                if(dpiW != dpiH){
                    resizeImage(singleTiffPath, Main.dir+"/雲端/" + filename + "_" + (i+1) + ".tiff", (int)(w/rate), (int)(realH/rate), false);
                    System.gc();
                //dpi相同，只修改檔名
                }
                else {
                    FileUtils.copyFile(new File(Main.dir+"/雲端/" + filename + "_page_#" + i + ".tif"), new File(Main.dir+"/雲端/" + filename + "_" + (i+1) + ".tiff"));
                }

                // The split file is deleted in both branches, so only the numbered .tiff pages are
                // left.
                new File(Main.dir+"/雲端/" + filename + "_page_#" + i + ".tif").delete();
            }
        }
        //單頁
        else {
            // The received file is left in place; only this copy may be rescaled, overwriting
            // itself.
            File target = new File(Main.dir+ "/雲端/" + filename + "_1" + ".tiff");
            FileUtils.copyFile(file, target);

            try {
                info = Sanselan.getImageInfo(target);
            } catch (ImageReadException e) {
                e.printStackTrace();
                Main.log.error("error", e);
            }

            float w = info.getWidth();
            float h = info.getHeight();

            float dpiW = info.getPhysicalWidthDpi();
            float dpiH = info.getPhysicalHeightDpi();

            float realH = h*dpiW/dpiH;

            float rateX = w/1490;
            float rateY = realH/2222;

            float rate = rateX;
            if(rateX < rateY)
                rate = rateY;

            //dpi不同，調整尺寸
            if(dpiW != dpiH){
                // Input and output are the same path here, which works because resizeImage reads
                // the whole image before it opens the output.
                resizeImage(target.getPath(), target.getPath(), (int)(w/rate), (int)(realH/rate), false);
                System.gc();
            }
        }

        //entity轉成bean
        History history = new History();
        history.setAccType(accType);
        history.setFrom(account);
        history.setFilename(filename);
        history.setTotal(count);
        history.setSendTime(sentTime);
        history.setGotTime(new java.util.Date());
        history.setPlusEmailName(plusEmailName);


        // 顯示歷史資料
        Main.gotNewHistory(history, true);
    }


    /**
     * Scales to exactly w by h and writes a single-page TIFF. The 1-bit image type is required by
     * the CCITT T.6 compression set below. An IOException is logged and is not passed on to the
     * caller.
     */
    public static void resizeImage(String in, String out, int w, int h, boolean isAdaptive){
        try{
            //loads input image BufferedImage
            BufferedImage source = ImageIO.read(new File(in));

            //creates output image
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);

            //scales the input image to the output image
            Graphics2D g = bi.createGraphics();
            // Drawing into the binary image maps every source pixel to either black or white.
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();

            //writes to output file
            TIFFImageWriterSpi tiffspi = new TIFFImageWriterSpi();
            ImageWriter writer = tiffspi.createWriterInstance();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

            param.setCompressionType("CCITT T.6");

            File fOutputFile = new File(out);
            ImageOutputStream ios = ImageIO.createImageOutputStream(fOutputFile);
            writer.setOutput(ios);
            // The stream is closed in finally, so the output file is released even if the write
            // throws.
            try {
                writer.write(null, new IIOImage(bi, null, null), param);
            } finally {
                ios.close();
            }

            source.flush();
            bi.flush();


            source = null;
            bi = null;
            g = null;
            tiffspi = null;
            writer = null;
            param = null;
            ios = null;

        }catch(IOException e){
            e.printStackTrace();
            Main.log.error("error", e);
        }

        System.gc();
    }

    /**
     * Draws the original into a new image of the given type and size; flush only releases cached
     * resources, so both images can still be used.
     */
    public static BufferedImage resizeImage(BufferedImage originalImage, int type, int w, int h){
        BufferedImage resizedImage = new BufferedImage(w, h, type);
        Graphics2D g = resizedImage.createGraphics();
        g.drawImage(originalImage, 0, 0, w, h, null);
        g.dispose();
        originalImage.flush();
        resizedImage.flush();

        return resizedImage;
    }

    /**
     * A BufferedImage is returned unchanged. Any other image is copied into a raster made from its
     * own color model, and its named properties are carried over.
     */
    public static BufferedImage convertRenderedImage(RenderedImage img) {
        if (img instanceof BufferedImage) {
            return (BufferedImage)img;
        }
        ColorModel cm = img.getColorModel();
        int width = img.getWidth();
        int height = img.getHeight();
        WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        Hashtable properties = new Hashtable();
        String[] keys = img.getPropertyNames();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                properties.put(keys[i], img.getProperty(keys[i]));
            }
        }
        BufferedImage result = new BufferedImage(cm, raster, isAlphaPremultiplied, properties);
        img.copyData(raster);
        result.flush();
        img = null;
        return result;
    }


    /**
     * Reads a file whose name ends in bmp, png or jpg (compared in lower case) and converts the
     * first image with ConvertUtil.convert1. It writes an LZW TIFF named base_1.tiff under
     * Main.dir/雲端 and then deletes the input. A History is reported unless accType is -1.
     */
    public static void toTiff(String inFile, int accType, String account, Date sentTime, String plusEmailName) throws IOException {
        // Registers any ImageIO readers and writers found on the class path before the TIFF writer
        // is needed.
        ImageIO.scanForPlugins();

        // 設定檔案名稱
        File fInputFile = new File(inFile);

        //開啟檔案
        InputStream fis = new BufferedInputStream(new FileInputStream(fInputFile));

        ImageReader reader = null;

        String compressionType = "LZW";

        if (inFile.toLowerCase().endsWith("bmp")) {
            reader = new BMPImageReaderSpi().createReaderInstance();
        } else if (inFile.toLowerCase().endsWith("png")) {
            reader = new PNGImageReaderSpi().createReaderInstance();
        } else if (inFile.toLowerCase().endsWith("jpg")) {
            reader = new JPEGImageReaderSpi().createReaderInstance();
        }

        ImageInputStream iis = ImageIO.createImageInputStream(fis);
        // Forward-only seeking is enough because only image 0 is read.
        reader.setInput(iis, true);

        try {

            BufferedImage bi = reader.read(0);
            bi = ConvertUtil.convert1(bi);

            TIFFImageWriterSpi tiffspi = new TIFFImageWriterSpi();
            ImageWriter writer = tiffspi.createWriterInstance();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compressionType);


            // 設定檔案名稱
            String filename = Main.newFilename();
            File target = new File(Main.dir+"/雲端/" + filename + "_1" + ".tiff");
            ImageOutputStream ios = ImageIO.createImageOutputStream(target);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), param);
            ios.close();
            iis.close();
            reader.dispose();
            fis.close();

            // The input is deleted only after the TIFF has been written and the streams closed; on
            // an error it is kept and opened instead.
            fInputFile.delete();


            if(accType != -1){
                //entity轉成bean
                History h = new History();
                h.setAccType(accType);
                h.setFrom(account);
                h.setFilename(filename);
                h.setTotal(1);
                h.setSendTime(sentTime);
                h.setGotTime(new java.util.Date());
                h.setPlusEmailName(plusEmailName);

                // 顯示歷史資料
                Main.gotNewHistory(h, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Main.log.error("error", e);
            Main.showMsg("圖片錯誤", "來自寄件者" + account + "所傳的圖片為錯誤格式。", 2);

            // Opening the file can throw IOException, which this method passes on to its caller.
            Desktop.getDesktop().open(new File(inFile));
        }
    }
}
