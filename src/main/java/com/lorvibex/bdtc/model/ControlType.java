package com.lorvibex.bdtc.model;

public enum ControlType {
	TOUCH_DRAG,
	VIRTUAL_KEYS_RIGHT_HANDED,
	VIRTUAL_KEYS_LEFT_HANDED,
	DPAD_RIGHT_HANDED,
	DPAD_LEFT_HANDED,
	/**
	 * Never restored by Options.load, which turns a saved IXRILIA into TOUCH_DRAG.
	 */
	IXRILIA;
}
