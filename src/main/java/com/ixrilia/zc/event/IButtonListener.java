package com.ixrilia.zc.event;

/**
 * Receives a Controller's button events, on the controller's reader thread.
 */
public interface IButtonListener {

    /**
     * @param event the event of the pressed button.
     */
    void buttonPressed(ButtonEvent event);

    /**
     * @param event the event of the released button.
     */
    void buttonReleased(ButtonEvent event);
}
