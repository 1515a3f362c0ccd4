package com.lorvibex.bdtc.model;

/**
 * A tile whose drawing renderScene puts off until the whole grid is drawn: tile code, cell flags,
 * screen position, overlay flag and grid cell, as drawTile takes them.
 */
public class TileDrawItem {
	
	private int tile;
	private short flags;
	private int x;
	private int y;
	private boolean overlay;
	private int gridX;
	private int gridY;
	
	public TileDrawItem(int tile, short flags, int x, int y, int gridX, int gridY) {
		this(tile, flags, x, y, false, gridX, gridY);
	}
	
	public TileDrawItem(int tile, short flags, int x, int y, boolean overlay, int gridX, int gridY) {
		this.tile = tile;
		this.flags = flags;
		this.x = x;
		this.y = y;
		this.overlay = overlay;
		this.gridX = gridX;
		this.gridY = gridY;
	}

	public int getTile() {
		return tile;
	}

	public int getFlags() {
		return flags;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public int getGridX() {
		return gridX;
	}

	public int getGridY() {
		return gridY;
	}
}
