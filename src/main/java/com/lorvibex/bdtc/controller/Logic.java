/*
 * Holds the serializable state of one game of a 40-column, 1600-cell cave (object bytes, per-cell
 * flags and triggers, amoeba and slime lists, inventory, score and lives) together with the timers
 * and positions of its on-screen effects. Android collaborators and paints are transient, so only
 * game state is saved. The scoring path runs from onDiamondCollected through awardBonusLife to
 * scheduleNextBonusLife; updateBonusLife either starts or advances that schedule. Amoeba growth
 * needs collectAmoebas to fill amoebaList and pick a start index before growAmoeba reads them.
 * advanceRandomSeed steps a byte-wide generator kept in random_seed_1 and random_seed_2.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.View;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.bitmaps.HudLayout;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.hints.HintCatalog;
import com.lorvibex.bdtc.hints.HintManager;
import com.lorvibex.bdtc.model.GameMode;
import com.lorvibex.bdtc.sound.Display;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class Logic implements Serializable {
	/**
	 * The explicit ID keeps saved games loadable while the class shape stays compatible; changing
	 * fields without care breaks restoring older saves.
	 */
	private static final long serialVersionUID = 6247431925661402709L;

	private static final int[] altPhaseIndex = {0, 1, 2, 3};

	private static final int[] climbFrames = {0, 1, 2, 3};

	private static final int[] fallFrames = {0, 1, 2, 3};

	private static final int[] cycleIndexes = {0, 1, 2, 3};

	private static final int[] deadFrames = {0, 1, 2, 3, 4, 5, 6, 7};

	private static final int[] bounceFrames = {0, 1, 2, 3};

	private static final int[] pushRightFrames = {0, 1, 2, 3};

	private static final int[] digUpFrames = {0, 1, 2, 3};

	private static final int[] digLeftFrames = {0, 1, 2, 3};

	private static final int[] bombFrames = {0, 1, 2, 3};

	private static final int[] digFrames = {0, 1, 2, 3};

	private static final int[] digDownFrames = {0, 1, 2, 3};

	private static final int[] faceFrames = {0, 1, 2, 3};

	/**
	 * Eight-step patterns like this and stepSequence can be indexed with a counter masked by 7,
	 * since both have exactly eight entries.
	 */
	private static final int[] stepPattern = {1, 1, 2, 2, 1, 1, 0, 0};

	private static final int[] blinkFrames = {0, 1, 2, 3};

	private static final int[] pushLeftFrames = {0, 1, 2, 3};

	private static final int[] digRightFrames = {0, 1, 2, 3};

	private static final int[] tapFootFrames = {0, 1, 2, 3};

	/**
	 * Thirty-two entries: starts at 0 and 1, alternates 2 and 3 through the middle, and ends on 1.
	 */
	private static final int[] alternatingTable = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1};

	private static final int[] stepSequence = {0, 0, 1, 1, 2, 2, 1, 1};

	/**
	 * Has 46 entries, one per tile code from SPACE to ROCKFORD_IMMORTAL (TOTAL_TILES), so it is
	 * indexed directly by a caveObjects value.
	 */
	public static final byte[] tableAnimationCount = {0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0,
			4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0};

	// one flag per tile type
	private static final boolean[] tileFlagTable = {true, true, false, false, true, true, true, true, false, true, true, true, true,
			true, true, true, true, false, true, true, true, true, true, true, true, true, false, false, false, false,
			true, true, true, true, true, true, true, false, false, false, false, true, true, true, false, true};

	/**
	 * Eighteen tile codes that run through steel tiles, then the explosion stages, and end on
	 * ROCKFORD, so the last entry is the tile left in place.
	 */
	private static final byte[] birthAnimationTiles = {Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.STEEL_SPACE, Logic.STEEL_SPACE,
			Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.STEEL_SPACE, Logic.STEEL_SPACE,
			Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.STEEL_SPACE, Logic.STEEL_SPACE,
			Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.EXPLODE, Logic.EXPLODE1,
			Logic.EXPLODE2, Logic.ROCKFORD};

	/**
	 * Fifty-three tile codes: twelve groups of alternating steel pairs, then explosion tiles,
	 * ending on ROCKFORD.
	 */
	private static final byte[] fallingTileTypes = {Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
			Logic.EXPLODE, Logic.EXPLODE,
			Logic.EXPLODE3, Logic.EXPLODE3,
			Logic.ROCKFORD};

	public static final byte[] diamondSequence = {0, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * Counts 0 to 7 and back down to 1, so looping over all 14 entries bounces smoothly without
	 * showing frame 0 or 7 twice in a row.
	 */
	private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};

	/**
	 * Vertical pixel offsets that rise to -15 at index 4 and fall back symmetrically over eight
	 * steps.
	 */
	private static final int[] bounceOffsets = {0, -5, -10, -12, -15, -12, -10, -5};

	/**
	 * Sixty-four entries: ramps 0, 1, 2 up to 3, holds 3, then ramps back down 2, 1, 0 at the end.
	 */
	private static final int[] fillLevelTable = {0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0};

	/**
	 * Sixteen entries, so a uniform index gives 0 with 5/16 chance, 1 with 1/16, 2 with 5/16 and 3
	 * with 5/16; growAmoeba draws from it.
	 */
	private static final int[] delayPattern = {0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};

	// cave offsets of the neighbours, indexed 1..4: up, right, down, left (cave rows are 40 wide)
	private static final int[] directionOffsets = {0, -40, 1, 40, -1};

	/**
	 * Entry i equals 1 << i for the 16 bits of a short, matching the width of caveFlags entries.
	 */
	private static final int[] bitMasks = {0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080,
			0x0100, 0x0200, 0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000};

	/**
	 * Tile codes stored in caveObjects; code 3 is not defined, and animated variants occupy
	 * consecutive codes after their base tile.
	 */
	public static final int SPACE = 0;
	public static final int BOULDER = 1;
	public static final int BRICK_WALL = 2;
	public static final int BUTTERFLY = 4;
	public static final int BUTTERFLY1 = 5;
	public static final int BUTTERFLY2 = 6;
	public static final int BUTTERFLY3 = 7;
	public static final int DIRT = 8;
	public static final int EXPLODE = 9;
	public static final int EXPLODE1 = 10;
	public static final int EXPLODE2 = 11;
	public static final int EXPLODE3 = 12;
	public static final int FIREFLY = 13;
	public static final int FIREFLY1 = 14;
	public static final int FIREFLY2 = 15;
	public static final int FIREFLY3 = 16;
	public static final int STEEL_WALL = 17;
	public static final int DIAMOND = 18;
	public static final int DIAMOND1 = 19;
	public static final int DIAMOND2 = 20;
	public static final int DIAMOND3 = 21;
	public static final int AMOEBA = 22;
	public static final int AMOEBA1 = 23;
	public static final int AMOEBA2 = 24;
	public static final int AMOEBA3 = 25;
	public static final int MAGIC_WALL = 26;
	public static final int MAGIC_WALL1 = 27;
	public static final int MAGIC_WALL2 = 28;
	public static final int MAGIC_WALL3 = 29;
	public static final int BOMB = 30;
	public static final int ITEM_BOMB = 31;
	public static final int ITEM_HAMMER = 32;
	public static final int ITEM_ROTATION = 33;
	public static final int OUTBOX = 34;
	public static final int OUTBOX1 = 35;
	public static final int OUTBOX2 = 36;
	public static final int H_EXPANDING_WALL = 37;
	public static final int H_EXPANDING_WALL1 = 38;
	public static final int V_EXPANDING_WALL = 39;
	public static final int V_EXPANDING_WALL1 = 40;
	public static final int STEEL_SPACE = 41;
	public static final int ROCKFORD = 42;
	public static final int SLIME = 43;
	public static final int NOTHING = 44;
	public static final int ROCKFORD_IMMORTAL = 45;
	public static final int TOTAL_TILES = 46;

	/**
	 * Indices into inventory and inventoryChanged, which both have six slots to match these six
	 * values.
	 */
	public static final int INVENTORY_ITEM_KICK = 0;
	public static final int INVENTORY_ITEM_BOMB = 1;
	public static final int INVENTORY_ITEM_PUSH = 2;
	public static final int INVENTORY_ITEM_HAMMER = 3;
	public static final int INVENTORY_ITEM_ROTATION = 4;
	public static final int INVENTORY_ITEM_SELFDESTRUCT = 5;

	/**
	 * Direction codes 1 to 4 share their order (up, down, left, right) with no other table here,
	 * so they are not indices into directionOffsets.
	 */
	public static final int KEY_NONE = 0; // no key
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_RIGHT = 4;

	public static final double MIN_ZOOM_FACTOR = 0.75d;
	public static final double MAX_ZOOM_FACTOR = 1.5d;
	public static final double DEFAULT_ZOOM_FACTOR = 1.0d;
	/**
	 * (1.5 - 0.75) / 0.046875 = 16, so the zoom range spans exactly sixteen steps.
	 */
	public static final double ZOOM_FACTOR_STEP = 0.046875;
	/**
	 * Transient fields are not written out, so after deserialization they are null, zero or false,
	 * because a Serializable class's constructor and field initializers do not run on restore.
	 */
	private transient View view;
	private transient Vibrator vibrator;
	private boolean vibra;
	private transient long frameStartTime;
	private transient HintManager hintManager;
	private transient HintCatalog currentHint;
	private transient int hintIndex;
	private transient long hintDeadline;
	private transient int flashState;
	private transient Paint inventoryTextPaint;
	private transient Paint backgroundPaint;
	private transient Paint inventoryPaint;
	private transient int bonusCaveOffset;
	private transient Paint paint;
	private transient Paint borderPaint;
	private transient Paint caveClearedTitlePaint;
	private transient Paint shadowPaint;
	private transient Paint caveClearedGoldPaint;
	private transient Paint caveClearedDividerPaint;
	private transient Paint caveClearedTextPaint;
	private transient Paint caveClearedValuePaint;
	private transient boolean alternateSpriteActive;
	private transient int animationTicks;
	private boolean playerPressedPushGrab;
	private int random_seed_1;
	private int random_seed_2;
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyKick;
	private boolean keyHammer;
	private boolean keyBomb;
	private boolean keyCenter;
	private boolean keyPausePlay;
	private boolean keyZoomPlus;
	private boolean keyZoomMinus;
	private boolean shouldClearKeyDown;
	private boolean shouldClearKeyUp;
	private boolean shouldClearKeyLeft;
	private boolean shouldClearKeyRight;
	private boolean shouldClearKeyBomb;
	private boolean shouldClearKeyCenter;
	private boolean shouldClearKeyHammer;
	private boolean shouldClearKeyKick;
	private int logicIterationKillCount;
	private int logicCount;
	private int logicFrameCount;
	/**
	 * These Rects are created by initializers, which do not run on deserialization, so they are
	 * null on a restored instance until reassigned.
	 */
	private transient Rect boundsRectOne = new Rect();
	private transient Rect boundsRectTwo = new Rect();
	private transient Rect boundsRectThree = new Rect();
	private transient Rect boundsRectFour = new Rect();
	private transient Rect dpadRect = new Rect();
	private int[] lastRockfordAnimation;
	/**
	 * Sixteen slots of flying-score animation; a null value marks a free slot, and all the
	 * parallel arrays share the same index.
	 */
	private String[] flyingScoreValue = new String[16];
	private int[] flyingScoreStartX = new int[16];
	private int[] flyingScoreStartY = new int[16];
	private double[] flyingScoreStepX = new double[16];
	private double[] flyingScoreStepY = new double[16];
	private double[] flyingScoreX = new double[16];
	private double[] flyingScoreY = new double[16];
	private double[] flyingScoreSize = new double[16];
	private double[] flyingScoreSizeStep = new double[16];
	private boolean exploreCaveModeRequested;
	private long exploreModeLastScrollTimestamp;
	private int afterStep;
	private int scaledRockfordWidth;
	private int scaledTileWidth;
	private int scaledRockfordHeight;
	private int scaledTileHeight;
	private int scaledDirtWidth;
	private int scaledDirtHeight;
	private int scaledScreenWidth;
	private int scaledScreenHeight;
	private long nextIdleAnimationTimestamp;
	private int maxOffset;
	private transient Context context;
	private transient ScreenController animator;
	private transient Resources resources;
	private transient BitmapCache renderer;
	private transient Display soundPlayer;
	private transient ItemSource cavePack;
	private int difficulty;
	/**
	 * Four entries each, paired by index: a fill object and its probability.
	 */
	private final int[] objFill = new int[4];
	private final int[] objProbability = new int[4];
	private int diamondsRequired;
	private int diamondValue;
	private int diamondExtraValue;
	private int caveTime;
	private int lastCaveTime;
	private int gameTime;
	private int score;
	private String cavePackId;
	/**
	 * Random is used for amoeba choices and is saved with the game; the byte-wide generator in
	 * advanceRandomSeed is separate.
	 */
	private final Random random = new Random();
	// game cave data
	private byte[] caveObjects = new byte[1600];
	/**
	 * Each cave array has a same-sized copy so cell state can be kept apart from the working grid;
	 * all are 1600 cells, that is 40 by 40.
	 */
	private byte[] caveObjectsCopy = new byte[1600];
	private short[] caveFlags = new short[1600];
	private short[] caveFlagsCopy = new short[1600];
	private byte[] caveTriggers = new byte[1600];
	private byte[] caveTriggersCopy = new byte[1600];
	/**
	 * 256 entries, one per possible byte value in caveTriggers.
	 */
	private boolean[] triggerActivated = new boolean[256];
	private short[] dirtyTable = new short[101];
	/**
	 * Fixed capacity of 368 amoeba offsets and 128 slime offsets; the counts amoebaCount and
	 * slimeCount mark how many are valid.
	 */
	private final short[] amoebaList = new short[368];
	private final short[] slimeList = new short[128];
	private boolean recountAmoeba;
	private boolean recountSlime;
	private final List delayedRelativeTiles = new ArrayList<>();
	// map
	private byte variation_random_seed_1;
	private byte variation_random_seed_2;
	private int variationSeed;
	private int caveWidth;
	private int caveHeight;
	private int cameraX;
	private int cameraY;
	// inventory
	private final int[] inventory = new int[6];
	private final boolean[] inventoryChanged = new boolean[6];
	// inventory item select effect
	private int inventoryIndex;
	private double inventoryRotationTime;
	private long rotationStartTime;
	private long rotationEndTime;
	private int selectedInventoryItemStartX;
	private int selectedInventoryItemStartY;
	private int selectedInventoryItemTargetX;
	private int selectedInventoryItemTargetY;
	private float rotationStartAngle;
	private float rotationTargetAngle;
	private int rotationDistanceX;
	private int rotationDistanceY;
	private boolean inventoryOpening;
	private boolean inventoryClosing;
	// collected inventory items animation
	private final int[] collectedInventoryItemType = new int[16];
	private final double[] collectedInventoryItemX = new double[16];
	private final double[] collectedInventoryItemY = new double[16];
	private double collectedInventoryItemStepX;
	private double collectedInventoryItemStepY;
	private transient int[] caveColorPalette;
	private int animationIndex;
	private int randomSeed;
	private int selfDestructCountDown;
	private int randomSeed1;
	private int randomSeed2;
	private int randomSeed3;
	private int randomSeed4;
	private int randomSeed5;
	private int frameCount;
	private int amoebaCount;
	private int maxAmoebas;
	private int amoebaGrowCheckCount;
	private int lastAmoebaIndexThatCanGrow;
	private int amoebaDir;
	private int amoebaSlowGrowthTime;
	private int slimeCount;
	private int slimePermeability;
	private int spaceAbstractShitX = -1;
	private int spaceAbstractShitY = -1;
	private int spaceAbstractShitFrameIndex = 0;
	private long nextSpaceAbstractShitAllowedTime;
	private int rockfordX;
	private int rockfordY;
	private int cameraTargetX;
	private int cameraTargetY;
	private int rockfordDir;
	private boolean rockfordAlive;
	private int[] rockfordAnimation;
	private int outboxX;
	private int outboxY;
	private boolean outboxActivated;
	private int initialFill;
	private int tileToDraw;
	private int magicWallTile;
	private int magicWallTime;
	private boolean magicWallActive;
	// animation timers
	private int numFramesSinceDiamondCollected;
	private int heartBlinkingCount;
	// state
	private int caveNum;
	private int numLives;
	private int backgroundCount;
	private GameMode gameMode;
	private int caveStartScore;
	private int countdown;
	private int caveNumBeforeSecretCave;
	private int haveDiamonds;
	private boolean caveCompleted;
	private boolean gameOver;
	private boolean gameCompleted;
	private boolean moveLeftRight;
	private boolean wasMoveDown;
	private boolean secretCavePlayed;
	private boolean isSecretCave;
	private boolean rockfordMoving;
	private boolean rockfordPushingWhileMoving;
	private int nextBonusLifeAt;
	private double hugeHeartX;
	private double hugeHeartY;
	private double hugeHeartSize;
	private double hugeHeartTargetSize;
	private double hugeHeartStepSize;
	private double hugeHeartStepX;
	private double hugeHeartStepY;
	private boolean hugeHeartActive;
	private double flyingScoreTargetSize;
	private SubState subState;
	private SubState oldSubState;
	private boolean bonusCave;
	private boolean rockfordMovingOnDirt;
	private long caveAnnouncementStartTime;
	private long caveAnnouncementEndTime;
	private String caveAnnouncementText;
	private int caveMaskedIndex;
	private boolean caveMaskedArray[];
	private int caveMaskedArrayWidth;
	private int caveMaskedArrayHeight;
	private boolean caveMasked;
	private short caveMaskedOrder[];
	private boolean retroGfx;
	private boolean exploreCaveMode;

	/**
	 * Only stores references; retroGfx taken from cavePack.isLocked() later picks between the
	 * huge-heart animation and bonusCaveOffset in awardBonusLife, and picks the sound when the
	 * outbox opens.
	 */
	public Logic(Context context, ScreenController animator, Resources resources, BitmapCache renderer, Display soundPlayer, ItemSource cavePack) {
		this.context = context;
		this.animator = animator;
		this.resources = resources;
		this.renderer = renderer;
		this.soundPlayer = soundPlayer;
		this.cavePack = cavePack;
		cavePackId = cavePack.getIdentifier();
		retroGfx = cavePack.isLocked();
		caveColorPalette = cavePack.getDefaultRatings();
	}

	/**
	 * A zero nextBonusLifeAt means no threshold is set yet, so the first call only schedules one;
	 * later calls check and award.
	 */
	private void updateBonusLife() {
		if (nextBonusLifeAt == 0) {
			scheduleNextBonusLife();
		} else {
			awardBonusLife();
		}
		// Records the points gained in this cave alone, the total score minus the score at the
		// cave's start.
		BDTC.statsManager.set("cave.current.score", score - caveStartScore);
	}

	/**
	 * Sets the threshold to the next multiple of getMaxItems above the score, for example maxItems
	 * 500 and score 1234 give 500 + 2 * 500 = 1500, and score 1000 gives 1500 too. getMaxItems
	 * must be non-zero because the score is divided by it.
	 */
	private void scheduleNextBonusLife() {
		int maxItems = cavePack.getMaxItems();
		nextBonusLifeAt = maxItems + (score / maxItems) * maxItems;
	}

	/**
	 * Grants at most one reward per call: even when the score has jumped past several thresholds,
	 * rescheduling moves the threshold above the new score.
	 */
	private void awardBonusLife() {
		if (score >= nextBonusLifeAt) {
			// Lives are capped at nine; past that the reward becomes getMaxItems extra points
			// instead.
			if (numLives < 9) {
				++numLives;
				heartBlinkingCount = 24;
			} else {
				score += cavePack.getMaxItems();
			}
			if (numLives > BDTC.statsManager.get("max.lives")) {
				BDTC.statsManager.set("max.lives", numLives);
			}
			// Outside retro mode a large heart flies from the screen centre to the header centre
			// in 16 equal steps while growing toward the header width.
			if (!retroGfx) {
				HudLayout metrics = renderer.getMetrics();
				hugeHeartActive = true;
				hugeHeartSize = 1d;
				hugeHeartX = metrics.getWidth() / 2d;
				hugeHeartY = metrics.getHeight() / 2d;
				Rect header = metrics.getHeaderRect();
				double headerX = header.left + (header.right - header.left) / 2d;
				double headerY = header.top + (header.bottom - header.top) / 2d;
				// Scale that makes the heart bitmap as wide as the header, for example a 200-pixel
				// header and a 100-pixel bitmap give 2.0, so each of the 16 steps adds (2.0 - 1.0)
				// / 16 = 0.0625.
				hugeHeartTargetSize = (header.right - header.left) / (double) renderer.getHugeHeart().getWidth();
				hugeHeartStepX = (headerX - hugeHeartX) / 16.f;
				hugeHeartStepY = (headerY - hugeHeartY) / 16.f;
				hugeHeartStepSize = (hugeHeartTargetSize - hugeHeartSize) / 16.f;
				soundPlayer.playSound(12);
			} else {
				// In retro mode only bonusCaveOffset is set, with no huge-heart animation or
				// sound.
				bonusCaveOffset = 64;
			}
			// Rescheduling after the possible score bonus keeps the new threshold above the
			// adjusted score.
			scheduleNextBonusLife();
		}
	}

	/**
	 * Rebuilds amoebaList from the grid and resets the growth counters; it must run before
	 * growAmoeba uses the list.
	 */
	private void collectAmoebas() {
		amoebaCount = 0;
		amoebaGrowCheckCount = 0;
		recountAmoeba = false;
		// Scanning starts at offset 41, row 1 column 1, so the top row and the first cell of the
		// next row are never listed.
		for (int i = 41; i < maxOffset; ++i) {
			if (AMOEBA == caveObjects[i]) {
				amoebaList[amoebaCount++] = (short) i;
			}
		}
		// Math.abs of nextInt() % amoebaCount always lies between 0 and amoebaCount - 1; with no
		// amoeba the index is 0, which growAmoeba must not then use.
		if (amoebaCount > 0) {
			lastAmoebaIndexThatCanGrow = Math.abs(random.nextInt() % amoebaCount);
		} else {
			lastAmoebaIndexThatCanGrow = 0;
		}
	}

	/**
	 * Rebuilds slimeList the same way as collectAmoebas, from offset 41 up to maxOffset.
	 */
	private void collectSlimes() {
		slimeCount = 0;
		recountSlime = false;
		for (int i = 41; i < maxOffset; ++i) {
			if (SLIME == caveObjects[i]) {
				slimeList[slimeCount++] = (short) i;
			}
		}
	}

	/**
	 * Tries to grow the amoeba at lastAmoebaIndexThatCanGrow one cell in the next direction and
	 * reports whether it did.
	 */
	private boolean growAmoeba() {
		// Masking then incrementing cycles amoebaDir through 1, 2, 3, 4 as indices into
		// directionOffsets, for example 4 becomes 0 then 1, so each call tries the next neighbour.
		amoebaDir &= 0x03;
		++amoebaDir;
		short amoeba = amoebaList[lastAmoebaIndexThatCanGrow];
		// Neighbour offsets are plus or minus 1 and plus or minus 40, so a cell at offset 81 tries
		// 41, 82, 121 and 80 in turn.
		int dest = amoeba + directionOffsets[amoebaDir];
		byte obj = caveObjects[dest];
		boolean grew = false;
		// Only empty space or dirt is taken; any other tile blocks growth in that direction for
		// this call.
		if (SPACE == obj || DIRT == obj) {
			amoebaList[amoebaCount++] = (short) dest;
			setObject(dest, AMOEBA);
			// The new cell's flags come from the parent's flags passed through withRotation with a
			// random delayPattern value.
			caveFlags[dest] = (short) withRotation(caveFlags[amoeba], delayPattern[random.nextInt(delayPattern.length)]);
			grew = true;
		}
		return grew;
	}

	/**
	 * Scores one diamond, opens the outbox when the required count is reached, checks for a bonus
	 * life and starts a flying-score effect.
	 */
	private void onDiamondCollected() {
		int points;
		// Compared before the increment, so the diamond that meets the requirement still earns
		// diamondValue: with 10 required and 9 held it pays diamondValue, and the eleventh pays
		// diamondExtraValue.
		if (haveDiamonds < diamondsRequired) {
			points = diamondValue;
		} else {
			points = diamondExtraValue;
		}
		numFramesSinceDiamondCollected = 0;
		++haveDiamonds;
		// Uses == rather than >=, so the outbox activation and its sound happen only once, on the
		// exact diamond that reaches the count.
		if (haveDiamonds == diamondsRequired) {
			outboxActivated = true;
			backgroundCount = 4;
			playSoundIfAlive(!retroGfx ? 14 : 1, false);
		} else {
			playSoundIfAlive(18, false);
		}
		// Checks the bonus threshold right after scoring so a diamond that crosses it awards the
		// life at once.
		awardBonusLife();
		Paint paint = renderer.getSmallPaint();
		// The start point is derived from getCurrentCaveIndex() and getCaveValue(), pushed down by
		// two thirds of the small text size.
		int startX = getCurrentCaveIndex() / 2;
		int startY = (getCaveValue() / 2) + (int) (2f * paint.getTextSize() / 3f);
		double startSize = paint.getTextSize();
		int charHalfWidth = (int) renderer.getSmallPaint().getTextSize() / 2;
		Point targetPoint = renderer.getMetrics().getPointD();
		// Takes the first free slot; if all 16 are busy, no flying score is shown for this
		// diamond.
		for (int i = 0; i < 16; ++i) {
			if (flyingScoreValue[i] == null) {
				String valueStr = String.valueOf(points);
				flyingScoreValue[i] = valueStr;
				// Shifts short numbers right so their text lines up: with a half-width of 8, a
				// one-digit value moves 16 pixels, a two-digit value 8, and three or more digits
				// do not move.
				if (points < 10) {
					startX = (charHalfWidth * 2) + startX;
				} else if (points < 100) {
					startX = charHalfWidth + startX;
				}
				flyingScoreX[i] = flyingScoreStartX[i] = startX;
				flyingScoreY[i] = flyingScoreStartY[i] = startY;
				// Position and size reach their targets after 12 equal steps.
				flyingScoreStepX[i] = (targetPoint.x - flyingScoreStartX[i]) / 12d;
				flyingScoreStepY[i] = (targetPoint.y - flyingScoreStartY[i]) / 12d;
				flyingScoreSize[i] = startSize;
				flyingScoreSizeStep[i] = (flyingScoreTargetSize - startSize) / 12d;
				break;
			}
		}
		BDTC.statsManager.inc("cave.diamonds.collected");
		BDTC.statsManager.inc("total.diamonds.collected");
	}

	// steps the 8-bit pseudo-random generator kept in the two byte-sized seeds
	private void advanceRandomSeed() {
		// Byte arithmetic on int fields: every part is masked to 0xff, and each addition's carry
		// is read from bits 8 to 15.
		int high1 = (random_seed_1 << 7) & 0xff;
		int low2 = ((random_seed_2 & 0xff) >> 1) & 0xff;

		// seed2 shifted left by 7 plus seed2 can exceed 255; its carry is added in the next sum
		// along with the constant 0x13.
		int sum1 = ((random_seed_2 << 7) & 0xff) + (random_seed_2 & 0xff);
		// From seeds (0, 0), sum1 is 0 and sum2 is 0x13, so random_seed_2 becomes 19.
		int sum2 = ((sum1 & 0xff00) == 0 ? 0 : 1) + (sum1 & 0xff) + 0x13;

		random_seed_2 = sum2 & 0xff;

		// Adds the carry from sum2, the old seed1 and seed1 shifted left by 7; from (0, 0) this is
		// 0.
		int carry2 = ((sum2 & 0xff00) == 0 ? 0 : 1) + (random_seed_1 & 0xff) + high1;

		// Adds carry2's own carry and seed2's old value shifted right by one, so from (0, 0)
		// random_seed_1 stays 0 and the pair becomes (0, 19).
		random_seed_1 = ((carry2 & 0xff) + ((carry2 & 0xff00) == 0 ? 0 : 1) + low2) & 0xff;
	}

}
