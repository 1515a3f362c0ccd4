package com.ixrilia.zc;

import java.util.Vector;

/**
 * Searches for controller devices.
 */
public interface IDeviceSearch
{
    /**
     * Searches for devices and returns when the search is done.
     * @param monitor receives progress messages.
     */
    void findDevices(IProgressMonitor monitor);

    /**
     * @return the stream connectors (IStreamConnector) of the devices found by the last search.
     */
    Vector getStreamConnectorList();

    /**
     * Asks a running search to stop.
     */
    void cancel();

    /**
     * @return true while a search is running.
     */
    boolean isSearching();
}
