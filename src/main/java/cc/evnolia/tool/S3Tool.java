package cc.evnolia.tool;

import cc.evnolia.bean.ServerSetting;
import cc.evnolia.controller.Main;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object storage of the documents: every page and attachment lives in one bucket, under its own
 * file name as the object key. Endpoint, bucket and keys come from the server's setting
 * (Main.serverSetting), addressed path-style.
 */
public class S3Tool {

    /** Any region name does; the endpoint decides where requests go. */
    private static final String REGION = "us-east-1";

    private static AmazonS3 client;
    private static String clientKey;

    /** One lock per file name, so two downloads of the same file never share a part file. */
    private static final ConcurrentHashMap<String, Object> downloading = new ConcurrentHashMap<>();
    /** When (System.nanoTime) the last download of each file completed. */
    private static final ConcurrentHashMap<String, Long> finished = new ConcurrentHashMap<>();

    /**
     * Returns a client for the current server setting, building a new one when the setting
     * changed (it arrives with the init data). Null while no setting is known.
     */
    private static synchronized AmazonS3 client() {
        ServerSetting s = Main.serverSetting;
        if (s == null || s.getS3Endpoint() == null || s.getS3Endpoint().isEmpty()) {
            Main.log.error("error:", new IllegalStateException("no object storage setting yet"));
            return null;
        }
        // Endpoint and both keys together, so a change in any of them rebuilds the client on the
        // next call.
        String key = s.getS3Endpoint() + "|" + s.getS3AccessKey() + "|" + s.getS3SecretKey();
        if (client == null || !key.equals(clientKey)) {
            if (client != null) {
                client.shutdown();
            }
            // Connecting may take up to 10 s, a socket may sit idle up to 60 s, and a failed
            // request is retried at most twice.
            ClientConfiguration config = new ClientConfiguration()
                    .withConnectionTimeout(10000)
                    .withSocketTimeout(60000)
                    .withMaxErrorRetry(2);
            client = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s.getS3Endpoint(), REGION))
                    .withPathStyleAccessEnabled(true)
                    // plain PUT bodies: no aws-chunked encoding
                    .withChunkedEncodingDisabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(
                            new BasicAWSCredentials(nullToEmpty(s.getS3AccessKey()), nullToEmpty(s.getS3SecretKey()))))
                    .withClientConfiguration(config)
                    .build();
            clientKey = key;
        }
        return client;
    }

    private static String bucket() {
        // Relies on Main.serverSetting being set; callers reach it only after client() has
        // returned non-null.
        return Main.serverSetting.getS3Bucket();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Uploads a local file; its object key is the file's name. True when the object is stored.
     */
    public static boolean upload(String localPath) {
        File f = new File(localPath);
        if (!f.isFile()) {
            Main.log.error("error:", new IOException("no such file to upload: " + localPath));
            return false;
        }
        try {
            AmazonS3 s3 = client();
            if (s3 == null) {
                return false;
            }
            // An existing object with the same name is replaced.
            s3.putObject(bucket(), f.getName(), f);
            return true;
        } catch (Exception e) {
            Main.log.error("error:", e);
            return false;
        }
    }

    /**
     * Downloads an object into the cloud folder (Main.dir/雲端/filename) and returns when it is
     * complete. The bytes go to "filename_" first, which is renamed once the whole object is
     * there, so a file under the real name is always complete and an existing copy is replaced
     * only by a whole new one. A download of the same file that another thread is running is
     * waited for and counts for this call too. gotTime, when given, becomes the file's
     * modification time.
     */
    public static void download(String filename, Date gotTime) {
        // Null or empty names return at once, without logging.
        if (filename == null || filename.isEmpty()) {
            return;
        }
        File folder = new File(Main.dir + "/雲端");
        File target = new File(folder, filename);
        File part = new File(folder, filename + "_");

        long asked = System.nanoTime();
        // Entries are never removed, so every call for one name gets the same lock object.
        Object lock = downloading.computeIfAbsent(filename, k -> new Object());
        synchronized (lock) {
            try {
                Long done = finished.get(filename);
                // A download that finished after this call began, for instance while it waited for
                // the lock, already fetched a current copy. The nanoTime values are compared by
                // their difference, which stays right across overflow. A target deleted since then
                // is fetched again.
                if (done != null && done - asked >= 0 && target.exists()) {
                    return;
                }
                AmazonS3 s3 = client();
                if (s3 == null) {
                    return;
                }
                folder.mkdirs();
                ObjectMetadata meta = s3.getObject(new GetObjectRequest(bucket(), filename), part);
                // Null counts as failure: the catch deletes the part file and leaves the target as
                // it was.
                if (meta == null) {
                    throw new IOException("download of " + filename + " did not complete");
                }
                // Throws when the file system cannot move atomically; the catch then logs it and
                // drops the part file.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                if (gotTime != null) {
                    target.setLastModified(gotTime.getTime());
                }
                // Recorded only after the rename, so a failed download makes the waiting calls try
                // again.
                finished.put(filename, System.nanoTime());
            } catch (Exception e) {
                Main.log.error("error:", e);
                part.delete();
            }
        }
    }

    /** True when the bucket holds an object of that name. */
    public static boolean isExist(String filename) {
        try {
            AmazonS3 s3 = client();
            if (s3 == null) {
                return false;
            }
            return s3.doesObjectExist(bucket(), filename);
        } catch (Exception e) {
            Main.log.error("error:", e);
            return false;
        }
    }

    /** Runs download(filename, gotTime), for callers that want it on a thread of their own. */
    public static class downloadRunnabler implements Runnable {

        private final String filename;
        private final Date gotTime;

        public downloadRunnabler(String filename, Date gotTime) {
            this.filename = filename;
            this.gotTime = gotTime;
        }

        @Override
        public void run() {
            download(filename, gotTime);
        }
    }
}
