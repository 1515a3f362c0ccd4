package com.ixrilia.zc.ui;

/**
 * A state that shows a message until the user dismisses it or its timeout passes.
 */
public final class MessageDialogState extends State {

    /** Dialog type of an information. */
    public static final int INFO = 0;
    /** Dialog type of an error. */
    public static final int ERROR = 1;

    private long timeoutMS = -1L;
    private int dialogType;
    private String message;
    private State nextState;

    MessageDialogState(StateManager stateManager) {
        super(MESSAGE_DIALOG, stateManager);
    }

    protected void start() {
    }

    /**
     * @return the time after which the message goes by itself, or -1 for none.
     */
    public long getTimeoutMS() {
        return timeoutMS;
    }

    /**
     * @return INFO or ERROR.
     */
    public int getDialogType() {
        return dialogType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Moves on, when the user dismisses the message or its timeout passes.
     * @return the new current state.
     */
    public State next() {
        return getStateManager().transition(this, nextState);
    }

    void setTimeoutMS(long timeoutMS) {
        this.timeoutMS = timeoutMS;
    }

    void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setNextState(State nextState) {
        this.nextState = nextState;
    }
}
