package com.ixrilia.zc.event;

/**
 * Receives a Controller's connection and battery events, on the controller's reader thread.
 */
public interface IStatusListener {

    /**
     * Called when the controller is connected and its configuration is known.
     * @param event the event.
     */
    void connected(ControllerEvent event);

    /**
     * Called when the controller is disconnected.
     * @param event the event; see DisconnectEvent.isUnexpected().
     */
    void disconnected(DisconnectEvent event);

    /**
     * Called when the controller reports its battery level.
     * @param event the event.
     */
    void batteryUpdate(BatteryEvent event);
}
