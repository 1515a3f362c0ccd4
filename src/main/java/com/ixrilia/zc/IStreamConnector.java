package com.ixrilia.zc;

import java.io.IOException;

/**
 * A stream connection to a controller device.
 */
public interface IStreamConnector
{
    /**
     * Opens the connection.
     * @throws IOException if the connection cannot be opened.
     */
    void connect() throws IOException;

    /**
     * Closes the connection; does nothing if it is not open.
     */
    void disconnect();

    /**
     * @return the device name shown to the user.
     */
    String getName();

    /**
     * @return the device URI, e.g. "btspp://0011223344AA".
     */
    String getUri();

    /**
     * @return true while the connection is open.
     */
    boolean isConnected();

    /**
     * Reads one frame. The result holds the payload length in [0] and the payload from [1]; the
     * given buffer is reused when it is large enough.
     * @param buffer a buffer to reuse, or null.
     * @return the frame.
     * @throws IOException if reading fails.
     */
    byte[] read(byte[] buffer) throws IOException;

    /**
     * Sets the listener for asynchronous reading.
     * @param listener the listener.
     * @throws IOException if asynchronous reading is not supported.
     */
    void setAsyncReadListener(IAsyncReadListener listener) throws IOException;

    /**
     * @return true if asynchronous reading is supported.
     */
    boolean supportsAsyncReading();

    /**
     * Writes data to the device.
     * @param data the bytes.
     * @throws IOException if writing fails.
     */
    void write(byte[] data) throws IOException;
}
