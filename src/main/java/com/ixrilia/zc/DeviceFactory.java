package com.ixrilia.zc;

import android.util.Log;

/**
 * Creates device classes that are specific to the platform utilized by the Ixrilia Controller
 * library.
 * 
 */
public final class DeviceFactory
{
    
    /**
     * Singleton instance of the appropriate <code>IDeviceFactory</code>.  This
     * will be set to the proper subclass instance of IDeviceFactory when the
     * first request for either a IStreamConnector or a IDeviceSearch is
     * received.
     */
    private static IDeviceFactory deviceFactory;
    
    /**
     * Prevents instantiation of the class.
     */
    private DeviceFactory()
    {
    }

    /**
     * Returns a singleton instance of the proper subclass of
     * <code>IDeviceFactory</code> depending on the runtime environment;
     * subsequent calls to this method will all return the same singleton
     * instance.
     * 
     * @return a singleton instance of a subclass of <code>IDeviceFactory</code>.
     */
    private static IDeviceFactory getDeviceFactory()
    {
        // if not cached in the singleton, then determine what class to instantiate
        if (deviceFactory == null)
        {
            // Candidates are tried in a fixed order: Android, then BlackBerry, then JSR-82. Any
            // exception from one (class missing, not instantiable, wrong type) moves on to the
            // next.
            IDeviceFactory singleton = null;
            try
            {
                // first try to instantiate the Android class
                singleton = loadAndroidDeviceFactory ();
            }
            catch (Exception e)
            {
                Log.i("IDeviceFactory","not Android");
                // then try to instantiate the BB class
                try
                {
                    singleton = loadBbDeviceFactory ();
                }
                catch (Exception e2)
                {
                    Log.i("IDeviceFactory","not BlackBerry");
                    // Only the JSR-82 failure escapes, wrapped in a RuntimeException. The earlier
                    // causes are only logged.
                    try
                    {
                        // finally fall back on loading the Jsr82 version
                        singleton = loadJsr82DeviceFactory ();
                    }
                    catch (Exception e3)
                    {
                        // there was a problem actually locating a Jsr82DeviceFactory class, so
                        // now we are really out of options!
                        throw new RuntimeException (e3);
                    }
                }
            }
            // The factory is cached only after one was built. A failed lookup throws before this
            // point and leaves the field null, so the next call probes again.
            deviceFactory = singleton;
        }
        
        return deviceFactory;
    }

    /**
     * Returns an instance of the IDeviceSearch interface that is appropriate for the
     * current platform.
     * 
     * @return the device search.
     */
    public static IDeviceSearch getDeviceSearch()
    {
        return getDeviceFactory ().getDeviceSearch ();
    }

    /**
     * Returns a stream connector associated with the given name / address and URI, created by the
     * platform-specific device factory.
     * 
     * @param device the device name or address.
     * @param uri the device URI.
     * @return the stream connector.
     */
    public static IStreamConnector getStreamConnector(final String device, final String uri)
    {
        return getDeviceFactory ().getStreamConnector (device, uri);
    }
    
    /**
     * Determines if this class is being loaded onto a Blackberry by attempting to load
     * up a known Blackberry-only class.
     */
    static boolean isBlackberry ()
    {
        boolean foundClass;
        try
        {
            // The presence of this class alone decides the result. It is loaded by name, so there
            // is no compile-time dependency on the BlackBerry API.
            Class.forName("net.rim.device.api.system.Device");
            foundClass = true;
        }
        catch (ClassNotFoundException exceptionIgnored)
        {
            foundClass = false; // found a exception, this isn't a blackberry
        }
        
        return foundClass;
    }

    private static IDeviceFactory loadAndroidDeviceFactory() throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // Loaded by name so this class links without the platform-specific factories.
        // newInstance() requires an accessible no-argument constructor.
        Class c = Class.forName("com.ixrilia.zc.AndroidDeviceFactory");
        return (IDeviceFactory)c.newInstance();

    }

    private static IDeviceFactory loadBbDeviceFactory() throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        Class c = Class.forName("com.ixrilia.zc.BbDeviceFactory");
        return (IDeviceFactory)c.newInstance();

    }

    private static IDeviceFactory loadJsr82DeviceFactory() throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        Class c = Class.forName("com.ixrilia.zc.Jsr82DeviceFactory");
        return (IDeviceFactory)c.newInstance();

    }
}
