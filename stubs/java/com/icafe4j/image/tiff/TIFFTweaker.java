// Stand-in for the icafe4j library's TIFFTweaker: splits multi-page TIFF files with the JDK's own TIFF reader and writer (javax.imageio).
package com.icafe4j.image.tiff;

import com.icafe4j.io.FileCacheRandomAccessInputStream;
import com.icafe4j.io.RandomAccessInputStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStreamImpl;
import javax.imageio.stream.ImageOutputStream;

/** TIFF page tools. */
public class TIFFTweaker {

    private TIFFTweaker() {
    }

    /**
     * Writes every page of the TIFF read from rin to its own single-page file
     * {@code <outputFilePrefix>_page_#<i>.tif}, i counting from 0. Each page keeps its
     * compression and tags (resolution among them), as far as the writer can: a page whose
     * compression cannot be written again is stored as CCITT T.6 (bilevel) or LZW.
     * The stream is left open.
     */
    public static void splitPages(RandomAccessInputStream rin, String outputFilePrefix) throws IOException {
        rin.seek(0);
        ImageReader reader = ImageCodec.tiffReader();
        try (SeekableInput in = new SeekableInput(rin)) {
            reader.setInput(in, false, false);
            int pages = reader.getNumImages(true);
            for (int i = 0; i < pages; i++) {
                IIOImage page = reader.readAll(i, null);
                File out = new File(outputFilePrefix + "_page_#" + i + ".tif");
                writePage(reader, page, out);
            }
        } finally {
            reader.dispose();
        }
    }

    private static void writePage(ImageReader reader, IIOImage page, File out) throws IOException {
        IIOImage single = new IIOImage(page.getRenderedImage(), null, page.getMetadata());
        try {
            write(reader, single, out, null);
        } catch (IOException | RuntimeException e) {
            // compression taken from the page could not be written: choose one explicitly
            RenderedImage img = page.getRenderedImage();
            boolean bilevel = img.getColorModel().getPixelSize() == 1;
            write(reader, single, out, bilevel ? "CCITT T.6" : "LZW");
        }
    }

    private static void write(ImageReader reader, IIOImage image, File out, String compression) throws IOException {
        ImageWriter writer = ImageIO.getImageWriter(reader);
        if (writer == null) {
            Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("tiff");
            if (!it.hasNext()) {
                throw new IOException("no TIFF writer available");
            }
            writer = it.next();
        }
        out.delete();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            if (ios == null) {
                throw new IOException("cannot write " + out);
            }
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (compression != null) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(compression);
            }
            writer.setOutput(ios);
            writer.write(null, image, param);
        } catch (IOException | RuntimeException e) {
            out.delete();
            throw e;
        } finally {
            writer.dispose();
        }
    }

    /** Lets an image reader read a RandomAccessInputStream; closing it leaves that stream open. */
    private static class SeekableInput extends ImageInputStreamImpl {

        private final RandomAccessInputStream rin;

        SeekableInput(RandomAccessInputStream rin) {
            this.rin = rin;
        }

        @Override
        public int read() throws IOException {
            checkClosed();
            bitOffset = 0;
            int b = rin.read();
            if (b >= 0) {
                streamPos++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkClosed();
            bitOffset = 0;
            int n = rin.read(b, off, len);
            if (n > 0) {
                streamPos += n;
            }
            return n;
        }

        @Override
        public void seek(long pos) throws IOException {
            super.seek(pos);
            rin.seek(pos);
        }

        @Override
        public long length() {
            if (rin instanceof FileCacheRandomAccessInputStream) {
                try {
                    return ((FileCacheRandomAccessInputStream) rin).length();
                } catch (IOException e) {
                    return -1;
                }
            }
            return -1;
        }
    }
}
