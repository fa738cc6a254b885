/*
 * Prints a received image as TIFF: print can first clean and trim it with ImageMagick runs, then
 * addTimeLabel stamps a header with the times and sender and writes a CCITT T.4 TIFF, and finally
 * a printer is chosen and the file is sent with the paper size from the settings. The constructor
 * fills the static printers map and mainPrintService, which print reads, so an instance has to be
 * created before printing. Each step writes into Main.dir's 列印 folder and the next step reads that
 * output; the unit helpers convert centimetres to 1/72-inch units.
 */
package cc.evnolia.tool;

import cc.evnolia.controller.Main;

import com.sun.media.imageio.plugins.tiff.TIFFImageWriteParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.commons.io.FileUtils;

public class PrintTiff {
    
    /**
     * Set only while still null, so a later constructor call keeps the first printer found; if the
     * configured name was not found, the next constructor tries again.
     */
    public static PrintService mainPrintService;
    /**
     * Shared across instances, rebuilt by each constructor and null until the first one runs;
     * print looks up mapped printer names here.
     */
    public static Map<String, PrintService> printers;
    
    
    public PrintTiff() {
        printers = new HashMap<String, PrintService>();
        for (PrintService ps : PrinterJob.lookupPrintServices()) {
            printers.put(ps.getName(), ps); 
        }
        if (mainPrintService == null) {
            // Null when no service has the configured name, e.g. the "未設定" entry, which leaves the
            // main printer unset.
            mainPrintService = printers.get(Main.setting.getPrinter());
        }
    }
    
    
    /**
     * ImageMagick's arguments as a list, so a path with spaces stays one argument: the source,
     * the options of cmd, then the target.
     */
    public static String[] magickArgs(String source, String cmd, String target) {
        // The executable path comes first, as Runtime.exec expects for an argument array.
        List<String> args = new ArrayList<String>(Arrays.asList(Main.imageMagickPath, source));
        // Splits on runs of spaces after trimming, e.g. " -trim +repage " becomes "-trim" and
        // "+repage"; an option inside cmd therefore cannot contain a space.
        args.addAll(Arrays.asList(cmd.trim().split(" +")));
        args.add(target);
        return args.toArray(new String[0]);
    }

    /**
     * The TIFF bytes are streamed as they are, so job.print throws PrintException on a service
     * that does not accept image/tiff.
     */
    static DocFlavor flavor = new DocFlavor.INPUT_STREAM("image/tiff");
    public static final double INCHES_PER_CM = 0.393700787;
    public static final double CM_PER_INCH = 2.54500;
    public static final double MM_PER_INCH = 25.45;

