package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Base of the events a Controller passes to its listeners.
 * 
 */
public class ControllerEvent {

    private final Controller controller;

    /**
     * @param controller Controller that sent the event.
     */
    public ControllerEvent(Controller controller) {
        this.controller = controller;
    }

    /**
     * Returns the controller that sent the event.
     * 
     * @return The controller that sent the event.
     */
    public final Controller getController() {
        return controller;
    }

    public String toString() {
        return getClass().getName() + " controller=" + controller.getId();
    }
}
