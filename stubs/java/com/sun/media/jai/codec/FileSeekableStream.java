// Stand-in for the JAI codec library's FileSeekableStream: a seekable read-only stream over one file.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A readable, seekable stream over a file. The file is opened on first read, so a stream that is
 * only handed to {@link ImageCodec#createImageDecoder} holds no open descriptor.
 */
public class FileSeekableStream extends InputStream {

    private final File file;
    private RandomAccessFile raf;
    private long markPos = -1;
    private boolean closed;

    /**
     * JAI opens the file in this constructor and fails there; this stub only checks that it is a
     * readable file.
     */
    public FileSeekableStream(File file) throws IOException {
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }

    public FileSeekableStream(String name) throws IOException {
        this(new File(name));
    }

    /** The file this stream reads. */
    public File getFile() {
        return file;
    }

    private RandomAccessFile raf() throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        if (raf == null) {
            raf = new RandomAccessFile(file, "r");
        }
        return raf;
    }

    @Override
    public int read() throws IOException {
        return raf().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return raf().read(b, off, len);
    }

    public void seek(long pos) throws IOException {
        raf().seek(pos);
    }

    public long getFilePointer() throws IOException {
        return raf().getFilePointer();
    }

    public long length() throws IOException {
        return raf().length();
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long pos = getFilePointer();
        long to = Math.min(length(), pos + n);
        seek(to);
        return to - pos;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, length() - getFilePointer()));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        try {
            markPos = getFilePointer();
        } catch (IOException e) {
            markPos = -1;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markPos < 0) {
            throw new IOException("no mark");
        }
        seek(markPos);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }
}
