package com.lorvibex.bdtc.hints;

/**
 * Where a text stands on its hint page: TOP texts come first, BOTTOM texts after them.
 */
public enum Align {
	TOP,
	BOTTOM;
}
