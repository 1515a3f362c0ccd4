/*
 * Serializable record of three ints, an existing tile, a new tile and an offset, set once by the
 * constructor and only read afterwards.
 */
package com.lorvibex.bdtc.model;

import java.io.Serializable;

public class DelayedRelativeTile implements Serializable {
	private static final long serialVersionUID = 7818950422477413043L;
	
	private int existingTile;
	private int newTile;
	private int offset;
	
	public DelayedRelativeTile(int existingTile, int newTile, int offset) {
		this.existingTile = existingTile;
		this.newTile = newTile;
		this.offset = offset;
	}

	public int getExistingTile() {
		return existingTile;
	}

	public int getNewTile() {
		return newTile;
	}

	public int getOffset() {
		return offset;
	}
}
