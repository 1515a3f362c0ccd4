/*
 * The two play modes; Options starts out in CLASSIC.
 */
package com.lorvibex.bdtc.model;

public enum GameMode {
	CLASSIC,
	
	ZEN;
}
