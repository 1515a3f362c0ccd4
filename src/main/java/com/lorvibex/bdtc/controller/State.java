package com.lorvibex.bdtc.controller;

/**
 * Top-level states of the application screens.
 */
public enum State {
	LORVIBEX_LOGO,

	FSS_LOGO,

	IC_LOGO,

	POSTER,

	MAIN_MENU,

	/**
	 * Help
	 */
    HELP,
	
	/**
	 * Credits
	 */
	CREDITS,
	
	INTRO_STORY,
	
	GAME
}
