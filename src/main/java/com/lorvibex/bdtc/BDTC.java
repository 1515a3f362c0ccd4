package com.lorvibex.bdtc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.MarketIAP;
import com.lorvibex.bdtc.caveoftheday.CaveRater;
import com.lorvibex.bdtc.caveoftheday.FetchCavesTask;
import com.lorvibex.bdtc.cavepacks.BdckitCavePack;
import com.lorvibex.bdtc.cavepacks.Bdme1CavePack;
import com.lorvibex.bdtc.cavepacks.Bdme2CavePack;
import com.lorvibex.bdtc.cavepacks.Bdvol1CavePack;
import com.lorvibex.bdtc.cavepacks.Bdvol2CavePack;
import com.lorvibex.bdtc.cavepacks.CaveOfTheDayProvider;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.controller.ScreenController;
import com.lorvibex.bdtc.hints.HintLibrary;
import com.lorvibex.bdtc.lorvibex.AppRatingUserAnnoyer;
import com.lorvibex.bdtc.lorvibex.RssNewsUpdatesChecker;
import com.lorvibex.bdtc.lorvibex.UpdateCheckListener;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.net.HttpFetcher;
import com.lorvibex.bdtc.stats.AnonymousUsageStatistics;
import com.lorvibex.bdtc.stats.StatsManager;
import com.lorvibex.bdtc.view.GameView;

/**
 * The launcher activity. It creates the game's shared objects before the layout (whose GameView
 * builds the controller) and forwards keys and the lifecycle to the controller. Fields and
 * methods are static where the game thread reaches them without an activity reference.
 */
public class BDTC extends MarketIAP implements UpdateCheckListener {

	public static BDTC instance;
	/** Handler of the main looper: all view work from the game thread is posted here. */
	public static Handler handler;
	public static LayoutInflater layoutInflater;
	public static Vibrator vibrator;
	public static String packageName;
	public static String versionName;
	/** Per-device seed of the internal save files' cipher. */
	public static byte[] deviceKey;
	public static String cachedValue;
	public static boolean hasCircleKeyboard;
	public static boolean isForeground;

	public static StatsManager statsManager;
	public static AnonymousUsageStatistics usageStats;
	public static HttpFetcher httpFetcher;
	public static HintLibrary hintLibrary;
	public static CaveRater caveRater;

	public static ItemSource bdme2Pack;
	public static ItemSource bdme1Pack;
	public static ItemSource bdckitPack;
	public static ItemSource bdvol1Pack;
	public static ItemSource bdvol2Pack;
	public static CaveOfTheDayProvider caveOfTheDayPack;
	/** All packs in menu order; the first is the pack of the controller's first Logic. */
	public static ItemSource[] cavePacks;
	/** The pack menu's item layout of each entry of cavePacks. */
	public static int[] menuLayouts;

