package com.lorvibex.bdtc.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.net.Callback;

import java.util.Arrays;

/**
 * The sound player: music through a MediaPlayer, sound effects through a SoundPool. The effects
 * are loaded one per loadSounds() call, and each step is reported to the callback, so the load
 * bar advances with them. Music plays only while the music option is on, effects only while the
 * sfx option is on.
 */
public final class Display {

	/**
	 * The sample of each sound id (the index); ids with the same sample share one pool entry.
	 * Logic plays 1, 2 and 12 to 30, the achievement checker 0; 3 is the countdown tick. Nothing
	 * plays 4 to 11 and 31, which keep the tick's sample. One entry is one loading step.
	 */
	private static final int[] SAMPLES = {
		R.raw.sfx_achievement,		// 0 achievement unlocked
		R.raw.sfx_birth,			// 1 Rockford's birth; retro: exit opens
		R.raw.sfx_death,			// 2 Rockford dies
		R.raw.sfx_tick,				// 3 countdown tick
		R.raw.sfx_tick, R.raw.sfx_tick, R.raw.sfx_tick, R.raw.sfx_tick,
		R.raw.sfx_tick, R.raw.sfx_tick, R.raw.sfx_tick, R.raw.sfx_tick,
		R.raw.sfx_collect,			// 12 item or life collected
		R.raw.sfx_exit,				// 13 exit reached
		R.raw.sfx_outbox,			// 14 exit opens
		R.raw.sfx_amoeba,			// 15 amoeba gone
		R.raw.sfx_magic_wall,		// 16 magic wall (looped in retro)
		R.raw.sfx_explosion,		// 17 explosion
		R.raw.sfx_diamond,			// 18 diamond collected
		R.raw.sfx_diamond_fall,		// 19 diamond lands
		R.raw.sfx_boulder,			// 20 boulder lands; retro: push
		R.raw.sfx_step,				// 21 step into space
		R.raw.sfx_dig,				// 22 dig dirt
		R.raw.sfx_push,				// 23 push
		R.raw.sfx_bonus,			// 24 bonus count, cave covered
		R.raw.sfx_amoeba_diamonds,	// 25 amoeba turns into diamonds
		R.raw.sfx_amoeba_boulders,	// 26 amoeba turns into boulders
		R.raw.sfx_select,			// 27 inventory item selected
		R.raw.sfx_error,			// 28 inventory slot empty
		R.raw.sfx_rotation,			// 29 cave rotation
		R.raw.sfx_hammer,			// 30 hammer
		R.raw.sfx_tick,				// 31
	};
	private static final int TICK = 3;
	private static final int MAX_STREAMS = 8;
	/**
	 * Retro graphics come with lower effects: every sample is played at this rate.
	 */
	private static final float RETRO_RATE = 0.75f;

	private final Context context;
	private final Callback callback;
	private final SoundPool soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	private final int[] soundIds = new int[SAMPLES.length];
	private int loadedCount;
	/**
	 * The latest effect streams, so stopSounds() can stop them.
	 */
	private final int[] streams = new int[MAX_STREAMS];
	private int nextStream;
	private int loopStream;
	private int loopSound = -1;
	/**
	 * Set by playLoop() during a frame; update() stops the loop at the end of a frame without it.
	 */
	private boolean loopKept;
	private final boolean[] marked = new boolean[SAMPLES.length];
	private boolean retroGfx;
	private AudioManager audioManager;
	private MediaPlayer music;
	private boolean musicPaused;

