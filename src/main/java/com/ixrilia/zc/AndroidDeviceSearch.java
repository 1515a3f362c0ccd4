package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Iterator;
import java.util.Vector;

/**
 * Finds the controllers among the paired Bluetooth devices: those whose name starts with
 * AndroidStreamConnector.DEVICE_PREFIX. Without Bluetooth, or with it off, it finds none.
 */
final class AndroidDeviceSearch implements IDeviceSearch
{
    private final Vector streamConnectors = new Vector();

    private volatile boolean searching;

    public void findDevices(IProgressMonitor monitor)
    {
        searching = true;
        try
        {
            streamConnectors.removeAllElements();
            BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
            if (adapter != null && adapter.isEnabled())
            {
                Iterator it = adapter.getBondedDevices().iterator();
                while (it.hasNext())
                {
                    BluetoothDevice device = (BluetoothDevice) it.next();
                    String name = device.getName();
                    if (name != null && name.startsWith(AndroidStreamConnector.DEVICE_PREFIX))
                    {
                        // the connector's URI is "btspp://" and the address without colons
                        streamConnectors.addElement(AndroidStreamConnector.createInstance(name,
                                "btspp://" + device.getAddress().replace(":", "")));
                    }
                }
            }
        }
        finally
        {
            searching = false;
        }
    }

    public Vector getStreamConnectorList()
    {
        return streamConnectors;
    }

    /**
     * The paired devices are read at once, so there is no running search to stop.
     */
    public void cancel()
    {
    }

    public boolean isSearching()
    {
        return searching;
    }
}
