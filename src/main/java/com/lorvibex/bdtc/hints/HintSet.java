package com.lorvibex.bdtc.hints;

import java.util.HashMap;
import java.util.Map;

/**
 * The hints of one cave pack, by trigger number.
 */
public final class HintSet {
	
	private final Map<Integer, HintManager> triggers = new HashMap<Integer, HintManager>();
	
	final void put(int trigger, HintManager pages) {
		triggers.put(trigger, pages);
	}
	
	/**
	 * @return null when the pack has no pages for the trigger
	 */
	public final HintManager getPagesForTrigger(int trigger) {
		return triggers.get(trigger);
	}
}
