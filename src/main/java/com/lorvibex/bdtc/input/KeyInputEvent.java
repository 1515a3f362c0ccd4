/*
 * Keeps only a key code and the key event's action; isDown is true just for ACTION_DOWN, so
 * ACTION_UP and ACTION_MULTIPLE read as not down.
 */
package com.lorvibex.bdtc.input;

import android.view.KeyEvent;

public final class KeyInputEvent extends InputEvent{
    
    private int keyCode;
    private int action;

    public KeyInputEvent(int keyCode, KeyEvent event) {
        this.keyCode = keyCode;
    	this.action = event.getAction();
    }

	public final int getKeyCode() {
		return keyCode;
	}
	
	public final boolean isDown() {
	    return action == KeyEvent.ACTION_DOWN;
	}
}
