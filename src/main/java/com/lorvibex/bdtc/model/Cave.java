/*
 * Holds one cave's name, points, title, description and icon, all set by the constructor, plus a
 * completion flag that starts false and that markCompleted can only set to true.
 */
package com.lorvibex.bdtc.model;

public final class Cave {
	private String name;
	private int points;
	private String title;
	private String description;
	private int icon;
	private boolean completed;

	public Cave() {
	}

	public Cave(String name, int points, String title, String description, int icon) {
		this.name = name;
		this.points = points;
		this.title = title;
		this.description = description;
		this.icon =  icon;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getDescription() {
		return description;
	}

	public final boolean isCompleted() {
		return completed;
	}

	/**
	 * Nothing here clears the flag again once it is set.
	 */
	public final void markCompleted() {
		this.completed = true;
	}

	public final int getIcon() {
		return this.icon;
	}
}