	public Display(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public boolean isSoundReady() {
		return loadedCount >= SAMPLES.length;
	}

	/**
	 * Loads the next sample and reports the step to the callback. Called until isSoundReady().
	 */
	public void loadSounds() {
		synchronized (this) {
			if (isSoundReady()) {
				return;
			}
			final int id = loadedCount;
			for (int i = 0; i < id; i++) {
				if (SAMPLES[i] == SAMPLES[id]) {
					soundIds[id] = soundIds[i];
					break;
				}
			}
			if (0 == soundIds[id]) {
				soundIds[id] = soundPool.load(context, SAMPLES[id], 1);
			}
			loadedCount++;
		}
		callback.onLoadingStep();
	}

	private int play(int id, int priority, int loop, float rate) {
		if (!Options.getInstance().isSfxEnabled()) {
			return 0;
		}
		final int stream = soundPool.play(soundIds[id], 1f, 1f, priority, loop, retroGfx ? rate * RETRO_RATE : rate);
		streams[nextStream] = stream;
		nextStream = (nextStream + 1) % MAX_STREAMS;
		return stream;
	}

	public synchronized void playSound(int id) {
		play(id, 0, 0, 1f);
	}

	/**
	 * Events play at a higher priority than plain effects, so a full pool drops effects first.
	 */
	public synchronized void playEventSound(int id) {
		play(id, 1, 0, 1f);
	}

	/**
	 * secondsLeft is 9 down to 0; the tick rises in pitch as time runs out.
	 */
	public synchronized void playCountdownTick(int secondsLeft) {
		play(TICK, 1, 0, 1f + (9 - secondsLeft) / 9f);
	}

	/**
	 * Starts sound id looping, or keeps it looping. It must be asked for again each frame, or
	 * update() stops it.
	 */
	public synchronized void playLoop(int id) {
		if (Options.getInstance().isSfxEnabled()) {
			loopKept = true;
			if (0 == loopStream || loopSound != id) {
				stopLoop();
				loopStream = play(id, 1, -1, 1f);
				loopSound = id;
			}
		}
	}

	public synchronized void stopLoop() {
		if (0 != loopStream) {
			soundPool.stop(loopStream);
			loopStream = 0;
		}
		loopSound = -1;
	}

	/**
	 * End of a game frame: a loop not asked for during the frame stops.
	 */
	public synchronized void update() {
		if (!loopKept) {
			stopLoop();
		}
		loopKept = false;
	}

	/**
	 * Marks sound id for the next playMarkedSounds(); an achievement unlock marks 0.
	 */
	public synchronized void markSound(int id) {
		marked[id] = true;
	}

	/**
	 * Plays each sound marked by markSound(int) once.
	 */
	public synchronized void playMarkedSounds() {
		for (int id = 0; id < marked.length; id++) {
			if (marked[id]) {
				marked[id] = false;
				play(id, 1, 0, 1f);
			}
		}
	}

	/**
	 * The frames that end a game return before update(), so the loop is stopped here.
	 */
	public synchronized void onGameEnded() {
		stopLoop();
	}

	public synchronized void stopSounds() {
		stopLoop();
		for (int i = 0; i < streams.length; i++) {
			if (0 != streams[i]) {
				soundPool.stop(streams[i]);
				streams[i] = 0;
			}
		}
		Arrays.fill(marked, false);
	}

	public synchronized void setRetroGfx(boolean retroGfx) {
		this.retroGfx = retroGfx;
	}

	/**
	 * The menu music.
	 */
	public void playMusic() {
		startMusic(R.raw.bg_music);
	}

	/**
	 * The pack's music: getMusic() is its raw resource id. The cave of the day gives an id that
	 * is no resource, and has no music.
	 */
	public void playCavePackMusic(ItemSource pack) {
		startMusic(pack.getMusic());
	}

	private synchronized void startMusic(int resId) {
		stopMusic();
		if (!Options.getInstance().isMusicEnabled()) {
			return;
		}
		try {
			music = MediaPlayer.create(context, resId);
		} catch (Resources.NotFoundException e) {
			Log.d("BDTC", "no music for id " + resId);
		}
		// create() gives null when the player can't be prepared.
		if (null != music) {
			music.setLooping(true);
			music.start();
		}
	}

	public synchronized void stopMusic() {
		if (null != music) {
			music.release();
			music = null;
		}
		musicPaused = false;
	}

	public synchronized void pauseMusic() {
		if (null != music && music.isPlaying()) {
			music.pause();
			musicPaused = true;
		}
	}

	public synchronized void resumeMusic() {
		if (null != music && musicPaused && Options.getInstance().isMusicEnabled()) {
			music.start();
			musicPaused = false;
		}
	}

	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public AudioManager getAudioManager() {
		return audioManager;
	}

	public synchronized void release() {
		stopMusic();
		soundPool.release();
	}
}
