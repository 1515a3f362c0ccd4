/*
 * Runs one cave session as a state machine that doLogic steps once per frame. The subState field
 * chooses what each frame does: uncover the cave mask, play Rockford's birth, run gameplay with
 * hints and an inventory, count the end-of-cave bonus, cover the cave and pick the next cave. Cave
 * contents live in a 40-by-40 byte grid that is shared with tick, while camera, zoom and touch-pad
 * geometry map that grid to the screen. Progress such as score, lives, cave number and secret-cave
 * data is kept in serializable fields. The context, renderer, sound and pack references are
 * transient and must be set again before doLogic runs, and init must run first to size the mask
 * grid.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.cavepacks.CaveOfTheDayProvider;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.sound.Display;
import com.lorvibex.bdtc.hints.Align;
import com.lorvibex.bdtc.hints.HintCatalog;
import com.lorvibex.bdtc.hints.HintManager;
import com.lorvibex.bdtc.hints.HintText;
import com.lorvibex.bdtc.model.GameMode;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.net.NetworkUtils;
import com.lorvibex.bdtc.stats.StatsManager;
import java.io.Serializable;

/**
 * Instances are serialized as a saved game and only non-transient fields survive. Every transient
 * reference, including the Rects built by field initializers, comes back null after
 * deserialization, because those initializers don't run when a Serializable object is read back.
 */
public final class Logic implements Serializable {
	private static final int[] blinkFrames = {0, 1, 2, 3};
	
	private static final int[] altPhaseIndex = {0, 1, 2, 3};
	
	private static final int[] climbFrames = {0, 1, 2, 3};
	
	private static final int[] fallFrames = {0, 1, 2, 3};
	
	private static final int[] digFrames = {0, 1, 2, 3};
	
	private static final int[] angleOrder = {0, 1, 2, 3};
	
	private static final int[] cycleIndexes = {0, 1, 2, 3};
	private static final int[] flipTableH = {0, 1, 2, 3};
	private static final int[] flipTableI = {0, 1, 2, 3};
	
	private static final int[] bounceFrames = {0, 1, 2, 3};
	
	private static final int[] bounceOffsets = {0, -5, -10, -12, -15, -12, -10, -5};
	
	private static final int[] bombFrames = {0, 1, 2, 3};
	
	private static final int[] stepSequence = {0, 0, 1, 1, 2, 2, 1, 1};
	
	// Tiles of Rockford's birth animation, ending with Rockford himself (42)
	private static final byte[] birthAnimationTiles = {17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 9, 10, 11, 42};
	
