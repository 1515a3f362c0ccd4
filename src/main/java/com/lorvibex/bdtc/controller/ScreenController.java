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

	public void init();
	
	void destroy();
	
	void onConfigChanged(Configuration config);
	
	void setActivity(Activity activity);
	
	void setAudioManager(AudioManager audio);
	
	void setVibrator(Vibrator vibrator);
	
	/**
	 * Sets the sub state the controller is responsible for
	 */
	public void setSubState(SubState controlled);
	
	/**
	 * Lets the screen controller know whether its state is current.
	 */
	public void setRunning(boolean makeCurrent);
	
	public void release();
	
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
	public boolean onTouch(MotionEvent event);
	
	/**
	 * An input processing method
	 */
	public boolean onMotion(MotionEvent event);
	
	/**
	 * An input processing method
	 */
	public void onBack();

	/**
	 * An output method
	 */
	public void draw();

	/**
	 * An update method
	 */
	public void update();
	
	/**
	 * Sets the application Model 
	 */
	public void setModel(ItemSource model);
	
	/**
	 * @return {@link ItemSource} model
	 */
	public ItemSource getModel();
	
	/**
	 * @return {@link Activity} as reference.
	 */
	public Activity getActivity();
	
	public void restart();
	
	public void stop();
	
	public void pause();
	
	public void resume();
	
	public boolean isPaused();
	
	public void reset();
	
	public void load();
	
	public void save();
}
