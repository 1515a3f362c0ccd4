/*
 * Holds the UI state machine for one controller. A static table gives each controller one manager,
 * and that manager builds or caches the states it moves between and records the current one.
 * Processing and menu states are created lazily once and reused. Message dialogs are built fresh
 * on each request and chained to a next state. Connection data and the auto-connect setting live
 * in fields when no storage was supplied; otherwise they are read and written through storage,
 * with the last connector keyed by the controller id. States change only through transition, which
 * checks the caller's expected state against the current one before starting the new state.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encapsulates global state for UI, including the current state.
 */
public final class StateManager {
    
    /**
     * Maps each controller to its manager; a lookup miss in getStateManager creates and stores
     * one, so later calls with the same controller return the same instance.
     */
    private static Hashtable controller2manager = new Hashtable(1);

    // states
    private ProcessingDialogStateImpl cancelingDeviceSearchState;
    private ProcessingDialogStateImpl connectingState;
    private State currentState;
    private IDeviceSearch deviceSearch;
    private ProcessingDialogStateImpl disconnectingState;
    private HiddenState hiddenState;
    private UserChoiceStateImpl menuConnectedState;
    private UserChoiceStateImpl menuDisconnectedState;
    private ProcessingDialogStateImpl searchingForDeviceState;
    private UserChoiceStateImpl showingDiscoveredDeviceListState;
    private UserChoiceStateImpl showingQuickConnectDeviceListState;

    /**
     * Starts true; setEnteredUiViaStartConnectionProcess overwrites it and also clears
     * attemptedConnection, and UserChoiceStateImpl reads it to pick the back label.
     */
    private boolean enteredUiViaStartConnectionProcess = true;
    
    /**
     * Non-null means a connection attempt was recorded since the UI entry point was last set; the
     * disconnected menu then offers a retry entry in place of the last-connected entry.
     */
    private IStreamConnector attemptedConnection = null;
    /**
     * Used only while storage is null, as is autoConnectEnabled below; with storage both values
     * are read and written through it.
     */
    private IStreamConnector lastConnector = null;
    private boolean autoConnectEnabled = true;
    private Controller controller;
    private IStorage storage;
    
    /**
     * Set by setLastStreamConnector when it turned auto connect on by itself, and read by the
     * connection-succeeded dialog to insert an extra notice before returning to the hidden state.
     */
    private boolean wasAutoConnectAutoEnabled = false;
    
    private StateManager(Controller controller) {
        this(controller,null);        
    }
    
    /**
     * Storage may be null, which switches connection data and the auto-connect flag to the
     * in-memory fields.
     */
    private StateManager(Controller controller, IStorage storage) {
        // Both fields must be set before the initial transition below, because the hidden state is
        // built and started inside this constructor; currentState is still null then, so an
        // expected state of null passes the check in transition.
        this.controller = controller;
        this.storage = storage;
        
        // start at hidden state
        transition(null, getHiddenState());
    }
    
    /**
     * Returns the message shown after auto connect has been turned on
     * automatically.
     */
    private State getAutoConnectAutoEnableMessageDialogState() {
        // Built fresh on each call; message 21 is also what
        // getAutoConnectSettingChangedMessageState shows when the user switches auto connect on.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(MessageDialogState.INFO);
        ms.setTitle(Strings.getStrings().get(0));
        ms.setMessage(Strings.getStrings().get(21));
        ms.setNextState(getHiddenState());
        return ms;
    }
    
    /**
     * Returns the existing manager for this controller or creates one without storage; a manager
     * made here keeps in-memory connection data even if the two-argument overload is called later
     * with storage.
     */
    public static StateManager getStateManager(Controller controller) {
        StateManager stateManager = (StateManager)
        controller2manager.get(controller);

        if (stateManager == null) {
            stateManager = new StateManager(controller);
            controller2manager.put(controller, stateManager);
        }
        return stateManager;
    }
    
    /**
     * The storage argument is used only when no manager exists yet for the controller: if the
     * one-argument overload ran first, the stored manager is returned and this storage is ignored.
     */
    public static StateManager getStateManager(Controller controller, IStorage storage) {
        StateManager stateManager = (StateManager)
        controller2manager.get(controller);

        if (stateManager == null) {
            stateManager = new StateManager(controller, storage);
            controller2manager.put(controller, stateManager);
        }
        return stateManager;
    }
    
