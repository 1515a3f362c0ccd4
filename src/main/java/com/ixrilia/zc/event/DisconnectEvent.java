package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event passed to registered status listeners when a controller is disconnected.
 * 
 */
public final class DisconnectEvent extends ControllerEvent {

    private final boolean unexpected;

    /**
     * @param controller Controller that sent the event.
     * @param unexpected true if the connection was lost, false if Controller.disconnect() ended it.
     */
    public DisconnectEvent(Controller controller, boolean unexpected) {
        super(controller);
        this.unexpected = unexpected;
    }

    /**
     * Returns whether the connection was lost rather than ended by Controller.disconnect().
     * 
     * @return true if the disconnection was unexpected.
     */
    public final boolean isUnexpected() {
        return unexpected;
    }

    public final String toString() {
        return super.toString() + " unexpected=" + unexpected;
    }
}
