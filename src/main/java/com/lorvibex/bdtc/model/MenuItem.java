/*
 * Describes one menu entry: an id and text, enabled and visible flags, an optional list of toggle
 * labels, and a cave and completion array that callers attach. Toggle strings are appended with
 * addToggle and read back by index, and toString prints every field except the cave, showing null
 * for an unset list or array.
 */
package com.lorvibex.bdtc.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MenuItem {
	private int id;
	private String text;
	private boolean selected;
	private boolean disabled;
	private boolean visible;
	/**
	 * Raw list of toggle label Strings; it stays null until the first addToggle, which is why
	 * hasToggles and getToggleCount check for null.
	 */
	private List toggles;
	private boolean[] caveCompleted;
	private Cave cave;

	public MenuItem(int id, String text) {
		this(id, text, true);
	}

	/**
	 * Stores the inverse of enabled; visible starts true and nothing in this class changes it.
	 */
	public MenuItem(int id, String text, boolean enabled) {
		this.id = id;
		this.text = text;
		this.disabled = !enabled;
		this.visible = true;
	}

	public final int getId() {
		return this.id;
	}

	/**
	 * Throws if no toggle was ever added, because the list is still null, or if index lies outside
	 * 0 to getToggleCount() - 1.
	 */
	public final String getToggle(int index) {
		return (String)this.toggles.get(index);
	}

	public final void setCave(Cave cave) {
		this.cave = cave;
	}

	public final void addToggle(String toggle) {
		if(this.toggles == null)
			this.toggles = new ArrayList();
		
		this.toggles.add(toggle);
	}

	public final void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public final void setCaveCompleted(boolean[] status) {
		this.caveCompleted = status;
	}

	public final String getText() {
		return this.text;
	}

	public final boolean isDisabled() {
		return this.disabled;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final boolean hasToggles() {
		return this.toggles != null && !this.toggles.isEmpty();
	}

	public final int getToggleCount() {
		return this.toggles == null
				? 0
				: this.toggles.size();
	}

	public final boolean[] getCaveCompleted() {
		return this.caveCompleted;
	}

	public final Cave getCave() {
		return this.cave;
	}
	
	@Override
	public final String toString() {
		return "MenuItem("
			+ "id="+ id 
			+ ", text="+ text 
			+ ", selected="+ selected
			+ ", disabled="+ disabled 
			+ ", visible="+ visible 
			+ ", toggles="+ (toggles == null ? null : toggles.toString())
			+ ", caveCompleted="+ (caveCompleted == null ? null : Arrays.toString(caveCompleted))
			+ ")";
	}
}
