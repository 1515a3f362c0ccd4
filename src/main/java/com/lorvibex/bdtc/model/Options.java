/*
 * Keeps the game's settings in one eagerly created instance and saves it with Java serialization
 * under the name bd2settings through SaveFiles. load copies each field of the stored object onto
 * that same instance, so references taken from getInstance stay current. On a missing or
 * unreadable file it falls back to defaults and raises the zoom on extra-large screens. save
 * writes the instance back whole, and hint tracking combines the hint mode with a map of hints
 * already shown, keyed per item source and index.
 */
package com.lorvibex.bdtc.model;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.storage.SaveFiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Options implements Serializable {
	private static final long serialVersionUID = -8198060497621786548L;

	/**
	 * The three hint modes must stay consecutive from 0 to 2, because toggleHintType cycles
	 * through them by incrementing.
	 */
	public static final int HINTS_NEVER = 0;
	public static final int HINTS_ONCE = 1;
	public static final int HINTS_ALWAYS = 2;
	
	private static final Options instance = new Options();
	
	private boolean musicEnabled;
	private boolean sfxEnabled;
	private boolean vibraEnabled;
	private int hintsType;
	private ControlType controlType;
	/**
	 * Raw map from a hintKey string to Boolean.TRUE; it is serialized with the options, so shown
	 * hints persist across saves.
	 */
	private Map hintDisplayed;
	private boolean showIntroStory;
	private double zoomFactor;
	private boolean righty;
	private boolean zoomEnabled;
	private boolean sendAnonymousUsageStatistics;
	private boolean openFeintAutoLogin;
	private GameMode gameMode;
	private int difficulty;
	private boolean caveRatingDisabled;
	
	private Options() {
		resetDefaults();
	}
	
	/**
	 * For a source whose identifier is "pack" and index 3, the key is "pack/3".
	 */
	private static String hintKey(ItemSource source, int index) {
		return source.getIdentifier() + "/" + index;
	}
	
	/**
	 * Also run by load on failure; it swaps in a fresh map, so a failed load forgets every hint
	 * already shown.
	 */
	private void resetDefaults() {
		musicEnabled = true;
		sfxEnabled = true;
		vibraEnabled = true;
		hintsType = HINTS_ONCE;
		controlType = ControlType.DPAD_RIGHT_HANDED;
		hintDisplayed =  new HashMap();
		showIntroStory = true;
		zoomFactor = 1;
		righty = true;
		zoomEnabled = true;
		sendAnonymousUsageStatistics = false;
		openFeintAutoLogin = false;
		gameMode = GameMode.CLASSIC;
		difficulty = 0;
		caveRatingDisabled = false;
	}
	
	/**
	 * Masks screenLayout down to its size bits; xlarge or larger sets the factor to 1.25, anything
	 * smaller keeps the value 1 from resetDefaults.
	 */
	private void applyScreenZoom(Context context) {
		int size = context.getResources().getConfiguration().screenLayout;
		size = size & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(size >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
			zoomFactor = 1.25;
	}

	public static Options getInstance() {
		return instance;
	}
	
	public final void disableCaveRating() {
		this.caveRatingDisabled = true;
	}
	
	public final void enableCaveRating() {
		this.caveRatingDisabled = false;
	}

	public final ControlType getControlType() {
		return this.controlType;
	}

	public final int getDifficulty() {
		return this.difficulty;
	}

	public final GameMode getGameMode() {
		return this.gameMode;
	}

	public final int getHintsType() {
		return this.hintsType;
	}

	/**
	 * A disabled zoom reports 1 but keeps the stored factor, so a 1.25 factor returns once zoom is
	 * enabled again.
	 */
	public final double getZoomFactor() {
		return this.zoomEnabled ? this.zoomFactor : 1;
	}

	public final boolean isCaveRatingEnabled() {
		return !this.caveRatingDisabled;
	}

	public final boolean isMusicEnabled() {
		return this.musicEnabled;
	}

	public final boolean isOpenFeintAutoLogin() {
		return this.openFeintAutoLogin;
	}

	public final boolean isRighty() {
		return this.righty;
	}

	public final boolean isSendAnonymousUsageStatistics() {
		return this.sendAnonymousUsageStatistics;
	}

	public final boolean isSfxEnabled() {
		return this.sfxEnabled;
	}

	public final boolean isShowIntroStory() {
		return this.showIntroStory;
	}

	public final boolean isVibraEnabled() {
		return this.vibraEnabled;
	}

	public final boolean isZoomEnabled() {
		return this.zoomEnabled;
	}

	/**
	 * Synchronized with save on the single instance, and it copies fields rather than replacing
	 * the object.
	 */
	public final synchronized void load(Context context) {
		Log.d("BDTC", "loading options");
		ObjectInputStream ois = null;
		try {
			ois = SaveFiles.openInput(context, "bd2settings");
			// A wrong type or any read error lands in the generic catch below and resets
			// everything to defaults.
			Options settings = (Options) ois.readObject();
			// A saved IXRILIA choice is never restored. It comes back as TOUCH_DRAG.
			controlType = ControlType.IXRILIA.equals(settings.controlType)
					? ControlType.TOUCH_DRAG
					: settings.controlType;
			righty = settings.righty;
			hintDisplayed = settings.hintDisplayed;
			hintsType = settings.hintsType;
			musicEnabled = settings.musicEnabled;
			sendAnonymousUsageStatistics = settings.sendAnonymousUsageStatistics;
			sfxEnabled = settings.sfxEnabled;
			showIntroStory = settings.showIntroStory;
			vibraEnabled = settings.vibraEnabled;
			zoomEnabled = settings.zoomEnabled;
			zoomFactor = settings.zoomFactor;
			openFeintAutoLogin = settings.openFeintAutoLogin;
			gameMode = settings.gameMode;
			difficulty = settings.difficulty;
			caveRatingDisabled = settings.caveRatingDisabled;
		} catch (FileNotFoundException e) {
			resetDefaults();
			applyScreenZoom(context);
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
			resetDefaults();
			applyScreenZoom(context);
		} finally {
			// Closing comes after the fields are applied, so a close failure is only logged and
			// the loaded values stay.
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	/**
	 * Any write error is logged and swallowed, so the caller cannot tell whether the settings
	 * reached storage.
	 */
	public final synchronized void save(Context context) {
		Log.d("BDTC", "saving options");
		ObjectOutputStream oos = null;
		try {
			oos = SaveFiles.openOutput(context, "bd2settings");
			oos.writeObject(this);
			oos.flush();
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			if(oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	/**
	 * IXRILIA is accepted here but comes back as TOUCH_DRAG after the next load.
	 */
	public final void setControlType(ControlType controlType) {
		this.controlType = controlType;
	}

	public final void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public final void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public final void setHintDisplayed(ItemSource item, int itemIndex) {
		// In HINTS_ONCE mode this makes shouldDisplayHint return false for the same source and
		// index from now on.
		hintDisplayed.put(hintKey(item, itemIndex), Boolean.TRUE);
	}

	public final void setHintsType(int hintsType) {
		this.hintsType = hintsType;
	}

	public final void setMusicEnabled(boolean musicEnabled) {
		this.musicEnabled = musicEnabled;
	}

	public final void setOpenFeintAutoLogin(boolean openFeintAutoLogin) {
		this.openFeintAutoLogin = openFeintAutoLogin;
	}

	public final void setRighty(boolean righty) {
		this.righty = righty;
	}

	public final void setSendAnonymousUsageStatistics(boolean sendAnonymousUsageStatistics) {
		this.sendAnonymousUsageStatistics = sendAnonymousUsageStatistics;
	}

	public final void setSfxEnabled(boolean sfxEnabled) {
		this.sfxEnabled = sfxEnabled;
	}

	public final void setShowIntroStory(boolean showIntroStory) {
		this.showIntroStory = showIntroStory;
	}

	public final void setVibraEnabled(boolean vibraEnabled) {
		this.vibraEnabled = vibraEnabled;
	}

	public final void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public final void setZoomFactor(double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	/**
	 * Trace in HINTS_ONCE: a key never marked reads null and gives true; after setHintDisplayed it
	 * reads TRUE and gives false. ALWAYS and NEVER ignore the map, and any other hintsType value
	 * also falls through to the map check.
	 */
	public final boolean shouldDisplayHint(ItemSource item, int itemIndex) {
		if(HINTS_ALWAYS == hintsType)
			return true;
		else if(HINTS_NEVER == hintsType)
			return false;
		
		Boolean displayed = (Boolean)hintDisplayed.get(hintKey(item, itemIndex));
		return displayed == null
				? true
				: !displayed.booleanValue();
	}

	/**
	 * Cycles 0, 1, 2, 0; a value set above 2, say 5, becomes 6 and wraps to HINTS_NEVER.
	 */
	public final void toggleHintType() {
		hintsType++;
		if(hintsType > HINTS_ALWAYS)
			hintsType = HINTS_NEVER;
	}

	public final void toggleMusic() {
		musicEnabled = !musicEnabled;
	}

	public final void toggleSendAnonymousUsageStatistics() {
		sendAnonymousUsageStatistics = !sendAnonymousUsageStatistics;
	}

	public final void toggleSfx() {
		sfxEnabled = !sfxEnabled;
	}

	public final void toggleVibra() {
		vibraEnabled = !vibraEnabled;
	}

	public final void toggleZoom() {
		zoomEnabled = !zoomEnabled;
	}
}
