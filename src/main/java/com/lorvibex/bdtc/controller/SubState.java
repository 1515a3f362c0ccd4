package com.lorvibex.bdtc.controller;

/**
 * Sub states help to further divide 
 * the current state into certain situations
 * that do not warrant to be a state themselves.
 */
public enum SubState {
	UNCOVER,
	
	BIRTH,
	
	GAMEPLAY,

	COVER, 
	
	/**
	 * In paused menu
	 */
	PAUSED_MENU,

	AFTERCAVE,

	OUTRO_STORY, 
	
	ZEN_NEEDS_UNLOCKS
}
