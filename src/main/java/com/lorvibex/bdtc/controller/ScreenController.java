package com.lorvibex.bdtc.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorvibex.bdtc.cavepacks.ItemSource;

/**
 * The interface declaring a
 * screen controller's responsibilities.
 */
public interface ScreenController {

	public void resetTouch();
	
	void unpause();
	
	void onConfigChanged(Configuration config);
	
	void setActivity(Activity activity);
	
	void setAudioManager(AudioManager audio);
	
	void setVibrator(Vibrator vibrator);
	
	/**
	 * Sets the sub state the controller is responsible for
	 */
	public void setSubState(SubState subState);
	
	/**
	 * Lets the screen controller know whether the window has focus.
	 */
	public void setWindowFocused(boolean hasFocus);
	
	public void onButtonForwardClicked();
	
	/**
	 * An input processing method
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event);
    
	/**
	 * An input processing method
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event);
	
	public void onSizeChanged(int width, int height);
	
	/**
	 * An input processing method
	 */
	public boolean onTrackballEvent(MotionEvent event);
	
	/**
	 * An input processing method
	 */
	public boolean onTouch(MotionEvent event);
	
	/**
	 * Shows the pause menu
	 */
	public void showPauseMenu();

	/**
	 * Releases the resources once the thread has stopped
	 */
	public void cleanup();

	/**
	 * Waits until the thread has finished
	 */
	public void join();
	
	/**
	 * Sets the current cave pack
	 */
	public void setCavePack(ItemSource cavePack);
	
	/**
	 * @return {@link ItemSource} cave pack
	 */
	public ItemSource getCavePack();
	
	/**
	 * @return {@link Activity} as reference.
	 */
	public Activity getActivity();
	
	public void clearEvents();
	
	public void pause();
	
	public void stop();
	
	public void start();
	
	public boolean isWindowFocused();
	
	public void gameplayFinished();
	
	public void resetFpsSamples();
	
	public void onButtonBackClicked();
}
