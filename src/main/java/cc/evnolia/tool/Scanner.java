package cc.evnolia.tool;

import cc.evnolia.bean.Setting;
import cc.evnolia.controller.Main;

import com.sun.media.imageio.plugins.tiff.BaselineTIFFTagSet;
import com.sun.media.imageio.plugins.tiff.TIFFDirectory;
import com.sun.media.imageio.plugins.tiff.TIFFField;
import com.sun.media.imageio.plugins.tiff.TIFFTag;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import stubs.twain.Twain;

/**
 * The scanner: lists the sources of the driver binding tw and scans one job of pages through it
 * into TIFF files Main.dir/scan/<baseName>_<n>.tiff.
 *
 * Main.scanConfig holds the job options: slot 0 the resolution in dpi (taken from the setting's
 * scanner dpi at each scan), slot 1 the pixel type "BW" (1-bit, written as CCITT T.6), "GRAY" or
 * "RGB" (written as LZW), slots 2 and 3 the paper width and height in mm (set by the setting
 * window's paper size). The other scanner options come from Main.setting: source, type (0 auto,
 * 1 feeder, 2 flatbed), threshold, auto bright/contrast/deskew/crop, and the reset before a job.
 */
public class Scanner {

    /**
     * Values for scanConfig slot 1. scan also takes GREY and COLOR, any case; anything else means
     * BW.
     */
    public static final String PIXEL_BW = "BW";
    public static final String PIXEL_GRAY = "GRAY";
    public static final String PIXEL_RGB = "RGB";

    /** The driver binding. */
    public Twain tw = new Twain();
    /** Source names found by the last getSources. */
    public volatile List<String> devices = new ArrayList<>();
    /** Set (by the portal's cancel) to stop the scan in progress. */
    public volatile boolean shouldCancel = false;
    /** With hasJob, asks the job thread started by resume() to open the source's settings window. */
    public volatile boolean openUI = false;
    /**
     * Set together with openUI. The job thread reads both and clears both, so one resume serves
     * one request.
     */
    public volatile boolean hasJob = false;
    /** File names of the pages of the scan in progress. */
    public final List<String> scanningFilenames = Collections.synchronizedList(new ArrayList<>());

    /**
     * Scans and the settings window both open the source under this lock, so this class never
     * holds two sessions on it at once.
     */
    private final Object scanLock = new Object();
    private final Object jobLock = new Object();
    /**
     * True while scan holds the source. showSourceUI reads it without the lock, so it returns at
     * once instead of waiting out a scan.
     */
    private volatile boolean scanning = false;
    private Thread jobThread;

    /**
     * Asks the driver for its sources and keeps them in devices.
     */
    public List<String> getSources() {
        // Names are trimmed and blank ones dropped. On a driver failure the result, and devices,
        // are empty.
        List<String> list = new ArrayList<>();
        try {
            String[] sources = tw.TWAIN_GetSourceList();
            if (sources != null) {
                for (String s : sources) {
                    if (s != null && !s.trim().isEmpty()) {
                        list.add(s.trim());
                    }
                }
            }
        } catch (Exception e) {
            Main.log.error("error", e);
        }
        // Replaced rather than cleared, so a reader holding the old list always sees a whole one.
        devices = list;
        return list;
    }