    /**
     * 列印檔案
     * @param source 來源檔案
     * @param sentTime 傳送時間
     * @param gotTime  收到傳真時間
     * @param plusEmailName 加發信名稱
     * @throws PrintException   列印錯誤
     * @throws IOException  讀檔失敗錯誤
     */
    public void print(String source, Date sentTime, Date gotTime, String plusEmailName, String from, String index) throws PrintException,  IOException {
        
        File file = new File(source);
        // Keeps the source's file name; this is where addTimeLabel writes the labelled TIFF.
        File printTmp = new File(Main.dir + "/列印/" + file.getName());
        File tiffFile = null;
        
        // 去雜點
        if (Main.setting.isBlur()) {
            // Written beside printTmp with a "_" prefix, so the source itself is left untouched.
            File printTmp_ = new File(Main.dir + "/列印/_" + file.getName());
            String cmd = " -depth 1 -define connected-components:mean-color=true -define connected-components:area-threshold=20 -connected-components 1 -background white -splice 1x30 -gravity southeast -splice 1x3 -depth 1 ";
            Runtime rt = Runtime.getRuntime();
            try {
                Process pr = rt.exec(magickArgs(source, cmd, printTmp_.getCanonicalPath()));
                BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                String line = null;
                // Drains the process output before waitFor, so the cleaned file is complete before
                // the next step reads it.
                while ((line = input.readLine()) != null) {
                    System.out.println(line);
                }
                pr.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
                Main.log.error("error", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Main.log.error("error", e);
            }
            // Later steps read the ImageMagick output from here on.
            file = printTmp_;
        }
        
        //自動切邊
        if (Main.setting.isAutoCut()) {
            // With both options on, the name gains a second prefix, e.g. scan.tif becomes
            // _scan.tif and then __scan.tif.
            File printTmp_ = new File(Main.dir + "/列印/_" + file.getName());
            String cmd = " -trim +repage ";
            Runtime rt = Runtime.getRuntime();
            try {
                Process pr = rt.exec(magickArgs(file.getCanonicalPath(), cmd, printTmp_.getCanonicalPath()));
                BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                String line = null;
                while ((line = input.readLine()) != null) {
                    System.out.println(line);
                }
                pr.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
                Main.log.error("error", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Main.log.error("error", e);
            }
            file = printTmp_;
        }
        
        try {
            // A true result means the labelled TIFF was written to printTmp. False means it was not
            // (printTmp is a plain copy, or the write failed) and the current file is printed.
            if (PrintTiff.addTimeLabel(file, printTmp, sentTime, gotTime, from, index)) {
                tiffFile = new File(printTmp.getPath());
            } else {
                tiffFile = file;
            }
        } catch (IOException e) {
            // A labelling failure shows a message and ends print without sending anything.
            e.printStackTrace();
            Main.log.error("error", e);
            Main.showMsg("列印失敗", "請檢查文件是否已列印，或手動列印。", 2);
            return;
        }

        // Only the no-mapping case needs the main printer up front; the branch below reports a
        // missing printer for mapped names.
        if (plusEmailName == null && mainPrintService == null) {
            Main.showMsg("列印失敗", "請先設定一台印表機", 2);
        } else {
            PrintService service = null;
            // Without plusEmailName the main printer is used. A mapped name that is missing, empty
            // or "預設" also uses it; "不列印" prints nothing. A name not in printers falls back to
            // the main printer, which may be null, and then nothing is printed.
            if (plusEmailName != null) {
                String printerName = Main.plusEmailPrinters.get(plusEmailName);
                // The constant is on the left so a missing mapping (null) does not throw.
                if ("不列印".equals(printerName)) {
                    service = null;
                } else if (printerName == null || printerName.equals("") || printerName.equals("預設")) {
                    if (mainPrintService == null) {
                        Main.showMsg("列印失敗", "請先設定一台印表機", 2);
                    } else {
                        service = mainPrintService;
                    }
                } else {
                    PrintService plusEmailPrintService = printers.get(printerName);
                    if (plusEmailPrintService == null) {
                        service = mainPrintService;
                    } else {
                        service = plusEmailPrintService;
                    }
                }
            } else {
                service = mainPrintService;
            }

            // 紙張大小，預設A4
            double width = PrintTiff.cmsToPixel(21, PrintQR.dpi);
            double height = PrintTiff.cmsToPixel(29.7, PrintQR.dpi);
            if (Main.setting.getPrinterSize().equalsIgnoreCase("B4")) {
                width = PrintTiff.cmsToPixel(25, PrintQR.dpi);
                height = PrintTiff.cmsToPixel(35.3, PrintQR.dpi);
            } else if (Main.setting.getPrinterSize().equalsIgnoreCase("JIS B4")) {
                width = PrintTiff.cmsToPixel(25.7, PrintQR.dpi);
                height = PrintTiff.cmsToPixel(36.4, PrintQR.dpi);
            }

            HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
            // Dividing by 72 gives inches again, e.g. A4 becomes 8.27 x 11.69 in, starting at the
            // page corner.
            pras.add(new MediaPrintableArea((float) 0, (float) 0, (float) width / PrintQR.dpi, (float) height / PrintQR.dpi, MediaPrintableArea.INCH));
            if (Main.setting.getPrinterSize().equalsIgnoreCase("B4")) {
                pras.add(MediaSizeName.ISO_B4);
            } else if (Main.setting.getPrinterSize().equalsIgnoreCase("JIS B4")) {
                pras.add(MediaSizeName.JIS_B4);
            } else {
                pras.add(MediaSizeName.ISO_A4);
            }
            pras.add(OrientationRequested.PORTRAIT);
            // Monochrome matches the 1-bit image that addTimeLabel writes.
            pras.add(Chromaticity.MONOCHROME);
            pras.add(new Copies(1));
            pras.add(new JobName(tiffFile.getName(), java.util.Locale.getDefault()));

            // With no service (the "不列印" mapping or no printer), the attributes are built but
            // nothing is sent.
            if (service != null) {
                DocPrintJob job = service.createPrintJob();
                FileInputStream fis = new FileInputStream(tiffFile);
                DocAttributeSet das = new HashDocAttributeSet();
                Doc doc = new SimpleDoc(fis, flavor, das);
                try {
                    // The finally block closes the stream whether print succeeds or throws; a
                    // PrintException still reaches the caller.
                    job.print(doc, pras);
                } finally {
                    fis.close();
                }
                fis = null;
                doc = null;
                job = null;
                das = null;
            }
            pras = null;
            System.gc();
        }
    }


    /**
     * Pixels divided by dpi give inches, then CM_PER_INCH gives centimetres, e.g. 72 pixels at 72
     * dpi gives 2.545.
     */
    public static double pixelsToCms(double pixels, double dpi) {
        return inchesToCms(pixels / dpi);
    }
    
    public static double cmsToPixel(double cms,double dpi) {
        return cmToInches(cms) * dpi;
    }
 
    public static double cmToInches(double cms) {
        return cms * INCHES_PER_CM;
    }
 
    public static double inchesToCms(double inch) {
        return inch * CM_PER_INCH;
    }
    
    /**
     * "未設定" comes first so a chooser can offer no printer; PrintQR.findPrintService turns that
     * entry into null.
     */
    public static List<String> getPrinterServiceNameList() {
        PrintService[] services = PrinterJob.lookupPrintServices();
        List<String> list = new ArrayList<String>();
        list.add("未設定");
        for (int i = 0; i < services.length; i++) {
            list.add(services[i].getName());
        }
        return list;
    }
    
    /**
     * With no time at all the image is only copied and false is returned. Otherwise the header is
     * built as "傳 <sent>", then " - 收 <received>", then " <from> 第 <index> 張" when from is
     * non-null and the show-from setting is on; with only a received time the text begins with " -
     * 收".
     */
    public static boolean addTimeLabel(File source, File target, Date sentTime, Date gotTime, String from, String index) throws IOException {
        if (sentTime == null && gotTime == null) {
            FileUtils.copyFile(source, target);
            return false;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
            String msg = "";
            if (sentTime != null) {
                msg += "傳 " + sdf.format(sentTime);
            }
            if (gotTime != null) {
                msg += " - 收 " + sdf.format(gotTime); 
            }
            
            if (from != null && Main.setting.isShowFrom()) {
                msg += " " + from + " 第 " + index + " 張";
            }

            BufferedImage image = ImageIO.read(source);
            // The canvas is 60 px taller and 1 bit per pixel; the image is drawn 60 px down,
            // leaving a white strip whose text baseline sits at y 35.
            BufferedImage paper = new BufferedImage(image.getWidth(), image.getHeight()+60, BufferedImage.TYPE_BYTE_BINARY);
            Graphics g = paper.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, paper.getWidth(), paper.getHeight());
            g.drawImage(image, 0, 60, image.getWidth(), image.getHeight(), null);
            g.setColor(Color.black);
            // The font scales with the image width, multiplied before dividing to keep integer
            // precision: 1600 px gives 35, 1728 px gives 37 and 800 px gives 17.
            int fontSize = 35 * image.getWidth() / 1600;
            g.setFont(new java.awt.Font("DFKai-SB", Font.BOLD, fontSize));
            
            g.drawString(msg, 5, 35);
            g.dispose();
            
            // This result becomes addTimeLabel's return value, which tells print whether to use
            // the labelled file.
            boolean written = PrintTiff.convertToTiff(target, paper);
            image.flush();
            paper.flush();
            image = null;
            paper = null;
            g = null;
            System.gc();
            return written;
        }
    }

    public static boolean convertToTiff(File tiffFile, BufferedImage image) {
        // Rescans the classpath so a TIFF writer from a plugin jar, such as the one providing
        // TIFFImageWriteParam, can be found.
        ImageIO.scanForPlugins();
        ImageOutputStream ios = null;
        ImageWriter writer = null;

        try {
            // Takes the first writer registered for "TIF"; with none, false is returned before the
            // target file is opened.
            Iterator<?> it = ImageIO.getImageWritersByFormatName("TIF");
            if (it.hasNext()) {
                writer = (ImageWriter) it.next();
            } else {
                // 没有找到合适的编码器
                return false;
            }
            ios = ImageIO.createImageOutputStream(tiffFile);
            writer.setOutput(ios);

            // CCITT T.4 compression works only on bilevel images, which the TYPE_BYTE_BINARY
            // canvas from addTimeLabel is.
            TIFFImageWriteParam writeParam = new TIFFImageWriteParam(java.util.Locale.ENGLISH);
            // TIF编码算法还有CCITT T.6
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionType("CCITT T.4");

            IIOImage iioImage = new IIOImage(image, null, null);
            writer.write(null, iioImage, writeParam);
            writer.dispose();
            writer = null;
            writeParam = null;
            ios.flush();
            ios.close();
            ios = null;
        } catch (IOException e) {
            e.printStackTrace();
            Main.log.error("error", e);
            return false;
        }
        // True only once the image has been written and the stream closed.
        return true;
    }
    
}
