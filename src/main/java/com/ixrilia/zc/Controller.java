package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Allows an application to connect to a Ixrilia Controller Device and receive events as the
 * user interacts with the controller (e.g. presses buttons, moves joysticks, etc).
 * 
 */
public final class Controller
{
    /**
     * The debug flag.  When set to true, developers are able to get debug messages.
     * This flag should be set to false when releasing products.
     */
    static final boolean DEBUG = false;
                              
    /** Represents the left direction of the D-pad in Game Mode. */
    public static final int GAME_LEFT = 0x03;
    
    /** Represents the right direction of the D-pad in Game Mode. */
    public static final int GAME_RIGHT = 0x04;
    
    /** Represents the down direction of the D-pad in Game Mode. */
    public static final int GAME_DOWN = 0x02;
    
    /** Represents the up direction of the D-pad in Game Mode. */
    public static final int GAME_UP = 0x01;
    
    /** Represents the fire button in Game Mode. */
    public static final int GAME_FIRE = 0x05;
    
    /** Represents the A button in Game Mode. */
    public static final int GAME_A = 0x06;
    
    /** Represents the B button in Game Mode. */
    public static final int GAME_B = 0x07;
    
    /** Represents the C button in Game Mode. */
    public static final int GAME_C = 0x08;
    
    /** Represents the D button in Game Mode. */
    public static final int GAME_D = 0x09;

    /**
     * Id of the first virtual controller.
     */
    public static final int CONTROLLER_1 = 1;

    /**
     * Id of the second virtual controller.
     */
    public static final int CONTROLLER_2 = 2;

    /**
     * Timeout time when waiting for the reader thread to die.
     */
    private static final long JOIN_TIMEOUT_MS = 5000;
  
    /**
     * The Ixrilia Controller library version read from the /zcv resource.
     */
    private static String libraryVersion;

    /**
     * Id of this Controller.  Set within the constructor and immutable after.
     */
    private int id;
    
    /**
     * Current configuration of this Controller, or null if none has been loaded.
     * Set by the protocol handler.
     */
    private Configuration configuration;
    
    /**
     * Lock object for notification/firing of events.
     */
    private final Object eventListenerLock = new Object();
    
    /**
     * Lock object for manipulating the connection and things directly related to
     * managing the connection. 
     */ 
    private final Object connectionLock = new Object();
    
    /**
     * Set only when connect() was given an EventAdapter, otherwise null. connect() sets either
     * this or reader, never both, and isConnected() treats a non-null adapter as connected without
     * asking it. Guarded by connectionLock.
     */
    private EventAdapter eventAdapter_;
    
    /** 
     * List of registered IStatusListeners.  Initialized to null at first
     * so that we do not allocate any objects if no IStatusListeners are
     * registered.
     */
    private Vector statusListenerList = null;
    
    /** 
     * List of registered IButtonListeners.  Initialized to null at first
     * so that we do not allocate any objects if no IButtonListeners are
     * registered.
     */
    private Vector buttonListenerList = null;
    
    /** 
     * List of registered IJoystickListener.  Initialized to null at first
     * so that we do not allocate any objects if no IJoystickListeners are
     * registered.
     */
    private Vector joystickListenerList = null;
    
    /**
     * Flag to indicate when events should be fired.
     */
    private volatile boolean isEnabled = true;
    
    /**
     * Reference to the reader thread, or null if there is not currently
     * connected thread.  Guarded by connectionLock.
     */
    private ZcpProtocolHandler reader = null;
    
    /**
     * Flag to indicate if the next disconnection was planned (set to false
     * from within the disconnect() function) or an unplanned "oops, I dropped
     * the connection" situation.  Guarded by connectionLock.
     */
    private boolean isUnexpectedDisconnect = true;

    /**
     * Creates a new <code>Controller</code> with the given virtual controller id.
     *
     * @param id virtual id used by this controller. Must be greater than zero.
     * @throws IllegalArgumentException if the virtual id is invalid.
     * @see #CONTROLLER_1
     * @see #CONTROLLER_2
     */
    public Controller(int id) {
        // Only zero and negative ids are rejected. There is no upper bound, so ids other than
        // CONTROLLER_1 and CONTROLLER_2 are accepted.
        if (id <= 0){
            throw new IllegalArgumentException();
        }
        this.id = id;
    }

