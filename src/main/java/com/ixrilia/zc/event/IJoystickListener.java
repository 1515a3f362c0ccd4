package com.ixrilia.zc.event;

/**
 * Receives a Controller's joystick events, on the controller's reader thread.
 */
public interface IJoystickListener {

    /**
     * @param event the event.
     */
    void joystickMoved(JoystickEvent event);
}
