/*
 * Keeps a copy of a MotionEvent: the masked action, the index of the pointer that caused it, and
 * each pointer's x, y and id in parallel arrays, read back by index or for that action pointer.
 */
package com.lorvibex.bdtc.input;

import android.view.MotionEvent;

import java.util.Arrays;

/**
 * Generic multimotion event
 *
 */
public class MotionInputEvent extends InputEvent {

    private int action;
    private int actionPointerIndex;
    private int pointerCount;
    private float[] xs;
    private float[] ys;
    private int[] pointerIds;

    /**
     * Copies data from an android MotionEvent: every pointer, so the action pointer is always
     * there, though getPointerCount counts up to five.
     * @param event to copy data from
     */
	public MotionInputEvent(MotionEvent event){
        this.action = event.getAction() & MotionEvent.ACTION_MASK;
        // ACTION_POINTER_ID_MASK covers the same bits as ACTION_POINTER_INDEX_MASK, so this is an
        // index, not an id. Actions without pointer bits, such as ACTION_MOVE, give 0, the first
        // pointer.
        this.actionPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        this.pointerCount = Math.min(event.getPointerCount(), 5);
        xs = new float[event.getPointerCount()];
        ys = new float[xs.length];
        pointerIds = new int[xs.length];
        for(int i = 0; i < xs.length; i++){
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
            pointerIds[i] = event.getPointerId(i);
        }
	}
    
    /**
     * The masked action, such as ACTION_POINTER_DOWN for any pointer, with the index bits
     * stripped.
     */
    public final int getAction(){
        return action;
    }
    
    public final int getPointerCount(){
        return pointerCount;
    }
    
    /**
     * Indexes the full arrays, so valid indexes run up to the event's own pointer count minus one.
     */
    public final float getX(int index){
        return xs[index];
    }

    public final float getActionX() {
        return xs[actionPointerIndex];
    }

    public final float getY(int index) {
        return ys[index];
    }
    
    public final float getActionY() {
        return ys[actionPointerIndex];
    }
    
    public final int getPointerId(int index){
        return pointerIds[index];
    }
    
    public final int getActionPointerId(){
        return pointerIds[actionPointerIndex];
    }
    
    @Override
    public String toString() {
        return "MotionInputEvent[action="+action+", actionPointerIndex="+actionPointerIndex+", x="+Arrays.toString(xs)+", y="+Arrays.toString(ys)+", id="+Arrays.toString(pointerIds)+"]";
    }
}
