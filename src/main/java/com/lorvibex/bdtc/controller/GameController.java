/*
 * Drives the game from its own thread: each pass of run() drains the input queue, advances the
 * current screen in tick(), draws it on the surface and then waits out the frame time. UI-thread
 * callbacks for keys, touch, trackball, menu selections and purchases only record what happened,
 * as queued events or as a pending menuItemId, and the controller thread acts on them;
 * doLogicMenu, onItemSelected, onToggleChanged and onPurchased share the object lock. The state
 * field steps from three timed logos to a poster that also finishes loading, then to the menus,
 * text pages and the game, whose rules, drawing and touch mapping are delegated to a Logic object.
 * stop() only requests the end of the thread, join() waits for it, and cleanup() then releases
 * audio, bitmap cache and fireworks.
 */
package com.lorvibex.bdtc.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Debug;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.CavePackPurchaseListener;
import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.achievements.AchievementChecker;
import com.lorvibex.bdtc.achievements.ResultCallback;
import com.lorvibex.bdtc.sound.Display;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.bitmaps.HudLayout;
import com.lorvibex.bdtc.cavepacks.BdckitCavePack;
import com.lorvibex.bdtc.cavepacks.Bdvol1CavePack;
import com.lorvibex.bdtc.cavepacks.Bdvol2CavePack;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.input.DefaultMotionInputEvent;
import com.lorvibex.bdtc.input.InputEvent;
import com.lorvibex.bdtc.input.KeyInputEvent;
import com.lorvibex.bdtc.input.MotionInputEvent;
import com.lorvibex.bdtc.menu.MenuListener;
import com.lorvibex.bdtc.menu.MenuScreen;
import com.lorvibex.bdtc.model.Cave;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.GameMode;
import com.lorvibex.bdtc.model.MenuItem;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.net.Callback;
import com.lorvibex.bdtc.stats.AnonymousUsageStatistics;
import com.lorvibex.bdtc.text.TextPage;
import com.lorvibex.bdtc.view.Fireworks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Serves as the screen controller of the hosting activity and as listener for menus, purchases and
 * achievement results; the same instance is the Runnable that start() hands to the render thread.
 */