    /**
     * Whether the named source is among the driver's sources.
     */
    public boolean isReachable(String sourceName) {
        if (sourceName == null || sourceName.trim().isEmpty()) {
            return false;
        }
        // Asks the driver on every call. The match is exact, case included, against the trimmed
        // name.
        for (String s : getSources()) {
            if (s.equals(sourceName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes the job thread, which waits a moment for hasJob: with openUI set it opens the chosen
     * source's settings window. The flags may be set right after this call.
     */
    public void resume() {
        synchronized (jobLock) {
            // A new thread starts only when none is alive. It is a daemon, so a waiting job thread
            // never keeps the JVM up.
            if (jobThread == null || !jobThread.isAlive()) {
                jobThread = new Thread(this::runJobs, "scanner-job");
                jobThread.setDaemon(true);
                jobThread.start();
            }
            jobLock.notifyAll();
        }
    }

    private void runJobs() {
        // Waits up to 2 s in 100 ms steps, so flags set just after resume still count. Without a
        // job the thread ends, and the next resume starts a new one.
        long end = System.currentTimeMillis() + 2000;
        synchronized (jobLock) {
            while (!hasJob && System.currentTimeMillis() < end) {
                try {
                    jobLock.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (!hasJob) {
            return;
        }
        // openUI is read before both flags are cleared.
        boolean ui = openUI;
        hasJob = false;
        openUI = false;
        if (ui) {
            showSourceUI();
        }
    }

    private void showSourceUI() {
        String source = Main.setting == null ? null : Main.setting.getScanner();
        if (scanning) {
            return;
        }
        if (!isReachable(source)) {
            Main.showMsg("掃描器", "未連接掃描器,或設定另一台掃描器進行操作。", 2);
            return;
        }
        synchronized (scanLock) {
            // The window opens and closes under scanLock, so a scan started meanwhile waits for
            // it.
            if (tw.TWAIN_OpenSource(source)) {
                tw.TWAIN_EnableSourceUIOnly();
                tw.TWAIN_CloseSource();
            }
        }
    }

    /**
     * Scans one job: every page the source feeds becomes Main.dir/scan/<baseName>_<n>.tiff, n from
     * 1. Returns the written paths; empty when nothing was fed, the source could not be opened,
     * or the scan was cancelled (its pages are then removed).
     */
    public List<String> scan(String baseName) {
        List<String> paths = new ArrayList<>();
        synchronized (scanLock) {
            // Reset per job, so a cancel meant for the previous job does not stop this one.
            shouldCancel = false;
            scanningFilenames.clear();
            Setting setting = Main.setting;
            // With no setting or no scanner name, the driver's default source is used.
            String source = setting != null && setting.getScanner() != null ? setting.getScanner().trim() : tw.TWAIN_GetDefaultSourceName();
            if (!isReachable(source)) {
                return paths;
            }
            File folder = new File(Main.dir + "/scan/");
            folder.mkdirs();

            // Falls back to 200 when slot 0 is missing, unparsable or not positive. A positive dpi
            // in the setting wins and is written back to slot 0.
            int dpi = intAt(0, 200);
            if (setting != null && setting.getScannerDpi() > 0) {
                dpi = setting.getScannerDpi();
                setConfig(0, String.valueOf(dpi));
            }
            String pixel = Main.scanConfig.size() > 1 && Main.scanConfig.get(1) != null ? Main.scanConfig.get(1).trim().toUpperCase() : PIXEL_BW;
            int pixelType = Twain.TWPT_BW;
            if (pixel.equals(PIXEL_GRAY) || pixel.equals("GREY")) {
                pixelType = Twain.TWPT_GRAY;
            } else if (pixel.equals(PIXEL_RGB) || pixel.equals("COLOR")) {
                pixelType = Twain.TWPT_RGB;
            }
            // Defaults to 210 x 297 mm when slots 2 and 3 are missing or not positive.
            double widthMm = doubleAt(2, 210);
            double heightMm = doubleAt(3, 297);

            // Set before the optional reset so showSourceUI stays out for the whole job. The
            // finally block clears it.
            scanning = true;
            try {
                if (setting != null && setting.isNeedResetScanner()) {
                    tw.TWAIN_DisableSource();
                    tw.TWAIN_CloseSource();
                }
                if (shouldCancel || !tw.TWAIN_OpenSource(source)) {
                    return paths;
                }
                tw.TWAIN_SetCurrentResolution(dpi);
                tw.TWAIN_SetCurrentPixelType(pixelType);
                // The layout is in inches: 210 / 25.4 ≈ 8.27 and 297 / 25.4 ≈ 11.69.
                tw.TWAIN_SetImageLayout(0, 0, widthMm / 25.4, heightMm / 25.4);
                if (setting != null) {
                    if (setting.isScannerThreshold()) {
                        tw.TWAIN_SetThreshold(setting.getThreshold());
                    }
                    tw.TWAIN_SetAutoBright(setting.isScannerAutoBright());
                    tw.TWAIN_SetAutoContrast(setting.isScannerAutoContrast());
                    tw.TWAIN_SetAutoDeskew(setting.isScannerAutoDeskew());
                    tw.TWAIN_SetAutoCrop(setting.isScannerAutoCrop());
                }
                // 0 auto: the feeder when it holds paper, else the flatbed; 1 feeder; 2 flatbed.
                int type = setting != null ? setting.getScannerType() : 0;
                // Type 0 with an empty feeder means the flatbed, so one page. Any type other than
                // 1 or 2 behaves like 0.
                boolean feeder = type == 1 || (type != 2 && tw.TWAIN_IsFeederLoaded());
                tw.TWAIN_SetFeederEnabled(feeder);

                // A source that will not enable ends the job with no pages. The finally block
                // still closes it.
                if (shouldCancel || !tw.TWAIN_EnableSource(false)) {
                    return paths;
                }
                int n = 0;
                while (!shouldCancel) {
                    BufferedImage page = tw.TWAIN_AcquireNative();
                    // A cancel that arrives during acquisition drops that page unwritten.
                    if (page == null || shouldCancel) {
                        break;
                    }
                    n++;
                    // n counts from 1: base_1.tiff, base_2.tiff and so on.
                    String name = baseName + "_" + n + ".tiff";
                    String path = Main.dir + "/scan/" + name;
                    scanningFilenames.add(name);
                    writeTiff(page, new File(path), dpi);
                    page.flush();
                    paths.add(path);
                    // After page n this holds n + 1.
                    Main.scanIndex = n + 1;
                    detail("掃描第 " + n + " 頁");
                    // The flatbed gives one page. The feeder goes on while it reports paper.
                    if (!feeder || !tw.TWAIN_IsFeederLoaded()) {
                        break;
                    }
                }
            } catch (Exception e) {
                Main.log.error("error", e);
            } finally {
                // Runs after every early return too, so the source is never left open.
                // scanningFilenames is non-empty only during a scan.
                tw.TWAIN_DisableSource();
                tw.TWAIN_CloseSource();
                scanning = false;
                scanningFilenames.clear();
            }
            // Checked after the source is closed. A cancel after pages were written deletes their
            // files and returns an empty list.
            if (shouldCancel) {
                for (String p : paths) {
                    new File(p).delete();
                }
                paths.clear();
            }
        }
        return paths;
    }

    private static void detail(String text) {
        try {
            Main.showDetail(text);
        } catch (IllegalStateException e) {
            // no JavaFX toolkit (e.g. a scan started without the windows)
        }
    }

    private static int intAt(int slot, int fallback) {
        // Truncates, so "300.7" gives 300.
        return (int) doubleAt(slot, fallback);
    }

    private static double doubleAt(int slot, double fallback) {
        try {
            // A missing slot, null, unparsable text, zero or a negative value all give the
            // fallback.
            double v = Double.parseDouble(Main.scanConfig.get(slot).trim());
            return v > 0 ? v : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void setConfig(int slot, String value) {
        // Never grows the list; with too few slots the value is dropped.
        if (Main.scanConfig.size() > slot) {
            Main.scanConfig.set(slot, value);
        }
    }

    /**
     * Writes one page as a single-page TIFF with its resolution: 1-bit pages as CCITT T.6, others
     * as LZW.
     */
    static void writeTiff(BufferedImage page, File out, int dpi) throws IOException {
        // Decided before conversion. A TYPE_CUSTOM page is redrawn as RGB and written as LZW, even
        // if it was 1-bit.
        boolean bw = page.getColorModel().getPixelSize() == 1;
        if (page.getType() == BufferedImage.TYPE_CUSTOM) {
            BufferedImage rgb = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(page, 0, 0, null);
            g.dispose();
            page = rgb;
            bw = false;
        }
        ImageWriter writer = new TIFFImageWriterSpi().createWriterInstance();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(bw ? "CCITT T.6" : "LZW");

            // Built from the page as written and the same param, so the metadata matches the
            // chosen compression.
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(page), param);
            try {
                BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
                // A TIFF rational dpi/1, e.g. 300/1, with the unit set to inch below.
                long[][] resolution = {{dpi, 1}};
                dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, resolution));
                dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, resolution));
                dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), TIFFTag.TIFF_SHORT, 1,
                        new char[]{BaselineTIFFTagSet.RESOLUTION_UNIT_INCH}));
                metadata = dir.getAsMetadata();
            } catch (Exception e) {
                // the page is still written, without its resolution
                Main.log.warn("no resolution in " + out.getName(), e);
            }

            // Deleted first because writing through a random-access stream into an existing file
            // does not shorten it. A longer old file would leave trailing bytes.
            out.delete();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(page, null, metadata), param);
            }
        } finally {
            // Disposed even when the write fails.
            writer.dispose();
        }
    }
}