    /* package */ final State getAutoConnectSettingChangedMessageState(
            boolean autoConnect, State nextState) {
        
        // Picks the message by the new setting, 21 for on and 22 for off, and leaves navigation to
        // nextState; the caller performs the transition.
        if (autoConnect) {
                return getCustomMessageDialogState(Strings.getStrings().get(
                        21), nextState);
        } else {
            return getCustomMessageDialogState(Strings.getStrings().get(
                        22), nextState);
        }
    }
    
    /* package */ final State getCancelingDeviceSearchState() {
        // Created on first request, then the same instance is returned on every later call; the
        // other processing and menu getters follow the same pattern.
        if (cancelingDeviceSearchState == null) {
            cancelingDeviceSearchState = new ProcessingDialogStateImpl(
                    this, ProcessingDialogStateImpl.CANCELING_DEVICE_SEARCH_STATE);
        }

        return cancelingDeviceSearchState;
    }
    
    /* package */ final boolean getConnectAttemptMade() {
        // True from a call to setLastAttemptedConnection with a non-null connector until
        // setEnteredUiViaStartConnectionProcess clears it.
        return (attemptedConnection != null);
    }
    
    /* package */ final State getConnectingState(IStreamConnector connector, 
        State postFailMessageStateConnectingState) {

        // A single connecting state is shared, and each call overwrites its connector and
        // post-failure state, so a reference obtained earlier now carries the values of the latest
        // call.
        if (connectingState == null) {
            connectingState = new ProcessingDialogStateImpl(this,
                ProcessingDialogStateImpl.CONNECTING_STATE);
        }
        
        connectingState.setPostFailMessageStateConnectingState(postFailMessageStateConnectingState);
        connectingState.setStreamConnectorConnectingState(connector);

        return connectingState;
    }
    
    /**
     * Returns connecting state, connecting to last connected controller.  If no 
     * previous controller exists, the returned State will be undefined.
     */
    /* package */ final State getConnectingToLastState() {        
        // With storage, the last connector is fetched by controller id; a failed attempt leads
        // back to the disconnected menu.
        return getConnectingState(
            getLastStreamConnector(),
            getMenuDisconnectedState());
    }
    
    /* package */ final State getConnectionFailedMessageDialogState(Throwable info, 
        State nextState) {

        // A SecurityException selects message 27; any other throwable, including null, selects
        // message 12. Like every error dialog built here it uses the -1 timeout and leads to
        // nextState.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(MessageDialogState.ERROR);
        ms.setTitle(
            Strings.getStrings().get(0));
            
        if (info instanceof SecurityException) {
            ms.setMessage(Strings.getStrings().get(27));            
        }
        else {
            ms.setMessage(Strings.getStrings().get(12));
        }
        
        ms.setNextState(nextState);
        return ms;
    }
    
    /* package */ final State getConnectionWorkedMessageDialogState() {
        // Must run after setLastStreamConnector has stored a non-null connector, since that
        // connector's name fills the message placeholder and the flag set by that call picks the
        // next state.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(2000L);
        ms.setDialogType(MessageDialogState.INFO);
        ms.setTitle(
            Strings.getStrings().get(0));
        IStreamConnector connector = getLastStreamConnector();
        
        ms.setMessage(Strings.getStrings().get(11,
            new String[] {connector.getName()}));
		
		// When the last connector change turned auto connect on, the sequence is this dialog, then
		// the auto-enable notice, then the hidden state.
		if(wasAutoConnectAutoEnabled) {
			ms.setNextState(getAutoConnectAutoEnableMessageDialogState());
		}
		else {
        	ms.setNextState(getHiddenState());
		}
        return ms;
    }
    
    /* package */ final Controller getController() {
        return controller;
    }
    
    /**
     * @return the controller menu name
     */
    public final String getControllerMenuName() {
        return Strings.getStrings().get(0);
    }
    
    public final State getCurrentState() {
        return currentState;
    }
    
     /* package */ final State getCustomMessageDialogState(String message,
        State nextState) {

        // Generic info dialog with the given text; used for the auto-connect toggle messages and
        // the unexpected-disconnect notice.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(MessageDialogState.INFO);
        ms.setTitle(
            Strings.getStrings().get(0));
        ms.setMessage(message);
        ms.setNextState(nextState);
        return ms;
    }
    
