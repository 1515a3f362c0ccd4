package com.ixrilia.zc.hid.android;

import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.AndroidHidEventAdapterManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The manager of the mapper that maps Android KeyEvents and MotionEvents to
 * corresponding zc.Controller Events.
 */
public abstract class HidEventAdapterManager {
    
    // ========================= PRIVATE MEMBER VARIABLES =====================
    
    // ---------------------------- KeyEvent constants -----------------------
    
    private static final int KEYCODE_DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
    /**
     * Fixed values, available on every API level. Range 1 below is 19..23 inclusive, five key
     * codes.
     */
    private static final int KEYCODE_DPAD_CENTER = KeyEvent.KEYCODE_DPAD_CENTER;
    
    // Looked up by reflection; these fields only exist from API level 12 on
    private static final int KEYCODE_BUTTON_A = KeyEvent_get("KEYCODE_BUTTON_A");
    /**
     * Each lookup runs once during class initialization. Below API 12, or if the field is absent,
     * it yields 0.
     */
    private static final int KEYCODE_BUTTON_MODE = KeyEvent_get("KEYCODE_BUTTON_MODE");
    private static final int KEYCODE_BUTTON_1 = KeyEvent_get("KEYCODE_BUTTON_1");
    private static final int KEYCODE_BUTTON_16 = KeyEvent_get("KEYCODE_BUTTON_16");
    
    /**
     * Constants for use in checkGamePadButtonEvent(). The range is too far apart,
     * so we separate them in to 3 different ranges.
     */
    private static final int KEYCODE_RANGE1_BEGIN = KEYCODE_DPAD_UP;     // 19
    private static final int KEYCODE_RANGE1_END   = KEYCODE_DPAD_CENTER; // 23
    /**
     * These copy the reflected values while the class initializes, so they must stay declared
     * after the KEYCODE_BUTTON_* fields. Static initializers run in textual order, and placed
     * above them they would read 0.
     */
    private static final int KEYCODE_RANGE2_BEGIN = KEYCODE_BUTTON_A;
    private static final int KEYCODE_RANGE2_END   = KEYCODE_BUTTON_MODE;
    private static final int KEYCODE_RANGE3_BEGIN = KEYCODE_BUTTON_1;
    private static final int KEYCODE_RANGE3_END   = KEYCODE_BUTTON_16;
    
    
    // ---------------------------- Singleton Instance ----------------------- 
    
    /**
     * The singleton instance of ourself.
     */
    private static final HidEventAdapterManager singleton_ = new AndroidHidEventAdapterManagerImpl();
    
    
    // --------------------------- Miscellaneous ----------------------------
    
    private static final String TAG_REFLECTION = "DEBUG";
    private static final boolean DEBUG_REFLECTION = false;
    
    
    // ============================== PUBLIC METHODS ==========================
    
    /**
     * @return The static singleton instance of HidEventAdapterManager.
     */
    public static HidEventAdapterManager getInstance() {
        // The instance is created while this class initializes, so every caller shares one
        // AndroidHidEventAdapterManagerImpl.
        return singleton_;
    }
    
    // ========================== PUBLIC DISPATCH METHODS =====================
    
