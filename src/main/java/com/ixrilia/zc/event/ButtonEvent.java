package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event passed to registered button event listeners.
 * 
 */
public final class ButtonEvent extends ControllerEvent {

    /**
     * Reserved gamekey constant.
     */
    public static final int ID_RESERVED = 0xFF;

    /**
     * Id that represents an undefined button.
     */
    public static final int BUTTON_UNDEFINED = 0x00;

    /**
     * Id that represents button up.
     */
    public static final int BUTTON_UP = 0x01;

    /**
     * Id that represents button down.
     */
    public static final int BUTTON_DOWN = 0x02;

    /**
     * Id that represents button left.
     */
    public static final int BUTTON_LEFT = 0x03;

    /**
     * Id that represents button right.
     */
    public static final int BUTTON_RIGHT = 0x04;

    /**
     * Id that represents the A button.
     */
    public static final int BUTTON_A = 0x05;

    /**
     * Id that represents the B button.
     */
    public static final int BUTTON_B = 0x06;

    /**
     * Id that represents the C button.
     */
    public static final int BUTTON_C = 0x07;

    /**
     * Id that represents the D button.
     */
    public static final int BUTTON_D = 0x08;

    /**
     * Id that represents the E button.
     */
    public static final int BUTTON_E = 0x09;

    /**
     * Id that represents the F button.
     */
    public static final int BUTTON_F = 0x0A;

    /**
     * Id that represents the G button.
     */
    public static final int BUTTON_G = 0x0B;

    /**
     * Id that represents the H button.
     */
    public static final int BUTTON_H = 0x0C;

    /**
     * Id that represents the center select button.
     */
    public static final int BUTTON_CENTER = 0x1F;

    /**
     * Id that represents the L1 button.
     */
    public static final int BUTTON_L1 = 0x66;

    /**
     * Id that represents the R1 button.
     */
    public static final int BUTTON_R1 = 0x67;

    /**
     * Id that represents the L2 button.
     */
    public static final int BUTTON_L2 = 0x68;

    /**
     * Id that represents the R2 button.
     */
    public static final int BUTTON_R2 = 0x69;

    /**
     * Id that represents the thumb-left button.
     */
    public static final int BUTTON_THUMBL = 0x6A;

    /**
     * Id that represents the thumb-right button.
     */
    public static final int BUTTON_THUMBR = 0x6B;

    /**
     * Id that represents the start button.
     */
    public static final int BUTTON_START = 0x6C;

    /**
     * Id that represents the select (back) button.
     */
    public static final int BUTTON_SELECT = 0x6D;

    /**
     * Id that represents the mode button.
     */
    public static final int BUTTON_MODE = 0x6E;

    /**
     * Id that represents the power button.
     */
    public static final int BUTTON_POWER = 0x6F;

    /**
     * Id that represents the 1 button.
     */
    public static final int BUTTON_1 = 0xBC;

    /**
     * Id that represents the 2 button.
     */
    public static final int BUTTON_2 = 0xBD;

    /**
     * Id that represents the 3 button.
     */
    public static final int BUTTON_3 = 0xBE;

    /**
     * Id that represents the 4 button.
     */
    public static final int BUTTON_4 = 0xBF;

    /**
     * Id that represents the 5 button.
     */
    public static final int BUTTON_5 = 0xC0;

    /**
     * Id that represents the 6 button.
     */
    public static final int BUTTON_6 = 0xC1;

    /**
     * Id that represents the 7 button.
     */
    public static final int BUTTON_7 = 0xC2;

    /**
     * Id that represents the 8 button.
     */
    public static final int BUTTON_8 = 0xC3;

    /**
     * Id that represents the 9 button.
     */
    public static final int BUTTON_9 = 0xC4;

    /**
     * Id that represents the 10 button.
     */
    public static final int BUTTON_10 = 0xC5;

    /**
     * Id that represents the 11 button.
     */
    public static final int BUTTON_11 = 0xC6;

    /**
     * Id that represents the 12 button.
     */
    public static final int BUTTON_12 = 0xC7;

    /**
     * Id that represents the 13 button.
     */
    public static final int BUTTON_13 = 0xC8;

    /**
     * Id that represents the 14 button.
     */
    public static final int BUTTON_14 = 0xC9;

    /**
     * Id that represents the 15 button.
     */
    public static final int BUTTON_15 = 0xCA;

    /**
     * Id that represents the 16 button.
     */
    public static final int BUTTON_16 = 0xCB;

    /**
     * Id that represents no event detected.
     */
    public static final int ID_NO_EVENT = 0xFE;

    /**
     * Low-level id of the button.
     */
    private final int buttonID;

    /**
     * Gamekey representing the button
     */
    private final int gameAction;

    /**
     * Constructs an event that is caused by a button having been pressed.
     * 
     * @param controller
     *            Controller that sent the event.
     * @param buttonID
     *            Button id that corresponds to the event.
     */
    public ButtonEvent(Controller controller, int buttonID) {
        // The game action is looked up once, here, from the controller's current configuration, so
        // a later configuration change does not alter events already built. controller must not be
        // null, since its configuration is read directly.
        super(controller);
        this.buttonID = buttonID;
        // Determine the game action that corresponds to this button
        gameAction = controller.getConfiguration().getButtonGameAction(buttonID);
    }

    /**
     * Constructs an event that is caused by a button having been pressed.
     * 
     * @param controller
     *            Controller that sent the event.
     * @param buttonID
     *            Button id that corresponds to the event.
     * @param gameAction
     *            Game action of the button pressed.
     */
    public ButtonEvent(Controller controller, int buttonID, int gameAction) {
        // Uses the given game action as is, without asking the controller's configuration, so it
        // need not agree with the current button mapping.
        super(controller);
        this.buttonID = buttonID;
        this.gameAction = gameAction;
    }

    /**
     * Returns the button gamekey.
     * 
     * @return The game action corresponding to the button.
     */
    public final int getButtonGameAction() {
        // Returns the value fixed at construction, either looked up from the configuration or
        // passed in.
        return gameAction;
    }

    /**
     * Returns the button id.
     * 
     * @return The button id (low-level keycode) of the button.
     */
    public final int getButtonID() {
        // The raw id is kept alongside the game action, so listeners can tell apart buttons that
        // share a game action.
        return buttonID;
    }

    /**
     * Both ids print in decimal, e.g. BUTTON_L1 (0x66) shows as "buttonId=102".
     */
    public final String toString() {
        return super.toString() + " buttonId=" + buttonID + " gameAction=" + gameAction;
    }

}
