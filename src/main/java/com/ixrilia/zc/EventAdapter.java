package com.ixrilia.zc;

/**
 * A connector that produces a Controller's events itself instead of through the controller
 * protocol. Controller.connect gives it the controller before connecting it; a subclass (in this
 * package) must set the controller's configuration before it fires button events.
 */
public abstract class EventAdapter implements IStreamConnector
{
    /**
     * The controller whose events this adapter fires.
     */
    protected Controller controller;

    /**
     * @param controller the controller whose events this adapter fires.
     */
    void setController(Controller controller)
    {
        this.controller = controller;
    }
}
