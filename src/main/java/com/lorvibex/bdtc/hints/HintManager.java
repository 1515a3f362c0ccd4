package com.lorvibex.bdtc.hints;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages shown for one trigger, in order, and the difficulty they are meant for (below 0: any).
 */
public final class HintManager {
	
	private final List<HintCatalog> pages = new ArrayList<HintCatalog>();
	private final int difficulty;
	
	public HintManager() {
		this(-1);
	}
	
	HintManager(int difficulty) {
		this.difficulty = difficulty;
	}
	
	public final void addPage(HintCatalog page) {
		pages.add(page);
	}
	
	public final int getPageCount() {
		return pages.size();
	}
	
	public final HintCatalog getHint(int index) {
		return pages.get(index);
	}
	
	public final int getDifficulty() {
		return difficulty;
	}
}
