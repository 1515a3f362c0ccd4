package com.lorvibex.bdtc.achievements;

import com.lorvibex.bdtc.model.Cave;

/**
 * Told of each achievement that AchievementChecker unlocks outside its first, silent run.
 */
public interface ResultCallback {
	void onAchievementUnlocked(Cave achievement);
}
