package com.ixrilia.zc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a controller for its Controller: on its own thread it connects the stream connector,
 * reads the device's configuration and then turns the device's messages into the controller's
 * events, until the link ends or stop() is called.
 * <p>
 * Frames are as IStreamConnector.read gives them: a length byte, then that many payload bytes.
 * The first payload byte is the message type. Numbers are unsigned bytes unless said otherwise;
 * a text is a length byte and that many UTF-8 bytes.
 * <ul>
 * <li>1 configuration, the first message of a connection: protocol version major, minor,
 * revision; firmware version major, minor, revision; platform id; model id; model name (text);
 * battery maximum, warning and minimum level; joystick count; joystick bits per sample; button
 * count; then for each button its game action (Controller.GAME_*) and its label (text).</li>
 * <li>2 button pressed, 3 button released: the button's logical number (0 to button count - 1).</li>
 * <li>4 battery: the current level.</li>
 * <li>5 joystick: x and y, two bytes each, signed, high byte first; then the button mask. This
 * protocol does no smoothing, so the smoothed and raw values are x and y too.</li>
 * </ul>
 * Other message types are skipped. An empty frame is no message and ends the link.
 */
final class ZcpProtocolHandler implements Runnable
{
    static final int MSG_CONFIGURATION = 1;
    static final int MSG_BUTTON_PRESSED = 2;
    static final int MSG_BUTTON_RELEASED = 3;
    static final int MSG_BATTERY = 4;
    static final int MSG_JOYSTICK = 5;

    private final Controller controller;
    private final IStreamConnector connector;

    /**
     * Guards and signals validationDone.
     */
    private final Object validationLock = new Object();

    private Thread thread;
    private volatile boolean validationDone;
    private volatile boolean validConnection;
    private volatile boolean connected;
    private volatile boolean stopped;
    private volatile boolean finished;
    private volatile Throwable connectionException;

    /**
     * The lock join() waits on, notified when the reader has finished.
     */
    private volatile Object joinLock;

    ZcpProtocolHandler(Controller controller, IStreamConnector connector)
    {
        this.controller = controller;
        this.connector = connector;
    }

