package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;

/**
 * Listener callbacks, the done flag, the message and both exit transitions run under
 * eventListenerLock. A listener therefore never gets a callback interleaved with its own
 * replacement or removal.
 */
public abstract class ProcessingDialogState extends State {
	
	//============================ PRIVATE MEMBER VARIABLES ===================
	
    /**
     * Listener for events triggered by this state.
     */
    private volatile IProcessingDialogStateListener listener;
    
    /**
     * Whether this processing is done.
     */
    private volatile boolean isDone;
    
    /**
     * The message that should be displayed while the processing is ongoing.
     */
    private volatile String message;
    
    /**
     * The state to transition to if the user cancels the operation.
     */
    private State cancelState;
    
    /**
     * The state to transition to when the operation is finished.
     */
    private State nextState;
    
    /**
     * Object used when triggering events on listeners registered with this 
     * object.
     */
    private final Object eventListenerLock = new Object();
    
	
	//============================ PACKAGE CONSTRUCTOR ========================
	
    /**
     * Creates a new ProcessingDialogState.
     * @param manager The State Manager in charge of this state.
     */
    ProcessingDialogState (final StateManager manager) {
        super(PROCESSING_DIALOG, manager);
    }
    
    
	//============================ PUBLIC METHODS =============================

    /**
     * Returns whether the user can cancel the transfer. 
     * @return whether the user can cancel the transfer. 
     */
   public boolean canCancel() {
       // Cancelling is possible only once a cancel state has been set. null means none.
       return this.cancelState != null;
   }

   /**
    * Returns the state that should be transitioned to when the operation is 
    * canceled.
    * @return The state that should be transitioned to when the operation is 
    * 		"canceled".
    * @throws IllegalStateException If the operation cannot be canceled.
    */
   public State cancel() {
       
	   // The check, the listener removal and the transition share one lock. A worker thread
	   // calling setDone or setMessage either reaches the old listener before this block or
	   // reaches no listener after it.
	   synchronized(eventListenerLock) {
    	   if(!canCancel()) {
    		   throw new IllegalStateException();
    	   }
           
    	   // Don't let the listener know about further updates 
    	   setProcessingDialogStateListener(null);
    	   
    	   // transition runs with the lock still held. A nested call back into this object from
    	   // the same thread does not block, because Java monitors are reentrant.
    	   return getStateManager().transition(this, this.cancelState);
       }    
   }
   
    /**
     * Returns the string to display on the command that allows the user to 
     * cancel the processing that is going on.
     * @return The string to display on the command that allows the user to 
     * 		cancel the processing that is going on.
     */
   public String getCancelCommandMessage() {
       return Strings.getStrings().get(17);
   }

    /**
     * Returns the message to be displayed when this state's dialog is 
     * displayed.
     * @return The message to be displayed when this state's dialog is 
     * 		displayed.
     */
   public String getMessage() {
       return this.message;
   }
   
    /**
     * Returns whether this processing is done.
     * @return Whether this processing is done.
     */
    public boolean isDone() {
        return this.isDone;
    }

    /**
     * Returns the state that should be transitioned to when this state is done.
     * @return The state that should be transitioned to when this state is done.
     * @throws IllegalStateException If this state is not done. Here "done"
     * 		means that {@link #isDone()} would return true.  
     */
    public State next() {
        // As in cancel, the done check, the listener removal and the transition are atomic with
        // respect to setDone and setMessage.
        synchronized(eventListenerLock) {
            if(!isDone()) {
                throw new IllegalStateException();
            }

            // Don't let the listener know about further updates 
            setProcessingDialogStateListener(null);

            return getStateManager().transition(this, this.nextState);
        }
    }
	
    
	//============================ PACKAGE METHODS ============================

   /**
    * Sets the state that should be transitioned to when the operation is 
    * canceled.
    * @param cancelState The state that should be transitioned to when the 
    * 		operation is canceled.
    */
   void setCancelState(final State cancelState) {
       this.cancelState = cancelState;
   }

    /**
     * Sets whether this processing is done.
     * @param isDone Whether this processing is done.
     */
    void setDone(final boolean isDone) {
        // processingDone fires on every call with true, even when already done. setDone(false)
        // notifies no one.
        synchronized(eventListenerLock) {
            this.isDone = isDone;
            if(this.listener != null && isDone) {
                this.listener.processingDone(this);
            }
        }
    }
    
    /**
     * Sets the text to display to the user while the processing is ongoing.
     * @param message The text to display to the user while the processing
     * 		is ongoing.
     */
    void setMessage(final String message) {
        // The listener hears of every call, including a repeat of the same text or null.
        synchronized(eventListenerLock) {
            this.message = message;
            if(this.listener != null) {
                this.listener.messageUpdated(this, message);
            }
        }
    }
    
    /**
     * Sets the state that should be transitioned to when this state is done.
     * @param nextState The state that should be transitioned to when this state 
     * 		is done.
     */
    void setNextState(final State nextState) {
        this.nextState = nextState;
    }
    
	
	//============================ PUBLIC METHODS =============================
    
    /**
     * Associates the provided listener with this state.
     * @param listener Listener for events triggered by this state
     */
    public void setProcessingDialogStateListener(final IProcessingDialogStateListener listener) {
        
        // A new listener at once receives the current message and, if already done,
        // processingDone, so one attached after completion still learns of it. Passing null
        // detaches with no callback.
        synchronized(eventListenerLock) {

            this.listener = listener;
            
            if(listener != null) {
                listener.messageUpdated(this, this.message);
                if(this.isDone) {
                    listener.processingDone(this);
                }
            }
        }
        
    }
}
