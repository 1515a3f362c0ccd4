package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Maps Android key and motion events of a HID game pad to zc.Controller events; adapters receive
 * them through HidEventAdapterManager.
 */
public interface IHidEventAdapter {

    /**
     * @param event the motion event.
     * @return true if it was turned into a controller event.
     */
    boolean onGenericMotionEvent(MotionEvent event);

    /**
     * @param keyCode the key code.
     * @param event the key event.
     * @return true if it was turned into a controller event.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * @param keyCode the key code.
     * @param event the key event.
     * @return true if it was turned into a controller event.
     */
    boolean onKeyUp(int keyCode, KeyEvent event);
}
