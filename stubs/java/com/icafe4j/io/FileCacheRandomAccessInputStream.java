// Stand-in for the icafe4j library's FileCacheRandomAccessInputStream: makes any input stream seekable through a temporary file.
package com.icafe4j.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the whole source into a temporary cache file when made, then reads and seeks in that
 * file. Closing closes the source and deletes the cache.
 */
public class FileCacheRandomAccessInputStream extends RandomAccessInputStream {

    private final InputStream src;
    private final File cache;
    private final RandomAccessFile raf;

    public FileCacheRandomAccessInputStream(InputStream src) throws IOException {
        this.src = src;
        this.cache = File.createTempFile("racache", ".tmp");
        cache.deleteOnExit();
        try {
            // Copies the whole source now, unlike the icafe4j class, which fills its cache only as
            // far as reads and seeks reach.
            Files.copy(src, cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
            this.raf = new RandomAccessFile(cache, "r");
        } catch (IOException e) {
            cache.delete();
            throw e;
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        ensureOpen();
        raf.seek(pos);
    }

    @Override
    public long getStreamPointer() throws IOException {
        ensureOpen();
        return raf.getFilePointer();
    }

    /** Length of the cached data. */
    public long length() throws IOException {
        ensureOpen();
        return raf.length();
    }

    @Override
    public int read() throws IOException {
        ensureOpen();
        return raf.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        return raf.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        super.close();
        try {
            raf.close();
            src.close();
        } finally {
            cache.delete();
        }
    }
}
