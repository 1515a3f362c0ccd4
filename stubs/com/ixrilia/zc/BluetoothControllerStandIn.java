/*
 * Stand-in for an Ixrilia Bluetooth game controller, a device this build can't have: a plain fake
 * controller with five buttons (up, down, left, right, fire) that writes the frames
 * ZcpProtocolHandler reads (its configuration, button presses and releases) to the stream that
 * the host's Bluetooth socket reads, and drops the link on disconnect(). Under Robolectric: pair a
 * BluetoothDevice named NAME and give this ShadowBluetoothSocket's input-stream feeder.
 */
package com.ixrilia.zc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class BluetoothControllerStandIn {

    /** Its Bluetooth name; AndroidDeviceSearch lists it by the prefix. */
    public static final String NAME = AndroidStreamConnector.DEVICE_PREFIX + " Stand-in";

    private static final int[] GAME_ACTIONS = { Controller.GAME_UP, Controller.GAME_DOWN,
            Controller.GAME_LEFT, Controller.GAME_RIGHT, Controller.GAME_FIRE };
    private static final String[] LABELS = { "Up", "Down", "Left", "Right", "Fire" };

    private final OutputStream link;
    private boolean split;

    /**
     * @param link the stream the host reads from.
     */
    public BluetoothControllerStandIn(OutputStream link) {
        this.link = link;
    }

    /** Sends the configuration, which a controller sends first on a connection. */
    public void sendConfiguration() throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(ZcpProtocolHandler.MSG_CONFIGURATION);
        // protocol 1.0.0, firmware 1.0.0, platform 0, model 1
        m.write(new byte[] { 1, 0, 0, 1, 0, 0, 0, 1 });
        writeText(m, NAME);
        // battery levels 100, 20 and 0; no joystick; the buttons
        m.write(new byte[] { 100, 20, 0, 0, 0, (byte) GAME_ACTIONS.length });
        for (int i = 0; i < GAME_ACTIONS.length; i++) {
            m.write(GAME_ACTIONS[i]);
            writeText(m, LABELS[i]);
        }
        send(m.toByteArray());
    }

    /** @param button 0 up, 1 down, 2 left, 3 right, 4 fire */
    public void press(int button) throws IOException {
        send(new byte[] { ZcpProtocolHandler.MSG_BUTTON_PRESSED, (byte) button });
    }

    /** @param button as for press */
    public void release(int button) throws IOException {
        send(new byte[] { ZcpProtocolHandler.MSG_BUTTON_RELEASED, (byte) button });
    }

    /** From now on sends each frame in two parts, a moment apart, as a link may deliver it. */
    public void splitFrames() {
        split = true;
    }

    /** Drops the link, as a controller that is switched off. */
    public void disconnect() throws IOException {
        link.close();
    }

    private static void writeText(ByteArrayOutputStream m, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        m.write(bytes.length);
        m.write(bytes);
    }

    /** Writes one frame, its length then the payload: at once, or split after two bytes. */
    private void send(byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 1];
        frame[0] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        int part = split ? 2 : frame.length;
        link.write(frame, 0, part);
        link.flush();
        if (part < frame.length) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            link.write(frame, part, frame.length - part);
            link.flush();
        }
    }
}
