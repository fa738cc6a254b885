// Stand-in for the scanner driver binding (the TWAIN source manager the program's Scanner drives): one sheet-feeder source that feeds the image files of a folder, one page per file.
package stubs.twain;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.imageio.ImageIO;

/**
 * The only source, {@link #SOURCE_NAME}, feeds the image files (png, jpg, jpeg, tif, tiff, bmp)
 * of the feed folder, sorted by name: system property {@code stub.scanFeed}, default
 * {@code <stub.data or "stub-data">/scanfeed}. Each acquired page comes from the next file, which
 * then moves to the folder's {@code done} subfolder, as paper leaves a sheet feeder. The page is
 * rendered at the resolution and on the layout (paper size) it was given, the sheet scaled to fit
 * and centred at the top, in the pixel type asked for. Feeding a page takes
 * {@code stub.scanDelay} milliseconds (default 300), during which DisableSource, CloseSource and
 * BreakModalLoop stop it. With the feeder disabled (flatbed) one page is fed per enable.
 * Methods may be called from any thread.
 */
public class Twain {

    public static final String SOURCE_NAME = "Stand-in Sheet Feeder";
    /** Pixel types (TWAIN's ICAP_PIXELTYPE values). */
    public static final int TWPT_BW = 0;
    public static final int TWPT_GRAY = 1;
    public static final int TWPT_RGB = 2;
    static final List<String> IMAGE_TYPES = Arrays.asList("png", "jpg", "jpeg", "tif", "tiff", "bmp");
    /** Page size of the source when no layout is set: A4, in inches. */
    static final double DEFAULT_WIDTH = 210 / 25.4;
    static final double DEFAULT_HEIGHT = 297 / 25.4;

    private final Object lock = new Object();
    private boolean open;
    private boolean enabled;
    private boolean breakRequested;
    private int fedSinceEnable;

    private double dpi;
    private int pixelType;
    private double[] layout;
    private boolean feederEnabled;
    private int threshold;
    private boolean autoBright;
    private boolean autoContrast;
    private boolean autoDeskew;
    private boolean autoCrop;

    public Twain() {
        resetOptions();
    }

    /** The folder pages are fed from. */
    public static File feedFolder() {
        String feed = System.getProperty("stub.scanFeed");
        if (feed != null && !feed.isEmpty()) {
            return new File(feed);
        }
        return new File(System.getProperty("stub.data", "stub-data"), "scanfeed");
    }

    private void resetOptions() {
        dpi = 200;
        pixelType = TWPT_BW;
        layout = null;
        feederEnabled = true;
        threshold = 128;
        autoBright = false;
        autoContrast = false;
        autoDeskew = false;
        autoCrop = false;
    }

    // ---- sources ----

    public String[] TWAIN_GetSourceList() {
        return new String[]{SOURCE_NAME};
    }

    public String TWAIN_GetDefaultSourceName() {
        return SOURCE_NAME;
    }

    /** Opens the named source with its default options; false for an unknown name. */
    public boolean TWAIN_OpenSource(String name) {
        if (name == null || !name.trim().equals(SOURCE_NAME)) {
            return false;
        }
        synchronized (lock) {
            open = true;
            enabled = false;
            breakRequested = false;
            fedSinceEnable = 0;
            resetOptions();
        }
        feedFolder().mkdirs();
        return true;
    }


    // ---- capabilities (only while the source is open and not enabled) ----

    public boolean TWAIN_SetCurrentResolution(double dpi) {
        if (dpi < 50 || dpi > 1200) {
            return false;
        }
        synchronized (lock) {
            if (!open || enabled) {
                return false;
            }
            this.dpi = dpi;
            return true;
        }
    }


    public boolean TWAIN_SetCurrentPixelType(int type) {
        if (type != TWPT_BW && type != TWPT_GRAY && type != TWPT_RGB) {
            return false;
        }
        synchronized (lock) {
            if (!open || enabled) {
                return false;
            }
            pixelType = type;
            return true;
        }
    }

    /** The scan area in inches from the top left corner of the sheet. */
    public boolean TWAIN_SetImageLayout(double left, double top, double right, double bottom) {
        if (left < 0 || top < 0 || right <= left || bottom <= top || right > 20 || bottom > 40) {
            return false;
        }
        synchronized (lock) {
            if (!open || enabled) {
                return false;
            }
            layout = new double[]{left, top, right, bottom};
            return true;
        }
    }

    public boolean TWAIN_SetFeederEnabled(boolean on) {
        synchronized (lock) {
            if (!open || enabled) {
                return false;
            }
            feederEnabled = on;
            return true;
        }
    }

    /** Black/white threshold 0..255 for TWPT_BW. */
    public boolean TWAIN_SetThreshold(int value) {
        if (value < 0 || value > 255) {
            return false;
        }
        synchronized (lock) {
            if (!open || enabled) {
                return false;
            }
            threshold = value;
            return true;
        }
    }

    /**
     * The auto bright, contrast and deskew flags are only stored here. Render never reads them, so
     * pages come out unchanged. A TWAIN source that accepts these capabilities adjusts the image
     * it delivers.
     */
    public boolean TWAIN_SetAutoBright(boolean on) {
        synchronized (lock) {
            autoBright = on;
            return open;
        }
    }

    public boolean TWAIN_SetAutoContrast(boolean on) {
        synchronized (lock) {
            autoContrast = on;
            return open;
        }
    }

    public boolean TWAIN_SetAutoDeskew(boolean on) {
        synchronized (lock) {
            autoDeskew = on;
            return open;
        }
    }