	// Ping-pong animation order: forward, then backward
	private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};
	
	private static final int[] delayPattern = {0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};
	
	// Direction offsets: none, up (-40), right (+1), down (+40), left (-1)
	private static final int[] directionOffsets = {0, -40, 1, 40, -1};
	
	// transient fields
	private transient Vibrator vibrator;
	/**
	 * Start of the keep-screen-on window; doLogic compares elapsedRealtime against it plus 300000
	 * ms.
	 */
	private transient long frameStartTime;
	private transient HintManager hintPages;
	private transient HintCatalog currentHint;
	private transient int hintIndex;
	/**
	 * Zero while the shown hint waits for a key press; otherwise an elapsedRealtime instant after
	 * which held keys are cleared and this goes back to zero.
	 */
	private transient long hintDeadline;
	// Trigger whose hint is waiting to be shown (0 = none)
	private transient int flashState;
	/**
	 * Points moved from the remaining time to the score on each AFTERCAVE frame; it grows by one
	 * every fourth frame and is capped at the time left.
	 */
	private int afterStep;
	private transient int animationTicks;
	private int backgroundCount;
	private int cameraX;
	private int cameraY;
	private boolean caveCompleted;
	private boolean caveMasked;
	private boolean[] caveMaskedArray;
	private int caveMaskedArrayHeight;
	private int caveMaskedArrayWidth;
	private short[] caveMaskedOrder;
	private int caveNum;
	private int caveNumBeforeSecretCave;
	private int caveStartScore;
	private int caveTime;
	/**
	 * Frames to wait in AFTERCAVE once no bonus is left to count; it is set back to 32 on every
	 * frame that still adds bonus.
	 */
	private int countdown;
	private int diamondsRequired;
	private int difficulty;
	private long exploreModeLastScrollTimestamp;
	private double flyingScoreTargetSize;
	private int frameCount;
	private boolean gameCompleted;
	private GameMode gameMode;
	private boolean gameOver;
	private int gameTime;
	private int heartBlinkingCount;
	private int inventoryIndex;
	private double inventoryRotationTime;
	private boolean keyCenter;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyUp;
	private boolean keyZoomMinus;
	private boolean keyZoomPlus;
	private int logicFrameCount;
	private int numLives;
	private int outboxX;
	private int outboxY;
	private boolean rockfordMovingOnDirt;
	private int rockfordX;
	private int rockfordY;
	private int scaledScreenHeight;
	private int scaledScreenWidth;
	private int scaledTileHeight;
	private int scaledTileWidth;
	private int score;
	private boolean secretCavePlayed;
	private int selectedInventoryItemStartX;
	private int selectedInventoryItemStartY;
	private int selectedInventoryItemTargetX;
	private int selectedInventoryItemTargetY;
	/**
	 * Set to 3 when inventory slot 5 is chosen.
	 */
	private int selfDestructCountDown;
	private SubState subState;
	private int tileToDraw;
	private boolean vibra;
	private transient android.graphics.Rect boundsRectThree = new android.graphics.Rect();
	private transient android.graphics.Rect boundsRectFour = new android.graphics.Rect();
	/**
	 * Screen area of the virtual pad in display coordinates, which getVirtualDpadKey splits into
	 * four triangles.
	 */
	private transient android.graphics.Rect dpadRect = new android.graphics.Rect();
	/**
	 * One byte per tile of a 40-by-40 cave (1600 tiles), indexed y * 40 + x, which is why the
	 * vertical entries of directionOffsets are -40 and 40.
	 */
	private byte[] caveObjects = new byte[1600];
	/**
	 * Six slots indexed 0 to 5 by inventoryIndex; a zero entry is an empty slot that inventory
	 * navigation skips.
	 */
	private final int[] inventory = new int[6];
	private transient Context context;
	private transient ScreenController animator;
	private transient BitmapCache renderer;
	private transient Display soundPlayer;
	private transient ItemSource cavePack;
	private boolean retroGfx;
	// Kind of each cave: 1 = secret cave, 2 = bonus cave
	private transient int[] caveColorPalette;
	
	/** Main game tick.
	 *  Dispatches sub-state logic: uncover/cover, birth, gameplay and
	 *  aftercave, then updates the per-frame counters and vibration. */
	public final void doLogic() 
	{
		// doLogic advances only while animator.isPaused() returns true; otherwise nothing is
		// updated, not even the per-frame counters at the end.
		if (!animator.isPaused()) 
		{
			return;
		}
		
		// After five minutes, let the screen turn off again
		if (android.os.SystemClock.elapsedRealtime() > this.frameStartTime + 300000L) 
		{
			// Checked on every frame, so this call repeats on each tick once the window has
			// passed.
			BDTC.setKeepScreenOn(false);
		}
		
		// Nothing to do while the outro story is shown
		if (SubState.OUTRO_STORY.equals(this.subState)) 
		{
			return;
		} 
		else if (SubState.UNCOVER.equals(this.subState)) 
		{
			// caveMasked stays true until stepCaveMask has finished. The mask moves only on even
			// logic frames, so it runs at half the frame rate.
			if (this.caveMasked) 
			{
				if ((this.logicFrameCount & 1) == 0) 
				{
					this.stepCaveMask();
				}
				
				// With retroGfx the camera gets a second step in the same frame while it hasn't
				// yet reached its target.
				if (!this.updateCameraPosition() && this.retroGfx) 
				{
					this.updateCameraPosition();
				}
			} 
			else 
			{
				// Birth starts only after the mask is fully gone.
				this.setSubState(SubState.BIRTH);
			}
		} 
		else if (SubState.COVER.equals(this.subState)) 
		{
			if (this.caveMasked) 
			{
				if ((this.logicFrameCount & 1) == 0) 
				{
					this.stepCaveMask();
				}
				
				// The cave keeps being stepped while the mask closes over it.
				this.tick();
			} 
			else if (this.gameOver) 
			{
				// Handle game-over state: reset score, lives and the saved game
				this.setSubState(null);
				this.animator.reset();
				this.score = 0;
				this.numLives = 3;
				this.secretCavePlayed = false;
				
				// Temporarily clear subState to avoid serializing it
				SubState subState = this.subState;
				this.subState = null;
				
				// The saved game is written with a null subState, and the earlier value is put
				// back afterwards whether or not the save succeeded.
				if (Logic.saveGame(this, this.context)) 
				{
					Log.d("BDTC", "saved game reset, subState=" + this.subState);
				} 
				else 
				{
					Log.e("BDTC", "unable to reset saved game");
				}
				
				this.subState = subState;
			} 
			else 
			{
				// Cave number before the transition; it is compared after restartCave to decide
				// whether to announce a new cave.
				int caveNum = this.caveNum;
				if (this.caveCompleted) 
				{
					// A completion counts in the stats only if Rockford stands on the outbox tile.
					if (this.rockfordX == this.outboxX && this.rockfordY == this.outboxY) 
					{
						BDTC.statsManager.markCaveCompleted(this.cavePack, this.caveNum, this.difficulty);
					}
					
					// Records the points earned in this cave alone; e.g. score 1450 with
					// caveStartScore 1200 records 250.
					BDTC.statsManager.set("last.cave.score", this.score - this.caveStartScore);
					
					android.util.Log.d("BDTC", "score=" + this.score);
					// A life is taken when Rockford is born and given back here on success, so
					// only a failed normal cave costs a life.
					++this.numLives;
					// The cave-of-the-day pack counts caveNum down instead of up and ends the game
					// when it reaches 0.
					if (this.cavePack.equals(BDTC.caveOfTheDayPack)) 
					{
						--this.caveNum;
						if (this.caveNum <= 0) 
						{
							this.gameOver = true;
							this.setSubState(null);
							this.animator.reset();
							return;
						}
					} 
					else 
					{
						++this.caveNum;
					}
					
					// Secret cave navigation: returns to main cave or enters secret cave based on score
					if (this.cavePack.getCount() + 2 == this.caveNum) 
					{
						Log.d("BDTC", "back from secret cave (completed)");
						this.caveNum = this.caveNumBeforeSecretCave;
					} 
					else if (this.caveNum <= this.cavePack.getCount() && !this.secretCavePlayed && this.score >= this.cavePack.getLimit()) 
					{
						Log.d("BDTC", "going to secret cave");
						// Stores the number that has already been advanced, so returning resumes
						// at the next cave instead of repeating the finished one.
						this.caveNumBeforeSecretCave = this.caveNum;
						this.caveNum = this.cavePack.getCount() + 1;
						this.secretCavePlayed = true;
						BDTC.statsManager.markSecretCaveUnlocked(this.cavePack);
					} 
					else if (this.caveNum > this.cavePack.getCount()) 
					{
						Log.d("BDTC", "cave pack completed");
						this.gameOver = true;
						this.gameCompleted = true;
						this.soundPlayer.onGameEnded();
						BDTC.statsManager.markGameCompleted(this.cavePack, this.difficulty);
						this.setSubState(SubState.OUTRO_STORY);
						return;
					} 
					else if (GameMode.ZEN.equals(this.gameMode) && !this.cavePack.isItemAvailable(this.caveNum - 1)) 
					{
						Log.d("BDTC", "zen mode needs unlock");
						this.gameOver = true;
						this.soundPlayer.onGameEnded();
						this.setSubState(SubState.ZEN_NEEDS_UNLOCKS);
						Logic.deleteSavedGame(this, this.context);
						return;
					}
				} 
				else 
				{
					// Failed cave: caveColorPalette holds one kind per cave, indexed caveNum - 1,
					// and a cave of any other kind is simply replayed with the life already spent.
					if (1 == this.caveColorPalette[this.caveNum - 1]) 
					{
						Log.d("BDTC", "back from secret cave (not completed)");
						this.caveNum = this.caveNumBeforeSecretCave;
						// Failing a secret cave costs no life, because the life taken at birth is
						// returned.
						++this.numLives;
					} 
					else if (2 == this.caveColorPalette[this.caveNum - 1]) 
					{
						Log.d("BDTC", "back from bonus cave (not completed)");
						// A failed bonus cave is skipped instead of replayed; moving past the last
						// cave ends the game as completed.
						++this.caveNum;
						if (this.caveNum > this.cavePack.getCount()) 
						{
							this.gameOver = true;
							this.gameCompleted = true;
							this.soundPlayer.onGameEnded();
							BDTC.statsManager.markGameCompleted(this.cavePack, this.difficulty);
							this.setSubState(SubState.OUTRO_STORY);
							return;
						} 
						else 
						{
							++this.numLives;
						}
					}
				}
				
				// Errors from restartCave are only logged, so the state still moves to UNCOVER.
				try 
				{
					this.restartCave();
				} 
				catch (Exception e) 
				{
					Log.e("BDTC", "error", e);
				}
				
				if (this.caveNum != caveNum) 
				{
					this.showCaveAnnouncement();
				}
				
				this.setSubState(SubState.UNCOVER);
			}
		} 
		else if (SubState.BIRTH.equals(this.subState)) 
		{
			// updateCameraPosition returns false while the camera is still travelling.
			boolean cameraReady = this.updateCameraPosition();
			if (!cameraReady) 
			{
				if (this.retroGfx) 
				{
					cameraReady = this.updateCameraPosition();
				}
				
				// Holds the frame count at 0 to 3 while the camera travels. The phase stays among
				// the first four entries, so the final Rockford tile can't be reached before the
				// camera arrives.
				this.logicFrameCount &= 3;
			}
			
			byte[] birthTiles = this.retroGfx ? Logic.fallingTileTypes : Logic.birthAnimationTiles;
			// The phase wraps with the table length; e.g. with the 18-entry table, logicFrameCount
			// 20 gives phase 2.
			int animPhase = this.logicFrameCount % birthTiles.length;
			this.tileToDraw = birthTiles[animPhase];
			
			int tileIdx = this.rockfordY * 40 + this.rockfordX;
			// Writes the animation tile straight into Rockford's cell of the cave grid.
			this.caveObjects[tileIdx] = (byte) this.tileToDraw;
			
			if(this.tileToDraw >= 9 && this.tileToDraw <= 12){
				Log.i("BDTC", "birth explosion: tile=" + this.tileToDraw + 
					"  fc=" + this.frameCount + "  fc&3=" + (this.frameCount & 3));
			}
			
			if (animPhase == this.animationTicks)  
			{
				this.playSoundIfAlive(1, false);
			}
			
			if (cameraReady && 42 == this.tileToDraw) 
			{
				// Rockford is born: start the gameplay and fire his trigger
				this.numLives--;
				this.setSubState(SubState.GAMEPLAY);
				Log.d("BDTC", "rockford is born, checking trigger");
				// activateTrigger is given Rockford's start cell index, y * 40 + x.
				activateTrigger(tileIdx);
				Log.d("BDTC", "hintDisplayed=" + this.hasHint());
			}
			
			// tick runs only once the camera is ready, so the cave stays still while the view
			// scrolls.
			if (cameraReady) 
			{
				this.tick();
			}
		} 
		else if (SubState.GAMEPLAY.equals(this.subState)) 
		{
			// While a hint is shown, any key advances it; once its deadline passes the keys are reset
			if (this.hasHint()) 
			{
				if (0L == this.hintDeadline) 
				{
					if (this.keyUp || this.keyDown || this.keyLeft || this.keyRight || this.keyCenter) 
					{
						this.showNextHint();
					}
				} 
				else if (this.hintDeadline < android.os.SystemClock.elapsedRealtime()) 
				{
					this.resetKeys(true);
					this.hintDeadline = 0L;
				}
			} 
			else if (this.flashState > 0 && 3 == (this.logicFrameCount & 3)) 
			{
				int number = this.flashState;
				// Options decides whether this trigger's hint is still to be shown for this pack.
				if (Options.getInstance().shouldDisplayHint(this.cavePack, number)) 
				{
					this.hintPages = BDTC.hintManager.getHintsForPack(this.cavePack).getPagesForTrigger(number);
					// When the pack has no pages for the trigger, a one-page hint with the
					// ErrorPageNotFound text is built, so the code below still has a page to show.
					if (this.hintPages == null || this.hintPages.getPageCount() == 0) 
					{
						Log.e("BDTC", "no page(s) for trigger: " + number);
						this.hintPages = new HintManager();
						HintCatalog hintCatalog = new HintCatalog();
						HintText hintText = new HintText();
						hintText.setAlign(Align.TOP);
						hintText.setText(com.lorvibex.bdtc.R.string.ErrorPageNotFound);
						hintCatalog.addText(hintText);
						this.hintPages.addPage(hintCatalog);
						this.currentHint = hintCatalog;
					}
					
					int hintValue = this.hintPages.getDifficulty();
					// A negative difficulty from the hint pages matches every difficulty;
					// otherwise the hint shows only at the equal difficulty.
					if (hintValue < 0 || this.difficulty == hintValue) 
					{
						// hintIndex is set to -1 before showNextHint so the page sequence
						// restarts.
						this.hintIndex = -1;
						this.showNextHint();
						Options.getInstance().setHintDisplayed(this.cavePack, number);
						this.rockfordMovingOnDirt = false;
					}
				}
				
				// flashState is cleared whether or not a hint was shown, so each trigger is
				// handled once.
				this.resetRockfordMove();
				this.flashState = 0;
			} 
			else 
			{
				this.tick();
				if (this.keyZoomPlus) 
				{
					// Each frame with a zoom key held changes the zoom by 0.046875.
					this.doZoom(0.046875);
				} 
				else if (this.keyZoomMinus) 
				{
					this.doZoom(-0.046875);
				}
				
				// Up and Left move back while Down and Right move forward. The keys used are
				// cleared so that one press moves one slot.
				if (this.isInventoryOpen()) 
				{
					if (!this.keyUp && !this.keyLeft) 
					{
						if (this.keyDown || this.keyRight) 
						{
							this.keyRight = false;
							this.keyDown = false;
							// Walks forward with wrap-around and stops at the first non-empty slot
							// or back at the start; e.g. inventory {5,0,0,2,0,0} from index 0 ends
							// at 3.
							int inventoryItem = this.inventoryIndex;
							
							// Move to the next non-empty item
							do 
							{
								this.inventoryIndex++;
								this.inventoryIndex %= this.inventory.length;
							} 
							while (this.inventoryIndex != inventoryItem && this.inventory[this.inventoryIndex] == 0);
						} 
						else if (this.keyCenter) 
						{
							this.keyCenter = false;
							
							// Each slot reads its own on-screen start rectangle, which depends on
							// inventoryRotationTime, and takes the shared selected-item rectangle
							// as the target for the item's move.
							if (1 == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getSecondItemRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (3 == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getFourthItemRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (this.inventoryIndex == 0) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getFirstItemRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (2 == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getThirdItemRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (4 == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getFifthItemRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (5 == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getSelfDestructItemRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
								// Only slot 5 starts the self-destruct countdown.
								this.selfDestructCountDown = 3;
							}
							
							this.closeInventory();
						}
					} 
					else 
					{
						this.keyLeft = false;
						this.keyUp = false;
						// In the backward walk a negative index wraps by adding 6. E.g.
						// {5,0,0,2,0,0} from 0 visits 5 and 4 and stops at 3; if every other slot
						// is empty it returns to the start slot.
						int inventoryItem = this.inventoryIndex;
						
						// Move to the previous non-empty item
						do 
						{
							this.inventoryIndex--;
							if (this.inventoryIndex < 0) 
							{
								this.inventoryIndex += this.inventory.length;
							}
							this.inventoryIndex %= this.inventory.length;
						} 
						while (this.inventoryIndex != inventoryItem && this.inventory[this.inventoryIndex] == 0);
					}
					
					// Runs on every frame the inventory is open, after navigation or selection.
					this.applyPendingKeyClears();
				}
			}
		} 
		else if (SubState.AFTERCAVE.equals(this.subState)) 
		{
			this.tick();
			if (!this.gameCompleted) 
			{
				// Finishing the pack's last cave sets gameCompleted once and adds a life, which
				// the bonus count below turns into points.
				this.gameCompleted = this.cavePack.getCount() == this.caveNum;
				if (this.gameCompleted) 
				{
					this.numLives++;
				}
			}
			
			// Zen mode: no time bonus, no cave-of-the-day rating
			boolean shouldExit = false;
			// Zen mode skips the bonus count and goes straight to COVER.
			if (GameMode.ZEN.equals(this.gameMode)) 
			{
				resetCaveMask();
				setSubState(SubState.COVER);
				playEffect(24, true);
				StatsManager stats = BDTC.statsManager;
				stats.inc("total.caves.since.life.lost");
				stats.log();
			} 
			else 
			{
				// Convert remaining time to score as a bonus
				int timeLeft = this.getTimeLeft();
				if (timeLeft > 0) 
				{
					// Clamps the step so the bonus never exceeds the time left.
					if (this.afterStep > timeLeft) 
					{
						this.afterStep = timeLeft;
					}
					
					// Display bonus points and timer countdown simultaneously
					this.gameTime = this.caveTime - (timeLeft - this.afterStep);
					this.score += this.afterStep;
					
					// Speed up the bonus count every fourth frame
					if ((this.frameCount & 3) == 0)
					{						
						// The step grows by one every four frames, so long remaining times count
						// down faster and faster.
						this.afterStep++;
					}
					
					this.updateBonusLife();
					shouldExit = true;
				} 
				else if (this.gameCompleted && this.numLives > 0) 
				{
					// With no time left on a completed game, the remaining lives are converted one
					// per frame, each into getMaxItems() points.
					this.numLives--;
					this.score += this.cavePack.getMaxItems();
					shouldExit = true;
				}
				
				if (shouldExit) 
				{
					// Any frame that added points restarts a 32-frame pause before the cave is
					// covered.
					this.countdown = 32;
				} 
				else if (this.countdown > 0) 
				{
					this.countdown--;
				} 
				else 
				{
					resetCaveMask();
					setSubState(SubState.COVER);
					playEffect(24, true);
					StatsManager stats = BDTC.statsManager;
					stats.inc("total.caves.since.life.lost");
					stats.log();
					// Prompt to rate the cave of the day
					if (this.cavePack.equals(BDTC.caveOfTheDayPack) && 
						Options.getInstance().isCaveRatingEnabled() && 
						NetworkUtils.isOnline(this.context)) 
					{
						// caveNum - 1 is the zero-based index into the provider. The cast relies
						// on the cave-of-the-day check above.
						long caveId = ((CaveOfTheDayProvider)this.cavePack).getCaveId(this.caveNum - 1);
						// Only prompt if not rated before
						if (!BDTC.caveRater.isCaveRated(caveId)) 
						{
							// The dialog is posted after 250 ms and the sound after 500 ms, both
							// on BDTC.handler instead of running inside this tick.
							BDTC.handler.postDelayed(new Runnable() 
							{
								@Override
								public final void run() 
								{
									BDTC.caveRater.showRateCaveDialog(caveId);
								}
							}, 250L);
							
							BDTC.handler.postDelayed(new Runnable() 
							{
								@Override
								public final void run() 
								{
									Logic.this.playSoundEffect(24);
								}
							}, 500L);
						}
					}
				}
			}
		}
		
		// Per-frame timer and cooldown management
		if (this.heartBlinkingCount > 0) 
		{
			// heartBlinkingCount and backgroundCount drop by one per frame and stop at zero.
			this.heartBlinkingCount--;
		}
		
		if (this.backgroundCount > 0) 
		{
			this.backgroundCount--;
		}
		
		// vibra is a one-shot request. It is cleared here and becomes a 200 ms vibration only when
		// enabled in Options and a Vibrator is present.
		if (this.vibra) 
		{
			this.vibra = false;
			if (Options.getInstance().isVibraEnabled() && this.vibrator != null) 
			{
				this.vibrator.vibrate(200L);
			}
		}
		
		// Sound updates run at the end of every processed frame; branches that return early skip
		// them along with the counters above.
		this.soundPlayer.update();
	}

	/** Apply a zoom delta to the cave view (clamped to zoom factor bounds),
	 *  recalculate tile sizes, and adjust the camera so the same world
	 *  position stays centered. */
	public final void doZoom(double zoomAdjustment) 
	{
		// Capture current world position at viewport center before zoom changes tile size
		double worldCenterX = (this.scaledScreenWidth / 2.0 + this.cameraX) / this.scaledTileWidth;
		double worldCenterY = (this.scaledScreenHeight / 2.0 + this.cameraY) / this.scaledTileHeight;
		Options options = Options.getInstance();
		double currentZoom = getZoomFactor();
		// Sign of the zoom relative to 1.0, to detect crossing 1.0
		double signPrevious = Math.signum(currentZoom - 1.0);
		currentZoom += zoomAdjustment;
		// The zoom is clamped to the range 0.75 to 1.5.
		if (currentZoom < 0.75) 
		{
			currentZoom = 0.75;
		} 
		else if (currentZoom > 1.5) 
		{
			currentZoom = 1.5;
		} 
		else 
		{
			// E.g. 1.02 - 0.046875 = 0.973125 changes sign and snaps to 1.0. Starting exactly at
			// 1.0 the previous sign is 0, so 1.0 + 0.046875 = 1.046875 is kept.
			double signCurrent = Math.signum(currentZoom - 1.0);
			// If zoom crossed 1.0, stop at 1.0 and clear all held keys
			if (0.0 != signPrevious && signPrevious != signCurrent) 
			{
				currentZoom = 1.0;
				this.resetKeys(true);
			}
		}
		
		// The new factor is stored before updateScaledSizes and updateCameraTarget run.
		options.setZoomFactor(currentZoom);
		this.updateScaledSizes();
		this.updateCameraTarget();
		// Reposition camera so the world position captured before zoom stays
		// at viewport center after tile sizes changed
		this.cameraX = (int) (this.scaledTileWidth * worldCenterX - this.scaledScreenWidth / 2.0);
		this.cameraY = (int) (this.scaledTileHeight * worldCenterY - this.scaledScreenHeight / 2.0);
		// Zooming counts as a scroll for exploreModeLastScrollTimestamp.
		this.exploreModeLastScrollTimestamp = android.os.SystemClock.elapsedRealtime();
	}

	/** Current horizontal camera scroll offset in pixels. */
	public final int getCameraX() 
	{
		return this.cameraX;
	}

	/** Current vertical camera scroll offset in pixels. */
	public final int getCameraY() 
	{
		return this.cameraY;
	}

	/** Current cave number being played (1-based). */
	public final int getCaveNum() 
	{
		return this.caveNum;
	}

	/** The active cave pack. */
	public final ItemSource getCavePack() 
	{
		return this.cavePack;
	}

	/** Available game time for the current cave. */
	public final int getCaveTime() 
	{
		return this.caveTime;
	}

	/** Number of diamonds required to open the outbox exit. */
	public final int getDiamondsRequired() 
	{
		return this.diamondsRequired;
	}

	/** Current difficulty level. */
	public final int getDifficulty() 
	{
		return this.difficulty;
	}

	/** Current game mode. */
	public final GameMode getGameMode() 
	{
		return this.gameMode;
	}

	/** The bitmap cache providing scaled tile/font bitmaps for rendering. */
	public final BitmapCache getGraphicsManager() 
	{
		return this.renderer;
	}

	/** Logic frame counter (used for animation timing). */
	public final int getLogicFrameCount() 
	{
		return this.logicFrameCount;
	}

	/** Current scaled tile height in pixels (depends on zoom factor). */
	public final int getScaledTileHeight() 
	{
		return this.scaledTileHeight;
	}

	/** Current scaled tile width in pixels (depends on zoom factor). */
	public final int getScaledTileWidth() 
	{
		return this.scaledTileWidth;
	}

	/** Player's current score. */
	public final int getScore() 
	{
		return this.score;
	}

	/** Current game state machine sub-state defining which logic to run. */
	public final SubState getSubState() 
	{
		return this.subState;
	}

	/**
	 * Provides the virtual key index that should be pressed with the given touch coordinates.
	 * The arguments are in real display coordinates.
	 */
	public final int getVirtualDpadKey(int x, int y) 
	{
		int ret = 0;
		// Returns 0 for touches outside the pad.
		if (this.dpadRect.contains(x, y))
		{
			x -= this.dpadRect.left;
			y -= this.dpadRect.top;
			int halfWidth = (this.dpadRect.right - this.dpadRect.left) / 2;
			int height = this.dpadRect.bottom - this.dpadRect.top;
			int halfHeight = height / 2;
			// The dead zone is a square of 17% of half the width around the centre, used on both
			// axes. E.g. a 200 by 200 pad has threshold 17 and presses no key for 83 to 117 on
			// both x and y.
			int threshold = halfWidth * 17 / 100;
			// The center area of the pad presses no key
			if ((x < halfWidth - threshold) || (x > halfWidth + threshold) 
					|| (y < halfHeight - threshold) || (y > halfHeight + threshold))
			{
				// The two diagonals split the pad into four triangles: top gives 1, right 4, left
				// 3 and bottom 2. E.g. (150, 20) in a 200 by 200 pad has 150 > 20 and 150 < 180,
				// so it gives 1.
				boolean aboveDiagonal = x > y ? true : false;
				int beforeAntiDiagonal = x < height - y ? 1 : 0;
				if (aboveDiagonal) 
				{
					if (beforeAntiDiagonal != 0)
					{
						ret = 1;
					}
					else
					{
						ret = 4;
					}
				}
				else if (beforeAntiDiagonal != 0) 
				{
					ret = 3;
				} 
				else 
				{
					ret = 2;
				}
			}
		}
		return ret;
	}

	public final int getVirtualKey(int x, int y) 
	{
		// Tests the key areas in the order up, down, left, right; the first hit wins and 0 means
		// none.
		return this.isInsideVirtualKeyUp(x, y) ? 1 : (this.isInsideVirtualKeyDown(x, y) ? 2 : (this.isInsideVirtualKeyLeft(x, y) ? 3 : (this.isInsideVirtualKeyRight(x, y) ? 4 : 0)));
	}

	/** Sets up the square cave mask grid for the current screen; for a new
	 *  game also resets score, lives and progress. */
	public final void init(boolean newGame) 
	{
		this.controlTypeChanged();

		int currCaveWidth = this.renderer.getSpaceTileWidth();
		int currCaveHeight = this.renderer.getDefaultTileWidth();
		// Starting count of mask cells along x, from getCurrentCaveIndex() divided by half of
		// getSpaceTileWidth(); tile sizes under 2 would make this divisor zero.
		int mapWidth = this.getCurrentCaveIndex() / (currCaveWidth / 2);
		int mapHeight = this.getCaveValue() / (currCaveHeight / 2);

		// Grows the count until its cells, each 0.375 of the tile size, cover
		// getCurrentCaveIndex(). E.g. 800 with width 32 starts at 50; 66 * 12 = 792 falls short,
		// so the count ends at 67.
		while (mapWidth * (currCaveWidth * 0.75 / 2.0) < this.getCurrentCaveIndex()) 
		{
			++mapWidth;
		}

		while (mapHeight * (currCaveHeight * 0.75 / 2.0) < this.getCaveValue()) 
		{
			++mapHeight;
		}

		// The grid is made square using the larger count, which is why caveMaskedArrayHeight can
		// take mapWidth.
		if (mapWidth > mapHeight) 
		{
			mapHeight = mapWidth;
		} 
		else if (mapHeight > mapWidth) 
		{
			mapWidth = mapHeight;
		}

		this.caveMaskedArrayWidth = mapWidth;
		this.caveMaskedArrayHeight = mapWidth;
		// Both arrays hold one entry per cell and are replaced, not cleared, on each init.
		this.caveMaskedArray = new boolean[mapWidth * mapHeight];
		this.caveMaskedOrder = new short[mapWidth * mapHeight];

		// Only a new game resets progress; a resumed game keeps score, lives and secret-cave
		// state.
		if (newGame) 
		{
			this.score = 0;
			this.numLives = 3;
			this.secretCavePlayed = false;
			this.gameCompleted = false;
			this.scheduleNextBonusLife();
			BDTC.statsManager.reset("total.caves.since.life.lost");
		}

		this.flyingScoreTargetSize = renderer.getLabelPaint().getTextSize();

		// Scaled sizes are computed last, from the current zoom.
		this.updateScaledSizes();
	}
}
