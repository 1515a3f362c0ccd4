package com.ixrilia.zc.ui;

/**
 * A state of the controller UI. The StateManager holds the current one; a view shows it and
 * moves on through the subclass's methods.
 */
public abstract class State {

    /** Type of HiddenState. */
    public static final int HIDDEN = 0;
    /** Type of UserChoiceState. */
    public static final int USER_CHOICE = 1;
    /** Type of ProcessingDialogState. */
    public static final int PROCESSING_DIALOG = 2;
    /** Type of MessageDialogState. */
    public static final int MESSAGE_DIALOG = 3;

    private final int type;
    private final StateManager stateManager;
    private String title;

    /**
     * @param type one of the type constants.
     * @param stateManager the State Manager in charge of this state.
     */
    State(int type, StateManager stateManager) {
        this.type = type;
        this.stateManager = stateManager;
    }

    public final int getType() {
        return type;
    }

    public final StateManager getStateManager() {
        return stateManager;
    }

    public final String getTitle() {
        return title;
    }

    final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Called by StateManager.transition when this state is entered.
     */
    protected abstract void start();
}
