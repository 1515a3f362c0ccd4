package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event passed to registered joystick event listeners.
 * 
 */
public final class JoystickEvent extends ControllerEvent {

    private final int x;
    private final int y;
    private final int xSmoothed;
    private final int ySmoothed;
    private final int xRaw;
    private final int yRaw;
    private final int mask;

    public JoystickEvent(Controller controller, int x, int y, int xSmoothed, int ySmoothed, int xRaw,
            int yRaw, int mask) {
        super(controller);
        this.x = x;
        this.y = y;
        this.xSmoothed = xSmoothed;
        this.ySmoothed = ySmoothed;
        this.xRaw = xRaw;
        this.yRaw = yRaw;
        this.mask = mask;
    }

    /** @return The joystick x position. */
    public final int getX() {
        return x;
    }

    /** @return The joystick y position. */
    public final int getY() {
        return y;
    }

    /** @return The smoothed x position. */
    public final int getXSmoothed() {
        return xSmoothed;
    }

    /** @return The smoothed y position. */
    public final int getYSmoothed() {
        return ySmoothed;
    }

    /** @return The raw x value. */
    public final int getXRaw() {
        return xRaw;
    }

    /** @return The raw y value. */
    public final int getYRaw() {
        return yRaw;
    }

    /** @return The bit mask of the button states. */
    public final int getMask() {
        return mask;
    }
}
