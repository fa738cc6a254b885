// Stand-in for the JAI codec library's ImageCodec: hands TIFF decoding to the JDK's own TIFF reader (javax.imageio).
package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Makes decoders by format name; only "tiff" (or "tif") is known. */
public abstract class ImageCodec {

    protected ImageCodec() {
    }

    /**
     * A decoder for the file behind src, or null when the format is not "tiff". The param is
     * ignored.
     */
    public static ImageDecoder createImageDecoder(String name, FileSeekableStream src, Object param) {
        // Only TIFF decodes here; JAI's ImageCodec also has BMP, PNG and PNM codecs and gives null
        // only for unregistered names.
        if (name == null || !(name.equalsIgnoreCase("tiff") || name.equalsIgnoreCase("tif"))) {
            return null;
        }
        return new TiffDecoder(src);
    }

    /**
     * The JDK's TIFF reader (package com.sun.imageio.plugins.tiff), which reads multi-page CCITT
     * fax files; another registered TIFF reader only if the JDK's is missing. The TIFFTweaker
     * stand-in reads with it too.
     */
    public static ImageReader tiffReader() throws IOException {
        ImageReader other = null;
        Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("tiff");
        while (it.hasNext()) {
            ImageReader r = it.next();
            if (r.getClass().getName().startsWith("com.sun.imageio.plugins.tiff.")) {
                if (other != null) {
                    other.dispose();
                }
                return r;
            }
            if (other == null) {
                other = r;
            } else {
                r.dispose();
            }
        }
        if (other == null) {
            throw new IOException("no TIFF reader available");
        }
        return other;
    }

    private static class TiffDecoder implements ImageDecoder {

        private final FileSeekableStream src;

        TiffDecoder(FileSeekableStream src) {
            this.src = src;
        }

        @Override
        public int getNumPages() throws IOException {
            ImageReader reader = tiffReader();
            try (ImageInputStream in = ImageIO.createImageInputStream(src.getFile())) {
                if (in == null) {
                    throw new IOException("cannot read " + src.getFile());
                }
                reader.setInput(in, false, true);
                return reader.getNumImages(true);
            } finally {
                reader.dispose();
            }
        }
    }
}