    /** With auto crop the page is the sheet itself, without the blank rest of the scan area. */
    public boolean TWAIN_SetAutoCrop(boolean on) {
        synchronized (lock) {
            autoCrop = on;
            return open;
        }
    }


    /** Whether paper is in the feeder: the feed folder holds an image file. */
    public boolean TWAIN_IsFeederLoaded() {
        return nextSheet() != null;
    }

    // ---- transfer ----

    /** Enables the open source for acquiring; showUI is ignored (the stand-in has no scan window). */
    public boolean TWAIN_EnableSource(boolean showUI) {
        synchronized (lock) {
            if (!open) {
                return false;
            }
            enabled = true;
            breakRequested = false;
            fedSinceEnable = 0;
            return true;
        }
    }

    /**
     * The source's own settings window: here a message naming the feed folder and how many sheets
     * are in it (when the JavaFX toolkit runs).
     */
    public boolean TWAIN_EnableSourceUIOnly() {
        synchronized (lock) {
            if (!open) {
                return false;
            }
        }
        String text = SOURCE_NAME + "\n送紙匣: " + feedFolder().getAbsolutePath() + "\n待掃描: " + sheets().size() + " 張";
        try {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(SOURCE_NAME);
                alert.setHeaderText(null);
                alert.setContentText(text);
                alert.show();
            });
        } catch (IllegalStateException e) {
            System.out.println(text);
        }
        return true;
    }

    /**
     * Feeds the next sheet and returns its page, or null when the feeder is empty, the source is
     * not enabled, or the transfer was stopped.
     */
    public BufferedImage TWAIN_AcquireNative() {
        long delay = Long.getLong("stub.scanDelay", 300);
        double pageDpi;
        int type;
        double[] area;
        int level;
        boolean crop;
        synchronized (lock) {
            if (!enabled || breakRequested || (!feederEnabled && fedSinceEnable > 0)) {
                return null;
            }
            long end = System.currentTimeMillis() + delay;
            long left;
            while (enabled && !breakRequested && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (!enabled || breakRequested) {
                return null;
            }
            pageDpi = dpi;
            type = pixelType;
            area = layout;
            level = threshold;
            crop = autoCrop;
        }
        File sheet;
        while ((sheet = nextSheet()) != null) {
            BufferedImage image = null;
            try {
                image = ImageIO.read(sheet);
            } catch (IOException e) {
                System.err.println("Scanner stand-in: cannot read " + sheet + ": " + e);
            }
            done(sheet);
            if (image == null) {
                System.err.println("Scanner stand-in: " + sheet.getName() + " is no image, skipped");
                continue;
            }
            synchronized (lock) {
                fedSinceEnable++;
            }
            return render(image, pageDpi, type, area, level, crop);
        }
        return null;
    }

    public void TWAIN_DisableSource() {
        synchronized (lock) {
            enabled = false;
            lock.notifyAll();
        }
    }

    public void TWAIN_CloseSource() {
        synchronized (lock) {
            enabled = false;
            open = false;
            lock.notifyAll();
        }
    }

    /** Ends the transfer loop: the acquire in progress, and further ones until the next enable, return null. */
    public void TWAIN_BreakModalLoop() {
        synchronized (lock) {
            breakRequested = true;
            lock.notifyAll();
        }
    }

    // ---- the feeder ----

    /** The image files in the feed folder, sorted by name. */
    static List<File> sheets() {
        List<File> list = new ArrayList<>();
        File[] files = feedFolder().listFiles();
        if (files == null) {
            return list;
        }
        for (File f : files) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            if (f.isFile() && dot > 0 && IMAGE_TYPES.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                list.add(f);
            }
        }
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    static File nextSheet() {
        List<File> list = sheets();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Moves a fed sheet to the done subfolder (or deletes it when it cannot be moved). */
    static void done(File sheet) {
        File doneDir = new File(sheet.getParentFile(), "done");
        doneDir.mkdirs();
        File target = new File(doneDir, sheet.getName());
        if (target.exists()) {
            target = new File(doneDir, System.currentTimeMillis() + "-" + sheet.getName());
        }
        try {
            Files.move(sheet.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            sheet.delete();
        }
    }

    /**
     * The sheet as scanned: the scan area at dpi, the sheet scaled to fit it (keeping its shape),
     * centred at the top on white; with crop the page is just the scaled sheet.
     */
    static BufferedImage render(BufferedImage sheet, double dpi, int type, double[] area, int threshold, boolean crop) {
        double wIn = area != null ? area[2] - area[0] : DEFAULT_WIDTH;
        double hIn = area != null ? area[3] - area[1] : DEFAULT_HEIGHT;
        int w = Math.max(1, (int) Math.round(wIn * dpi));
        int h = Math.max(1, (int) Math.round(hIn * dpi));
        double scale = Math.min((double) w / sheet.getWidth(), (double) h / sheet.getHeight());
        int sw = Math.max(1, (int) Math.round(sheet.getWidth() * scale));
        int sh = Math.max(1, (int) Math.round(sheet.getHeight() * scale));
        if (crop) {
            w = sw;
            h = sh;
        }
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(sheet, (w - sw) / 2, 0, sw, sh, Color.WHITE, null);
        g.dispose();
        if (type == TWPT_RGB) {
            return rgb;
        }
        if (type == TWPT_GRAY) {
            BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D gg = gray.createGraphics();
            gg.drawImage(rgb, 0, 0, null);
            gg.dispose();
            return gray;
        }
        BufferedImage bw = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        WritableRaster r = bw.getRaster();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            rgb.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int lum = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
                r.setSample(x, y, 0, lum >= threshold ? 1 : 0);
            }
        }
        return bw;
    }
}
