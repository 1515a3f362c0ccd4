package com.ixrilia.zc.ui;

/**
 * Receives the progress of a ProcessingDialogState, on its worker thread.
 */
public interface IProcessingDialogStateListener {

    /**
     * @param state the state.
     * @param message the message to show now.
     */
    void messageUpdated(ProcessingDialogState state, String message);

    /**
     * Called when the processing is done; the view then calls state.next().
     * @param state the state.
     */
    void processingDone(ProcessingDialogState state);
}
