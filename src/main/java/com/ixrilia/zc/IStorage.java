package com.ixrilia.zc;

import java.util.Vector;

/**
 * Persistent storage of the controller UI's settings; see StateManager.getStateManager(Controller,
 * IStorage).
 */
public interface IStorage
{
    /**
     * @param controllerId the virtual controller id.
     * @return the connector last connected for that controller, or null.
     */
    IStreamConnector getLastStreamConnector(int controllerId);

    /**
     * @param controllerId the virtual controller id.
     * @param connector the connector last connected for that controller.
     */
    void setLastStreamConnector(int controllerId, IStreamConnector connector);

    /**
     * @return the stream connectors (IStreamConnector) offered for quick connection, or null.
     */
    Vector getQuickStreamConnectorList();

    /**
     * @return whether auto connect is enabled.
     */
    boolean isAutoConnectEnabled();

    /**
     * @param enabled whether auto connect is enabled.
     */
    void setAutoConnectEnabled(boolean enabled);
}
