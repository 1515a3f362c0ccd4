package com.lorvibex.bdtc.model;

/**
 * Plain data holder. Completion starts false and can only be set, never cleared.
 */
public final class Cave {
	private String name;
	private int number;
	private String title;
	private String description;
	private int stars;
	private boolean completed;

	/**
	 * Leaves every field at null, 0 or false.
	 */
	public Cave() {
	}

	public Cave(String name, int number, String title, String description, int stars) {
		this.name = name;
		this.number = number;
		this.title = title;
		this.description = description;
		this.stars =  stars;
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

	public final void markCompleted() {
		this.completed = true;
	}

	public final int getStars() {
		return this.stars;
	}
}