public final class GameController
implements CavePackPurchaseListener, ResultCallback, ScreenController, MenuListener, Callback, Runnable {
   private Context context;
   private Activity activity;
   private Resources resources;
   private Display sound;
   private BitmapCache renderer;
   private AchievementChecker achievements;
   /**
    * Replaced by startGame() for each new or loaded game; the instance made in the constructor
    * only receives screen size, vibrator and control-type calls until then.
    */
   private Logic logic = null;
   /**
    * The pack chosen in the cave pack menu or restored from a saved game; it selects music, cave
    * labels, the outro story and the high-score table.
    */
   private ItemSource cavePack;
   /**
    * 1-based cave number handed to Logic.setCaveNum(); doLogicMenu derives it from the cave item
    * id.
    */
   private int selectedCave = 0;
   private State state;
   /**
    * Mirrors the sub-state last passed to setSubState(); input routing, drawing and fps sampling
    * all branch on it.
    */
   private SubState subState;
   /**
    * Set once run() has built the menus and paints on the controller thread, so those fields stay
    * null until the thread's first pass.
    */
   private boolean initialized = false;
   private boolean running = false;
   private TextPage textPage = null;
   private Bitmap logoBitmap = null;
   private String logoCaption = null;
   private String logoUrl = null;
   /**
    * Seconds the current logo or poster still shows. A value of 0 or less with a null bitmap makes
    * tick() load the image for the current state.
    */
   private double logoTime = 0.0;
   private boolean windowFocused = false;
   /**
    * Read by the loop in run(); set by stop() or by an exception inside a frame.
    */
   private boolean stopRequested = false;
   /**
    * Set as the last step of run(); join() polls it.
    */
   private boolean finished;
   private Paint hudPaint;
   private int bannerWidth;
   private double bannerX;
   private Paint titlePaint;
   private Paint highlightPaint;
   private Paint smallPaint;
   private int screenWidth;
   /**
    * Incremented once per drawn frame; fpsStartTime and fpsStartFrame mark the start of the
    * current one-second measuring window.
    */
   private int frameCount;
   private long fpsStartTime;
   private int fpsStartFrame;
   private String fpsText;
   /**
    * Time of the previous tick, or a moment in the future while ticks are being held back.
    */
   private long nextTickTime;
   private boolean keyUpClicked;
   private boolean keyDownClicked;
   private boolean keyEnterClicked;
   private SurfaceHolder surfaceHolder;
   private MenuScreen mainMenu;
   private MenuScreen cavePackMenu;
   private MenuScreen caveMenu;
   private MenuScreen settingsMenu;
   private MenuScreen pauseMenu;
   private MenuScreen confirmMenu;
   private MenuScreen achievementsMenu;
   private MenuScreen returnMenu;
   private MenuScreen gameModeMenu;
   private MenuScreen currentMenu;
   /**
    * Id of a pending menu selection, -1 when none; written by menu callbacks and back-key
    * handling, consumed and reset by doLogicMenu().
    */
   private int menuItemId;
   /**
    * Which question the confirmation menu is asking: 42 for escape, 255 for quit, -1 after No.
    */
   private int confirmItemId;
   /**
    * Index of the toggle segment just chosen; -1 for a plain item click.
    */
   private int menuToggleIndex;
   /**
    * Set by shortenLogoTimer() so the next logo transition jumps straight to the poster; cleared
    * on entering the poster.
    */
   private boolean goToPoster;
   /**
    * Last toggle the user changed; the control-type case reaches the sibling orientation toggle
    * through its root view.
    */
   private SegmentedTextToggleButton toggleButton;
   /**
    * Anchor of the current drag or virtual-key touch; -1 means there is no valid anchor.
    */
   private int lastTouchX;
   private int lastTouchY;
   private Fireworks fireworks;
   /**
    * loadProgress is -1 before the first loading step, counts up to loadProgressMax while loading,
    * and is set to -2 to hide the bar; only values of 0 or more are drawn.
    */
   private int loadProgressMax;
   private int loadProgress;
   /**
    * elapsedRealtime of the last achievement check posted by tick().
    */
   private long lastAchievementCheckTime;
   /**
    * Chosen in the main menu: true loads the saved game in startGame(), false builds a new one.
    */
   private boolean continueGame = false;
   /**
    * One finger of a virtual-key gesture. key is the virtual key it last pressed: 0 for none,
    * 1–4 for up, down, left, right.
    */
   private static final class TouchPoint {
      int id;
      int x;
      int y;
      int key;
      public TouchPoint(int id, int x, int y) {
         this.id = id;
         this.x = x;
         this.y = y;
         this.key = Logic.KEY_NONE;
      }
   }
   /**
    * Ring of recent fps readings, taken only during gameplay. 0 marks an empty slot, and resetFpsSamples()
    * clears them all.
    */
   private final int[] fpsSamples = new int[8];
   /**
    * Runs on the UI thread, posted by tick() once per tick while the credits show. textPage is
    * read into a local so the null check and the use see the same page.
    */
   private final Runnable scrollRunnable = new Runnable() {
      @Override public void run() {
         TextPage page = textPage;
         if (page != null) {
            ScrollView scrollView = (ScrollView) page.getView().findViewById(R.id.textScroll);
            if (scrollView != null)
               scrollView.scrollBy(0, 2);
         }
      }
   };
   /**
    * Filled by onKeyDown, onKeyUp, onTrackballEvent and onTouch, and drained by processEvents(). Every
    * access locks the queue itself.
    */
   private final Queue eventQueue = new LinkedList();
   /**
    * Finger distance of the previous two-finger event in explore mode; 0 means no pinch is in
    * progress.
    */
   private float zoomDist = 0f;
   /**
    * Active fingers in the virtual-keys mode, in order of their last key change; the last entry is
    * the default finger.
    */
   private List touchPoints = new ArrayList(5);
   /**
    * Action and folded coordinates of the last handled touch event, used to drop exact repeats.
    */
   private int lastEventAction;
   private float lastEventX;
   private float lastEventY;
   /**
    * Slot of the fps ring last written.
    */
   private int sampleIndex;
   /**
    * Caption of a menu mapped to the index of the item last selected in it.
    */
   private final Map menuSelections = new HashMap();


   /**
    * Creates the bitmap cache, audio and achievement checker at once, plus a Logic for the first
    * cave pack so that size, vibrator and control-type calls have a target before any game starts.
    * The activity stays null until setActivity(), and menus and paints are made later by run().
    */
   public GameController(SurfaceHolder surfaceHolder, Context context) {
      this.surfaceHolder = surfaceHolder;
      this.context = context;

      resources = context.getResources();
      renderer = new BitmapCache(resources, this);
      sound = new Display(context, this);
      achievements = new AchievementChecker(this, sound);
      logic = new Logic(context, this, resources, renderer, sound, BDTC.cavePacks[0]);
   }


   /**
    * Advance the game logic (AI, physics, etc) one tick.
    *
    */
   private void tick()
   throws IOException, ParserConfigurationException, SAXException {
      if (AppConfig.placeholderString != null && System.currentTimeMillis() > 0L) {
         activity.finish();
         return;
      }

      // Ticks are skipped while nextTickTime lies ahead. run() and unpause() set it 100 ms ahead,
      // which delays the first tick after a start or resume. dt is the time since the previous
      // tick, in seconds.
      long time = SystemClock.elapsedRealtime();
      if (nextTickTime > time) {
         return;
      }
      // Example: previous tick at 10000 ms and now 10033 ms gives dt = 0.033 s. After the 100 ms
      // hold-back set by run() or unpause(), the first tick's dt counts only from the end of that
      // delay.
      double dt = (time - nextTickTime) / 1000f;
      nextTickTime = time;

      if (AppConfig.placeholderString != null) {
         bannerX -= 40.0 * dt;
         if (bannerX + bannerWidth < -3 * screenWidth) {
            bannerX = screenWidth;
         }
      }

      // fps is measured over windows of at least one second: frames drawn since fpsStartFrame,
      // times 1000, divided by the elapsed milliseconds. Example: 58 frames in 1012 ms give 58000
      // / 1012 = 57.
      if (0 == fpsStartTime) {
         fpsStartTime = time;
      } else if (time - fpsStartTime >= 1000) {
         int fps = (frameCount - fpsStartFrame) * 1000 / (int) (time - fpsStartTime);
         // Only samples taken during live gameplay enter the ring, so menus and logo screens do
         // not shift the reported average.
         if (State.GAME.equals(state) && SubState.GAMEPLAY.equals(subState)) {
            // save fps sample
            sampleIndex++;
            sampleIndex %= fpsSamples.length;
            fpsSamples[sampleIndex] = fps;
         }
         fpsText = String.valueOf(fps);
         // Keeps frameCount well below int overflow; fpsStartFrame is set to the same value just
         // below, so the next window still counts from zero.
         if (frameCount > 0x70000000) {
            frameCount = 0;
         }
         fpsStartFrame = frameCount;
         fpsStartTime = time;

         // compute average fps for reporting
         int sum = 0, count = 0;
         for (int sample : fpsSamples) {
            if (sample > 0) {
               count++;
               sum += sample;
            }
         }
         // MAX_VALUE stands for too little data. An average is made only when at least half the
         // slots, 4 of 8, hold samples; e.g. 60, 58, 59 and 57 give 234 / 4 = 58.5, rounded to 59.
         int fpsAverage = Integer.MAX_VALUE;
         if (count >= fpsSamples.length / 2) {
            fpsAverage = (int) Math.round((double) sum / count);
         }
         AnonymousUsageStatistics usageStats = BDTC.usageStats;
         if (Integer.MAX_VALUE != fpsAverage && null != usageStats) {
            // The stored minimum is lowered here and never raised, while the average is
            // overwritten after every full window.
            if (fpsAverage < BDTC.usageStats.getMinimumFramerate()) {
               usageStats.setMinimumFramerate(fpsAverage);
            }
            usageStats.setAverageFramerate(fpsAverage);
         }
      }

      // logic
      if (State.LORVIBEX_LOGO.equals(state) || State.FSS_LOGO.equals(state) || State.IC_LOGO.equals(state)
            || State.POSTER.equals(state)) {
         // slide show

         // load
         if (null == logoBitmap && logoTime <= 0) {
            int logoId = 0;
            // The three logos show for 4 s; only the poster keeps this 5 s default, the same
            // maxTime run() uses for its fade.
            double logoTimeRemaining = 5.000d;
            if (State.LORVIBEX_LOGO.equals(state)) {
               logoId = R.drawable.lorvibex;
               logoTimeRemaining = 4.000d;
               logoCaption = resources.getString(R.string.DistributedBy);
               logoUrl = resources.getString(R.string.LorvibexUrl);
            } else if (State.FSS_LOGO.equals(state)) {
               logoId = R.drawable.fss;
               logoTimeRemaining = 4.000d;
               logoCaption = resources.getString(R.string.PublishedBy);
               logoUrl = resources.getString(R.string.FSSUrl);
            } else if (State.IC_LOGO.equals(state)) {
               logoId = R.drawable.instantcom;
               logoTimeRemaining = 4.000d;
               logoCaption = resources.getString(R.string.DevelopedBy);
               logoUrl = resources.getString(R.string.ICUrl);
            } else {
               // The poster variant follows the screen shape: landscape when the HUD metrics are
               // wider than tall.
               HudLayout hudLayout = renderer.getMetrics();
               if (hudLayout.getWidth() > hudLayout.getHeight()) {
                  logoId = R.drawable.poster_landscape;
               } else {
                  logoId = R.drawable.poster_portrait;
               }
            }

            Log.d("BDTC", "loading logo: " + logoId);
            logHeapInfo();

            try {
               logoBitmap = BitmapFactory.decodeResource(resources, logoId);
               logoTime = logoTimeRemaining;
            } catch (Throwable error) {
               Log.e("BDTC", "can't load logo", error);
               logoTime = 0d;
            }
            // the loading time does not count as display time
            dt = 0d;
         }

         // countdown
         double oldLogoTime = logoTime;
         logoTime -= dt;
         // While the bitmap cache or sounds are still loading, the poster's countdown freezes once
         // it drops below 3.5 s by restoring the old value, and each tick performs one more bitmap
         // loading step, or loads the sounds once bitmaps are done. Example: a 5 s poster counts
         // down to about 3.49 s and holds there until both report ready.
         if (State.POSTER.equals(state)) {
            if (renderer.isLoaded() && sound.isSoundReady()) {
               // hide the loading progress bar
               if (logoTime < 2.500d) {
                  // -2 lies below the drawing threshold of 0, so the bar disappears once loading
                  // is complete and less than 2.5 s of the poster remain.
                  loadProgress = -2;
               }
               // load the rest of the game data, too
               if (!BDTC.hintLibrary.isLoaded()) {
                  BDTC.hintLibrary.load(resources.openRawResource(R.raw.triggers));
               }
            } else if (logoTime < 3.500d) {
               // keep showing the poster
               logoTime = oldLogoTime;
               if (!renderer.isLoaded()) {
                  renderer.loadNext();
               } else if (!sound.isSoundReady()) {
                  sound.loadSounds();
               }
            }
         }
         // Transitions: the first logo leads to the second, the second to the third, the third to
         // the poster and the poster to the main menu. When goToPoster is set, any logo jumps
         // straight to the poster, and entering the poster clears the flag.
         if (logoTime <= 0) {
            // The old bitmap's pixel memory is released before the next image is decoded.
            if (null != logoBitmap) {
               Log.d("BDTC", "recycling logo");
               logoBitmap.recycle();
               logoBitmap = null;
            }
            logoCaption = null;
            logoUrl = null;
            if (State.LORVIBEX_LOGO.equals(state) && !goToPoster) {
               state = State.FSS_LOGO;
            } else if (State.FSS_LOGO.equals(state) && !goToPoster) {
               state = State.IC_LOGO;
            } else if (!State.IC_LOGO.equals(state) && !goToPoster) {
               // Menu music starts at the moment the poster ends.
               setMenu(mainMenu);
               state = State.MAIN_MENU;
               sound.playMusic();
            } else {
               state = State.POSTER;
               goToPoster = false;
            }
         }
      } else if (State.MAIN_MENU.equals(state)) {
         // main menu
         doLogicMenu();
      } else if (State.CREDITS.equals(state)) {
         // credits
         BDTC.handler.post(scrollRunnable);
      } else if (State.GAME.equals(state)) {
         // game

         if (SubState.PAUSED_MENU.equals(subState)) {
            // pause menu
            doLogicMenu();
         } else if (SubState.COVER.equals(subState) || SubState.UNCOVER.equals(subState) || SubState.BIRTH.equals(subState) || SubState.GAMEPLAY
               .equals(subState) || SubState.AFTERCAVE.equals(subState)) {
            // game logic
            logic.doLogic();
         }
      }

      // About every 10 s, in any state, the achievement checker is posted to the UI thread's
      // handler.
      if (time - lastAchievementCheckTime >= 10000) {
         lastAchievementCheckTime = time;
         BDTC.handler.post(achievements);
      }
   }


   /**
    * Acts on at most one pending selection per call and clears it at the end. An id's meaning
    * depends on the current menu: main 0 to 8, game mode 10 to 12, settings 30 to 38, pause 40 to
    * 45, confirmation 50, packs 64 plus index, caves 256 plus index, achievements 512 plus index,
    * with 255 as quit, back or no. Synchronized so a UI-thread callback cannot overwrite
    * menuItemId or menuToggleIndex half-way.
    */
   private synchronized void doLogicMenu() {
      if (menuItemId >= 0) {
         // an item is selected

         // submit anonymous usage statistics
         if (null != BDTC.usageStats) {
            // Statistics are submitted on every menu action handled here.
            BDTC.usageStats.submit(context);
         }

         Log.d("BDTC", "doLogicMenu: menuItemId=" + menuItemId + "  menu=" + currentMenu);
         if (mainMenu == currentMenu) {
            // main menu
            switch (menuItemId) {
               case 0: // Continue Game
                  // Tells startGame() to load the saved game instead of building a new one.
                  continueGame = true;
                  startGame();
                  break;
               case 1: // New Game
                  continueGame = false;
                  // The intro story is shown until onButtonForwardClicked() switches it off. Otherwise the player
                  // goes straight to cave pack selection.
                  if (Options.getInstance().isShowIntroStory()) {
                     state = State.INTRO_STORY;
                     Log.d("BDTC", "creating intro story");
                     showTextPage(resources.getString(R.string.IntroStoryCaption), resources.openRawResource(R.raw.intro_story), 3);
                  } else {
                     // The pack menu is rebuilt each time so purchase state and disabled packs are
                     // current.
                     buildCavePackMenu();
                     setMenu(cavePackMenu);
                  }
                  break;
               case 2:
                  showTextPage(resources.getString(R.string.Help), resources.openRawResource(R.raw.help_lorvibex), 1);
                  state = State.HELP;
                  break;
               case 3: // Settings
                  // returnMenu is where the settings' back item (255) goes, so one settings menu
                  // serves both the main and the pause menu.
                  returnMenu = currentMenu;
                  setMenu(settingsMenu);
                  break;
               case 4: // Achievements
                  returnMenu = currentMenu;
                  buildAchievementsMenu();
                  setMenu(achievementsMenu);
                  break;
               case 5: // About / credits
                  String caption = resources.getString(R.string.About);
                  InputStream stream = resources.openRawResource(R.raw.about_lorvibex);
                  // Unlike showTextPage(), the credits page gets its own text style; its scrolling
                  // comes from tick() posting scrollRunnable.
                  setMenu(null);
                  textPage = new TextPage(activity, renderer, caption, stream, 1, R.style.AboutText);
                  textPage.show();
                  state = State.CREDITS;
                  break;
               case 6: // More Games
                  String url = "https://play.google.com/store/apps/developer?id=Example+Studio";
                  ((BDTC) activity).openUrl(url);
                  break;
               case 7:
                  url = BDTC.cachedValue;
                  ((BDTC) activity).openUrl(url);
                  break;
               case 8: // Samsung Apps
                  url = "http://www.samsungapps.com";
                  ((BDTC) activity).openUrl(url);
                  break;
               // Quit asks first: confirmItemId keeps 255, so a later Yes (50) finishes the
               // activity, and No returns to returnMenu.
               case 255: // Quit
                  showConfirmation(resources.getString(R.string.Confirmation_QuitQuestion));
                  confirmItemId = menuItemId;
                  returnMenu = currentMenu;
                  setMenu(confirmMenu);
                  break;
            } // switch menuItemId
         } else if (cavePackMenu == currentMenu) {
            // select cave pack menu
            switch (menuItemId) {
               case 255: // back
                  setMenu(mainMenu);
                  break;
               default: // must be a cave pack
                  // Pack items were created with ids 64 + index in buildCavePackMenu(), so id 66
                  // selects BDTC.cavePacks[2].
                  int cavePackIndex = menuItemId - 64;
                  Log.d("BDTC", "menuItemId=" + menuItemId + "  cavePackIndex=" + cavePackIndex + "  cavePacks.length=" + BDTC.cavePacks.length);
                  cavePack = BDTC.cavePacks[cavePackIndex];
                  // An empty pack (size 0 or less) opens nothing. An unpurchased pack starts the
                  // purchase, and onPurchased then opens the cave menu if this menu is
                  // still shown.
                  if (cavePack.isPurchased(BDTC.instance)) {
                     if (cavePack.getSize() > 0) {
                        buildCaveSelectMenu();
                        setMenu(caveMenu);
                     }
                  } else {
                     BDTC.instance.requestPurchase(cavePack, this);
                  }
                  break;
            } // switch
         } else if (gameModeMenu == currentMenu) {
            // select game mode and difficulty menu
            switch (menuItemId) {
               case 10: // game mode
                  // Toggle 0 is Classic and 1 is Zen, the order in which buildGameModeMenu() adds
                  // them.
                  Options.getInstance().setGameMode(0 == menuToggleIndex ? GameMode.CLASSIC : GameMode.ZEN);
                  break;
               case 11: // difficulty
                  // The difficulty is the toggle index, 0 for the first label; only as many labels
                  // as the pack's difficulty count are offered.
                  Options.getInstance().setDifficulty(menuToggleIndex);
                  break;
               case 12: // start game
                  // onButtonForwardClicked() starts the game because the game mode menu is current in the main
                  // menu state.
                  onButtonForwardClicked();
                  break;
               case 255: // back
                  setMenu(caveMenu);
                  break;
            }
         } else if (caveMenu == currentMenu) {
            // select cave menu
            switch (menuItemId) {
               case 255: // back
                  setMenu(cavePackMenu);
                  break;
               default: // must be a cave
                  // Cave items carry ids 256 + i with i the 0-based index in the pack, so
                  // selectedCave is 1-based: id 257 gives cave 2.
                  selectedCave = (menuItemId + 1) - 256;
                  Log.d("BDTC", "cave selected: " + selectedCave);
                  // The game mode menu is rebuilt so its difficulty item matches the chosen pack.
                  buildGameModeMenu();
                  setMenu(gameModeMenu);
                  break;
            }
         } else if (settingsMenu == currentMenu) {
            // settings menu
            Options options = Options.getInstance();
            switch (menuItemId) {
               case 30: {// control type
                  // The orientation toggle is looked up from the changed toggle's root view, so
                  // this case relies on onToggleChanged() having stored toggleButton.
                  final SegmentedTextToggleButton toggle = (SegmentedTextToggleButton) toggleButton.getRootView()
                        .findViewById(R.id.controlOrientationButton);
                  ControlType type;
                  boolean righty = options.isRighty();
                  boolean toggleEnabled = false;
                  // Toggle indices follow buildSettingsMenu(): 0 touch drag, 1 virtual keys, 2
                  // dpad. Keys and dpad pick their right- or left-handed variant from the stored
                  // orientation and are the only ones that enable the orientation toggle; any
                  // other index falls back to touch drag.
                  if (0 == menuToggleIndex) { // touch drag control
                     type = ControlType.TOUCH_DRAG;
                  } else if (1 == menuToggleIndex) { // virtual keys
                     toggleEnabled = true;
                     if (righty) {
                        type = ControlType.VIRTUAL_KEYS_RIGHT_HANDED;
                     } else {
                        type = ControlType.VIRTUAL_KEYS_LEFT_HANDED;
                     }
                  } else if (2 == menuToggleIndex) { // virtual dpad
                     toggleEnabled = true;
                     if (righty) {
                        type = ControlType.DPAD_RIGHT_HANDED;
                     } else {
                        type = ControlType.DPAD_LEFT_HANDED;
                     }
                  } else if (3 == menuToggleIndex) {
                     type = ControlType.TOUCH_DRAG;
                  } else {
                     Log.e("BDTC", "unprocessed control type: " + menuToggleIndex);
                     type = ControlType.TOUCH_DRAG;
                  }
                  final boolean enabled = toggleEnabled;
                  // View changes belong on the UI thread, so the orientation toggle is updated
                  // through the handler while the option itself is changed here.
                  BDTC.handler.post(new Runnable() {
                     @Override public void run() {
                        if (null != toggle) {
                           toggle.setSelectedIndex(righty ? 1 : 0);
                           toggle.setEnabled(enabled);
                           toggle.invalidate();
                        }
                     }
                  });
                  options.setControlType(type);
                  // Logic is told after the option is stored, so it sees the new type.
                  logic.controlTypeChanged();
               }
               break;
               case 31: { // control orientation
                  // Index 1 is Righty and 0 Lefty. Only the keys and dpad types have handed
                  // variants; touch drag stays as it is, and the orientation flag is stored in
                  // every case.
                  boolean righty = 1 == menuToggleIndex;
                  ControlType type = options.getControlType();
                  if (righty) {
                     if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(type)) {
                        type = ControlType.VIRTUAL_KEYS_RIGHT_HANDED;
                     } else if (ControlType.DPAD_LEFT_HANDED.equals(type)) {
                        type = ControlType.DPAD_RIGHT_HANDED;
                     }
                  } else {
                     if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(type)) {
                        type = ControlType.VIRTUAL_KEYS_LEFT_HANDED;
                     } else if (ControlType.DPAD_RIGHT_HANDED.equals(type)) {
                        type = ControlType.DPAD_LEFT_HANDED;
                     }
                  }
                  options.setControlType(type);
                  options.setRighty(righty);
                  logic.controlTypeChanged();
               }
               break;
               case 32: // Ixrilia
                  BDTC.showControllerMenu();
                  break;
               case 33: // hints
                  int hintsType;
                  // Never, Once and Always map to 0, 1 and 2; any other index, including -1 from a
                  // plain click, gives 2.
                  if (0 == menuToggleIndex) {
                     hintsType = 0;
                  } else if (1 == menuToggleIndex) {
                     hintsType = 1;
                  } else {
                     hintsType = 2;
                  }
                  options.setHintsType(hintsType);
                  break;
               case 34: { // music
                  // For the On/Off switches here and below, index 0 is On and 1 is Off.
                  boolean enable = 0 == menuToggleIndex;
                  options.setMusicEnabled(enable);
                  // Which tune starts depends on where settings were opened: from the main menu it
                  // is the menu music, otherwise the current cave pack's music.
                  if (mainMenu == returnMenu) {
                     if (enable) {
                        sound.playMusic();
                     } else {
                        sound.stopMusic();
                     }
                  } else {
                     if (enable) {
                        sound.playCavePackMusic(cavePack);
                     } else {
                        sound.stopMusic();
                     }
                  }
               }
               break;
               case 35: // sfx
                  options.setSfxEnabled(0 == menuToggleIndex);
                  break;
               case 36: // vibration
                  options.setVibraEnabled(0 == menuToggleIndex);
                  break;
               case 37: // zoom
                  options.setZoomEnabled(0 == menuToggleIndex);
                  break;
               case 38: // send anonymous usage statistics
                  options.setSendAnonymousUsageStatistics(0 == menuToggleIndex);
                  break;
               case 255: // back
                  // Options are written to storage only here, on leaving the settings menu.
                  options.save(context);
                  setMenu(returnMenu);
                  break;
            } // switch (menuItemId)
         } else if (pauseMenu == currentMenu) {
            // pause menu
            switch (menuItemId) {
               case 40: // continue
                  setMenu(null);
                  logic.setPaused(false);
                  break;
               case 41: // help
                  showTextPage(resources.getString(R.string.Help), resources.openRawResource(R.raw.help_lorvibex), 1);
                  state = State.HELP;
                  break;
               case 42: // Escape
                  showConfirmation(resources.getString(R.string.Confirmation_EscapeQuestion));
                  confirmItemId = menuItemId;
                  returnMenu = currentMenu;
                  setMenu(confirmMenu);
                  break;
               case 43: // settings
                  returnMenu = currentMenu;
                  setMenu(settingsMenu);
                  break;
               case 44: // Achievements
                  returnMenu = currentMenu;
                  buildAchievementsMenu();
                  setMenu(achievementsMenu);
                  break;
               case 45: // main menu
                  // Leaving for the main menu saves the game first; the rebuilt main menu offers
                  // Continue Game whenever a save exists.
                  if (Logic.saveGame(logic, context)) {
                     Log.d("BDTC", "saved game");
                  } else {
                     Log.e("BDTC", "error saving game");
                  }
                  if (null != sound) {
                     sound.stopMusic();
                  }
                  buildMainMenu();
                  setMenu(mainMenu);
                  state = State.MAIN_MENU;
                  logic.setSubState(null);
                  break;
            } // switch (menuItemId)
         } else if (confirmMenu == currentMenu) {
            // confirmation menu
            switch (menuItemId) {
               case 50: // Yes
                  // confirmItemId tells which question was answered: 42 calls commitSuicide() and
                  // resumes play, 255 closes the activity, anything else does nothing.
                  switch (confirmItemId) {
                     case 42: // escape
                        setMenu(null);
                        logic.commitSuicide();
                        logic.setPaused(false);
                        break;
                     case 255: // quit
                        activity.finish();
                        break;
                     default:
                        break;
                  }
                  break;
               case 255: // No
                  setMenu(returnMenu);
                  // Clearing the pending question makes a later Yes fall into the default case and
                  // do nothing.
                  confirmItemId = -1;
                  break;
            }
         } else if (achievementsMenu == currentMenu) {
            // achievements menu
            switch (menuItemId) {
               case 255: // back
                  setMenu(returnMenu);
                  break;
            } // switch (menuItemId)
         } else {
            // this should never happen, but handle this case just in case
            Log.e("BDTC", "unknown menu, forcing main menu: menu=" + currentMenu + "  menuItemId=" + menuItemId);
            buildMainMenu();
            setMenu(mainMenu);
            state = State.MAIN_MENU;
            logic.setSubState(null);
         } // if menu = X
         // Marks the selection handled; without it the same item would run again on the next tick.
         menuItemId = -1;
      }
   }


   /**
    * Start the game logic controller.
    */
   private void startGame() {
      try {
         if (null != logic) {
            // The previous Logic is cleaned up before being replaced, for new and continued games
            // alike.
            logic.cleanup();
         }

         setMenu(null);
         state = State.GAME;
         // The sub-state is read from the Logic still in place, before it is replaced below.
         setSubState(logic.getSubState());

         if (continueGame) {
            // restore the game logic from disk

            logic = Logic.loadGame(context);

            // On a failed load the player lands on a fresh main menu and startGame() returns
            // normally.
            if (null == logic) {
               Log.e("BDTC", "error loading game");
               // a placeholder as at construction, so the menus and the next game have a Logic
               logic = new Logic(context, this, resources, renderer, sound, cavePack);

               buildMainMenu();
               setMenu(mainMenu);
               state = State.MAIN_MENU;
            } else {
               // The saved cave number and pack replace the menu choices, and the Logic's views,
               // resources, audio and vibrator are wired in again after loading.
               selectedCave = logic.getCaveNum();
               logic.postDeserializationInit(activity.findViewById(R.id.game).getRootView(), context, this, resources, renderer, sound, BDTC.vibrator);
               cavePack = logic.getCavePack();
               // A save without a sub-state restarts its cave with the uncover phase.
               if (null == logic.getSubState()) {
                  logic.restartCave();
                  logic.setSubState(SubState.UNCOVER);
               }
               Log.d("BDTC", "loaded game: " + logic
                     + "  this.state=" + state
                     + "  this.subState=" + subState
                     + "  logic.subState=" + logic.getSubState()
                     + "  SubState.GAMEPLAY.equals(logic.subState)=" + SubState.GAMEPLAY.equals(logic.getSubState()));
            }
         } else {
            // initialize new game logic object
            logic = new Logic(context, this, resources, renderer, sound, cavePack);
            // A new game gets the same wiring through separate setters, then the difficulty, mode
            // and cave chosen in the menus before init(true) and restartCave().
            logic.setRootView(activity.findViewById(R.id.game).getRootView());
            logic.setVibrator(BDTC.vibrator);
            logic.setDifficulty(Options.getInstance().getDifficulty());
            logic.setGameMode(Options.getInstance().getGameMode());
            logic.setCaveNum(selectedCave);
            logic.init(true);
            logic.restartCave();
            logic.setSubState(SubState.UNCOVER);
         }

         // start playing music
         sound.stopMusic();
         // The menu tune gives way to the pack's tune once the game is set up; an exception
         // anywhere above is only logged and leaves state as it was reached.
         sound.playCavePackMusic(cavePack);
      } catch (Exception e) {
         Log.e("BDTC", "error", e);
      }
   }


   /**
    * Builds a fresh two-item menu on each call; the caller sets confirmItemId and returnMenu,
    * which decide what Yes and No do.
    */
   private void showConfirmation(String caption) {
      confirmMenu = new MenuScreen(activity, resources.getString(R.string.Confirmation), 0, this, this);
      confirmMenu.setText(caption);
      confirmMenu.addMenuItem(new MenuItem(50, resources.getString(R.string.Yes)));
      confirmMenu.addMenuItem(new MenuItem(255, resources.getString(R.string.No)));
   }


   /**
    * Hides any menu before opening the page. textPage stays set until onButtonBackClicked() or onButtonForwardClicked() closes
    * it.
    */
   private void showTextPage(String title, InputStream xmlStream, int orientation) {
      setMenu(null);
      textPage = new TextPage(activity, renderer, title, xmlStream, orientation);
      textPage.show();
   }


   /**
    * @return true if the key is a menu navigation key that is left to the focused view
    */
   private boolean isMenuNavigationKey(int keyCode) {
      // True only outside gameplay or in the pause menu, never on the logo and poster screens, and
      // only for center, enter and the four arrows; those keys then go to the focused view instead
      // of the event queue.
      return (!State.GAME.equals(state) || SubState.PAUSED_MENU.equals(subState)) && !State.LORVIBEX_LOGO.equals(state)
            && !State.FSS_LOGO.equals(state) && !State.IC_LOGO.equals(state) && !State.POSTER.equals(state)
            && (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode
            || KeyEvent.KEYCODE_DPAD_DOWN == keyCode
            || KeyEvent.KEYCODE_DPAD_LEFT == keyCode
            || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode
            || KeyEvent.KEYCODE_DPAD_UP == keyCode);
   }


   /**
    * Linear search of the active fingers; returns null when no finger has that pointer id, and
    * List.remove(null) in processEvents then removes nothing.
    */
   private TouchPoint findTouchPoint(int id) {
      TouchPoint t;
      for (Iterator it = touchPoints.iterator(); it.hasNext(); ) {
         t = (TouchPoint) it.next();
         if (t.id == id) {
            return t;
         }
      }
      return null;
   }


   /**
    * The old menu is hidden only when switching to no menu; a new menu is laid out in its place
    * without a hide() call.
    */
   private void setMenu(MenuScreen menu) {
      Log.d("BDTC", "setting menu to: " + menu);
      if (null != currentMenu && null == menu) {
         currentMenu.hide();
      }
      currentMenu = menu;
      if (null != currentMenu) {
         currentMenu.layout();
      }

      // show the publisher layer only with the main menu
      BDTC.handler.postDelayed(new Runnable() {
         @Override public void run() {
            boolean active = mainMenu == currentMenu;

            Log.d("BDTC", "Example Studio layer visible: " + active);
            activity.findViewById(R.id.lorvibexLayer).setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
               ((BDTC) activity).checkNewsUpdates();
            }

            logHeapInfo();
         }
      }, 100);
   }


   private void buildGameModeMenu()
   {
      // difficultyCount comes from the pack's getDifficultyCount(). Only five labels exist, so it must not
      // exceed 5. With one difficulty or none, the item is left out and the difficulty is set to
      // 0.
      gameModeMenu = new MenuScreen(activity, resources.getString(R.string.MenuName_GameModeDifficulty), 3, this, this);

      // game mode
      MenuItem menuItem = new MenuItem(10, resources.getString(R.string.GameMode));
      menuItem.addToggle(resources.getString(R.string.Classic));
      menuItem.addToggle(resources.getString(R.string.Zen));
      gameModeMenu.addMenuItem(menuItem);

      // difficulty
      int difficultyCount = cavePack.getDifficultyCount();
      if (difficultyCount > 1) {
         menuItem = new MenuItem(11, resources.getString(R.string.Difficulty));
         String[] labels = new String[] {
            resources.getString(R.string.Beginner)
            , resources.getString(R.string.Intermediate)
            , resources.getString(R.string.Advanced)
            , resources.getString(R.string.Expert)
            , resources.getString(R.string.Master)
         };
         for (int i = 0; i < difficultyCount; i++) {
            menuItem.addToggle(labels[i]);
         }
         gameModeMenu.addMenuItem(menuItem);
      } else {
         // a level with 1 difficulty should get the default difficulty
         Options.getInstance().setDifficulty(0);
      }
   }


   private static void logHeapInfo() {
      Log.i("BDTC", "----- heap info -----");

      // Example: 12582912 bytes in use print as 12.0 MB.
      final int MEGABYTE = 1048576;

      // jvm heap
      Runtime runtime = Runtime.getRuntime();
      // Used heap is total minus free memory of the runtime.
      long jvmHeapUsed = runtime.totalMemory() - runtime.freeMemory();
      Log.i("BDTC", "jvm heap used:     " + (float) jvmHeapUsed / MEGABYTE + " MB");

      // native heap
      float nativeHeapSize = (float) Debug.getNativeHeapSize() / MEGABYTE;
      float nativeHeapUsed = (float) Debug.getNativeHeapAllocatedSize() / MEGABYTE;
      Log.i("BDTC", "native heap used:  " + nativeHeapUsed + "/" + nativeHeapSize + " MB");
   }


   private void buildMainMenu() {
      mainMenu = new MenuScreen(activity, resources.getString(R.string.MenuName_MainMenu), 0, this, this);
      // Continue Game appears only while a save exists, which is why the main menu is rebuilt
      // after saving or finishing a game.
      if (Logic.saveGameExists(context)) {
         mainMenu.addMenuItem(new MenuItem(0, resources.getString(R.string.ContinueGame), true));
      }
      mainMenu.addMenuItem(new MenuItem(1, resources.getString(R.string.NewGame)));
      mainMenu.addMenuItem(new MenuItem(2, resources.getString(R.string.Help)));
      mainMenu.addMenuItem(new MenuItem(3, resources.getString(R.string.Settings)));
      mainMenu.addMenuItem(new MenuItem(4, resources.getString(R.string.Achievements)));
      mainMenu.addMenuItem(new MenuItem(5, resources.getString(R.string.About)));
      mainMenu.addMenuItem(new MenuItem(6, resources.getString(R.string.MoreGames)));
      mainMenu.addMenuItem(new MenuItem(255, resources.getString(R.string.Quit)));
   }


   private void buildCavePackMenu() {
      cavePackMenu = new MenuScreen(activity, resources.getString(R.string.MenuName_CavePack), 1, this, this);
      for (int i = 0; i < BDTC.cavePacks.length; i++) {
         ItemSource cavePack = BDTC.cavePacks[i];
         // The third argument is the pack's purchase state; packs of size 0 or less are shown
         // disabled, and doLogicMenu also opens nothing for them.
         MenuItem menuCavePack = new MenuItem(64 + i, cavePack.getTitle(resources), cavePack.isPurchased(BDTC.instance));
         menuCavePack.setDisabled(cavePack.getSize() <= 0);
         cavePackMenu.addMenuItem(menuCavePack);
      }
   }


   private void buildSettingsMenu() {
      // Built once, from run(); the same instance serves the main and the pause menu, with
      // returnMenu deciding where back leads.
      settingsMenu = new MenuScreen(activity, resources.getString(R.string.MenuName_Settings), 1, this, this);
      MenuItem menuSettings;
      // control type
      menuSettings = new MenuItem(30, resources.getString(R.string.ControlType));
      menuSettings.addToggle(resources.getString(R.string.TouchDrag));
      menuSettings.addToggle(resources.getString(R.string.VirtualKeys));
      menuSettings.addToggle(resources.getString(R.string.Dpad));
      settingsMenu.addMenuItem(menuSettings);
      // control orientation
      menuSettings = new MenuItem(31, resources.getString(R.string.ControlOrientation));
      menuSettings.addToggle(resources.getString(R.string.Lefty));
      menuSettings.addToggle(resources.getString(R.string.Righty));
      settingsMenu.addMenuItem(menuSettings);
      // Ixrilia
      menuSettings = new MenuItem(32, resources.getString(R.string.IxriliaPanel));
      settingsMenu.addMenuItem(menuSettings);
      // hints
      menuSettings = new MenuItem(33, resources.getString(R.string.Hints));
      menuSettings.addToggle(resources.getString(R.string.Never));
      menuSettings.addToggle(resources.getString(R.string.Once));
      menuSettings.addToggle(resources.getString(R.string.Always));
      settingsMenu.addMenuItem(menuSettings);
      // music
      menuSettings = new MenuItem(34, resources.getString(R.string.Music));
      menuSettings.addToggle(resources.getString(R.string.On));
      menuSettings.addToggle(resources.getString(R.string.Off));
      settingsMenu.addMenuItem(menuSettings);
      // sfx
      menuSettings = new MenuItem(35, resources.getString(R.string.Sfx));
      menuSettings.addToggle(resources.getString(R.string.On));
      menuSettings.addToggle(resources.getString(R.string.Off));
      settingsMenu.addMenuItem(menuSettings);
      // vibration
      menuSettings = new MenuItem(36, resources.getString(R.string.Vibration));
      menuSettings.addToggle(resources.getString(R.string.On));
      menuSettings.addToggle(resources.getString(R.string.Off));
      settingsMenu.addMenuItem(menuSettings);
      // zoom
      menuSettings = new MenuItem(37, resources.getString(R.string.Zoom));
      menuSettings.addToggle(resources.getString(R.string.On));
      menuSettings.addToggle(resources.getString(R.string.Off));
      settingsMenu.addMenuItem(menuSettings);
      // send anonymous usage statistics
      menuSettings = new MenuItem(38, resources.getString(R.string.SendAnonymousUsageStatistics));
      menuSettings.addToggle(resources.getString(R.string.On));
      menuSettings.addToggle(resources.getString(R.string.Off));
      settingsMenu.addMenuItem(menuSettings);

   }


   private void buildCaveSelectMenu() {
      // The cave-of-the-day pack loads its data before labels, types and mask are read from it.
      if (cavePack.equals(BDTC.caveOfTheDayPack)) {
         BDTC.caveOfTheDayPack.loadData(context);
      }

      caveMenu = new MenuScreen(activity, resources.getString(R.string.MenuName_CaveSelection), 1, this, this);
      String[] caveNames = cavePack.getLabels(resources);
      boolean[] caveSelectionMask = cavePack.getSelectionMask();
      int[] caveTypes = cavePack.getCaveTypes();
      Log.d("BDTC", "caveNames: " + Arrays.toString(caveNames));
      Log.d("BDTC", "caveNames.length: " + caveNames.length);
      Log.d("BDTC", "caveTypes: " + Arrays.toString(caveTypes));
      Log.d("BDTC", "caveTypes.length: " + caveTypes.length);
      Log.d("BDTC", "unlockedCaves: " + Arrays.toString(caveSelectionMask));
      Log.d("BDTC", "unlockedCaves.length: " + caveSelectionMask.length);
      // i walks the pack's full cave list and gives the id (256 + i). j counts only the caves
      // shown and gives the label. For example, with an intro cave at i = 0, cave i = 1 gets id
      // 257 and label A (or 1). The types and mask arrays must be at least as long as caveNames.
      for (int i = 0, j = 0; i < caveNames.length; i++) {
         String label;
         if (1 == caveTypes[i] || 2 == caveTypes[i]) {
            // skip intro and outro caves
            continue;
         } else if (cavePack.equals(BDTC.caveOfTheDayPack)) {
            // keep only the part of the cave name before the first space
            label = caveNames[i];
            int whitespaceIndex = label.indexOf(' ');
            if (whitespaceIndex > 0) {
               label = label.substring(0, whitespaceIndex);
            }
         } else if (cavePack instanceof Bdvol1CavePack || cavePack instanceof Bdvol2CavePack
               || cavePack instanceof BdckitCavePack) {
            // Packs of these three types label caves A, B, C by shown position j; other packs use
            // 1, 2, 3.
            label = String.valueOf((char) ('A' + j));
         } else {
            label = String.valueOf(j + 1);
         }
         MenuItem menuCave = new MenuItem(256 + i, label, caveSelectionMask[i]);
         // One completion flag per difficulty, looked up with the 1-based cave number i + 1.
         boolean[] caveCompleted = new boolean[cavePack.getDifficultyCount()];
         for (int difficulty = 0; difficulty < caveCompleted.length; difficulty++) {
            caveCompleted[difficulty] = BDTC.statsManager.isCaveCompleted(cavePack, i + 1, difficulty);
         }
         menuCave.setCaveCompleted(caveCompleted);
         caveMenu.addMenuItem(menuCave);
         j++;
      }
   }


   private void buildAchievementsMenu() {
      achievementsMenu = new MenuScreen(activity, resources.getString(R.string.Achievements), 1, this, this);
      // Unlocked achievements are listed first and locked ones after, each group in the order the
      // checker returns it.
      List<Cave> achievementList = achievements.getUnlockedAchievements();
      achievementList.addAll(achievements.getLockedAchievements());
      int i = 0;
      for (Cave achievement : achievementList) {
         // Ids 512 + i are not acted on; back (255) is the only id this menu handles.
         MenuItem menuAchievement = new MenuItem(512 + i, achievement.getTitle(), achievement.isCompleted());
         menuAchievement.setCave(achievement);
         achievementsMenu.addMenuItem(menuAchievement);
         i++;
      }
   }


   /**
    * Drains the queue on the controller thread. The lock is held only around poll(), so UI-thread
    * producers are not blocked while an event is handled. Key events are routed by state, touch
    * events by state and control type, and trackball moves become a direction press and release.
    */
   private void processEvents() {
      while (true) {
         InputEvent event;
         synchronized (eventQueue) {
            event = (InputEvent) eventQueue.poll();
         }
         if (null == event) {
            break;
         }
         if (event instanceof KeyInputEvent) {
            // keyboard event

            KeyInputEvent keyEvent = (KeyInputEvent) event;
            int keyCode = keyEvent.getKeyCode();
            if (keyEvent.isDown()) {
               // key down

               if (State.MAIN_MENU.equals(state)) {
                  // main menu
                  if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_BUTTON_Z == keyCode) {
                     if (mainMenu == currentMenu) {
                        menuItemId = 255;
                     } else if (confirmMenu == currentMenu) {
                        menuItemId = 255;
                     } else {
                        menuItemId = 255;
                     }
                  }
               } else if (State.INTRO_STORY.equals(state) || State.HELP.equals(state) || State.CREDITS.equals(state)) {
                  // story or help screens

                  if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_BUTTON_Z == keyCode) {
                     // return to the previous screen
                     onButtonBackClicked();
                  } else if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                     keyUpClicked = true;
                  } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                     keyDownClicked = true;
                  } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                     keyEnterClicked = true;
                  }
               } else if (SubState.PAUSED_MENU.equals(subState)) {
                  // pause menu
                  if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_BUTTON_START == keyCode || KeyEvent.KEYCODE_BUTTON_Z == keyCode) {
                     if (pauseMenu == currentMenu) {
                        menuItemId = 40;
                     } else if (confirmMenu == currentMenu) {
                        menuItemId = 255;
                     } else {
                        menuItemId = 255;
                     }
                  }
               } else if (State.GAME.equals(state)) {
                  // gameplay

                  if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                     logic.setKeyUp();
                  } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                     logic.setKeyDown();
                  } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                     logic.setKeyLeft();
                  } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                     logic.setKeyRight();
                  } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_SPACE == keyCode) {
                     logic.setKeyCenter();
                  } else if (KeyEvent.KEYCODE_BUTTON_X == keyCode) {
                     logic.setKeyKick();
                  } else if (KeyEvent.KEYCODE_BUTTON_Y == keyCode) {
                     logic.setKeyHammer();
                  } else if (KeyEvent.KEYCODE_BUTTON_Z == keyCode) {
                     logic.setKeyBomb();
                  } else if (KeyEvent.KEYCODE_BUTTON_L1 == keyCode || KeyEvent.KEYCODE_PLUS == keyCode || KeyEvent.KEYCODE_EQUALS == keyCode) {
                     logic.setKeyZoomPlus();
                  } else if (KeyEvent.KEYCODE_BUTTON_R1 == keyCode || KeyEvent.KEYCODE_MINUS == keyCode) {
                     logic.setKeyZoomMinus();
                  } else if (KeyEvent.KEYCODE_BUTTON_SELECT == keyCode || KeyEvent.KEYCODE_BUTTON_L2 == keyCode || KeyEvent.KEYCODE_BUTTON_R2 == keyCode) {
                     logic.setKeyPausePlay();
                  } else if (KeyEvent.KEYCODE_MENU == keyCode || KeyEvent.KEYCODE_BUTTON_START == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
                     if (!SubState.OUTRO_STORY.equals(subState)) {
                        logic.setPaused(true);
                     }
                  }
               }
            } else {
               // key up

               if (State.GAME.equals(state)) {
                  // game play
                  if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                     logic.clearKeyUp();
                  } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                     logic.clearKeyDown();
                  } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                     logic.clearKeyLeft();
                  } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                     logic.clearKeyRight();
                  } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_SPACE == keyCode) {
                     logic.clearKeyCenter();
                  } else if (KeyEvent.KEYCODE_BUTTON_X == keyCode) {
                     logic.clearKeyKick();
                  } else if (KeyEvent.KEYCODE_BUTTON_Y == keyCode) {
                     logic.clearKeyHammer();
                  } else if (KeyEvent.KEYCODE_BUTTON_Z == keyCode) {
                     logic.clearKeyBomb();
                  } else if (KeyEvent.KEYCODE_BUTTON_L1 == keyCode || KeyEvent.KEYCODE_PLUS == keyCode || KeyEvent.KEYCODE_EQUALS == keyCode) {
                     logic.clearKeyZoomPlus();
                  } else if (KeyEvent.KEYCODE_BUTTON_R1 == keyCode || KeyEvent.KEYCODE_MINUS == keyCode) {
                     logic.clearKeyZoomMinus();
                  } else {
                     // Releasing any key not mapped above calls clearKeys(true).
                     logic.clearKeys(true);
                  }
               } else if (State.INTRO_STORY.equals(state) || State.HELP.equals(state) || State.CREDITS.equals(state)) {
                  keyEnterClicked = false;
                  keyDownClicked = false;
                  keyUpClicked = false;
               } else if (State.LORVIBEX_LOGO.equals(state) || State.FSS_LOGO.equals(state) || State.IC_LOGO.equals(state) || State.POSTER
                     .equals(state)) {
                  // Letting go of a key shortens a logo or the poster.
                  shortenLogoTimer();
               }
            }
         } else if (event instanceof MotionInputEvent && !(event instanceof DefaultMotionInputEvent)) {
            // touch event

            MotionInputEvent touchEvent = (MotionInputEvent) event;
            // filter out repeated events: combine the coordinates of all pointers into one number
            float combinedX = 0f;
            float combinedY = 0f;
            for (int i = 0; i < touchEvent.getPointerCount(); i++) {
               // Each pointer shifts the running value by 4096, so two pointers at x = 100 and 200
               // give 100 * 4096 + 200 = 409800; an event with the same action and values as the
               // last one is dropped.
               combinedX = combinedX * 4096f + touchEvent.getX(i);
               combinedY = combinedY * 4096f + touchEvent.getY(i);
            }
            if (touchEvent.getAction() == lastEventAction && combinedX == lastEventX && combinedY == lastEventY) {
               continue;
            }
            lastEventAction = touchEvent.getAction();
            lastEventX = combinedX;
            lastEventY = combinedY;

            // Any new touch shortens a logo or the poster; the menu and text screens do nothing
            // with queued touches.
            if (State.LORVIBEX_LOGO.equals(state) || State.FSS_LOGO.equals(state) || State.IC_LOGO.equals(state) || State.POSTER
                  .equals(state)) {
               shortenLogoTimer();
            } else if (State.MAIN_MENU.equals(state)) {
               // main menu
            } else if (State.HELP.equals(state)) {
               // help text
            } else if (State.CREDITS.equals(state)) {
               // about dialog
            } else if (State.INTRO_STORY.equals(state)) {
               // intro story
            } else if (State.GAME.equals(state)) {
               if (SubState.OUTRO_STORY.equals(subState) || SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
                  // outro story
               } else if (SubState.PAUSED_MENU.equals(subState)) {
                  // pause menu
               } else {
                  // gameplay

                  ControlType controlType = Options.getInstance().getControlType();
                  // Explore mode scrolls and zooms the cave instead of steering, whatever the
                  // control type.
                  if (logic.isExploreCaveMode()) {
                     // map scroll mode

                     int action = touchEvent.getAction();
                     float actionX = touchEvent.getActionX();
                     float actionY = touchEvent.getActionY();

                     if (State.GAME.equals(state) && SubState.GAMEPLAY
                           .equals(logic.getSubState())) {
                        // Two fingers zoom: each event compares the finger distance with the
                        // previous one and zooms one step in or out. The first two-finger event
                        // only records the distance and drops the drag anchor, so the pinch does
                        // not also scroll.
                        if (touchEvent.getPointerCount() == 2) {
                           // zoom

                           float dx = touchEvent.getX(0) - touchEvent.getX(1);
                           float dy = touchEvent.getY(0) - touchEvent.getY(1);
                           float ndist = (float) Math.sqrt(dy * dy + dx * dx);
                           if (zoomDist == 0f) {
                              lastTouchY = lastTouchX = -1;
                           } else if (ndist < zoomDist) {
                              logic.doZoom(-Logic.ZOOM_FACTOR_STEP);
                           } else if (ndist > zoomDist) {
                              logic.doZoom(Logic.ZOOM_FACTOR_STEP);
                           }
                           zoomDist = ndist;
                           continue;
                        } else {
                           // Going back to one finger ends the pinch, so the next pinch starts
                           // from a fresh distance.
                           zoomDist = 0f;
                        }
                        if (MotionEvent.ACTION_DOWN == action) {
                           int x = (int) actionX;
                           int y = (int) actionY;
                           // If Logic takes the press itself, no anchor is kept and the following
                           // moves do not scroll.
                           if (logic.onTouch(x, y, action)) {
                              lastTouchY = lastTouchX = -1;
                           } else {
                              lastTouchX = x;
                              lastTouchY = y;
                           }
                        } else if (MotionEvent.ACTION_UP == action) {
                           logic.clearKeys(true);
                           lastTouchY = lastTouchX = -1;
                        } else if (MotionEvent.ACTION_MOVE == action) {
                           if (-1 != lastTouchX && -1 != lastTouchY) {
                              int x = (int) actionX;
                              int y = (int) actionY;
                              // The cave scrolls against the finger's motion: moving from (300,
                              // 400) to (280, 410) scrolls by (20, -10).
                              logic.scrollCave(lastTouchX - x, lastTouchY - y);
                              logic.updateExploreModeLastScrollTimestamp();
                              lastTouchX = x;
                              lastTouchY = y;
                           }
                        }
                     }
                  } else {
                     // regular game mode - virtual keys, dpad or touch drag

                     if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)
                           || ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
                        // virtual keys, multi touch

                        int action = touchEvent.getAction();
                        int x = (int) touchEvent.getActionX();
                        int y = (int) touchEvent.getActionY();
                        if (State.GAME.equals(state) && SubState.GAMEPLAY
                              .equals(subState)) {
                           // Each finger gets its own TouchPoint keyed by pointer id; a move
                           // updates every listed finger from the event.
                           if (MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_POINTER_DOWN == action) {
                              touchPoints.add(new TouchPoint(touchEvent.getActionPointerId(), x, y));
                           } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action) {
                              touchPoints.remove(findTouchPoint(touchEvent.getActionPointerId()));
                           } else if (MotionEvent.ACTION_MOVE == action) {
                              // update all touch points
                              for (int i = 0; i < touchEvent.getPointerCount(); i++) {
                                 TouchPoint t = findTouchPoint(touchEvent.getPointerId(i));
                                 if (null != t) {
                                    t.x = (int) touchEvent.getX(i);
                                    t.y = (int) touchEvent.getY(i);
                                 }
                              }
                           }

                           if (!touchPoints.isEmpty()) {
                              // The default is the last finger in the list, the one whose key
                              // changed most recently.
                              TouchPoint touchPoint = (TouchPoint) touchPoints.get(touchPoints.size() - 1);
                              boolean keyChanged = false;
                              boolean onKey = false;
                              // use the first touch point whose virtual key changed,
                              // otherwise the last touch point on a virtual key
                              for (Iterator it = touchPoints.iterator(); it.hasNext(); ) {
                                 TouchPoint point = (TouchPoint) it.next();
                                 int key = logic.getVirtualKey(point.x, point.y);
                                 if (Logic.KEY_NONE != key) {
                                    onKey = true;
                                    touchPoint = point;
                                    // The finger's previous direction is released before the new
                                    // key is stored, so a finger sliding from up to left does not
                                    // leave up held.
                                    if (key != point.key) {
                                       keyChanged = true;
                                       if (Logic.KEY_UP == point.key) {
                                          logic.clearKeyUp();
                                       } else if (Logic.KEY_DOWN == point.key) {
                                          logic.clearKeyDown();
                                       } else if (Logic.KEY_LEFT == point.key) {
                                          logic.clearKeyLeft();
                                       } else if (Logic.KEY_RIGHT == point.key) {
                                          logic.clearKeyRight();
                                       }
                                       point.key = key;
                                       break;
                                    }
                                 }
                              }
                              // Moving the finger to the end makes it the default next time, so
                              // the newest key wins when several fingers rest on keys.
                              if (keyChanged) {
                                 // make this touch point the last in the list
                                 touchPoints.remove(touchPoint);
                                 touchPoints.add(touchPoint);
                              }
                              // One direction is pressed, from the chosen finger. When no finger
                              // is on a key, or canControlRockford() is false, clearKeys(false) is
                              // called and the anchor is dropped.
                              if (onKey && logic.canControlRockford()) {
                                 int key = touchPoint.key;
                                 if (Logic.KEY_UP == key) {
                                    logic.setKeyUp();
                                 } else if (Logic.KEY_DOWN == key) {
                                    logic.setKeyDown();
                                 } else if (Logic.KEY_LEFT == key) {
                                    logic.setKeyLeft();
                                 } else if (Logic.KEY_RIGHT == key) {
                                    logic.setKeyRight();
                                 }
                                 lastTouchX = touchPoint.x;
                                 lastTouchY = touchPoint.y;
                              } else {
                                 logic.clearKeys(false);
                                 lastTouchY = lastTouchX = -1;
                              }

                              // Presses and releases also go to Logic with the chosen finger's
                              // position; moves do not.
                              if (MotionEvent.ACTION_MOVE != action) {
                                 logic.onTouch(touchPoint.x, touchPoint.y, action);
                              }
                           } else {
                              // no touch points left
                              logic.clearKeys(false);
                              logic.onTouch(x, y, MotionEvent.ACTION_UP);
                              lastTouchY = lastTouchX = -1;
                           }
                        }
                     } else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)
                              || ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                        // virtual dpad

                        int action = touchEvent.getAction();
                        float actionX = touchEvent.getActionX();
                        float actionY = touchEvent.getActionY();

                        if (State.GAME.equals(state) && SubState.GAMEPLAY
                              .equals(subState)) {
                           int x = (int) actionX;
                           int y = (int) actionY;
                           // Virtual dpad: a press Logic does not take itself sets the anchor and,
                           // when canControlRockford() allows, presses the dpad key under the
                           // finger.
                           if (MotionEvent.ACTION_DOWN == action) {
                              if (logic.onTouch(x, y, action)) {
                                 lastTouchY = lastTouchX = -1;
                              } else {
                                 lastTouchX = x;
                                 lastTouchY = y;
                                 if (logic.canControlRockford()) {
                                    int key = logic.getVirtualDpadKey(x, y);
                                    if (Logic.KEY_UP == key) {
                                       logic.setKeyUp();
                                    } else if (Logic.KEY_DOWN == key) {
                                       logic.setKeyDown();
                                    } else if (Logic.KEY_LEFT == key) {
                                       logic.setKeyLeft();
                                    } else if (Logic.KEY_RIGHT == key) {
                                       logic.setKeyRight();
                                    }
                                 }
                              }
                           } else if (MotionEvent.ACTION_UP == action) {
                              logic.clearKeys(false);
                              lastTouchY = lastTouchX = -1;
                              logic.onTouch(x, y, action);
                           } else if (MotionEvent.ACTION_MOVE == action) {
                              // On a move, the key under the previous position is released if the
                              // finger has left it, then the key under the new position is
                              // pressed. Example: sliding from the up zone into the left zone
                              // releases up and presses left. Without an anchor (-1) nothing new
                              // is pressed.
                              int key = logic.getVirtualDpadKey(x, y);
                              int lastKey = logic.getVirtualDpadKey(lastTouchX, lastTouchY);
                              if (Logic.KEY_UP == lastKey) {
                                 if (Logic.KEY_UP != key) {
                                    logic.clearKeyUp();
                                 }
                              } else if (Logic.KEY_DOWN == lastKey) {
                                 if (Logic.KEY_DOWN != key) {
                                    logic.clearKeyDown();
                                 }
                              } else if (Logic.KEY_LEFT == lastKey) {
                                 if (Logic.KEY_LEFT != key) {
                                    logic.clearKeyLeft();
                                 }
                              } else if (Logic.KEY_RIGHT == lastKey) {
                                 if (Logic.KEY_RIGHT != key) {
                                    logic.clearKeyRight();
                                 }
                              }
                              if (lastTouchX >= 0 && lastTouchY >= 0) {
                                 if (logic.canControlRockford()) {
                                    if (Logic.KEY_UP == key) {
                                       logic.setKeyUp();
                                    } else if (Logic.KEY_DOWN == key) {
                                       logic.setKeyDown();
                                    } else if (Logic.KEY_LEFT == key) {
                                       logic.setKeyLeft();
                                    } else if (Logic.KEY_RIGHT == key) {
                                       logic.setKeyRight();
                                    }
                                    // The anchor follows the finger only while
                                    // canControlRockford() is true.
                                    lastTouchX = x;
                                    lastTouchY = y;
                                 }
                              }
                           }
                        }
                     } else {
                        // pointer press and drag

                        int action = touchEvent.getAction();
                        float actionX = touchEvent.getActionX();
                        float actionY = touchEvent.getActionY();

                        if (State.GAME.equals(state) && SubState.GAMEPLAY
                              .equals(logic.getSubState())) {
                           int x = (int) actionX;
                           int y = (int) actionY;
                           if (MotionEvent.ACTION_DOWN == action) {
                              if (logic.onTouch(x, y, action)) {
                                 lastTouchY = lastTouchX = -1;
                              } else {
                                 lastTouchX = x;
                                 lastTouchY = y;
                              }
                           } else if (MotionEvent.ACTION_UP == action) {
                              logic.clearKeys(false);
                              lastTouchY = lastTouchX = -1;
                              logic.onTouch(x, y, action);
                           } else if (MotionEvent.ACTION_MOVE == action && lastTouchX > 0 && lastTouchY > 0
                                 && logic.canControlRockford()) {
                              int dx = x - lastTouchX;
                              int dy = y - lastTouchY;
                              int dxAbs = Math.abs(dx);
                              int dyAbs = Math.abs(dy);
                              // Touch drag: the anchor is the last point where a direction was
                              // chosen, and a move counts only once it is 32 px or more away on
                              // either axis.
                              if (dxAbs >= 32 || dyAbs >= 32) {
                                 // The drag's quadrant gives two candidates and the longer axis
                                 // wins; equal lengths pick the vertical key. Example: dx = -40,
                                 // dy = -10 gives left; dx = 20, dy = 40 gives down. The anchor
                                 // moves to the current point and resetKeys(false) runs before the
                                 // new key is set.
                                 if (dx <= 0 && dy <= 0) {
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    logic.resetKeys(false);
                                    if (dxAbs > dyAbs) {
                                       logic.setKeyLeft();
                                    } else {
                                       logic.setKeyUp();
                                    }
                                 } else if (dx >= 0 && dy <= 0) {
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    logic.resetKeys(false);
                                    if (dxAbs > dyAbs) {
                                       logic.setKeyRight();
                                    } else {
                                       logic.setKeyUp();
                                    }
                                 } else if (dx >= 0 && dy >= 0) {
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    logic.resetKeys(false);
                                    if (dxAbs > dyAbs) {
                                       logic.setKeyRight();
                                    } else {
                                       logic.setKeyDown();
                                    }
                                 } else if (dx <= 0 && dy >= 0) {
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    logic.resetKeys(false);
                                    if (dxAbs > dyAbs) {
                                       logic.setKeyLeft();
                                    } else {
                                       logic.setKeyDown();
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         } else if (event instanceof DefaultMotionInputEvent) {
            // trackball event
            DefaultMotionInputEvent trackballEvent = (DefaultMotionInputEvent) event;
            int action = trackballEvent.getAction();
            float dx = trackballEvent.getX(0);
            float dy = trackballEvent.getY(0);
            // Only trackball moves count; each becomes a press followed at once by a release of
            // one direction, horizontal before vertical. Example: dx = -0.5, dy = 1 gives a left
            // press.
            if (MotionEvent.ACTION_DOWN != action && MotionEvent.ACTION_UP != action) {
               // move
               if (dx < 0) {
                  logic.setKeyLeft();
                  logic.clearKeyLeft();
               } else if (dx > 0) {
                  logic.setKeyRight();
                  logic.clearKeyRight();
               } else if (dy < 0) {
                  logic.setKeyUp();
                  logic.clearKeyUp();
               } else if (dy > 0) {
                  logic.setKeyDown();
                  logic.clearKeyDown();
               }
            }
         } else {
            Log.e("BDTC", "processEvents: unsupported event: " + event);
         }
      } // while events queued
   }


   /**
    * Cuts the current image to its last 0.5 s, which is its fade-out in run(). Skipping a logo
    * also sets goToPoster, so the remaining logos are left out; the poster can be shortened only
    * once loading is done. Times of 0.5 s or less are left untouched.
    */
   private void shortenLogoTimer() {
      if (logoTime > 0.5d) {
         if (State.POSTER.equals(state)) {
            // only once everything is loaded
            if (renderer.isLoaded() && sound.isSoundReady()) {
               // shorten remaining display time to 0.500 s
               logoTime = 0.5d;
            }
         } else {
            // shorten remaining display time to 0.500 s
            logoTime = 0.5d;

            // show poster next
            goToPoster = !State.POSTER.equals(state);
         }
      }
   }


   /**
    * Callback for selecting the initially selected value of a menu.
    */
   @Override public final int getInitialSelection(MenuScreen menu) {
      // Selections are remembered per caption, so a rebuilt menu with the same title reopens on
      // the item last chosen; unknown captions start at item 0.
      Integer index = (Integer) menuSelections.get(menu.getCaption());
      return null == index ? 0 : index.intValue();
   }


   /**
    * Forgets all fingers and the anchor, so a half-finished gesture cannot press keys later.
    */
   @Override public final void resetTouch() {
      touchPoints.clear();
      lastTouchX = lastTouchY = -1;
      Log.d("BDTC", "touch reset");
   }


   /**
    * Size updates go to the bitmap cache and Logic, and each valid size also resumes and, if
    * needed, starts the loop, so a usable surface size is what sets the thread running.
    */
   @Override public final void onSizeChanged(int width, int height) {
      Log.d("BDTC", "setSurfaceSize called: " + width + "x" + height);

      // Zero or negative sizes are ignored and the previous size stays in effect.
      if (width <= 0 || height <= 0) {
         return;
      }

      screenWidth = width;

      renderer.setScreenSize(width, height);
      logic.setScreenSize(width, height);

      bannerX = width;

      // poster images differ between landscape and portrait
      if (State.POSTER.equals(state)) {
         HudLayout hudLayout = renderer.getMetrics();
         int logoId;
         if (hudLayout.getWidth() > hudLayout.getHeight()) {
            logoId = R.drawable.poster_landscape;
         } else {
            logoId = R.drawable.poster_portrait;
         }
         Log.d("BDTC", "reloading logo: " + logoId);

         // The old poster bitmap is recycled before its replacement is decoded.
         if (null != logoBitmap) {
            logoBitmap.recycle();
            logoBitmap = null;
         }
         logoBitmap = BitmapFactory.decodeResource(resources, logoId);
      }

      // Samples measured at the old size are dropped.
      resetFpsSamples();

      // unpause() delays the next tick by 100 ms and resumes the music. start() then starts the
      // controller thread if it is not running.
      unpause();
      start();
   }


   @Override public final void setActivity(Activity activity) {
      Log.d("BDTC", "setActivity called");
      // The activity is needed for menus, text pages, views and finish(); the current Logic gets
      // the game view's root at once.
      this.activity = activity;
      if (null != logic) {
         logic.setRootView(activity.findViewById(R.id.game).getRootView());
      }
      fireworks = (Fireworks) activity.findViewById(R.id.fireworks);
   }


   @Override public final void onConfigChanged(Configuration newConfig) {
      Log.d("BDTC", "entered controller.onConfigurationChanged()");

      // A text page over a menu takes the configuration change; the menu below it is not told.
      if (null != textPage) {
         Log.d("BDTC", "calling textPage.onConfigurationChanged()");
         textPage.onConfigChanged(newConfig);
      } else if (null != currentMenu) {
         Log.d("BDTC", "calling menu.onConfigurationChanged()");
         currentMenu.onOrientationChanged(newConfig);
      }

      Log.d("BDTC", "exiting controller.onConfigurationChanged()");
   }


   @Override public final void setAudioManager(AudioManager audioManager) {
      Log.d("BDTC", "setAudioManager called");
      sound.setAudioManager(audioManager);
   }


   @Override public final void setVibrator(Vibrator vibrator) {
      Log.d("BDTC", "setVibrator called");
      logic.setVibrator(vibrator);
   }


   /**
    * Synchronized with doLogicMenu(). Only while the pack menu is still current does it open the
    * bought pack's caves, dropping any pending selection so it is not applied to the cave menu.
    */
   @Override public final synchronized void onPurchased(ItemSource cavePack) {
      Log.i("BDTC", "onCavePackPurchased(" + cavePack.getDescription() + ")");
      if (cavePackMenu == currentMenu) {
         menuItemId = -1;
         this.cavePack = cavePack;
         buildCaveSelectMenu();
         setMenu(caveMenu);
      }
   }


   @Override public final void setSubState(SubState subState) {
      Log.d("BDTC", "state=" + state + "  subState=" + subState);
      // The outro shows the pack's story with fireworks over it, the zen notice a fixed page; both
      // stay until back or forward leads to gameplayFinished().
      if (SubState.OUTRO_STORY.equals(subState)) {
         showTextPage(cavePack.getOutroStoryCaption(resources), cavePack.getOutroStory(resources), 2);
         fireworks.loadFrames(renderer);
         fireworks.start();
      } else if (SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
         showTextPage(resources.getString(R.string.ZenNeedsUnlocksCaption), resources.openRawResource(R.raw.zen_needs_unlocks), 2);
      }
      this.subState = subState;
      // Samples from the previous sub-state are dropped.
      resetFpsSamples();
   }


   @Override public final synchronized void onItemSelected(MenuScreen menu, MenuItem item) {
      // A toggle index of -1 marks a plain selection. The item's index is kept per caption for
      // getInitialSelection.
      menuToggleIndex = -1;
      menuItemId = item.getId();

      // remember selection for back navigation
      int index = menu.indexOfMenuItem(item);
      menuSelections.put(menu.getCaption(), index);
   }


   @Override public final void onAchievementUnlocked(Cave achievement) {
      // The toast view is inflated without a parent and shown for the long duration at the top
      // left, with the achievement's icon, title and description.
      View toastView = BDTC.layoutInflater.inflate(R.layout.inflated_toast_achievement, null);
      ImageView image = (ImageView) toastView.findViewById(R.id.image);
      image.setImageResource(achievement.getIcon());
      TextView name = (TextView) toastView.findViewById(R.id.name);
      name.setText(achievement.getTitle());
      TextView description = (TextView) toastView.findViewById(R.id.description);
      description.setText(achievement.getDescription());

      Toast toast = new Toast(activity);
      toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(toastView);
      toast.show();
   }


   /**
    * Keeps the changed toggle so the control-type case can reach the orientation toggle in the
    * same view tree.
    */
   @Override public final synchronized void onToggleChanged(MenuItem menuItem, SegmentedTextToggleButton toggle) {
      Log.d("BDTC", "onMenuToggleItemClicked");
      menuToggleIndex = toggle.getSelectedIndex();
      menuItemId = menuItem.getId();
      toggleButton = toggle;
   }


   @Override public final void onSliderChanged(MenuItem menuItem, SliderControl slider, TextView current) {
      Log.d("BDTC", "onMenuSliderItemClicked");
      Log.d("BDTC", "slider.getCurrent() returns " + slider.getCurrent());
      menuToggleIndex = (int) ((1000f * slider.getCurrent()) / (slider.getMaxValue() - slider.getMinValue()));
      menuItemId = menuItem.getId();
      Log.d("BDTC", "menuToggleIndex=" + menuToggleIndex + "  size=" + menuItem.getToggleCount());
      current.setText(menuItem.getToggle(menuToggleIndex));
   }


   @Override public final void setWindowFocused(boolean hasFocus) {
      this.windowFocused = hasFocus;
   }


   @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = true;

      if (keyCode == KeyEvent.KEYCODE_SEARCH && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
         // ignore long presses of the search key
         return result;
      }

      // volume keys
      if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
         sound.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
         return result;
      } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
         sound.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
         return result;
      }

      // keys
      if (isMenuNavigationKey(keyCode)) {
         // let the focused view handle this key
         result = false;
      } else {
         // A return of true tells the framework the key was consumed; false lets the focused view
         // handle it.
         KeyInputEvent keyEvent = new KeyInputEvent(keyCode, event);
         synchronized (eventQueue) {
            eventQueue.add(keyEvent);
         }
      }
      return result;
   }


   /**
    * Every trackball event is queued and reported as handled.
    */
   @Override public final boolean onTrackballEvent(MotionEvent event) {
      DefaultMotionInputEvent trackballEvent = new DefaultMotionInputEvent(event);
      synchronized (eventQueue) {
         eventQueue.add(trackballEvent);
      }
      return true;
   }


   @Override public final void start() {
      Log.d("BDTC", "start called");
      // Starts a thread only when none is running: running is set before the thread starts and
      // cleared only at the end of run(). Example: called from a thread of priority 5, the loop
      // runs at 7; the value is capped at Thread.MAX_PRIORITY (10).
      if (!running) {
         running = true;
         finished = false;
         stopRequested = false;
         int priority = Math.min(Thread.MAX_PRIORITY, Thread.currentThread().getPriority() + 2);
         Thread thread = new Thread(this);
         thread.setPriority(priority);
         thread.start();
      }
   }


   @Override public final void setCavePack(ItemSource cavePack) {
      this.cavePack = cavePack;
   }


   @Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
      // keys
      boolean result = true;
      if (isMenuNavigationKey(keyCode)) {
         // Releasing enter or center clicks the focused item right here on the calling thread, but
         // only in the main menu state or the pause menu with a menu showing; other navigation
         // keys return false for the focused view.
         if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && null != currentMenu
               && (State.MAIN_MENU.equals(state) || SubState.PAUSED_MENU.equals(subState))) {
            // click the focused menu item
            currentMenu.onSelectedItemClicked();
         } else {
            // let the focused view handle this key
            result = false;
         }
      } else {
         KeyInputEvent keyEvent = new KeyInputEvent(keyCode, event);
         synchronized (eventQueue) {
            eventQueue.add(keyEvent);
         }
      }
      return result;
   }


   /**
    * Touches are wrapped and queued; repeats are dropped later in processEvents().
    */
   @Override public final boolean onTouch(MotionEvent event) {
      MotionInputEvent touchEvent = new MotionInputEvent(event);
      synchronized (eventQueue) {
         eventQueue.add(touchEvent);
      }
      return true;
   }


   @Override public final void stop() {
      Log.d("BDTC", "stop called");
      // Only requests the stop: run() finishes the current frame and then exits. join() waits
      // for that.
      stopRequested = true;
   }


   @Override public final void pause() {
      Log.d("BDTC", "pause called");

      // A running game is paused in Logic before audio stops and the thread is asked to end.
      if (State.GAME.equals(state)) {
         logic.setPaused(true);
      }

      // stop sounds/music
      if (null != sound) {
         sound.stopSounds();
         sound.pauseMusic();
      }

      resetFpsSamples();

      stop();
   }


   @Override public final void unpause() {
      Log.d("BDTC", "unpause called");

      // no instant resume
      nextTickTime = SystemClock.elapsedRealtime() + 100;

      // resume sound/music
      if (null != sound && !SubState.PAUSED_MENU.equals(subState)) {
         sound.resumeMusic();
      }

      resetFpsSamples();
   }


   @Override public final void join() {
      Log.d("BDTC", "join called");
      // Returns at once if the thread never started; otherwise polls every 100 ms until run() sets
      // finished. Interrupts are swallowed and the wait goes on.
      while (running && !finished) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException ie) {
         }
         Log.d("BDTC", "waiting on join...");
      }
      Log.d("BDTC", "join finished");
   }


   @Override public final Activity getActivity() {
      return activity;
   }


   /**
    * Releases the fireworks, Logic, bitmap cache and audio and nulls three of those fields, so it
    * belongs after stop() and join(): run(), tick() and the input handlers use them.
    */
   @Override public final void cleanup() {
      Log.d("BDTC", "cleaning up resources");
      fireworks.stop();
      fireworks = null;
      if (null != logic) {
         logic.cleanup();
      }
      renderer.reset();
      renderer = null;
      sound.release();
      sound = null;
   }


   @Override public final void gameplayFinished() {
      ((BDTC) activity).hideAdView();
      // Ending gameplay turns off keep-screen-on, hides the ad view and stops all music and sounds
      // before the results are handled.
      BDTC.setKeepScreenOn(false);

      Log.d("BDTC", "stopAll");
      sound.stopMusic();
      sound.stopSounds();

      Log.d("BDTC", "gameplayFinished: gameover=" + logic.isGameOver() + "  gameCompleted=" + logic.isGameCompleted());
      // delete the save game if the game has been finished.
      if (logic.isGameCompleted()) {
         Log.d("BDTC", "deleting saved game");
         Logic.deleteSavedGame(logic, context);
      }

      // record the high score and return to the main menu
      if (logic.isGameOver()) {
         int score = logic.getScore();
         int difficulty = logic.getDifficulty();
         // The high score is kept per pack, difficulty and game mode, and only a strictly higher
         // score replaces it.
         if (score > BDTC.statsManager.getHighScore(cavePack, difficulty, logic.getGameMode())) {
            BDTC.statsManager.setHighScore(cavePack, difficulty, logic.getGameMode(), score);
         }

         // go back to main menu
         buildMainMenu();
         setMenu(mainMenu);
         // Only a game over returns to the main menu here; a completed game that is not over only
         // loses its save.
         state = State.MAIN_MENU;

         if (BDTC.caveOfTheDayPack.equals(cavePack) && logic.isCaveCompleted()) {
            ((BDTC) activity).showFarewellDialog();
         }
      }
   }


   @Override public final void showPauseMenu() {
      // show the pause menu
      BDTC.setKeepScreenOn(false);
      // A new pause menu is built each time so its text shows the current cave's name; cave
      // numbers are 1-based, hence the - 1.
      pauseMenu = new MenuScreen(activity, resources.getString(R.string.MenuName_Paused), 1, this, this);
      String[] caveNames = cavePack.getLabels(resources);
      pauseMenu.setText(caveNames[logic.getCaveNum() - 1]);
      pauseMenu.addMenuItem(new MenuItem(40, resources.getString(R.string.Continue)));
      pauseMenu.addMenuItem(new MenuItem(41, resources.getString(R.string.Help)));
      pauseMenu.addMenuItem(new MenuItem(43, resources.getString(R.string.Settings)));
      pauseMenu.addMenuItem(new MenuItem(44, resources.getString(R.string.Achievements)));
      pauseMenu.addMenuItem(new MenuItem(45, resources.getString(R.string.MainMenu)));
      setMenu(pauseMenu);
   }


   @Override public final void resetFpsSamples() {
      for (int i = 0; i < fpsSamples.length; i++) {
         fpsSamples[i] = 0;
      }
   }


   /**
    * user pressed the back button
    */
   @Override public final void onButtonBackClicked() {
      Log.d("BDTC", "onButtonBackClicked: state=" + state + "  subState=" + subState + "  textPage=" + textPage);

      // Back button. On the main menu it selects 255, the quit confirmation. In the pause menu, a
      // text page over it is closed and the pause menu restored; on the pause menu itself it
      // selects the first item, Continue; elsewhere it selects 255. Text screens go back to the
      // main menu, and the outro or zen notice ends gameplay through gameplayFinished(). Any open text page
      // is closed last.
      fireworks.stop();

      if (State.MAIN_MENU.equals(state)) {
         // main menu
         menuItemId = 255;
      } else if (SubState.PAUSED_MENU.equals(subState)) {
         MenuScreen menu = currentMenu;
         if (null != textPage) {
            setMenu(pauseMenu);
            state = State.GAME;
         } else if (pauseMenu.equals(menu)) {
            // continue
            menuItemId = menu.getMenuItem(0).getId();
         } else {
            // null == textPage
            menuItemId = 255;
         }
      } else {
         // gameplay
         if (null != textPage) {
            if (State.INTRO_STORY.equals(state) || State.HELP.equals(state) || State.CREDITS.equals(state)) {
               setMenu(mainMenu);
               state = State.MAIN_MENU;
            } else if (State.GAME.equals(state)) {
               if (SubState.OUTRO_STORY.equals(subState)) {
                  // skip outro story
                  logic.setSubState(null);
                  gameplayFinished();
               } else if (SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
                  // skip zen notification
                  logic.setSubState(null);
                  gameplayFinished();
               }
            }
         }
      }

      // back
      if (null != textPage) {
         textPage.close();
         textPage = null;
      }
   }


   @Override public final void onButtonForwardClicked() {
      Log.d("BDTC", "onButtonForwardClicked: state=" + state + "  subState=" + subState + "  textPage=" + textPage);

      fireworks.stop();

      if (State.INTRO_STORY.equals(state)) {
         // disable intro story
         Options.getInstance().setShowIntroStory(false);
         // go to next menu
         buildCavePackMenu();
         setMenu(cavePackMenu);
         // Menus opened from the main menu all run under the main menu state, so the pack menu is
         // shown with MAIN_MENU.
         state = State.MAIN_MENU;
      } else if (State.MAIN_MENU.equals(state) && gameModeMenu == currentMenu) {
         // start game
         startGame();
      } else if (State.GAME.equals(state)) {
         // gameplay
         if (SubState.OUTRO_STORY.equals(subState)) {
            // skip outro story
            logic.setSubState(null);
            gameplayFinished();
         } else if (SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
            // skip zen notification
            logic.setSubState(null);
            gameplayFinished();
         }
      }

      // forward
      if (null != textPage) {
         textPage.close();
         textPage = null;
      }
   }


   @Override public final ItemSource getCavePack() {
      return cavePack;
   }


   @Override public final void clearEvents() {
      synchronized (eventQueue) {
         eventQueue.clear();
      }
   }


   @Override public final boolean isWindowFocused() {
      return windowFocused;
   }


   /**
    * -1 means not yet started, so the first step shows progress 1, and the count stops at
    * loadProgressMax. Example: with loadProgressMax = 40, step 40 and every later step read 40 of
    * 40.
    */
   @Override public final void onLoadingStep() {
      if (-1 == loadProgress) {
         loadProgress = 0;
      }
      loadProgress++;
      if (loadProgress >= loadProgressMax) {
         loadProgress = loadProgressMax;
      }
      Log.d("BDTC", "loading progress: " + loadProgress + " of " + loadProgressMax);
   }


   @Override public void run() {
      Log.d("BDTC", "controller thread started, priority=" + Thread.currentThread().getPriority());
      // The first tick waits 100 ms after the thread starts.
      nextTickTime = SystemClock.elapsedRealtime() + 100;

      // One frame per pass until stop() or an exception sets stopRequested.
      while (!stopRequested) {
         // One-time setup on the controller thread: main, settings and quit menus, the paints, and
         // the first logo state.
         if (!initialized) {
            buildMainMenu();
            buildSettingsMenu();
            showConfirmation(resources.getString(R.string.Confirmation_QuitQuestion));
            hudPaint = new Paint();
            hudPaint.setTextAlign(Paint.Align.LEFT);
            hudPaint.setColor(Color.WHITE);
            hudPaint.setAlpha(255);
            hudPaint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
            hudPaint.setTextSize(20f);
            hudPaint.setTypeface(Typeface.DEFAULT_BOLD);
            if (AppConfig.placeholderString != null) {
               bannerWidth = BitmapCache.measureTextWidth(AppConfig.placeholderString, hudPaint);
            }
            titlePaint = new Paint();
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setColor(Color.WHITE);
            titlePaint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
            titlePaint.setTextSize(32f);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            highlightPaint = new Paint(titlePaint);
            highlightPaint.setColor(Color.YELLOW);
            smallPaint = new Paint(titlePaint);
            smallPaint.setTextAlign(Paint.Align.LEFT);
            smallPaint.setTextSize(20f);
            menuItemId = -1;
            state = State.LORVIBEX_LOGO;
            // -1 keeps the bar hidden until the first onLoadingStep().
            loadProgress = -1;
            // onLoadingStep() counts up to BitmapCache.loadCount plus 32 steps and caps the value
            // there.
            loadProgressMax = BitmapCache.loadCount + 32;
            initialized = true;
         }

         long time = SystemClock.elapsedRealtime();
         Canvas canvas = null;
         try {
            // Input is handled before the tick, so a selection queued this frame is acted on in
            // the same frame's doLogicMenu().
            processEvents();
            tick();

            // lock the surface and draw to a canvas
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
               // menu
               if (!SubState.GAMEPLAY.equals(subState)) {
                  // Outside live gameplay the whole surface is cleared to black first.
                  canvas.clipRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
                  canvas.drawColor(Color.BLACK);
               }

               if (State.LORVIBEX_LOGO.equals(state) || State.FSS_LOGO.equals(state) || State.IC_LOGO.equals(state)
                     || State.POSTER.equals(state)) {
                  // slide show
                  if (null != logoBitmap) {
                     Rect dstRect = new Rect();
                     dstRect.left = 0;
                     dstRect.top = 0;
                     dstRect.right = canvas.getWidth();
                     dstRect.bottom = canvas.getHeight();
                     canvas.clipRect(dstRect);

                     // compute transparency effect
                     double maxTime;
                     if (State.POSTER.equals(state)) {
                        maxTime = 5.000d;
                     } else {
                        maxTime = 4.000d;
                     }
                     // Fade in and out over 0.5 s each at 510 alpha per second: 0.25 s before the
                     // end gives 127, and a 4 s logo with 3.8 s left gives 510 * 0.2 = 102.
                     Paint paint = new Paint();
                     if (logoTime < 0.500d) {
                        paint.setAlpha((int) (510 * logoTime));
                     } else if (logoTime >= (maxTime - 0.500d)) {
                        paint.setAlpha((int) (510 * (maxTime - logoTime)));
                     } else {
                        paint.setAlpha(255);
                     }

                     // draw logo

                     if (State.POSTER.equals(state)) {
                        canvas.drawBitmap(logoBitmap, null, dstRect, paint);
                     } else {
                        // center logo

                        canvas.save();
                        float zoom;
                        // Logos are centered at their natural size; one larger than the screen
                        // gets a negative offset and is cropped.
                        float x = (canvas.getWidth() - logoBitmap.getWidth()) / 2;
                        float y = (canvas.getHeight() - logoBitmap.getHeight()) / 2;
                        if (State.IC_LOGO.equals(state)) {
                           zoom = (float) (1.0d - logoTime * 0d);
                           x = (canvas.getWidth() * (1 / zoom) - logoBitmap.getWidth()) / 2f;
                           y = (canvas.getHeight() * (1 / zoom) - logoBitmap.getHeight()) / 2f;
                           canvas.scale(zoom, zoom);
                        }
                        canvas.drawBitmap(logoBitmap, x, y, paint);
                        canvas.restore();

                        // draw logo caption

                        TextPaint labelStyle = new TextPaint(renderer.getSansPaint());
                        labelStyle.setColor(Color.WHITE);
                        labelStyle.setTextAlign(Paint.Align.CENTER);
                        labelStyle.setAlpha(paint.getAlpha());
                        // The caption's baseline sits one tenth of the top margin y above the logo
                        // and the address the same distance below it; both share the logo's fade
                        // alpha.
                        canvas.drawText(logoCaption, canvas.getWidth() / 2, y - y / 10f, labelStyle);

                        // draw logo url
                        labelStyle.setColor(Color.GRAY);
                        labelStyle.setAlpha(paint.getAlpha());
                        canvas.drawText(logoUrl, canvas.getWidth() / 2, y / 10f + (logoBitmap.getHeight() + y), labelStyle);
                     }
                  }
               } else if (State.MAIN_MENU.equals(state)) {
                  // main menu
               } else if (State.INTRO_STORY.equals(state)) {
                  // intro story
               } else if (State.HELP.equals(state)) {
                  // help screen
               } else if (State.CREDITS.equals(state)) {
                  // about/credits screen
               } else if (State.GAME.equals(state)) {
                  // game

                  if (SubState.OUTRO_STORY.equals(subState) || SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
                     // after cave
                  } else if (SubState.COVER.equals(subState) || SubState.UNCOVER.equals(subState) || SubState.BIRTH.equals(subState) || SubState
                        .GAMEPLAY.equals(subState) || SubState.AFTERCAVE.equals(subState)) {
                     // in-game
                     logic.doDraw(canvas);
                  }
               }

               // loading progress
               if (loadProgress >= 0) {
                  // reset clip to the entire display area
                  canvas.clipRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

                  // progress control outline

                  Paint barPaint = new Paint();
                  barPaint.setColor(Color.BLACK);
                  barPaint.setStyle(Paint.Style.FILL);
                  Rect rect = new Rect();
                  // Bar geometry on an 800 x 480 canvas: 400 px wide from x = 200, top at 480 - 30
                  // = 450 and 3 px high. The white part covers loadProgress / loadProgressMax of
                  // it, e.g. 20 of 40 ends at 200 + 400 * 0.5 = 400.
                  rect.left = (canvas.getWidth() - canvas.getWidth() / 2) / 2;
                  rect.right = rect.left + canvas.getWidth() / 2;
                  rect.top = canvas.getHeight() - canvas.getHeight() / 16;
                  rect.bottom = rect.top + canvas.getHeight() / 128;
                  canvas.drawRect(rect, barPaint);

                  // progress control completed percentage

                  barPaint.setColor(Color.WHITE);
                  barPaint.setStyle(Paint.Style.FILL);
                  rect.right = (int) ((rect.right - rect.left) * ((double) loadProgress / loadProgressMax)) + rect.left;
                  canvas.drawRect(rect, barPaint);
               }

               // banner text
               if (AppConfig.placeholderString != null) {
                  canvas.clipRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
                  hudPaint.setTextAlign(Paint.Align.LEFT);
                  canvas.drawText(AppConfig.placeholderString, (float) bannerX, canvas.getHeight() - 10f, hudPaint);
               }

               // Counted only when a canvas was obtained, so fps reflects frames actually drawn.
               frameCount++;
            }
         } catch (Exception e) {
            // Any exception from input, tick or drawing is logged and ends the loop after this
            // frame; the finally block still posts the canvas.
            Log.e("BDTC", "error", e);
            stopRequested = true;
         } finally {
            // do this in a finally so that if an exception is thrown
            // during the above, we don't leave the Surface in an
            // inconsistent state
            if (canvas != null) {
               surfaceHolder.unlockCanvasAndPost(canvas);
            }
         }

         // determine the need of sleep by computing how much time this cycle consumed.
         int frameRateIndex = 0;
         // Pacing: an entry of AppConfig.frameRates is the frame rate. Normal caves use the entry
         // at their difficulty, bonus caves the last entry, and menus entry 0. Logos and poster
         // use 60, giving 1000 / 60 = 16 ms per frame. Entries must be non-zero. The wait is
         // measured from the start of the frame, so the frame's own work counts toward it, and it
         // spins with Thread.yield.
         if (State.GAME.equals(state)) {
            if (null != logic) {
               if (logic.isBonusCave()) {
                  frameRateIndex = AppConfig.frameRates.length - 1;
               } else {
                  frameRateIndex = logic.getDifficulty();
               }
            }
         }
         // Example: an entry of 25 gives 1000 / 25 = 40 ms per frame, so a frame whose work took
         // 15 ms yields for about 25 ms more.
         int skipTicks = 1000 / ((State.LORVIBEX_LOGO
               .equals(state) || State.FSS_LOGO.equals(state) || State.IC_LOGO.equals(state) || State.POSTER.equals(state))
               ? 60
               : AppConfig.frameRates[frameRateIndex]);
         long nextGameTick = time + skipTicks;
         // Busy wait with yield; the thread stays runnable instead of sleeping.
         while (SystemClock.elapsedRealtime() < nextGameTick) {
            Thread.yield();
         }
      }                      // next frame

      // On exit without a Logic, the queue and touch state are cleared. Otherwise held keys are
      // released so none stay pressed on resume. finished is set last, and join() waits for it.
      if (null == logic) {
         clearEvents();
         resetTouch();
      } else {
         logic.resetKeys(true);
      }
      finished = true;
      running = false;
      Log.d("BDTC", "controller thread stopped");
   }

}
