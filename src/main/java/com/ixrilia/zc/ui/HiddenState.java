package com.ixrilia.zc.ui;

/**
 * The resting state: no controller UI is shown. The host opens the UI from here.
 */
public final class HiddenState extends State {

    HiddenState(StateManager stateManager) {
        super(HIDDEN, stateManager);
    }

    protected void start() {
    }

    /**
     * Opens the controller menu, the connected or the disconnected one as the controller is.
     * @return the new current state.
     */
    public State showMenu() {
        StateManager stateManager = getStateManager();
        stateManager.setEnteredUiViaStartConnectionProcess(false);
        if (stateManager.getController().isConnected()) {
            return stateManager.transition(this, stateManager.getMenuConnectedState());
        }
        return stateManager.transition(this, stateManager.getMenuDisconnectedState());
    }

    /**
     * Starts the connection process, as the host does when it starts: connects to the last
     * controller when auto connect is on and one is known; otherwise stays hidden.
     * @return the new current state.
     */
    public State startConnectionProcess() {
        StateManager stateManager = getStateManager();
        stateManager.setEnteredUiViaStartConnectionProcess(true);
        if (stateManager.isAutoConnectEnabled() && stateManager.hasLastStreamConnector()) {
            return stateManager.transition(this, stateManager.getConnectingToLastState());
        }
        return this;
    }

    /**
     * Tells the user that the connection was lost; call it on an unexpected disconnection.
     * @return the new current state.
     */
    public State showConnectionLost() {
        return getStateManager().transition(this,
                getStateManager().getUnexpectedDisconnectMessageDialogState());
    }
}
