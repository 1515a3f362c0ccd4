/*
 * Serves single bytes to callers from an internal array and refills that array from the wrapped
 * stream only after every buffered byte has been handed out.
 */
package com.ixrilia.zc;

import java.io.IOException;
import java.io.InputStream;

final class BufferedInputStream extends InputStream {
    public static final int DEFAULT_BUFFER_SIZE = 500;

    private byte[] buffer;

    private InputStream in;

    /**
     * Bytes from nextByteIdx up to numBytes are the unread part of the buffer; both start at 0, so
     * the first read fills it.
     */
    private int nextByteIdx = 0;

    private int numBytes = 0;

    BufferedInputStream(InputStream in) {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    BufferedInputStream(InputStream in, int bufferSize) {
        if (in == null) {
            throw new NullPointerException();
        }
        if (bufferSize <= 0) {
            throw new IllegalArgumentException();
        }
        this.in = in;
        buffer = new byte[bufferSize];
    }

    public final int available() throws IOException {
        // Counts unread buffered bytes plus what the wrapped stream reports, e.g. 3 left in the
        // buffer and 4 upstream gives 7.
        return (numBytes - nextByteIdx) + in.available();
    }

    public final void close() throws IOException {
        in.close();
    }

    public final int read() throws IOException {
        if (nextByteIdx >= numBytes) {
            int count = in.read(buffer);
            if (count == -1) {
                return -1;
            }
            nextByteIdx = 0;
            numBytes = count;
        }

        // Masking maps a byte to 0..255, so 0xFF returns 255 rather than -1, which means end of
        // stream.
        return buffer[nextByteIdx++] & 0xff;
    }

    public final long skip(long n) {
        return 0;
    }
}
