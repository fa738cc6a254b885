/*
 * Prints one image file as a single page: print loads the file at filepath and draws it at a fixed
 * offset and size given in centimetres, converted to the 1/72-inch units of Java printing
 * graphics. Static helpers convert centimetres to those units and look up a printer by name.
 * filepath must be set before the print job asks for a page, and a missing file gives no page.
 */
package cc.evnolia.tool;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.PrintService;

public class PrintQR implements Printable {

    public String filepath;

    /**
     * Java printing graphics measure in 1/72 inch, so passing this to cmsToPixel gives page
     * coordinates; PrintTiff uses it as well.
     */
    public static final int dpi = 72;
    public static final double INCHES_PER_CM = 0.393700787;
    public static final double CM_PER_INCH = 2.54500;
    public static final double MM_PER_INCH = 25.45;

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        File f = new File(filepath);
        // Only page index 0 exists, so the print job ends after one page.
        if (!f.exists() || pageIndex != 0) {
            return NO_SUCH_PAGE;
        }
        BufferedImage image = null;
        try {
            image = ImageIO.read(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file that cannot be read as an image yields no page either.
        if (image == null) {
            return NO_SUCH_PAGE;
        }
        // Truncated to whole units: 0.5 cm gives 14, 0.85 cm gives 24, 20 cm gives 566 and 28 cm
        // gives 793, and the image is stretched to that 20 x 28 cm box whatever its own aspect
        // ratio.
        int x = (int) cmsToPixel(0.5, dpi), y = (int) cmsToPixel(0.85, dpi),
            pWidth = (int) cmsToPixel(20, dpi), pHeight = (int) cmsToPixel(28, dpi);
        g.drawImage(image, x, y, pWidth, pHeight, null);
        return PAGE_EXISTS;
    }

    public static double cmsToPixel(double cms, double dpi) {
        return cmToInches(cms) * dpi;
    }

    public static double cmToInches(double cms) {
        return cms * INCHES_PER_CM;
    }

    public static double inchesToCms(double inch) {
        return inch * CM_PER_INCH;
    }

    public static PrintService findPrintService(String printerName) {
        // "未設定" is the first entry of PrintTiff.getPrinterServiceNameList and counts as no printer
        // chosen.
        if (printerName == null || printerName.equalsIgnoreCase("未設定")) {
            return null;
        }
        printerName = printerName.toLowerCase();
        PrintService service = null;
        // 在可用印表機中查找名稱相符者
        PrintService[] services = PrinterJob.lookupPrintServices();
        // Stops at the first service whose name matches regardless of case; returns null when none
        // matches.
        for (int index = 0; service == null && index < services.length; index++) {
            if (services[index].getName().toLowerCase().equalsIgnoreCase(printerName)) {
                service = services[index];
            }
        }
        return service;
    }
	
}