    /**
     * Starts the reader thread.
     */
    void start()
    {
        thread = new Thread(this, ZcpProtocolHandler.class.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void run()
    {
        Configuration configuration = null;
        try
        {
            connector.connect();
            configuration = readConfiguration(connector.read(null));
            if (configuration.isValid())
            {
                controller.setConfiguration(configuration);
                validConnection = true;
                connected = true;
            }
        }
        catch (Throwable t)
        {
            connectionException = t;
        }
        // wake connect() before firing anything: it holds the controller's connection lock
        synchronized (validationLock)
        {
            validationDone = true;
            validationLock.notifyAll();
        }

        if (validConnection)
        {
            try
            {
                controller.fire_connectionEvent(configuration);
                byte[] frame = null;
                while (!stopped)
                {
                    frame = connector.read(frame);
                    if (!dispatch(frame))
                    {
                        break;
                    }
                }
            }
            catch (Throwable t)
            {
                // the link was lost, or stop() closed it
            }
            connected = false;
        }
        closeConnector();
        if (validConnection)
        {
            controller.fire_disconnectionEvent();
        }

        finished = true;
        Object lock = joinLock;
        if (lock != null)
        {
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }

    /**
     * Builds the configuration from the first frame.
     */
    private Configuration readConfiguration(byte[] frame) throws IOException
    {
        DataInputStream in = payload(frame);
        if (in.readUnsignedByte() != MSG_CONFIGURATION)
        {
            throw new IOException("no configuration");
        }
        Configuration c = new Configuration();
        c.setProtocolVersionMajor(in.readUnsignedByte());
        c.setProtocolVersionMinor(in.readUnsignedByte());
        c.setProtocolVersionRevision(in.readUnsignedByte());
        c.setFirmwareVersionMajor(in.readUnsignedByte());
        c.setFirmwareVersionMinor(in.readUnsignedByte());
        c.setFirmwareVersionRevision(in.readUnsignedByte());
        c.setPlatformId(in.readUnsignedByte());
        c.setModelId(in.readUnsignedByte());
        c.setModelName(readText(in));
        c.setMaximumBatteryLevel(in.readUnsignedByte());
        c.setWarningBatteryLevel(in.readUnsignedByte());
        c.setMinimumBatteryLevel(in.readUnsignedByte());
        c.setJoystickCount(in.readUnsignedByte());
        c.setJoystickBitsPerSample(in.readUnsignedByte());
        c.setButtonCount(in.readUnsignedByte());
        for (int i = 0; i < c.getButtonCount(); i++)
        {
            c.setButtonGameAction(i, in.readUnsignedByte());
            c.setButtonLabel(i, readText(in));
        }
        return c;
    }

    /**
     * Fires the event of one message.
     * @return false if the frame ends the link.
     */
    private boolean dispatch(byte[] frame) throws IOException
    {
        if ((frame[0] & 0xff) == 0)
        {
            return false;
        }
        DataInputStream in = payload(frame);
        switch (in.readUnsignedByte())
        {
        case MSG_BUTTON_PRESSED:
            controller.fire_buttonPressed(in.readUnsignedByte());
            break;
        case MSG_BUTTON_RELEASED:
            controller.fire_buttonReleased(in.readUnsignedByte());
            break;
        case MSG_BATTERY:
            Configuration c = controller.getConfiguration();
            controller.fire_batteryUpdate(in.readUnsignedByte(), c.getMaximumBatteryLevel(),
                    c.getWarningBatteryLevel(), c.getMinimumBatteryLevel());
            break;
        case MSG_JOYSTICK:
            int x = in.readShort();
            int y = in.readShort();
            controller.fire_joystickMoved(x, y, x, y, x, y, in.readUnsignedByte());
            break;
        default:
            break;
        }
        return true;
    }

    private static DataInputStream payload(byte[] frame)
    {
        return new DataInputStream(new ByteArrayInputStream(frame, 1, frame[0] & 0xff));
    }

    private static String readText(DataInputStream in) throws IOException
    {
        byte[] text = new byte[in.readUnsignedByte()];
        in.readFully(text);
        return new String(text, "UTF-8");
    }

    /**
     * Closes the connector, from the reader or from stop(), one at a time.
     */
    private synchronized void closeConnector()
    {
        try
        {
            connector.disconnect();
        }
        catch (Throwable t)
        {
            // closed as far as it goes
        }
    }

    /**
     * Waits until the reader has connected and validated the configuration, or failed to.
     */
    void waitForValidation() throws InterruptedException
    {
        synchronized (validationLock)
        {
            while (!validationDone)
            {
                validationLock.wait();
            }
        }
    }

    /**
     * @return what made connecting fail, or null.
     */
    Throwable getConnectionException()
    {
        return connectionException;
    }

    /**
     * @return true once the device's configuration was read and found valid.
     */
    boolean isValidConnection()
    {
        return validConnection;
    }

    /**
     * @return true from validation until the link ends.
     */
    boolean isConnected()
    {
        return connected;
    }

    IStreamConnector getConnector()
    {
        return connector;
    }

    /**
     * Ends the link: closes the connector and interrupts the reader, which then fires the
     * disconnection.
     */
    void stop()
    {
        stopped = true;
        closeConnector();
        thread.interrupt();
    }

    /**
     * Waits until the reader has finished, at most timeoutMs. The reader notifies lock when it
     * finishes; the caller may hold lock, which is released while waiting.
     */
    void join(long timeoutMs, Object lock) throws InterruptedException
    {
        synchronized (lock)
        {
            joinLock = lock;
            long end = System.currentTimeMillis() + timeoutMs;
            long left = timeoutMs;
            while (!finished && left > 0)
            {
                lock.wait(left);
                left = end - System.currentTimeMillis();
            }
        }
    }

    /**
     * This protocol has no message that renames the device.
     * @return false.
     */
    boolean setDeviceLocalName(String localName)
    {
        return false;
    }

    /**
     * @return false: see setDeviceLocalName.
     */
    boolean supportsSetDeviceLocalNameMessageRequest()
    {
        return false;
    }
}
