// Stand-in for the icafe4j library's RandomAccessInputStream: an input stream that can also seek.
package com.icafe4j.io;

import java.io.IOException;
import java.io.InputStream;

/** A byte stream with a position that can be moved backwards and forwards. */
public abstract class RandomAccessInputStream extends InputStream {

    protected boolean closed;

    /** Moves the read position to pos (bytes from the start). */
    public abstract void seek(long pos) throws IOException;

    /** The current read position. */
    public abstract long getStreamPointer() throws IOException;

    @Override
    public abstract int read() throws IOException;

    @Override
    public abstract int read(byte[] b, int off, int len) throws IOException;

    protected void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
