package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;

/**
 * The Android device factory, loaded by name from DeviceFactory: Bluetooth device search and
 * Bluetooth stream connectors.
 */
public final class AndroidDeviceFactory implements IDeviceFactory
{
    public AndroidDeviceFactory()
    {
    }

    /**
     * @return the default Bluetooth adapter, or null if the device has no Bluetooth.
     */
    static BluetoothAdapter getBluetoothAdapter()
    {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public IDeviceSearch getDeviceSearch()
    {
        return new AndroidDeviceSearch();
    }

    public IStreamConnector getStreamConnector(String device, String uri)
    {
        return AndroidStreamConnector.createInstance(device, uri);
    }
}