    /**
     * <p>
     * Returns the library's version.  This value is read from the first line of the
     * /zcv resource in the same JAR that this class is delivered in.  If that resource
     * cannot be found, "0.0.0" is returned.
     * </p>
     *
     * @return the library version string.
     */
    public static String getLibraryVersion() {
    	String s;

    	// Computed once and then cached for every later call, the "0.0.0" fallback included. A
    	// resource that cannot be read on the first call is never retried.
    	if(libraryVersion == null){
    		s = null;
    		InputStream stream = null;
    			try {
    				// find the zcv version resource
    				stream = Controller.class.getResourceAsStream("/zcv");
    				if (stream != null){
    					// At most 16 bytes are read, so a longer first line is cut at 16 bytes.
    					byte[] bytes = new byte[16];
    					int pos = 0;
    					// read() may return fewer bytes than requested, so keep reading until the
    					// buffer is full or the stream reports its end with a negative count.
    					while (pos < bytes.length){
    						int bytesRead;
    						bytesRead = stream.read(bytes, pos, bytes.length - pos);
    						if (bytesRead < 0){
    							break;
    						}
    						pos += bytesRead;
    					}
    					// A resource shorter than 16 bytes leaves zero bytes at the tail. They
    					// become '\0' chars here, and trim() below removes them because it strips
    					// every char at or below a space. Decoded with the platform default
    					// charset.
    					s = new String(bytes);
    					// remove anything after newline
    					int newlinePos = s.indexOf('\n');
    					if (newlinePos >= 0){
    						s = s.substring(0, newlinePos);
    					}
    					// E.g. "1.2.3\r\n" becomes "1.2.3\r" after the cut and "1.2.3" after
    					// trim().
    					s = s.trim();
	    		}
    		}catch (IOException e){
    		}finally{
    			if (stream != null){
    				try {
    					stream.close();
    				}catch (IOException e){
    				}
    			}
    		}
    		// An IOException thrown while reading leaves s null, so a partly read resource also
    		// yields "0.0.0".
    		libraryVersion = (s != null ? s : "0.0.0");
    	}
    	return libraryVersion;
    }

    /**
     * <p>
     * Adds the given  listener to the list of IStatusListeners that receive
     * asynchronous status events as described in the {@link IStatusListener}
     * interface.
     * </p><p>
     * This method can be called prior to a connection being established to
     * register for events occurring early in the connection process.  Calling
     * this function multiple times with the same IStatusListener will register
     * that IStatusListener multiple times.
     * </p>
     * @param listener the listener.
     * @throws NullPointerException if the listener is null.
     */
    public final void addStatusListener(IStatusListener listener)
    {
        // Null is rejected here rather than at fire time, where it would throw while the listener
        // lock is held and stop delivery to every listener after it.
        if (listener == null)
        {
            throw new NullPointerException();
        }
        synchronized (eventListenerLock)
        {
            // initialize the list only if listeners are going to be added
            if (statusListenerList == null)
            {
                // Created lazily on the first add. The fire methods treat a null list as "no
                // listeners" and return at once.
                statusListenerList = new Vector(1);
            }
            statusListenerList.addElement(listener);
        }
    }

    /**
     * <p>
     * Adds the given listener to the list of IButtonListeners that receive
     * asynchronous button press/release events.
     * </p><p>
     * This method can be called prior to a connection being established to
     * register for events occurring early in the connection process.  Calling
     * this function multiple times with the same IButtonListener will register
     * that IButtonListener multiple times.
     * </p>
     * @param listener the listener.
     * @throws NullPointerException if the listener is null.
     */
    public final void addButtonListener(IButtonListener listener)
    {
        if(listener == null)
        {
            throw new NullPointerException();
        }
        synchronized (eventListenerLock)
        {
            // initialize the list only if listeners are going to be added
            if (buttonListenerList == null)
            {
                buttonListenerList = new Vector(1);
            }
            buttonListenerList.addElement(listener);
        }
    }
    
