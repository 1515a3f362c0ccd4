package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

/**
 * A state that displays a ProgressDialog to the user while work is being done.
 * 
 */
final class ProcessingDialogStateImpl extends ProcessingDialogState implements IProgressMonitor, 
        Runnable {
	
	//========================== PRIVATE CONSTANTS ============================
    
    /**
     * Thread name used when starting threads that contain runnable code used in
     * this class.
     */
    private static final String THREAD_NAME  = ProcessingDialogStateImpl.class.getName();
    
    
    //========================== PACKAGE PRIVATE CONSTANTS ====================
    
    /**
     * Indicates that an attempt is being made to cancel a device search.
     */
    protected static final int CANCELING_DEVICE_SEARCH_STATE = 0;
    
    /**
     * Indicates that an attempt is being made to connect to a controller.
     */
    protected static final int CONNECTING_STATE= 1;
    
    /**
     * Indicates that an attempt is being made to disconnect from a controller.
     */
    protected static final int DISCONNECTING_STATE = 2;
    
    /**
     * Indicates that an attempt is being made to search for devices.
     */
    protected static final int SEARCHING_FOR_DEVICES_STATE = 3;
    
    
    //============================ PRIVATE MEMBER VARIABLES ===================
    
    /**
     * Stream connector instance that, if connecting, is the one that we should 
     * connect to.
     */
    private IStreamConnector connector;
    
    /**
     * Indicates what processing this state is dealing with.
     */
    private int stateType;
    
    /**
     * Indicates the state to post if the interface does not end up getting
     * replaced by a connected view after the operation.
     */
    private State postFailMessageState;
	
	
	//================================= PUBLIC CONSTRUCTOR ====================
	
	public ProcessingDialogStateImpl(final StateManager manager,  final int stateType) {
		// Only the searching type gets a cancel state here, so canCancel() is false for the other
		// three. An unknown type throws IllegalStateException.
		super(manager);
        
        this.stateType = stateType;
        
		switch (stateType) {
            case CONNECTING_STATE:
            case DISCONNECTING_STATE:
            case CANCELING_DEVICE_SEARCH_STATE:
                break;
            case SEARCHING_FOR_DEVICES_STATE:
                initSearchingForDevicesState();
                break;
            default:
                throw new IllegalStateException();
		}
        
	}

	
	//============================= PROTECTED METHODS ======================
	
    /**
     * Initializes this state for the "canceling device search" processing
     * state.
     */
    protected final void initCancelingDeviceSearchState() {
        
    }
		
	/**
	 * Initializes this state for the CONNECTING_STATE processing state.
	 */
	final void initConnectingState() {
		
	}
	
	/**
	 * Initializes this state for the DISCONNECTING_STATE processing state.
	 */
	final void initDisconnectingState() {
		
	}
	
	/**
	 * Initializes this state for the SEARCHING_FOR_DEVICES_STATE processing 
	 * state.
	 */
	final void initSearchingForDevicesState() {
        // Cancelling a search moves to the canceling-device-search state rather than ending at
        // once.
        setCancelState(getStateManager().getCancelingDeviceSearchState());
    }
	
	/**
	 * Runs the business logic that corresponds to the current state..
	 */
	public final void run() {
		
		// Runs on the thread started by start(). The type is fixed in the constructor.
		switch (stateType) {
            case CANCELING_DEVICE_SEARCH_STATE:
                runCancelingDeviceSearchState();
                break;
            case CONNECTING_STATE:
                runConnectingState();
                break;
            case DISCONNECTING_STATE:
                runDisconnectingState();
                break;
            case SEARCHING_FOR_DEVICES_STATE:
                runSearchingForDevicesState();
                break;
            default:
                throw new IllegalStateException();
		}
	}

    /**
     * Runs the business logic for when a canceling a device search.
     */
    protected final void runCancelingDeviceSearchState() {
        
        try {
            // keeps the IOException handler below reachable
            if (false) {
                throw (IOException) null;
            }

            IDeviceSearch search = getStateManager().getDeviceSearch();
      
            // After asking the search to stop, this polls every 250 ms until isSearching() returns
            // false. There is no time limit, and an interrupt does not end the wait.
            search.cancel();
            
                // Wait a while and check to see if the device search is done
            while(search.isSearching()) {
                try {
                    Thread.sleep(250);
                }
                catch (InterruptedException ie) {
                    // Nothing to do... we'll just continue
                }
            }
        }
        catch (IOException ioe) {
            // Take no action
        }
        catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName() 
                    + " while canceling device search :" + t.getMessage());
            t.printStackTrace();
        }
        finally {
            // Done is set even after an exception, so the dialog always completes. The next state
            // was already chosen in startCancelingDeviceSearchState.
            setDone(true);
        }
    }
	
	/**
	 * Runs the business logic for when a stream connection is being established
	 * to a controller.
	 */
	protected final void runConnectingState() {
		
		try {		        
		    	// Get the Controller instance associated with this state
	    	Controller controller = getStateManager().getController();	
	    	
	    	try {
	    	    // Recorded before connecting, so it names the attempted connector even if connect
	    	    // throws.
	    	    getStateManager().setLastAttemptedConnection(this.connector);
	    	    
			    // A SecurityException or IOException replaces the next state with a failure
			    // message carrying the cause. Anything else reaches the outer handler.
			    controller.connect(this.connector);					
			} 
			catch (SecurityException e) {
				// If a problem occurs, go back to menu state
	            setNextState(getStateManager().getConnectionFailedMessageDialogState(
	                    e, this.postFailMessageState));
	        }
			catch (IOException ioex) {
			    // If a problem occurs, go back to menu state
			    setNextState(getStateManager().getConnectionFailedMessageDialogState(
			            ioex, this.postFailMessageState));
			}
		
			// Check to see if the connect actually worked
			if(controller.isConnected())  {
			    // Success is judged by isConnected() after the attempt, not by the absence of an
			    // exception. It overrides any failure state set above or preset in
			    // startConnectingState.
			    getStateManager().setLastStreamConnector(this.connector);
			    setNextState(getStateManager().getConnectionWorkedMessageDialogState());
			}
		}
		catch(Throwable t) {
	        // An unexpected throwable counts as a failed connection, and no cause is passed on.
	        System.err.println("Caught " + t.getClass().getName() + " while " +
	                "connecting :" + t.getMessage());
	        t.printStackTrace();
	        
	        // assume unhandled error resulted in connection failure
	        setNextState(getStateManager().getConnectionFailedMessageDialogState(
	                null, this.postFailMessageState));
	    }
	    finally {
		    // make Progress dialog disappear
	        setDone(true);
	    }
	}
	
	/**
	 * Runs the business logic for when we're attempting to disconnect from the
	 * controller.
	 */
	protected final void runDisconnectingState() {

	    try {		            
        	    // Get the Controller instance associated with this state
        	Controller controller = getStateManager().getController();	

        		try {
        		    // keeps the IOException handler below reachable
        		    if (false) {
        		        throw (IOException) null;
        		    }

        		    	// Perform the disconnection
        			controller.disconnect();
        		} 
        		catch (IOException ioex) {
        		    // Take no action, knowing that we'll later check to see if
        		    // the connection was successful
        		}

    		// Check to see if it ended up working
    		if(!controller.isConnected()) {        		    
    		    // Only a confirmed disconnect changes the next state. Otherwise the
    		    // disconnect-failed state preset in startDisconnectingState remains.
    		    setNextState(getStateManager().getDisconnectWorkedMessageDialogState());
    		}
		}
   	    catch(Throwable t) {
	        // Unexpected errors are only logged. The next state keeps its preset or the success
	        // value already set.
	        System.err.println("Caught " + t.getClass().getName() + " while " +
	                "disconnecting :" + t.getMessage());
	        t.printStackTrace();
	    }
	    finally {
		    // make Progress dialog disappear
	        setDone(true);
	    }
	}
	
	/**
	 * Runs the business logic to search for devices.
	 */
	protected final void runSearchingForDevicesState() {
        
	    try {

            IDeviceSearch search = getStateManager().getDeviceSearch();
			    try {
				    // keeps the IOException handler below reachable
				    if (false) {
				        throw (IOException) null;
				    }

				    // This object is passed as the progress monitor, so the search can update the
				    // dialog message while it runs.
				    search.findDevices(this);
                    
                    Vector streamConnectors = search.getStreamConnectorList();
                    // A null or empty list leaves the found-no-devices state preset in
                    // startSearchingForDevicesState.
                    if(streamConnectors != null && streamConnectors.size() > 0) {
                        setNextState(getStateManager().getShowingDiscoveredDeviceListState());
                    }

			    } 
			    catch (SecurityException e) {
				    setNextState(getStateManager().getDeviceSearchErrorMessageState(e));
			    }
                catch (IOException ioex) {
                    setNextState(getStateManager().getDeviceSearchErrorMessageState(ioex));
                }
        }
        catch(Throwable t) {
            System.err.println("Caught " + t.getClass().getName() 
                    + " while searching for devices :" + t.getMessage());
            t.printStackTrace();
            // Unlike the connecting path, the unexpected throwable itself goes to the error state.
            setNextState(getStateManager().getDeviceSearchErrorMessageState(t));
        }
        finally {
            // setDone(true) is the last step in every path, so the next state is fixed before
            // processingDone reaches the listener.
            setDone(true);
        }
	}
	
	/**
	 * Sets the string to be displayed on the progress form.
	 * @param message The message to be displayed in the ProgressDialog.
	 */
	public final void setMessage(final String message) {
	    // Makes the package-level setter public. Listener notification still happens in the
	    // superclass.
	    super.setMessage(message);
	}
	
	/**
	 * Sets the post-fail destination state during a connecting state.
	 * @param postFailMessageState The state to transition to if the connection 
	 * 		fails.
	 */
	final void setPostFailMessageStateConnectingState(final State postFailMessageState) {
	    this.postFailMessageState = postFailMessageState;
	}
	
	/**
	 * Sets the stream connector to connect to while in a connecting state.
	 * @param connector The stream connector instance that we are currently
	 * 		connecting to.
	 */
	final void setStreamConnectorConnectingState(final IStreamConnector connector) {
	    this.connector = connector;
	}
	
	/**
	 * Performs state-specific initialization, and actually starts the processing
	 * that the associated state refers to.
	 */
	protected final void start() {
		
		switch (stateType) {
            case CANCELING_DEVICE_SEARCH_STATE:
                startCancelingDeviceSearchState();
                break;
			case CONNECTING_STATE:
			    startConnectingState();
				break;
			case DISCONNECTING_STATE:
			    startDisconnectingState();
				break;
			case SEARCHING_FOR_DEVICES_STATE:
			    startSearchingForDevicesState();
				break;
			default:
				throw new IllegalStateException();
		}
	}
	
    /**
     * Starts the business logic for when canceling a device search.
     */
    protected final void startCancelingDeviceSearchState() {
        
	    // Once the device search has canceled, get out of this state
	    if(getStateManager().getEnteredUiViaStartConnectionProcess()) {
	        // If we entered the interface via the connect>>Start Connection Process
	        // option, we should exit out of the interface at this point.
	        setNextState(getStateManager().getHiddenState());
	    }
	    else {
	        // not coming into the interface via the the connect>>Start... option,
	        // means that we should drop the user back at the menu.
    	    setNextState(getStateManager().getMenuDisconnectedState());
    	}
	    
	    // Title, message and done=false are all set before the worker starts, so this method
	    // cannot undo the worker's final setDone(true).
	    setTitle(Strings.getStrings().get(0));
	    super.setMessage(Strings.getStrings().get(8));
	    setDone(false);
	    

	    new Thread(this, THREAD_NAME).start();
    }
	
	/**
	 * Starts the background processing required for the connecting state.
	 */
	protected final void startConnectingState() {
		
		setDone(false);
		setTitle(Strings.getStrings().get(0));
		// connector must be set through setStreamConnectorConnectingState before start(), since
		// its name is read here.
		super.setMessage(Strings.getStrings().get(10, 
                new String[] {this.connector.getName()}));
		
        
	    // Failure is preset, so run only changes the next state on success or on a known error.
	    setNextState(getStateManager().getConnectionFailedMessageDialogState(
	            null, this.postFailMessageState));
	    
		new Thread(this, THREAD_NAME).start();
	}
	
	/**
	 * Starts the background processing required to disconnect a connection.
	 */
	protected final void startDisconnectingState() {
		
		setDone(false);
		setTitle(Strings.getStrings().get(0));
		
        // The message we display disconnecting... will be different depending
        // on the connector we are currently talking to.
        IStreamConnector lastConnector = 
            getStateManager().getLastStreamConnector();
        
	    // A last stream connector must exist, since its name is read directly.
	    super.setMessage(Strings.getStrings().get(13, 
                new String[] {lastConnector.getName()}));	
        
	    setNextState(getStateManager().getDisconnectFailedMessageDialogState());
	    
		new Thread(this, THREAD_NAME).start();
	}
	
	/**
	 * Starts the background processing for the device search.
	 */
	protected final void startSearchingForDevicesState() {
		
		setDone(false);
		setTitle(Strings.getStrings().get(0));
		super.setMessage(Strings.getStrings().get(5));
        
	    // This is the default outcome. run replaces it only when devices are found or the search
	    // fails.
	    setNextState(getStateManager().getFoundNoDevicesDialogState());
		
		new Thread(this, THREAD_NAME).start();
	}
}