    /**
     * Dispatch a MotionEvent from Android to all currently registered
     * adapters.
     * 
     * This function should be called inside an override of of the 
     * android.app.Activity's onGenericMotionEvent(MotionEvent me) method.
     * 
     * For example, an Activity could override onGenericMotionEvent and do:
     * 
     * <pre><code>
     *  public boolean onGenericMotionEvent(MotionEvent event) {
     *      return HidEventAdapterManager.getInstance().dispatchGenericMotionEvent(event);
     *  }
     * }</pre></code>
     * 
     * @param event The android.view.MotionEvent to be translated.
     * @return true if an associated zc.event was dispatched
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        
        boolean handled = false;
        
        List adapters = getAdapters();
        
        // The list's monitor is held for the whole loop and the size is read once. That stays
        // consistent only if code that changes the list also synchronizes on it.
        synchronized(adapters) {
            
            int size = adapters.size();
            
            // |= rather than a short-circuit test, so every adapter sees the event even after an
            // earlier one reports it handled. The result is true if any adapter did.
            for (int i = 0; i < size; i++) {

                // Update our flag indicating success
                handled |= ((IHidEventAdapter) adapters.get(i)).onGenericMotionEvent(event);
            }
        }
        
        return handled;
    }
    
    /**
     * Dispatch a KeyEvent from Android. This class will check to see what
     * KeyEvent, and call the associated zc.Controller button handling method 
     * associated with that button. 
     * 
     * This function should be called inside an override of of the 
     * android.app.Activity's dispatchKeyEvent(KeyEvent event) method. 
     * 
     * For example, an Activity could override dispatchKeyEvent and do:
     * 
     * <pre><code>
     *  public boolean dispatchKeyEvent(KeyEvent event) {
     *				
     * 		if ( HidEventAdapterManager.getInstance().dispatchKeyEvent(event) ) {
     * 			return true;
     * 		} else {
     * 			return super.dispatchKeyEvent(event);
     * 		}
     *  }
     * }</pre></code>
     * 
     * Note: In order for the Controller to be handled, the
     * KeyEvent's getFlags() must contain:
     *   android.view.KeyEvent.FLAG_FROM_SYSTEM
     * If that bit is not set, the event will be ignored. See method 
     * private static boolean checkGamePadButtonEvent(KeyEvent event) for details.
     * 
     * @param event The original android.view.KeyEvent.
     * @return true if an associated zc.event was dispatched
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        boolean handled = false;

        // Ignore events that are not gamepad button events
        if (!checkGamePadButtonEvent(event)) {
            
            // A rejected event returns false, so the Activity can fall back to its default
            // handling.
            return handled;
        }

        // Only ACTION_UP and ACTION_DOWN reach the adapters. Any other action, such as
        // ACTION_MULTIPLE, falls to default and returns false.
        switch (event.getAction()) {

        case KeyEvent.ACTION_UP:
        {
            List adapters = getAdapters();
            
            synchronized(adapters) {

                int size = adapters.size();

                for (int i = 0; i < size; i++) {

                    // handle a Controller button release
                    handled |= ((IHidEventAdapter) adapters.get(i))
                            .onKeyUp(event.getKeyCode(), event);
                }
            }
            break;
        }
        
        case KeyEvent.ACTION_DOWN:
        {
            List adapters = getAdapters();
            
            synchronized(adapters) {

                int size = adapters.size();

                for (int i = 0; i < size; i++) {
                    // handle a Controller button press
                    handled |= ((IHidEventAdapter) adapters.get(i))
                            .onKeyDown(event.getKeyCode(), event);
                }
            }
            break;
        }
        
        default:
        {
            break;
        }

        } // switch (event.getAction()) {

        return handled;
    }
    
    
    // =========================== PRIVATE HELPER METHODS =====================
    
    /**
     * Perform a reflection on the KeyEvent class, and return an int value.
     * 
     * @param field The name of the field within the android.view.KeyEvent
     *              class to get.
     * @return The value of the field within the android.view.KeyEvent 
     *         class passed in, or 0 if it cannot be read.
     */
    private static int KeyEvent_get(String field) {
        
        int value = 0;
        
        // Below API level 12 no reflection is tried and the result is 0.
        if (Build.VERSION.SDK_INT >= 12) {
        	 
            Class  cls = null;
            Field fld = null;

            try {

                // get the KeyEvent class object and then its public fields
                cls = KeyEvent.class;
                // getField sees only public fields. An unknown name throws NoSuchFieldException,
                // which is caught below and leaves 0.
                fld = cls.getField(field);
                // A null receiver works because the KeyEvent constants are static.
                value = fld.getInt(null);

            } catch (Exception e) {

            	// The failure is printed and swallowed, so a missing key code never makes class
            	// initialization fail.
            	e.printStackTrace();
            }
        }
        
        return value;
    }
    
    /**
     * Method checkGamePadButtonEvent checks to see if this is a button event.
     *
     * <p>An event is a button event if it has FLAG_FROM_SYSTEM set and its
     * key code is within one of the ranges of buttons.
     * 
     * @param event android.view.KeyEvent
     * @return boolean : true if this is a gamepad key of interest
     */
    private static boolean checkGamePadButtonEvent(KeyEvent event) {
        
        // Flag must indicate the event came from the system
        if ( (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == 0 ) {           
        	// The flag is checked first, so a key code inside a range is still rejected without
        	// it.
        	return false;
        }

        // The key code must be within one of the ranges of interest
        final int keycode = event.getKeyCode();

        // All bounds are inclusive, e.g. range 1 accepts 19 through 23.
        if (keycode != 0 && ((KEYCODE_RANGE1_BEGIN <= keycode && keycode <= KEYCODE_RANGE1_END) || 
            (KEYCODE_RANGE2_BEGIN <= keycode && keycode <= KEYCODE_RANGE2_END) || 
            (KEYCODE_RANGE3_BEGIN <= keycode && keycode <= KEYCODE_RANGE3_END)) ) {
        
        	// if any of these three conditions are true, we are indeed within 
        	// a range of interest
            return true;
        }

        // if we're here... we failed
        return false;
    }
    
    /**
     * @return List The list of currently instantiated HidEventAdapters.  
     */
    protected abstract List/*<IHidEventAdapter>*/ getAdapters();
}