    /* package */ final IDeviceSearch getDeviceSearch() {
        // Obtained from DeviceFactory on first use and reused, so the discovered-list state reads
        // results from the same search object that the searching state used.
        if (deviceSearch == null) {
            deviceSearch = DeviceFactory.getDeviceSearch();
        }
        
        return deviceSearch;
    }

    /* package */ final State getDeviceSearchErrorMessageState(Throwable info) {
        // Whatever the error, the dialog returns to the disconnected menu; only the message
        // differs between a SecurityException and other failures.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(MessageDialogState.ERROR);
        ms.setTitle(
            Strings.getStrings().get(0));
        ms.setNextState(getMenuDisconnectedState());

        if(info instanceof SecurityException) {
            ms.setMessage(
                Strings.getStrings().get(26));            
        }
        else {
            ms.setMessage(
                Strings.getStrings().get(25));
        }

        return ms;
    }
    
    /* package */ final State getDisconnectFailedMessageDialogState() {
        // A failed disconnect returns to the connected menu rather than the disconnected one.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(MessageDialogState.ERROR);
        ms.setTitle(
            Strings.getStrings().get(0));
        ms.setMessage(
            Strings.getStrings().get(15));
        ms.setNextState(getMenuConnectedState());
        return ms;
    }
    
    /* package */ final State getDisconnectWorkedMessageDialogState() {
        // Reads the last connector's name for the message, so that connector must still be stored
        // at this point. It uses the 2000 ms timeout, as the connection-succeeded dialog does, and
        // leads to the disconnected menu.
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(2000L);
        ms.setDialogType(MessageDialogState.INFO);
        ms.setTitle(
            Strings.getStrings().get(0));
        IStreamConnector connector = getLastStreamConnector();
            
        ms.setMessage(Strings.getStrings().get(14,
            new String[] {connector.getName()}));

        ms.setNextState(getMenuDisconnectedState());
        return ms; 
    }


    /* package */ final State getDisconnectingState() {
        if (disconnectingState == null) {
            disconnectingState = new ProcessingDialogStateImpl(this,
                ProcessingDialogStateImpl.DISCONNECTING_STATE);
        }
        return disconnectingState;
    }

    /* package */ final boolean getEnteredUiViaStartConnectionProcess() {
        return enteredUiViaStartConnectionProcess;
    }
    
    /* package */ final State getFoundNoDevicesDialogState() {
        MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(MessageDialogState.ERROR);
        ms.setTitle(
            Strings.getStrings().get(0));
        ms.setMessage(Strings.getStrings().get(
            9));
        ms.setNextState(getMenuDisconnectedState());
        return ms;
    }
    
    /* package */ final State getHiddenState() {
        if (hiddenState == null) {
            hiddenState = new HiddenState(this);
        }

        return hiddenState;
    }
    
    /* package */ final IStreamConnector getLastAttemptedConnection() {
        return attemptedConnection;
    }
    
    /* package */ final IStreamConnector getLastStreamConnector() {
        // Null storage means the in-memory field is the source; otherwise storage is asked with
        // this controller's id, so managers for different controllers keep separate last
        // connectors.
        if(null == storage) {
            return lastConnector;
        }
        else {
            return storage.getLastStreamConnector(controller.getId());
        }
    }
    
    /* package */ final State getMenuConnectedState() {
        if (menuConnectedState == null) {
            menuConnectedState = new UserChoiceStateImpl
                (this, UserChoiceStateImpl.MENU_CONNECTED_STATE);
        }
        return menuConnectedState;
    }
    
     /* package */ final State getMenuDisconnectedState() {
        if (menuDisconnectedState == null) {
            menuDisconnectedState = new UserChoiceStateImpl
                (this, UserChoiceStateImpl.MENU_DISCONNECTED_STATE);
        }

        return menuDisconnectedState;
    }
    
    /* package */ final Vector getQuickStreamConnectorList() {
        // Without storage there is no quick-connect list, so hasQuickStreamConnectorList reports
        // false and the disconnected menu omits that entry.
        if (null == storage) {
            return null;
        }
        else {
            return storage.getQuickStreamConnectorList();
        }
    }
    
    /* package */ final State getSearchingForDeviceState() {
        if (searchingForDeviceState == null) {
            searchingForDeviceState = new ProcessingDialogStateImpl(this,
                ProcessingDialogStateImpl.SEARCHING_FOR_DEVICES_STATE);
        }
        return searchingForDeviceState;
    }
   
