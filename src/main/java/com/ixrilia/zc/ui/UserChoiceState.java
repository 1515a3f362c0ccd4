package com.ixrilia.zc.ui;

/**
 * A state that lets the user pick one of a list of choices, or go back.
 */
public abstract class UserChoiceState extends State {

    private String[] choiceList;
    private State backState;

    UserChoiceState(StateManager stateManager) {
        super(USER_CHOICE, stateManager);
    }

    /**
     * @return the choices to show, in order.
     */
    public final String[] getChoiceList() {
        return choiceList;
    }

    final void setChoiceList(String[] choiceList) {
        this.choiceList = choiceList;
    }

    final void setBackState(State backState) {
        this.backState = backState;
    }

    /**
     * Goes back to the state before this one.
     * @return the new current state.
     */
    public final State back() {
        return getStateManager().transition(this, backState);
    }

    /**
     * Acts on the user's choice.
     * @param choiceIndex index in getChoiceList().
     * @return the new current state.
     */
    public abstract State select(int choiceIndex);

    /**
     * @return the label of the command that calls back().
     */
    public abstract String getBackCommandMessage();
}