	private ScreenController controller;
	private RssNewsUpdatesChecker newsChecker;
	private AppRatingUserAnnoyer ratingPrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		layoutInflater = getLayoutInflater();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		packageName = getPackageName();
		try {
			versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BDTC", "error", e);
		}
		deviceKey = (packageName + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes();
		// MarketIAP reads its saved purchases through SaveFiles, which needs the two above.
		super.onCreate(savedInstanceState);

		Options.getInstance().load(this);
		statsManager = StatsManager.load(this);
		usageStats = AnonymousUsageStatistics.load(this);
		httpFetcher = new HttpFetcher();

		bdme2Pack = new Bdme2CavePack(this);
		bdme1Pack = new Bdme1CavePack(this);
		bdckitPack = new BdckitCavePack(this);
		bdvol1Pack = new Bdvol1CavePack(this);
		bdvol2Pack = new Bdvol2CavePack(this);
		caveOfTheDayPack = new CaveOfTheDayProvider(this);
		new FetchCavesTask(this, caveOfTheDayPack).execute();
		cavePacks = new ItemSource[] { bdme2Pack, bdme1Pack, bdckitPack, bdvol1Pack, bdvol2Pack, caveOfTheDayPack };
		menuLayouts = new int[] { R.layout.inflated_menu_item_cavepack_bdme2, R.layout.inflated_menu_item_cavepack_bdme1,
				R.layout.inflated_menu_item_cavepack_bdckit, R.layout.inflated_menu_item_cavepack_bdvol1,
				R.layout.inflated_menu_item_cavepack_bdvol2, R.layout.inflated_menu_item_cavepack_cotd };

		hintLibrary = new HintLibrary();
		caveRater = new CaveRater(this);

		setContentView(R.layout.main);
		controller = ((GameView) findViewById(R.id.game)).getController();
		controller.setActivity(this);
		controller.setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		controller.setVibrator(vibrator);

		final View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.onButtonBackClicked();
			}
		};
		final View.OnClickListener forward = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.onButtonForwardClicked();
			}
		};
		findViewById(R.id.menuButtonBack).setOnClickListener(back);
		findViewById(R.id.textButtonBack).setOnClickListener(back);
		findViewById(R.id.menuButtonForward).setOnClickListener(forward);
		findViewById(R.id.textButtonForward).setOnClickListener(forward);
		findViewById(R.id.newsIndicator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newsChecker.markNewsRead();
				newsChecker.save();
				v.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return controller.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return controller.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.onConfigChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		controller.pause();
		controller.join();
		Options.getInstance().save(this);
		StatsManager.save(statsManager, this);
		AnonymousUsageStatistics.save(this, usageStats);
		for (ItemSource pack : cavePacks) {
			pack.saveData(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		controller.unpause();
		controller.start();
	}

	@Override
	protected void onDestroy() {
		controller.cleanup();
		super.onDestroy();
	}

	/** Keeps the screen on during play; callable from the game thread. */
	public static void setKeepScreenOn(final boolean keepOn) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (keepOn) {
					instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	/** Opens the game-controller panel; callable from the game thread. */
	public static void showControllerMenu() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.showControllerPanel();
			}
		});
	}

	/** Hook of an ad and analytics service that this build doesn't hold: does nothing. */
	public static void onCaveEnded() {
	}

	/** Hook of an ad and analytics service that this build doesn't hold: does nothing. */
	public static void onRockfordSuicide() {
	}

	/** No trial exists in this build. */
	public static boolean isTrialMode() {
		return false;
	}

	/** Hook of an ad service that this build doesn't hold: does nothing. */
	public void hideAdView() {
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Runs on the UI thread, with the main menu. */
	public void checkNewsUpdates() {
		if (newsChecker == null) {
			newsChecker = new RssNewsUpdatesChecker(this, this);
		}
		newsChecker.checkUpdates();
	}

	@Override
	public void onCheckFinished(boolean hasUpdates) {
		findViewById(R.id.newsIndicator).setVisibility(hasUpdates ? View.VISIBLE : View.GONE);
	}

	/** Called from the game thread after a completed cave of the day. */
	public void showFarewellDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BDTC.this).setTitle(R.string.CaveOfTheDay).setMessage(R.string.FarewellMessage)
						.setPositiveButton(R.string.Ok, null).show();
			}
		});
	}

	/**
	 * Called from the game thread when a cave is covered: asks once for a rating of the app, after
	 * the required number of completed caves.
	 */
	public void checkRatingPrompt() {
		if (ratingPrompt == null) {
			ratingPrompt = new AppRatingUserAnnoyer(this);
		}
		if (ratingPrompt.isUserAlreadyAnnoyed()) {
			return;
		}
		int completed = 0;
		for (ItemSource pack : cavePacks) {
			for (int i = 1; i <= pack.getSize(); i++) {
				if (statsManager.isCaveCompletedAnyDifficulty(pack, i)) {
					completed++;
				}
			}
		}
		if (completed < AppRatingUserAnnoyer.REQUIRED_NUMBER_OF_CAVES_COMPLETED_TO_ANNOY_USER) {
			return;
		}
		ratingPrompt.setUserAlreadyAnnoyed(true);
		ratingPrompt.save();
		handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BDTC.this).setMessage(R.string.RateAppMessage)
						.setPositiveButton(R.string.Rate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openUrl("market://details?id=" + packageName);
							}
						}).setNegativeButton(R.string.NotNow, null).show();
			}
		});
	}
}