    /**
     * <p>
     * Adds the given listener to the list of IJoystickListeners that receive
     * asynchronous joystick events.
     * </p><p>
     * This method can be called prior to a connection being established to
     * register for events occurring early in the connection process.  Calling
     * this function multiple times with the same IJoystickListener will register
     * that IJoystickListener multiple times.
     * </p>
     * @param listener the listener.
     * @throws NullPointerException if the listener is null.
     */
    public final void addJoystickListener(IJoystickListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException();
        }
        synchronized (eventListenerLock)
        {
            // initialize the list only if listeners are going to be added
            if(joystickListenerList == null)
            {
                joystickListenerList = new Vector(1);
            }
            joystickListenerList.addElement(listener);
        }
    }
    
    /**
     * Connect to a device using a stream connector and wait until the connection has been validated.
     * 
     * @param connector the stream connector through which the device is connected.
     * @throws SecurityException if the proper permissions to connect are not found.
     * @throws IllegalStateException if this controller is already connected.
     * @throws IOException if the connection attempt fails for any other reason.
     */
    public final void connect(IStreamConnector connector) throws IOException
    {
        // Held for the whole attempt, including the wait for validation, so concurrent connect(),
        // disconnect() and the device getters block until it completes.
        synchronized (connectionLock)
        {
        	    // Checked under the same lock as the assignments below, so two racing connect()
        	    // calls cannot both pass.
        	    if (isConnected())
        	    {
        	        throw new IllegalStateException();
        	    }
        	    // instanceof is false for null, so a null connector falls through to the explicit
        	    // check in the else branch.
        	    if (connector instanceof EventAdapter){
        	    	    EventAdapter eventAdapter = (EventAdapter)connector;
        	    		// The adapter gets this controller before its connect() runs.
        	    		// eventAdapter_ is assigned only after connect() returns normally, so if
        	    		// connect() throws, isConnected() stays false.
        	    		eventAdapter.setController(this);
        	    		eventAdapter.connect();
        	    		eventAdapter_ = eventAdapter;
        	    	// do not use normal connection process if the connector
        	    	// is an event adapter
        	    }else{
        	        if (connector == null)
        	        {
        	            throw new NullPointerException();
        	        }
	
	            	    // Start a thread that will do all of the connection and
	            	    // data reading too.  If this method returns without an exception then the
	            	    // connection is established, the connection will be lost if an exception
	            	    // occurs later on though.
	            	    reader = new ZcpProtocolHandler(this, connector);
	            	    reader.start();
	            	    
	            	    // now wait for the reader thread to determine validity of connection,
	            	    // throwing any necessary exceptions if they occur
	            	    try {
						// An interrupt is only printed. The checks below still run, and a
						// connection that was not validated ends in an IOException.
						reader.waitForValidation();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

	            	    // check if the reader found an error or not
	            	    Throwable readerException = reader.getConnectionException();
	            	    // Only SecurityException and IOException are rethrown as they are. Any
	            	    // other recorded Throwable falls through to the validity check below.
	            	    if (readerException != null)
	            	    {
	            	        if (readerException instanceof SecurityException)
	            	        {
	            	        	    throw (SecurityException)readerException;
	            	        }
	            	        if (readerException instanceof IOException)
	            	        {
	            	        	    throw (IOException)readerException;
	            	        }
	            	    }
	            	    // Reached when no error was recorded, or when the error was of another
	            	    // type. A connection that was never validated still fails here.
	            	    if (!reader.isValidConnection())
	            	    {
	            	        throw new IOException();
	            	    }
        	    }
        }
    }

    /**
     * <p>
     * Disconnects from the device, if not connected then this method does nothing.
     * </p><p>
     * Note that disconnection is not an immediate operation: this function
     * will return as soon as assures that the disconnection will be planned
     * (i.e. not marked erroneous) and that a disconnection process has been
     * started.  The IStatusListener.disconnected method is called when the
     * connection is fully disconnected.
     * </p>
     */
    public final void disconnect()
    {
        synchronized (connectionLock)
        {
            // Nothing to do when not connected. The flag below is then left true, so a later drop
            // is still reported as unexpected.
            if (!isConnected())
            {
                return;
            }
            
            // loss of connection now would be planned
            isUnexpectedDisconnect = false;
            
            // if an event adapter was being used, then just call disconnect
            // on that since that is the easiest way... don't do any of the
            // rest of the stuff in this method
            if (eventAdapter_ != null)
            {
            	    // The adapter path skips the join, so this returns as soon as the adapter's
            	    // disconnect() returns.
            	    eventAdapter_.disconnect();
            	    eventAdapter_ = null;
            }else{
            	    try
	            {
	                // get the reader thread and stop it
            	    	   ZcpProtocolHandler r = reader;
            	    	   // isUnexpectedDisconnect was cleared above, before stopping, so a
            	    	   // disconnected event fired from here on reports a planned
            	    	   // disconnection.
            	    	   r.stop();
            	    	   
            	    	   // calling stop() means that this thread is in charge of waiting
            	    	   // for the connection to be closed down... we do that now
	           
            	    	   // wait up to a certain amount of time (or until we are interrupted)
            	    	   // in order for the reader to stop
	                try
	                {
	                    // Waits at most JOIN_TIMEOUT_MS (5 s). After the timeout, or on interrupt,
	                    // the method goes on and clears reader whether or not the reader has
	                    // finished.
	                    r.join(JOIN_TIMEOUT_MS, connectionLock);
	                }
	                catch (InterruptedException e)
	                {
	                    // interrupted, so be it, just return
	                }
	            }
	            finally
	            {
	            	    // finally clear out the references... this is OK to do anyway since
	            	    // any subsequent calls to connect() would normally want to be
	            	    // establishing new resources anyway!
	                reader = null;
	            }
            }
        }
    }

    /**
     * Fire a battery update event.  This method is to be called when a battery update occurs.
     * 
     * @param levelCurrent the current battery level.
     * @param levelMax the level that represents a full battery.
     * @param levelWarning the level below which the battery is low.
     * @param levelMin the level that represents an empty battery.
     */
    final void fire_batteryUpdate(int levelCurrent, int levelMax, int levelWarning, int levelMin)
    {
        IStatusListener listener;
        
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            // isEnabled is read once, under the lock, so setEnabled(false) does not stop a loop
            // already past this check. Listeners run on the caller's thread while
            // eventListenerLock is held, so add and remove calls from other threads wait until
            // every listener has returned.
            if (!isEnabled || statusListenerList == null)
            {
                return;
            }
            // One event object is shared by all listeners of this call.
            BatteryEvent batteryEvent = new BatteryEvent(this, levelCurrent, levelMax, levelWarning, levelMin);
            for(int i = 0; i < statusListenerList.size(); i++)
            {
                // A listener registered twice is called twice, in registration order.
                listener = (IStatusListener) statusListenerList.elementAt(i);
                listener.batteryUpdate(batteryEvent);
            }
        }
    }

    /**
     * Fire a button pressed event.  This method is called when a button is pressed on the
     * controller.
     * 
     * @param buttonId the Id of the button that was pressed.
     */
    final void fire_buttonPressed(int buttonId)
    {
        IButtonListener listener;
        
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if (!isEnabled || buttonListenerList == null)
            {
                return;
            }
    
            // Same rules as fire_batteryUpdate: one shared event, with listeners called in
            // registration order under the lock.
            ButtonEvent buttonEvent = new ButtonEvent(this, buttonId);
            for(int i = 0; i < buttonListenerList.size(); i++)
            {
                listener = (IButtonListener) buttonListenerList.elementAt(i);
                listener.buttonPressed(buttonEvent);
            }
        }
    }

    /**
     * Fire a button released event.  This method is called when a button is released on the
     * controller.
     * 
     * @param buttonId the Id of the button that was released.
     */
    final void fire_buttonReleased(int buttonId)
    {
        IButtonListener listener;
        
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if (!isEnabled || buttonListenerList == null)
            {
                return;
            }
            ButtonEvent buttonEvent = new ButtonEvent(this, buttonId);
            for(int i = 0; i < buttonListenerList.size(); i++)
            {
                listener = (IButtonListener) buttonListenerList.elementAt(i);
                listener.buttonReleased(buttonEvent);
            }
        }
    }

    /**
     * Fire a controller connected event.  This method is called when opening a connection.
     * 
     * @param config current configuration of the underlying device.
     */
    final void fire_connectionEvent(final Configuration config)
    {
        IStatusListener listener;
        
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if (!isEnabled || statusListenerList == null)
            {
                return;
            }
            ControllerEvent controllerEvent = new ControllerEvent(this);
            for(int i = 0; i < statusListenerList.size(); i++)
            {
                listener = (IStatusListener) statusListenerList.elementAt(i);
                listener.connected(controllerEvent);
            }
        }
    }

    /**
     * Fire a controller disconnected event.  This method is called when disconnecting.
     */
    final void fire_disconnectionEvent()
    {
        IStatusListener listener;
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            // Unlike the other fire methods there is no early return, because the cleanup below
            // must run even when events are disabled or there are no listeners.
            if(isEnabled && statusListenerList != null)
            {
                // The event carries the flag as it stands now. It is false only if disconnect()
                // cleared it for this disconnection.
                DisconnectEvent event = new DisconnectEvent(this, isUnexpectedDisconnect);
                for(int i = 0; i < statusListenerList.size(); i++)
                {
                    listener = (IStatusListener) statusListenerList.elementAt(i);
                    listener.disconnected(event);
                }
            }
        }
        
        // clear out the connection information
        synchronized (connectionLock)
        {
            // Listeners were notified before these are cleared, so with an adapter connection
            // isConnected() still returns true inside disconnected(). Clearing here is also what
            // lets connect() run again, since connect() refuses while isConnected() is true.
            reader = null;
            eventAdapter_ = null;
        }
        
        // reset the disconnect flag to be an unexpected disconnect unless it is
        // set to a planned disconnection by the disconnect() function
        isUnexpectedDisconnect = true;
    }

    /**
     * Fire a joystick moved event.  This method is called when the joystick position changes
     * on the controller.
     * 
     * @param xPosition the joystick x value.
     * @param yPosition the joystick y value.
     * @param xSmoothed the smoothed version of the x axis of the joystick.
     * @param ySmoothed the smoothed version of the y axis of the joystick.
     * @param xRaw raw value for the x axis of the joystick.
     * @param yRaw raw value for the y axis of the joystick.
     * @param mask a bitmask field that conveys button states.
     */
    final void fire_joystickMoved(int xPosition, int yPosition, int xSmoothed, int ySmoothed, int xRaw, int yRaw, 
	            int mask)
    {
        IJoystickListener listener;
        
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if (!isEnabled || joystickListenerList == null){
                return;
            }

            JoystickEvent joystickEvent = new JoystickEvent(this, xPosition, yPosition, xSmoothed, ySmoothed, xRaw, yRaw, mask);
            for(int i = 0; i < joystickListenerList.size(); i++)
            {
                listener = (IJoystickListener) joystickListenerList.elementAt(i);
                listener.joystickMoved(joystickEvent);
            }
        }
    }

    /**
     * Returns the configuration for this Controller.
     * @return the controller configuration.
     */
    public final Configuration getConfiguration()
    {
        // Read without a lock. It returns whatever setConfiguration last stored, and null until
        // one has been set.
        return configuration;
    }

    /**
     * <p>
     * Returns the device name if currently connected, and returns null if not connected
     * to a remote device.
     * </p>
     * @return the device name, or null if not connected.
     */
    public final String getDeviceName()
    {
        String result = null;
        
        synchronized (connectionLock)
        {
            if (isConnected())
            {
                // The reader is checked first. connect() sets only one of reader and
                // eventAdapter_.
                if (reader != null)
                {
                    result = reader.getConnector().getName();
                }
                else if (eventAdapter_ != null)
                {
                    result = eventAdapter_.getName();
                }
            }
        }
        return result;
    }

    /**
     * <p>
     * Returns the device URI if currently connected, and returns null if not connected
     * to a remote device.
     * </p><p>
     * The returned URI depends on the connector implementation.
     * </p>
     * @return the device URI, or null if not connected.
     */
    public final String getDeviceUri()
    {
        String result = null;
        
        synchronized (connectionLock)
        {
            if (isConnected())
            {
                if (reader != null)
                {
                    result = reader.getConnector().getUri();
                }
                else if (eventAdapter_ != null)
                {
                    result = eventAdapter_.getUri();
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the virtual controller id represented by this controller instance.
     *
     * @return virtual controller Id.
     */
    public final int getId(){
        return id;
    }
    
    /**
     * Get the stream connector that is being utilized by this controller.
     * This stream connection is active if and only if this controller is connected,
     * but because of threading the return value may become stale quickly:
     * there is no guarantee that the controller is still connected when it
     * returns.
     *
     * @return the current stream connector, or null if not connected.
     */
    public final IStreamConnector getStreamConnector(){
        IStreamConnector result = null;
        synchronized (connectionLock)
        {
            if(isConnected())
            {
                if (reader != null)
                {
                    // When an adapter is in use, the adapter itself is the connector.
                    result = reader.getConnector();
                }
                else if (eventAdapter_ != null)
                {
                    result = eventAdapter_;
                }
            }
        }
        return result;
    }

    /**
     * Returns true if this controller is connected.
     * @return whether or not this controller is connected.
     */
    public final boolean isConnected()
    {
        boolean isConnected = false;
        synchronized (connectionLock)
        {
            // An adapter counts as connected for as long as it is referenced. A reader counts only
            // while it reports itself connected, so a leftover reader reference reads as
            // disconnected.
            isConnected = eventAdapter_ != null || (reader != null && reader.isConnected());
        }
        return isConnected;
    }
    
    /**
     * Returns true if event notification is enabled.
     * @return whether or not event notification is enabled.
     */
    public final boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * <p>
     * Removes the given listener from the list of IButtonListeners.  If an
     * IButtonListener is registered multiple times with addButtonListener()
     * then one call to this function will remove only one of the references,
     * so if it is desired to remove the IButtonListener completely then this
     * function must be called multiple times.
     * </p>
     * @param listener the listener.
     */
    public final void removeButtonListener(IButtonListener listener)
    {
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if (buttonListenerList != null)
            {
                // removeElement drops only the first equal entry. A null or unregistered listener
                // leaves the list unchanged.
                buttonListenerList.removeElement(listener);
            }
        }
    }

    /**
     * <p>
     * Removes the given listener from the list of IJoystickListeners.  If an
     * IJoystickListener is registered multiple times with addJoystickListener()
     * then one call to this function will remove only one of the references,
     * so if it is desired to remove the IJoystickListener completely then this
     * function must be called multiple times.
     * </p>
     * @param listener the listener.
     */
    public final void removeJoystickListener(IJoystickListener listener)
    {
        synchronized(eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if (joystickListenerList != null)
            {
                joystickListenerList.removeElement(listener);
            }
        }
    }
    /**
     * <p>
     * Removes the given listener from the list of IStatusListeners.  If an
     * IStatusListener is registered multiple times with addStatusListener()
     * then one call to this function will remove only one of the references,
     * so if it is desired to remove the IStatusListener completely then this
     * function must be called multiple times.
     * </p>
     * @param listener the listener.
     */
    public final void removeStatusListener(IStatusListener listener)
    {
        synchronized (eventListenerLock) // synchronize so listener list cannot be changed during event firing
        {
            if(statusListenerList != null)
            {
                statusListenerList.removeElement(listener);
            }
        }
    }

    /**
     * Sets the configuration associated with the controller.
     *
     * @param config the controller configuration.
     */
    final void setConfiguration(Configuration config)
    {
        configuration = config;
    }

    /**
     * Sets the device's local name to the given localName.
     * The device must be connected for this method to work, and
     * supportsSetDeviceLocalNameRequest() must return true or this method will fail.
     *  
     * @param localName name to set it to.
     * @return true if commands have successfully been sent to the device;
     * 		returns false if either the device is not connected to or if
     *      the firmware does not support changing names.
     */
    final boolean setDeviceName(final String localName)
    {
        boolean result = false;
        
        synchronized (connectionLock)
        {
            // With no adapter, isConnected() can only be true through a connected reader, so
            // reader is non-null here. An adapter connection always returns false.
            if (eventAdapter_ == null && isConnected())
            {
                result = reader.setDeviceLocalName(localName);
            }
        }
        return result;
    }

    /**
     * <p>
     * If this method is called with a true value, then the IStatusListeners,
     * IJoystickListeners and IButtonListeners will be enabled and notified of
     * any events that occur.  If this function is called with a false value,
     * then no events will be fired.
     * </p><p>
     * By default, event firing is enabled.
     * </p>
     * @param enable set true if enabled.
     */
    public final void setEnabled(boolean enable)
    {
        // The field is volatile, so fire methods running on other threads see the change at their
        // next check.
        isEnabled = enable;
    }

    /**
     * This method returns true is if the connected device supports the
     * setDeviceName method; otherwise it returns false.
     * 
     * @return true if the underlying device supports setting its local name.
     */
    final boolean supportsSetDeviceLocalNameRequest()
    {
        boolean result = false;
        synchronized (connectionLock)
        {
            if (eventAdapter_ == null && isConnected())
            {
                // reader is non-null here for the same reason as in setDeviceName().
                result = reader.supportsSetDeviceLocalNameMessageRequest();
            }
        }
        return result;
    }
}
