package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AndroidStreamConnector implements IStreamConnector {

    private static final String TAG = AndroidStreamConnector.class.getSimpleName();

    static final String DEVICE_PREFIX = "Ixrilia";

    // (Controller: Default Platform)
    // (Controller: JSC1) - JS1-C
    // (Controller: JSD1) - JS1-D
    // (MOBILE_INTL: Default Platform)
    // (MOBILE_INTL: MIDP2) - MIDP2
    // (MOBILE_INTL: Android) - JS1-M
    // (MOBILE_NA: Default Platform)
    // (MOBILE_NA: MIDP2) - JS1-P
    // (MOBILE_NA: Android) - JS1-A

    // dev name for
    // - "(MOBILE_INTL: Android)" and
    // - "(MOBILE_NA: Android)" when
    // - connected in mode 1 or
    // - connected in the other mode without full pairing
    static final String DEVICE_NAME_JS1_D = "Ixrilia JS1 D";

    /**
     * With MAX_CONNECTION_ATTEMPTS at 1 the retry sleep never runs. With 3 attempts the waits
     * would be 1000 ms, then 2000 ms.
     */
    private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;
    private static final int MAX_CONNECTION_ATTEMPTS = 1;

    /**
     * Minimum gap in milliseconds between disconnecting from an address and connecting to it
     * again, measured with elapsedRealtime.
     */
    private static final int MAX_DERAY_TIME_DISCON_TO_CON = 5000;

    private String name;
    private String uri;

    private BluetoothAdapter adapter;
    private OutputStream os;
    private InputStream is;

    private BluetoothDevice mDevice;

    // last disconnect time per device address
    private static final ConcurrentHashMap disconnectedTimeTable_ = new ConcurrentHashMap(MAX_CONNECTION_ATTEMPTS);

    // Condition for which the connection should use the API 10 technique if
    // possible
    private static boolean mIsAPILevelMoreThan10 = false;

    // Condition for which the connection should use a null uuid
    // Condition relies on demension of mIsAPILevelMoreThan10
    private static boolean mUuidIsNULL = false;

    // 0 - does not exist
    // 1-AUTOMATIC
    // 2-TRANS_WHEN_AVAILABLE
    // 3-TRANS_REQUIRED
    // 4-V4.0 REQUIRED L2C
    // 5-XTRANS WHEN AVAILABLE
    private static int mConnectMode = 0;

    private volatile BluetoothSocket socket;

    AndroidStreamConnector(String name, String uri) {
        this.name = name;
        this.uri = uri;
        adapter = AndroidDeviceFactory.getBluetoothAdapter();
    }

    /**
     * Closes input, output, then socket. Each is closed and nulled even if an earlier close fails,
     * and only the last IOException is rethrown.
     */
    private void cleanup() throws IOException {
        IOException ioexception = null;

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                ioexception = e;
                e.printStackTrace();
            }
            is = null;
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                ioexception = e;
            }
            os = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                ioexception = e;
                e.printStackTrace();
            }
            socket = null;
        }

        if (ioexception != null) {
            throw ioexception;
        }
    }

    /**
     * Used on failure paths so a close error is only logged and the original failure is the one
     * reported.
     */
    private void cleanupFinally() {
        try {
            cleanup();
        } catch (IOException e) {
            Log.i(TAG, "cleanup failed", e);
        }
    }

    /**
     * The prefix test is case-sensitive here, while isBtSppUrl ignores case. Any other scheme
     * gives null.
     */
    public static IStreamConnector createInstance(String name, String uri) {
        if (uri.startsWith("btspp:")) {
            return new AndroidStreamConnector(name, uri);
        }

        return null;
    }

    private BluetoothDevice initBluetoothDevice() throws IOException {
        BluetoothDevice btdev = null;

        if (uri != null) {
            String macAddress = null;
            if (isBtSppUrl(uri)) {
                macAddress = uri.substring(8, 20);
            }

            StringBuffer deviceAddressBuffer = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                deviceAddressBuffer.append(macAddress.substring(i * 2, i * 2 + 2));
                if (i < 5) {
                    deviceAddressBuffer.append(":");
                }
            }

            if (!adapter.isEnabled()) {
                throw new IOException();
            }

            // getRemoteDevice only accepts upper-case, colon-separated addresses and throws
            // IllegalArgumentException otherwise.
            btdev = adapter.getRemoteDevice(deviceAddressBuffer.toString().toUpperCase());
        }

        if (btdev == null) {
            throw new IOException();
        }

        return btdev;
    }

    private boolean isBtSppUrl(String urlString) {
        return urlString != null && urlString.length() >= 6
                && urlString.substring(0, 6).equalsIgnoreCase("btspp:");
    }

    private void streamWrite(byte[] data) throws IOException {
        os.write(data);
    }

    /**
     * Configures library for Android
     */
    static final void updateConfiguration() {
        // Static state shared by all instances. It is recomputed from the preference on every
        // connect.
        mUuidIsNULL = false;
        mConnectMode = AndroidLibUtil.getIntSharedPreference("connect-mode");

        Log.i(TAG, "CONNECT-METHOD: " + mConnectMode);

        boolean connectModeAutomatic = false;

        switch (mConnectMode) {
        case 1: // AUTOMATIC
            mUuidIsNULL = false;
            connectModeAutomatic = false;
            break;
        case 2: // TRANS WHEN AVAILABLE
            mUuidIsNULL = false;
            connectModeAutomatic = true;
            break;
        case 3: // TRANS REQ
            mUuidIsNULL = true;
            connectModeAutomatic = true;
            break;
        case 4: // V4.0 REQUIRED L2C
            mUuidIsNULL = false;
            connectModeAutomatic = true;
            break;
        case 5: // X TRANS
            mUuidIsNULL = false;
            break;
        }

        if (mUuidIsNULL && !connectModeAutomatic) {
            Log.e(TAG, "Failed configuration.");
            throw new RuntimeException("illegal mode"); // throwing
            // exception
            // without flag
            // specifying the
            // automatic mode
        } else if (Build.VERSION.SDK_INT >= 10 && !connectModeAutomatic) {
            // Modes 0, 1, 5 and unknown values on SDK 10 or later take the insecure-socket path.
            // Modes 2 to 4 never do.
            mIsAPILevelMoreThan10 = true;
        } else {
            // Modes 2 to 4, or SDK version prior to 10
            mIsAPILevelMoreThan10 = false;
        }
    }

    @Override
    public void connect() throws IOException {
        // A connected instance must be disconnected before connecting again.
        if (socket != null) {
            throw new IOException("illegal state");
        }

        String addr = getUri();
        if (addr == null) {
            throw new IOException("illegal argument");
        }

        // initialize device when connect is called.
        if (mDevice == null) {
            // Resolved on the first connect only and reused afterwards.
            mDevice = initBluetoothDevice();
            if (mDevice == null) {
                throw new IOException();
            }
        }

        // wait between disconnecting and reconnecting to the same device

        // first deletes obsolete disconnected times table
        Iterator it = disconnectedTimeTable_.entrySet().iterator();
        // Drops entries at least 5000 ms old so the table holds only recent disconnects.
        long ts = SystemClock.elapsedRealtime();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            long elapsed = ts - (Long) entry.getValue();
            if (elapsed >= MAX_DERAY_TIME_DISCON_TO_CON) {
                it.remove();
            }
        }

        // check if device exists in the table and if it does
        // make sure enough time has passed since last disconnect
        Long oldTs = (Long) disconnectedTimeTable_.get(mDevice.getAddress());
        // Waits out the rest of the gap, e.g. a disconnect 1200 ms ago means a 3800 ms sleep. An
        // interrupt here escapes unchecked, since it is outside the try below.
        if (oldTs != null) {
            long elapsed = SystemClock.elapsedRealtime() - oldTs.longValue();
            if (elapsed < MAX_DERAY_TIME_DISCON_TO_CON) {
                try {
                    Log.i(TAG, "connect() wait for " + (MAX_DERAY_TIME_DISCON_TO_CON - elapsed)
                            + " sec to make sure bluetooth is stabled");
                    Thread.sleep(MAX_DERAY_TIME_DISCON_TO_CON - elapsed);
                } catch (InterruptedException e) {
                    throw new RuntimeException("interrupt:" + e.getMessage());
                }
            }
            // If we connect this device, remove it from table as it hasn't been
            // disconnected
            disconnectedTimeTable_.remove(mDevice.getAddress());
        }

        try {
            // Reloaded before each connect so a changed preference takes effect on the next
            // connection.
            updateConfiguration();

            IOException exception = null;
            String deviceName = mDevice.getName();
            final String UUID_JS1_P = "8E1F0CF7-508F-4875-B62C-FBB67FD34812";
            final String UUID_JS1_D = "00001101-0000-1000-8000-00805F9B34FB";

            // The uuid stays null for the JS1 D name off the insecure path, and for other names in
            // mode 3.
            ParcelUuid uuid = null;
            //
            // Special workaround for Ixrilia JS1 P or D legacy mode
            //
            // This code checks a pattern to distinguish between a
            // Ixrilia JS1 P or D device
            // and uses the 128 bit uuid if the pattern is JS1 P
            // and the default 16 bit uuid if the pattern is JS1 D
            //
            if (DEVICE_NAME_JS1_D.equals(deviceName)) {
                if (mIsAPILevelMoreThan10) {
                    uuid = new ParcelUuid(UUID.fromString(UUID_JS1_D));
                }
            } else {
                if (!mIsAPILevelMoreThan10 && mUuidIsNULL) {

                } else {
                    uuid = new ParcelUuid(UUID.fromString(UUID_JS1_P));
                }
            }

            Log.i(TAG, "**** Connecting... ******");
            for (int i = 0; socket == null && i < MAX_CONNECTION_ATTEMPTS; i++) {

                if (i > 0) {
                    try {
                        Thread.sleep(i * RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                // This code will create the socket for all cases
                try {
                    // Mode 5 uses the public secure API regardless of SDK level.
                    if (mConnectMode == 5) {
                        socket = mDevice.createRfcommSocketToServiceRecord(uuid.getUuid());
                    } else {

                        if (mIsAPILevelMoreThan10) {

                            // Looked up by reflection. If the method is absent,
                            // NoSuchMethodException ends as an IOException "failed:" from the
                            // outer catch.
                            Method create = mDevice.getClass().getMethod(
                                    "createInsecureRfcommSocketToServiceRecord", UUID.class);

                            socket = (BluetoothSocket) create.invoke(mDevice, new Object[] {
                                    uuid.getUuid()
                            });

                        } else {

                            // The private constructor signature must match the platform exactly,
                            // or the lookup fails and connect throws IOException.
                            int channel = (mConnectMode == 4) ? -1 : 1;

                            Constructor constructor = BluetoothSocket.class.getDeclaredConstructor(
                                    int.class, int.class, boolean.class, boolean.class,
                                    BluetoothDevice.class, int.class, ParcelUuid.class);

                            constructor.setAccessible(true);
                            socket = (BluetoothSocket) constructor.newInstance(
                                    1,
                                    -1,
                                    false, true, mDevice, channel, uuid);
                        }
                    }
                } catch (InvocationTargetException e) {
                    // Only an IOException from socket creation is kept for the final message and
                    // lets the loop continue. Anything else aborts connect.
                    Throwable cause = e.getCause();
                    if (cause != null && cause instanceof IOException) {
                        exception = new IOException("sock: " + cause.getMessage());
                        cleanupFinally();
                        continue;
                    }
                    throw new RuntimeException("sock: " + e.getMessage());
                } catch (Exception e) {
                    throw new RuntimeException("sock: " + e.getMessage());
                }

                try {
                    // Discovery is cancelled first because an ongoing scan slows or breaks
                    // connect().
                    if (adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }

                    socket.connect();

                    os = socket.getOutputStream();
                    is = socket.getInputStream();
                    Log.i(TAG, "**** Connected. ******");
                    break;
                } catch (IOException e) {
                    exception = e;
                    // cleanupFinally nulls the socket, which keeps the loop condition true for
                    // another attempt.
                    cleanupFinally();
                }
            }

            // Reports the last failure's message when it has one, otherwise a generic message.
            if (socket == null) {
                Log.i(TAG, "**** Connect failed. ******");
                if (exception != null) {
                    String msg = exception.getMessage();
                    if (msg != null && msg.length() > 0) {
                        throw new IOException(msg);
                    }
                }

                throw new IOException("connect failed");
            }

        } catch (IllegalArgumentException e) {
            cleanupFinally();
            throw new IOException("failed:" + e.getMessage());
        } catch (SecurityException e) {
            cleanupFinally();
            throw e;
        } catch (RuntimeException e) {
            cleanupFinally();
            throw new IOException("failed:" + e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // The disconnect time is recorded only when a socket existed and cleanup succeeded. A
        // failing close throws before the put.
        if (socket != null) {
            // remember the disconnect time so a reconnect to the device can wait
            try {
                cleanup();
            } catch (IOException e) {
                // passed on to the caller without being declared
                throw AndroidStreamConnector.<RuntimeException>sneakyThrow(e);
            }
            disconnectedTimeTable_.put(mDevice.getAddress(), SystemClock.elapsedRealtime());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    @Override
    public byte[] read(byte[] buffer) throws IOException {
        return streamRead(buffer);
    }

    @Override
    public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
        // Asynchronous reading is not supported; this always throws.
        throw new IOException();
    }

    /**
     * Frame format is one length byte, then that many payload bytes. The result holds the length
     * in [0] and the payload from [1]. The caller's buffer is reused only if it has room for
     * length + 1, e.g. length 5 needs 6 bytes. The whole frame is read, however the socket splits
     * it; the end of the stream throws EOFException.
     */
    public byte[] streamRead(byte[] buffer) throws IOException {
        byte[] buf = new byte[1];
        new DataInputStream(is).readFully(buf);
        int expectedBytes = buf[0] & 0xff;
        if (expectedBytes < 0) {
            buffer = null;
        } else {
            if (buffer == null || buffer.length < expectedBytes + 1) {
                buffer = new byte[expectedBytes + 1];
            }
            if (socket != null) {
                new DataInputStream(is).readFully(buffer, 1, expectedBytes);
            }
            buffer[0] = (byte) expectedBytes;
        }

        return buffer;
    }

    @Override
    public boolean supportsAsyncReading() {
        return false;
    }

    @Override
    public void write(byte[] data) throws IOException {
        streamWrite(data);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