    /* package */ final State getShowingDiscoveredDeviceListState() {
        if (showingDiscoveredDeviceListState == null) {
            showingDiscoveredDeviceListState = new UserChoiceStateImpl(this,
                UserChoiceStateImpl.SHOWING_DISCOVERED_DEVICE_LIST_STATE);
        }
        return showingDiscoveredDeviceListState;
    }
    
    /* package */ final State getShowingQuickConnectDeviceListState() {
        if (showingQuickConnectDeviceListState == null) {
            showingQuickConnectDeviceListState = new UserChoiceStateImpl(this,
                UserChoiceStateImpl.SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE);
        }
        return showingQuickConnectDeviceListState;
    }
    
    /* package */ final State getUnexpectedDisconnectMessageDialogState() {
        return getCustomMessageDialogState(
            Strings.getStrings().get(30),
                getMenuDisconnectedState());
    }

    /* package */ final boolean hasLastStreamConnector() {
        // Goes through getLastStreamConnector, so it consults storage whenever storage is present.
        return (getLastStreamConnector() != null);
    }
    
    /* package */ final boolean hasQuickStreamConnectorList() {
        Vector v = getQuickStreamConnectorList();
        // An empty list counts as absent, the same as null.
        return (v != null) && (v.size() > 0);
    }
    
    public final boolean isAutoConnectEnabled() {
        // Same storage-or-field choice as the last connector, but the storage call takes no
        // controller id, so the setting is not kept per controller.
        if(null == storage) {
            return autoConnectEnabled;
        }
        else {
            return storage.isAutoConnectEnabled();
        }
    }
    
    public final void setAutoConnectEnabled(boolean enabled) {
        if(null == storage) {
            autoConnectEnabled = enabled;
        }
        else {
            storage.setAutoConnectEnabled(enabled);
        }
    }

    /* package */ final void setEnteredUiViaStartConnectionProcess(
            boolean enteredViaStartConnectionProcess) {

        // Clearing the attempted connection here means a retry entry offered earlier does not
        // reappear after the UI entry point is set again.
        enteredUiViaStartConnectionProcess = enteredViaStartConnectionProcess;
        attemptedConnection = null;
    }
    
    /* package */ final void setLastAttemptedConnection(IStreamConnector lastAttemptedConnection) {
        // Storing a non-null connector makes getConnectAttemptMade true, which swaps the
        // disconnected menu's last-connected entry for a retry entry.
        attemptedConnection = lastAttemptedConnection;
    }
    
    /* package */ final void setLastStreamConnector(IStreamConnector lastConnector) {
        IStreamConnector previousConnector = null;
        
        if(null == storage) {
            previousConnector = this.lastConnector;
            this.lastConnector = lastConnector;
        }
        else {
           // The previous connector is read before it is overwritten so that the two URIs can be
           // compared below.
           previousConnector = getLastStreamConnector();
            storage.setLastStreamConnector(controller.getId(), lastConnector);
        }
        
        // Reset on every call so the auto-enable notice follows only the change that actually
        // turned auto connect on.
        wasAutoConnectAutoEnabled = false;
        
        // Automatically enable auto connect, if not already enabled, where the 
		// controller address has changed
		if(!isAutoConnectEnabled()) {
		    try {
		        if (false) {
		            throw (IOException) null;
		        }
		        // Auto connect is switched on only when it was off and either no connector was
		        // stored before or the URI differs from the previous one ignoring case; two URIs
		        // that differ only in letter case leave the setting off.
		        if((previousConnector == null) || 
                    (!previousConnector.getUri().equalsIgnoreCase(lastConnector.getUri()))) {
                        
                    setAutoConnectEnabled(true);
                    wasAutoConnectAutoEnabled = true;
                }
		    } catch(IOException err) {
		        // can't determine address so do nothing
		    }
		}
    }

    /*
     * You use this method to make a transition to a new state. You give it
     * the old state and the new state; if the old state is not the current
     * state, an IllegalStateException is thrown. Otherwise newState.start()
     * is called to allow the state to set itself up, newState becomes the
     * current state and is returned.
     */
    /* package */ final State transition(State expectedState, 
        State newState) {
        
        // Compared by identity: the caller must pass the exact state object that is current, and
        // the constructor passes null for the first move.
        if (expectedState != currentState) {
            throw new IllegalStateException();
        }
        // start runs before currentState is updated, so getCurrentState still returns the old
        // state while start runs; if start throws, the current state stays unchanged.
        newState.start();
        currentState = newState;
        return newState;
    }
}
