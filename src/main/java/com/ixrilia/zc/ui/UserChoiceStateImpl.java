/*
 * Implements the four choice-list screens of the UI state machine: the connected menu, the
 * disconnected menu and two device lists, chosen by a type code fixed at construction. Each time
 * StateManager.transition enters the state, start rebuilds the title and choice labels from the
 * manager's current settings. select later maps the chosen index back to a label or a connector
 * and transitions to the next state. Menu selections are matched by label text rather than
 * position, so the labels built in the update methods and the checks in the select methods must
 * use the same string indices.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IStreamConnector;

import java.util.Vector;

final class UserChoiceStateImpl extends UserChoiceState {
    
    /**
     * Type codes passed by StateManager; any other value makes the constructor, select and start
     * throw IllegalStateException.
     */
    protected static final int MENU_CONNECTED_STATE = 0;
    protected static final int MENU_DISCONNECTED_STATE = 1;
    protected static final int SHOWING_DISCOVERED_DEVICE_LIST_STATE = 2;
    protected static final int SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE = 3;

    /**
     * These flags gate which labels select accepts. They are set afresh each time the disconnected
     * menu is built.
     */
    private boolean supportLastConnectedOption = false;
    private boolean supportQuickConnectOption = false;
    
    /**
     * Fixed in the constructor; every switch in this class dispatches on it.
     */
    private int stateType;
    
    protected UserChoiceStateImpl(StateManager stateManager, int stateType) {
        super(stateManager);
        
        this.stateType = stateType;
        
        // Only the back state is set here; the choice list is built later by start, on each entry.
        switch (stateType) {
            case MENU_CONNECTED_STATE:
                initMenuConnectedState();
                break;
                
            case MENU_DISCONNECTED_STATE:
                initMenuDisconnectedState();
                break;
                
            case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
                initShowingDeviceListStates();
                break;
                
            case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
                initShowingDeviceListStates();
                break;
                
            default:
                throw new IllegalStateException();
        }
    }
    
    /**
     * @return the back soft-key label
     */
    public final String getBackCommandMessage() {
        String label;
        
        // The discovered-device list always gets label 18; the other screens get label 17 when the
        // UI was entered via the start-connection process, and label 18 otherwise.
        if (stateType != SHOWING_DISCOVERED_DEVICE_LIST_STATE
                && getStateManager().getEnteredUiViaStartConnectionProcess()) {
            label = Strings.getStrings().get(17);
        }
        else {
            label = Strings.getStrings().get(18);
        }
        
        return label;
    }
    
    protected final Vector getStreamConnectorListShowingDeviceListStates() {
        Vector listOfStreamConnectors;
        
        // Discovered devices come from the shared device search and quick-connect entries from
        // storage through the manager; calling this from a menu state throws.
        switch(stateType) {
            case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
                listOfStreamConnectors = getStateManager().
                getDeviceSearch().getStreamConnectorList();
                break;
                                
            case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
                listOfStreamConnectors = getStateManager().
                getQuickStreamConnectorList();
                break;

            default:
                throw new IllegalStateException();
        }
        
        return listOfStreamConnectors;
    }
    
    protected final IStreamConnector getStreamConnectorShowingDeviceListStates(
        int choiceIndex) {

        Vector streamConnectorList = getStreamConnectorListShowingDeviceListStates();

        // Accepts indices 0 to size minus one: with three connectors, 0, 1 and 2 pass, while 3 or
        // -1 throw.
        if (choiceIndex < 0 || choiceIndex > streamConnectorList.size() - 1) {
            throw new IllegalArgumentException();
        }

        return (IStreamConnector)streamConnectorList.elementAt(choiceIndex);
    }
    
    protected final void initMenuConnectedState() {
        // Both menus go back to the hidden state, while the two lists go back to the disconnected
        // menu.
        setBackState(getStateManager().getHiddenState());
    }
    
    protected final void initMenuDisconnectedState() {
        setBackState(getStateManager().getHiddenState());
    }
    
    protected final void initShowingDeviceListStates() {
        setBackState(getStateManager().getMenuDisconnectedState());
    }
    
    public final State select(int choiceIndex) {

        switch (stateType) {
            case MENU_CONNECTED_STATE:
                return selectMenuConnectedState(choiceIndex);
                
            case MENU_DISCONNECTED_STATE:
                return selectMenuDisconnectedState(choiceIndex);        
                
            case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
            case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
                return selectShowingDeviceListStates(choiceIndex);
                
            default:
                throw new IllegalStateException();
        }
    }
    
    protected final State selectMenuConnectedState(int choiceIndex) {
        // Rejects indices outside the current choice list before reading a label from it.
        if (choiceIndex < 0 || choiceIndex > getChoiceList().length - 1) {
            throw new IllegalArgumentException();
        }
       
        State nextState;
        
        String selection = getChoiceList()[choiceIndex];
           
        // The toggle entries lead to a message dialog whose next state is this same menu, so start
        // runs again on return and the toggle label flips.
        if (selection.equals(Strings.getStrings().get(4))) {
            nextState = getStateManager().getDisconnectingState();
        } else if (selection.equals(Strings.getStrings().get(
            20))) {
            
            nextState = setAutoConnectEnabled(false,
                getStateManager().getMenuConnectedState());
        }
        else if (selection.equals(Strings.getStrings().get(19))) {
            nextState = setAutoConnectEnabled(true, 
                getStateManager().getMenuConnectedState());
        }
        else {
            throw new IllegalArgumentException();
        }
            
        // Passing this as the expected state makes transition throw if this menu is no longer
        // current.
        return getStateManager().transition(this, nextState);
    }
    
    public final State selectMenuDisconnectedState(int choiceIndex) {
        if (choiceIndex < 0 || choiceIndex > getChoiceList().length - 1) {
            throw new IllegalArgumentException();
        }
       
        State nextState;
        String selection = getChoiceList()[choiceIndex];
        
        // The last-connected and quick-connect labels are honoured only when the flags set by the
        // latest menu build allow them, and retry only while an attempt is recorded. Otherwise a
        // matching label falls through to the later checks and can end in
        // IllegalArgumentException.
        if (selection.equals(Strings.getStrings().get(1)) && 
            supportLastConnectedOption) {
            
            nextState = getStateManager().getConnectingToLastState();
        }
        else if (selection.equals(Strings.getStrings().get(24)) &&
            getStateManager().getConnectAttemptMade()) {
            
            // Retries the recorded connector; a failure returns to this disconnected menu.
            nextState = getStateManager().getConnectingState(
                getStateManager().getLastAttemptedConnection(), 
                getStateManager().getMenuDisconnectedState());
        }
        else if (selection.equals(Strings.getStrings().get(
            2)) && supportQuickConnectOption) {
            
            nextState = getStateManager().getShowingQuickConnectDeviceListState();
        }
        else if (selection.equals(Strings.getStrings().get(
            3))) {
            
            nextState = getStateManager().getSearchingForDeviceState();
        }
        else if (selection.equals(Strings.getStrings().get(
            20))) {
            
            nextState = setAutoConnectEnabled(false,
                getStateManager().getMenuDisconnectedState());
        }
        else if (selection.equals(Strings.getStrings().get(19))) {
            nextState = setAutoConnectEnabled(true, 
                getStateManager().getMenuDisconnectedState());
        }
        else {
            throw new IllegalArgumentException();
        }
            
        return getStateManager().transition(this, nextState);
    }
    
    public final State selectShowingDeviceListStates(int choiceIndex) {
        IStreamConnector selectedStreamConnector = 
            getStreamConnectorShowingDeviceListStates(choiceIndex);

        // A null element in the list is rejected the same way as an out-of-range index.
        if (selectedStreamConnector == null) {
            throw new IllegalArgumentException();
        }

        // This list is passed as the post-failure state, so a failed connection returns the user
        // to the same list.
        State nextState = 
            getStateManager().getConnectingState(selectedStreamConnector, this);
        
        return getStateManager().transition(this, nextState);
    }
    
    protected final State setAutoConnectEnabled(boolean autoConnect, State nextState) {
        // The setting is stored first, and the returned message state is not entered here; the
        // select methods hand it to transition.
        getStateManager().setAutoConnectEnabled(autoConnect);
        
        return getStateManager().getAutoConnectSettingChangedMessageState(autoConnect, nextState);
    }
    
    protected final void start() {
        // Called from StateManager.transition each time the state is entered, so the labels
        // reflect the current auto-connect setting and connector data.
        switch(stateType) {
            case MENU_CONNECTED_STATE:
                startMenuConnectedState();
                break;
                
            case MENU_DISCONNECTED_STATE:
                startMenuDisconnectedState();
                break;
                
            case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
            case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
                startShowingDeviceListStates();
                break;
                
            default:
                // we shouldn't get in this state
                throw new IllegalStateException();
        }
    }
    
    protected final void startMenuConnectedState() {
        setTitle(Strings.getStrings().get(0));
        updateChoiceListMenuConnectedState();
    }
    
    protected final void startMenuDisconnectedState() {
        setTitle(Strings.getStrings().get(0));
        updateChoiceListMenuDisconnectedState();
    }
    
    protected final void startShowingDeviceListStates() {
        setTitle(
            Strings.getStrings().get(0));
        updateChoiceListShowingDeviceListStates();
    }

    protected final void updateChoiceListMenuConnectedState() {
        String[] menuChoices = getChoiceList();

        // The current array is reused when it already has two slots, and both slots are
        // overwritten below.
        if (menuChoices == null || 
            menuChoices.length != 2) {
            
            //menu options consist of 2 items
            menuChoices = new String[2];
        }
        
        int i = 0;
        menuChoices[i++] = Strings.getStrings().get(4);
        
        // offer to turn auto connect off or on
        if (getStateManager().isAutoConnectEnabled()) {
            // The toggle offers the opposite of the current setting: label 20 while auto connect
            // is on and label 19 while it is off, matching the checks in the select methods.
            menuChoices[i] = Strings.getStrings().get(20);
        }
        else {
            menuChoices[i] = Strings.getStrings().get(19);
        }

        setChoiceList(menuChoices);
    }
    
    protected final void updateChoiceListMenuDisconnectedState() {
        // Two entries are always present, search and the auto-connect toggle. One more is added
        // for either retry or last-connected, never both, and another for quick connect.
        int connectOptionCount = 2;
        supportLastConnectedOption = false;
        supportQuickConnectOption = false;

        // A recorded attempt takes precedence, so the last-connected entry is dropped and
        // supportLastConnectedOption stays false.
        if(getStateManager().getConnectAttemptMade()) {
            // add option to retry the last attempted connection
            connectOptionCount++;
        }
        else {
            if(getStateManager().hasLastStreamConnector()) {
                supportLastConnectedOption = true;
                
                // add option to connect to the last connector
                connectOptionCount++;
            }
        }
        
        if(getStateManager().hasQuickStreamConnectorList()) {
            supportQuickConnectOption = true;
            
            connectOptionCount++;
        }

        String[] menuChoices = getChoiceList();

        // The count must match the filling below exactly, since i writes every slot; an existing
        // array of the right length is reused.
        if (menuChoices == null || 
            menuChoices.length != connectOptionCount) {
            
            menuChoices = new String[connectOptionCount];
        }
        
        // For example, with an attempt recorded and a non-empty quick list the count is 4 and the
        // order is retry, quick connect, search, toggle. With no attempt, no last connector and no
        // quick list the count is 2: search, then toggle.
        int i = 0;
        if(getStateManager().getConnectAttemptMade()) {
            menuChoices[i++] = Strings.getStrings().get(24);
        }
        else {
            if(supportLastConnectedOption) {
                menuChoices[i++] = Strings.getStrings().get(1);
            }
        }

        if(supportQuickConnectOption) {
            menuChoices[i++] = Strings.getStrings().get(2);
        }
        
        // we should always be able to search for devices
        menuChoices[i++] = Strings.getStrings().get(3);
        
        // offer to turn auto connect off or on
        if (getStateManager().isAutoConnectEnabled()) {
            menuChoices[i] = Strings.getStrings().get(20);
        }
        else {
            menuChoices[i] = Strings.getStrings().get(19);
        }
        
        setChoiceList(menuChoices);
    }
    
    protected final void updateChoiceListShowingDeviceListStates() {
        Vector streamConnectorList = getStreamConnectorListShowingDeviceListStates();

        // Labels are connector names at the same index as the list, so the index select receives
        // maps back to a connector through the list as read at that time.
        String[] choiceList = new String[streamConnectorList.size()];

        for (int i = 0; i < choiceList.length; i++) {
            IStreamConnector streamConnector = (IStreamConnector)streamConnectorList.elementAt(i);
            choiceList[i] = streamConnector.getName();
        }

        setChoiceList(choiceList);
    }
}
