/*
 * A concrete MotionInputEvent that adds nothing to the copied pointer data.
 */
package com.lorvibex.bdtc.input;

import android.view.MotionEvent;

public final class DefaultMotionInputEvent extends MotionInputEvent {

	public DefaultMotionInputEvent(MotionEvent event){
		super(event);
	}
    
}
