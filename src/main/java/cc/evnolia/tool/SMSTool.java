package cc.evnolia.tool;

import cc.evnolia.controller.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends a text message through the SMS gateway whose address the server gives
 * (Main.serverSetting.getSmsUrl()).
 */
public class SMSTool {

    /**
     * Posts one message to one phone number (form fields tel and message, UTF-8) and returns
     * whether the gateway took it. Points are charged by the caller, not here.
     */
    public static boolean SendSMS(String tel, String message) {
        // Without a gateway address there is nowhere to post, so this is logged and reported as
        // not taken, the same as a failed send.
        if (Main.serverSetting == null || Main.serverSetting.getSmsUrl() == null || Main.serverSetting.getSmsUrl().isEmpty()) {
            Main.log.error("error:", new IllegalStateException("no SMS gateway address yet"));
            return false;
        }
        HttpURLConnection conn = null;
        try {
            // A null number or message goes out as an empty field. Both are URL-encoded so an & or
            // = in the message cannot split the form.
            String body = "tel=" + URLEncoder.encode(tel == null ? "" : tel, StandardCharsets.UTF_8)
                    + "&message=" + URLEncoder.encode(message == null ? "" : message, StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(Main.serverSetting.getSmsUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is the UTF-8 byte count, not the string length; non-ASCII text takes more
            // bytes than characters.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }

            int code = conn.getResponseCode();
            // The body is read and closed though unused. getErrorStream may return null when there
            // is no body, hence the check.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                in.readAllBytes();
                in.close();
            }
            // Only a 2xx status counts as taken. Any other status is logged with the number it was
            // for.
            if (code / 100 != 2) {
                Main.log.error("error:", new IOException("SMS gateway answered " + code + " for " + tel));
                return false;
            }
            return true;
        } catch (Exception e) {
            Main.log.error("error:", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
