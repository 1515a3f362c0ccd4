package com.ixrilia.zc;

/**
 * Creates the platform's device classes; see DeviceFactory.
 */
public interface IDeviceFactory
{
    /**
     * @return a device search for this platform.
     */
    IDeviceSearch getDeviceSearch();

    /**
     * @param device the device name or address.
     * @param uri the device URI.
     * @return a stream connector for the device, or null if the URI is not supported.
     */
    IStreamConnector getStreamConnector(String device, String uri);
}
