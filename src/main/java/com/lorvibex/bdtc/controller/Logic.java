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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import com.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.bitmaps.HudLayout;
import com.lorvibex.bdtc.cavepacks.CaveOfTheDayProvider;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.hints.Align;
import com.lorvibex.bdtc.hints.HintCatalog;
import com.lorvibex.bdtc.hints.HintManager;
import com.lorvibex.bdtc.hints.HintText;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.DelayedRelativeTile;
import com.lorvibex.bdtc.model.GameMode;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.model.TileDrawItem;
import com.lorvibex.bdtc.net.NetworkUtils;
import com.lorvibex.bdtc.sound.Display;
import com.lorvibex.bdtc.stats.StatsManager;
import com.lorvibex.bdtc.storage.SaveFiles;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Serializable, so the non-transient game state can be saved and restored; the final Random is
 * serialized along with it.
 *
 * Only the non-transient fields are kept by Java serialization; view, hints, renderer, sound
 * player, cave pack and resources come back null after reading and must be set again before any
 * method here is called.
 *
 * Instances are serialized as a saved game and only non-transient fields survive. Every transient
 * reference, including the Rects built by field initializers, comes back null after
 * deserialization, because those initializers don't run when a Serializable object is read back.
 */
public final class Logic implements Serializable {
	/**
	 * The explicit ID keeps saved games loadable while the class shape stays compatible; changing
	 * fields without care breaks restoring older saves.
	 */
	private static final long serialVersionUID = 6247431925661402709L;

	private static final int[] walkingUpFrames = {0, 1, 2, 3};

	/**
	 * pushingLeftFrames, hammeringLeftFrames, hammeringDownFrames and grabbingUpFrames all list
	 * frames 0 to 3 in order.
	 */
	private static final int[] pushingLeftFrames = {0, 1, 2, 3};

	private static final int[] pushingRightFrames = {0, 1, 2, 3};

	private static final int[] hammeringLeftFrames = {0, 1, 2, 3};

	/**
	 * jumpingFrames has eight entries, so the exit animation set on reaching the outbox cycles over
	 * eight steps, since animationIndex wraps by the array length.
	 */
	private static final int[] jumpingFrames = {0, 1, 2, 3, 4, 5, 6, 7};

	private static final int[] hammeringDownFrames = {0, 1, 2, 3};

	private static final int[] walkingDownFrames = {0, 1, 2, 3};

	private static final int[] grabbingUpFrames = {0, 1, 2, 3};

	private static final int[] grabbingLeftFrames = {0, 1, 2, 3};

	private static final int[] grabbingRightFrames = {0, 1, 2, 3};

	private static final int[] kickingLeftFrames = {0, 1, 2, 3};

	private static final int[] grabbingDownFrames = {0, 1, 2, 3};

	// animation states
	private static final int[] walkingLeftFrames = {0, 1, 2, 3};

	/**
	 * Eight-step patterns like this and stepSequence can be indexed with a counter masked by 7,
	 * since both have exactly eight entries.
	 * Eight steps that hold each frame for two steps and include frame 0.
	 * Nothing reads this table.
	 */
	private static final int[] stepPattern = {1, 1, 2, 2, 1, 1, 0, 0};

	/**
	 * All these frame arrays share the content 0..3, but tick tells animations apart by reference
	 * (rockfordAnimation == kickingLeftFrames), so each must stay a separate array instance; merging
	 * equal arrays would make the hammer and kick endings indistinguishable.
	 */
	private static final int[] walkingRightFrames = {0, 1, 2, 3};

	private static final int[] pushLeftFrames = {0, 1, 2, 3};

	private static final int[] digRightFrames = {0, 1, 2, 3};

	private static final int[] tapFootFrames = {0, 1, 2, 3};

	/**
	 * Thirty-two entries: 0 and 1, then the pair 2,3 fourteen times, then 2 and 1.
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
	 * Read by findBirthExplosionPhase when retroGfx is off; its first entry between 9 and 12 is at
	 * index 14.
	 */
	// Tiles of Rockford's birth animation, ending with Rockford himself (42)
	private static final byte[] birthAnimationTiles = {Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.STEEL_SPACE, Logic.STEEL_SPACE,
			Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.STEEL_SPACE, Logic.STEEL_SPACE,
			Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.STEEL_SPACE, Logic.STEEL_SPACE,
			Logic.STEEL_WALL, Logic.STEEL_WALL, Logic.EXPLODE, Logic.EXPLODE1,
			Logic.EXPLODE2, Logic.ROCKFORD};

	/**
	 * Fifty-three tile codes: twelve groups of alternating steel pairs, then explosion tiles,
	 * ending on ROCKFORD.
	 */
	private static final byte[] retroBirthAnimationTiles = {Logic.STEEL_SPACE, Logic.STEEL_SPACE, Logic.STEEL_WALL, Logic.STEEL_WALL,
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
	// Ping-pong animation order: forward, then backward
	private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};

	/**
	 * Vertical pixel offsets that rise to -15 at index 4 and fall back symmetrically over eight
	 * steps.
	 * Vertical pixel lift per completed-cave frame. Example: index 4 raises Rockford 15 pixels.
	 */
	private static final int[] bounceOffsets = {0, -5, -10, -12, -15, -12, -10, -5};

	/**
	 * Sixty-four entries: ramps 0, 1, 2 up to 3, holds 3, then ramps back down 2, 1, 0 at the end.
	 */
	private static final int[] WAITING_IDLE_ANIMATION = {0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0};

	/**
	 * Sixteen entries, so a uniform index gives 0 with 5/16 chance, 1 with 1/16, 2 with 5/16 and 3
	 * with 5/16; growAmoeba draws from it.
	 */
	private static final int[] amoebaVariations = {0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};

	/**
	 * Indexed by the direction kept in the low four flag bits: 1 is -40 (one row up), 2 is +1
	 * (right), 3 is +40 (down) and 4 is -1 (left), given 40 cells per row. Index 0 gives offset 0.
	 */
	private static final int[] directionOffsets = {0, -40, 1, 40, -1};

	/**
	 * Bit i of a dirtyTable word belongs to the cell whose index has i in its low four bits
	 * (objectIndex & 0xF).
	 * Entry n is 1 << n, so markDirty and clearDirty can pick one of the 16 bits in a dirtyTable
	 * short.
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
	// transient fields
	private transient Vibrator vibrator;
	private boolean vibra;
	/**
	 * Start of the keep-screen-on window; doLogic compares elapsedRealtime against it plus 300000
	 * ms.
	 */
	private transient long lastMoveTime;
	private transient HintManager hintManager;
	private transient HintCatalog currentHint;
	private transient int hintIndex;
	/**
	 * Zero while the shown hint waits for a key press; otherwise an elapsedRealtime instant after
	 * which held keys are cleared and this goes back to zero.
	 */
	private transient long hintDeadline;
	// Trigger whose hint is waiting to be shown (0 = none)
	private transient int pendingHintTrigger;
	private transient Paint inventoryTextPaint;
	private transient Paint arrowPaint;
	private transient Paint inventoryPaint;
	/**
	 * Transient, so it is zero after deserialization. When positive in retro mode, tile 0 is drawn
	 * behind flagged tiles.
	 */
	// counter decremented each frame in retro graphics mode
	private transient int bonusFlashCountdown;
	/**
	 * Transient fields are skipped by Java serialization, and field initializers do not run on
	 * deserialization, so after restoring they start as null or zero; collectedItemPaint is
	 * created lazily in drawCollectedItems for this reason.
	 */
	// colours
	private transient Paint collectedItemPaint;
	/**
	 * Transient, so it is null after deserialization and is rebuilt on the next draw.
	 */
	private transient Paint flyingScorePaint;
	private transient Paint caveClearedTitlePaint;
	private transient Paint shadowPaint;
	private transient Paint caveClearedGoldPaint;
	private transient Paint caveClearedDividerPaint;
	private transient Paint caveClearedTextPaint;
	private transient Paint caveClearedValuePaint;
	/**
	 * In retro mode, picks the left or the right walking image for the walking and cave-completed
	 * animations.
	 * Set true on a left move and false on a right move, and left unchanged by up and down, so a
	 * vertical move keeps the last horizontal facing.
	 */
	// for retro walking alternate images:
	private transient boolean facingLeft;
	private transient int birthExplosionPhase;
	private boolean playerPressedPushGrab;
	/**
	 * Advanced by advanceRandomSeed once per slime cell per tick, and masked with
	 * slimePermeability.
	 */
	private int random_seed_1;
	private int random_seed_2;
	/**
	 * Pressed-state flags for the on-screen controls. They choose the highlighted key or d-pad
	 * bitmap unless a hint is showing.
	 */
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
	/**
	 * Paired with the key flags above; resetKeys always lowers these together with them.
	 */
	private boolean shouldClearKeyDown;
	private boolean shouldClearKeyUp;
	private boolean shouldClearKeyLeft;
	private boolean shouldClearKeyRight;
	/**
	 * The clearKey* methods set these flags instead of clearing key state directly. The zoom and
	 * pause keys have no such flag and are cleared at once.
	 */
	private boolean shouldClearKeyBomb;
	private boolean shouldClearKeyCenter;
	private boolean shouldClearKeyHammer;
	private boolean shouldClearKeyKick;
	/**
	 * Reset at the start of every tick and raised for each enemy killed, so the
	 * max.enemies.killed.at.once statistic records the best single tick.
	 */
	private int logicIterationKillCount;
	/**
	 * Counts ticks with updateStuff set. Bit 0 paces the expanding walls, and every eighth value
	 * advances gameTime.
	 */
	private int logicCount;
	/**
	 * The low two bits give the sub-step within a four-frame move, and the value shifted right by
	 * 2 gives the tile animation step.
	 */
	// logic frame counter
	private int logicFrameCount;
	/**
	 * Placed by controlTypeChanged. All four are set to -1 when virtual keys are not in use.
	 * The four bounds rects are hit-tested by isInsideVirtualKeyUp, Down, Left and Right, in that
	 * order. A restore does not run field initializers, so postDeserializationInit recreates them.
	 */
	private transient Rect virtualKeyUpRect = new Rect();
	private transient Rect virtualKeyDownRect = new Rect();
	private transient Rect virtualKeyLeftRect = new Rect();
	private transient Rect virtualKeyRightRect = new Rect();
	/**
	 * Destination rectangle for the d-pad control schemes.
	 * Screen area of the virtual pad in display coordinates, which getVirtualDpadKey splits into
	 * four triangles.
	 */
	private transient Rect dpadRect = new Rect();
	/**
	 * updateIdleAnimation compares against this so the same idle animation is never chosen twice
	 * in a row.
	 */
	private int[] lastRockfordAnimation;
	/**
	 * Sixteen slots of flying-score animation; a null value marks a free slot, and all the
	 * parallel arrays share the same index.
	 */
	// BONUS SCORES
	private String[] flyingScoreValue = new String[16];
	private int[] flyingScoreStartX = new int[16];
	private int[] flyingScoreStartY = new int[16];
	private double[] flyingScoreStepX = new double[16];
	private double[] flyingScoreStepY = new double[16];
	private double[] flyingScoreX = new double[16];
	private double[] flyingScoreY = new double[16];
	private double[] flyingScoreSize = new double[16];
	private double[] flyingScoreSizeStep = new double[16];
	// boolean explore mode
	private boolean exploreCaveModeRequested;
	/**
	 * For 1000 ms after this elapsed-realtime stamp, the inventory wheel is drawn at alpha 64.
	 */
	// last explore mode cursor scroll timestamp
	private long exploreModeLastScrollTimestamp;
	/**
	 * Points moved from the remaining time to the score on each AFTERCAVE frame; it grows by one
	 * every fourth frame and is capped at the time left.
	 */
	// step in after cave sequence
	private int afterStep;
	private int scaledRockfordWidth;
	/**
	 * Pixel size of one cave tile at the current scale, used to turn Rockford's tile coordinates
	 * into screen positions.
	 */
	private int scaledTileWidth;
	/**
	 * Rockford sprite size. Its height exceeds the tile height by the amount the sprite is raised,
	 * so the sprite's bottom stays on the tile's bottom edge.
	 */
	private int scaledRockfordHeight;
	/**
	 * Scaled tile size in pixels; both grid loops step by these amounts, and camera offsets are
	 * divided by them to find the first visible cell.
	 */
	private int scaledTileHeight;
	private int scaledDirtWidth;
	private int scaledDirtHeight;
	private int scaledScreenWidth;
	private int scaledScreenHeight;
	/**
	 * Compared with SystemClock.elapsedRealtime(), so it is in milliseconds since boot.
	 */
	private long nextIdleAnimationTimestamp;
	/**
	 * Set by dumpAndTrimCave to the last index before the bottom row begins.
	 * Exclusive upper bound of the cell indexes that updateCave scans and that explode writes
	 * through its guards.
	 */
	private int maxOffset;
	private transient Context context;
	private transient ScreenController screenController;
	private transient Resources resources;
	/**
	 * Supplies every HUD bitmap, the label paints and the HudLayout that drawScreen positions
	 * things with.
	 */
	private transient BitmapCache renderer;
	private transient Display soundPlayer;
	private transient ItemSource cavePack;
	private int difficulty;
	/**
	 * Four entries each, paired by index: a fill object and its probability.
	 * Four entries each, read from the cave data; from file version 5 each fill value keeps the low
	 * 24 bits of an int, and before that it is one unsigned byte.
	 */
	private final int[] objFill = new int[4];
	private final int[] objProbability = new int[4];
	private int diamondsRequired;
	private int diamondValue;
	private int diamondExtraValue;
	private int caveTime;
	private int lastCaveTime;
	/**
	 * Goes up once per eight logic ticks and stops at caveTime.
	 */
	private int gameTime;
	private int score;
	private String cavePackId;
	/**
	 * Random is used for amoeba choices and is saved with the game; the byte-wide generator in
	 * advanceRandomSeed is separate.
	 * Random number generator
	 * Supplies the growth chance for the amoeba in updateCave; the slime uses random_seed_1
	 * instead.
	 */
	private final Random random = new Random();
	// game cave data
	/**
	 * Cells are addressed as row * 40 + col regardless of caveWidth, so a cell at row 3, column 5
	 * is index 125; a value of -1 marks a cell not yet set, which setCaveCell and generateRows
	 * rely on.
	 * One object code per cell of a 40x40 grid, row-major: cell (x,y) is y*40+x, so one row up is
	 * -40 and one row down is +40. caveFlags runs parallel; the kick code keeps a direction (2 or
	 * 4) in its low four bits, and a set 0x20 bit blocks kicking that cell.
	 */
	private byte[] caveObjects = new byte[1600];
	/**
	 * Scratch buffers that rotateCave fills and then swaps with the live arrays, so each rotation
	 * reuses the two allocations in turn.
	 */
	private byte[] caveObjectsCopy = new byte[1600];
	/**
	 * Runs parallel to caveObjects; drawTile reads bits 10 to 13 as the visual variation and the
	 * low four bits as a direction.
	 * Per-cell flags in the same 40-stride layout as caveObjects. Bit 0x100 marks a moving tile
	 * and the low four bits hold its direction code, 0 to 4.
	 * Bits used by updateCave: the low four hold the direction, 0x10 means already processed this
	 * tick, 0x20 means falling, 0x40 makes the last explosion stage leave object 18, 0x80 chains a
	 * further explosion, 0x200 means moving sideways, and the 0x3C00 group survives most rewrites.
	 */
	private short[] caveFlags = new short[1600];
	private short[] caveFlagsCopy = new short[1600];
	private byte[] caveTriggers = new byte[1600];
	private byte[] caveTriggersCopy = new byte[1600];
	/**
	 * Indexed by the trigger byte; only positive values are used, so 128 entries would be enough.
	 * One flag per possible trigger byte value 0 to 255; restartCave sets them all to false.
	 */
	private boolean[] triggerActivated = new boolean[256];
	/**
	 * Each short holds the dirty bits for 16 consecutive cells, word objectIndex >> 4. The 1600
	 * cells need 100 words, and the table has 101.
	 * Every entry is reset to -1 after a rotation.
	 * 101 entries, all set to -1 on every restart.
	 */
	private short[] dirtyTable = new short[101];
	/**
	 * Fixed capacity of 368 amoeba offsets and 128 slime offsets; the counts amoebaCount and
	 * slimeCount mark how many are valid.
	 * Filled by collectAmoebas and read as cell indexes; only the first amoebaCount entries are
	 * valid.
	 */
	private final short[] amoebaList = new short[368];
	private final short[] slimeList = new short[128];
	private boolean recountAmoeba;
	private boolean recountSlime;
	/**
	 * Raw list of DelayedRelativeTile items; the loops cast it back to List<DelayedRelativeTile> to
	 * read it.
	 */
	private final List delayedRelativeTiles = new ArrayList<>();
	// map
	private byte variation_random_seed_1;
	private byte variation_random_seed_2;
	private int variationSeed;
	/**
	 * Bounds for the grid loops. They must not exceed 40, because cells are indexed as y * 40 + x.
	 */
	private int caveWidth;
	private int caveHeight;
	/**
	 * Pixel offset of the view's top-left corner into the cave. A negative value places grid
	 * column or row 0 that many pixels inside the screen instead of scrolling.
	 */
	private int cameraX;
	private int cameraY;
	// inventory
	/**
	 * Item counts per slot. A count of zero or less selects the disabled bitmap for kick, bomb,
	 * hammer and rotation.
	 * Counts per item type; collectItem uses indexes 1, 3 and 4.
	 * Holds one count per INVENTORY_INDEX slot. tick drops the selection back to -1 whenever the
	 * selected slot's count is 0, and refuses kick, hammer or bomb key presses whose count is 0 or
	 * less.
	 * Six slots indexed 0 to 5 by inventoryIndex; a zero entry is an empty slot that inventory
	 * navigation skips.
	 * Six inventory slots, each paired with a changed flag in inventoryChanged at the same index.
	 */
	private final int[] inventory = new int[6];
	/**
	 * A set flag makes that slot blink in the wheel, using bit 8 of frameCount.
	 */
	private final boolean[] inventoryChanged = new boolean[6];
	// inventory item select effect
	/**
	 * Index of the selected inventory slot, or -1 when nothing is selected; onTouch sets -1 to
	 * cancel and only offers the cancel tap while the value is at least 0.
	 */
	// when -1, no item is selected
	// when 0, rockford kicks if available
	// when 1, rockford places bomb
	// when 2, rockford pushes or grabs
	// when 3, rockford hammers
	// when 4, rockford rotates cave
	// when 5, self destruct countdown runs
	private int inventoryIndex;
	/**
	 * Multiplies the wheel's alpha (by 255), its text size and its text offset, so at 1 the wheel
	 * is fully opaque and full size.
	 */
	// inventory rotation progress in range [0,1]. 1 when the inventory is open, 0 when it is closed
	private double inventoryRotationTime;
	private long rotationStartTime;
	private long rotationEndTime;
	/**
	 * While the wheel is closing, the selected item slides from the start point toward the target
	 * as 1 - inventoryRotationTime rises. For example, start x 100, target x 300 and rotation time
	 * 0.25 give 100 + 200 * 0.75 = 250.
	 */
	// when switching inventory item, save where it starts
	private int selectedInventoryItemStartX;
	private int selectedInventoryItemStartY;
	// when switching inventory item, save where it ends
	private int selectedInventoryItemTargetX;
	private int selectedInventoryItemTargetY;
	/**
	 * A left rotation animates from 360 to 270 and a right one from 0 to 90. The times are
	 * SystemClock.elapsedRealtime milliseconds spanning 1500 ms. All four are zeroed together once
	 * the target angle is reached.
	 */
	private float rotationStartAngle;
	private float rotationTargetAngle;
	private int rotationDistanceX;
	private int rotationDistanceY;
	// causes inventory to open or close
	private boolean inventoryOpening;
	private boolean inventoryClosing;
	// collected inventory items animation
	/**
	 * A type of -1 marks a free slot; drawCollectedItems moves the live entries and frees them
	 * once they reach the inventory's vertical middle.
	 * Up to 16 pickups flying to the panel at once; type -1 marks a free slot.
	 */
	private final int[] collectedInventoryItemType = new int[16];
	private final double[] collectedInventoryItemX = new double[16];
	private final double[] collectedInventoryItemY = new double[16];
	private double collectedInventoryItemStepX;
	private double collectedInventoryItemStepY;
	/**
	 * Per-cave values taken from cavePack.getCaveTypes() and indexed by caveNum - 1; a value
	 * of 2 marks a bonus cave.
	 */
	// Kind of each cave: 1 = secret cave, 2 = bonus cave
	private transient int[] caveTypes;
	/**
	 * Indexes rockfordAnimation and, when a cave is completed outside retro mode, bounceOffsets.
	 */
	// animation index (for currernt rockford animation, mostly)
	private int animationIndex;
	private int randomSeed;
	/**
	 * Shown as the counter under the blinking self-destruct icon while slot 5 is selected.
	 * Set to 3 when inventory slot 5 is chosen.
	 */
	// ticks left before self destruct
	private int selfDestructCountDown;
	private int randomSeed1;
	private int randomSeed2;
	private int randomSeed3;
	private int randomSeed4;
	private int randomSeed5;
	/**
	 * Drives the crystal wave frames and the retro cave-completed frames, separately from
	 * logicFrameCount.
	 */
	// frame counter
	private int frameCount;
	private int amoebaCount;
	private int maxAmoebas;
	private int amoebaGrowCheckCount;
	/**
	 * Round-robin cursor into amoebaList, so the growth search and growAmoeba start at a different
	 * amoeba each tick.
	 */
	private int lastAmoebaIndexThatCanGrow;
	private int amoebaDir;
	private int amoebaSlowGrowthTime;
	private int slimeCount;
	private int slimePermeability;
	/**
	 * -1 in both coordinates means no space effect is running, because no grid cell matches it.
	 * Both coordinates start at -1, and restartCave sets them back to -1 along with the frame
	 * index.
	 */
	private int spaceAbstractShitX = -1;
	private int spaceAbstractShitY = -1;
	/**
	 * Advanced once per renderScene call while the effect cell is visible, not once per logic
	 * frame.
	 */
	private int spaceAbstractShitFrameIndex = 0;
	/**
	 * SystemClock.elapsedRealtime milliseconds before which no new space effect may start.
	 */
	private long nextSpaceAbstractShitAllowedTime;
	/**
	 * Rockford's grid cell; renderScene multiplies these by the scaled tile size to get screen
	 * pixels.
	 */
	private int rockfordX;
	private int rockfordY;
	private int cameraTargetX;
	private int cameraTargetY;
	/**
	 * Direction code for Rockford's sub-pixel slide: 0 still, 1 up, 2 right, 3 down, 4 left, as
	 * the switch in renderScene reads it.
	 * rockfordDir holds the last requested direction as tick derives it from position offsets: 0
	 * none, 1 up, 2 right, 3 down, 4 left.
	 * 0 means not moving, which stopRockford sets. In updateCamera, 1 and 3 shift the camera along
	 * y (positive and negative), and 2 and 4 shift it along x (negative and positive).
	 */
	private int rockfordDir;
	// whether rockford is alive
	private boolean rockfordAlive;
	/**
	 * Compared by reference against the static frame tables to pick Rockford's sprite sheet, so it
	 * must hold one of those arrays, not a copy.
	 */
	// array containing rockford animation
	private int[] rockfordAnimation;
	/**
	 * Rockford entering cell (outboxX, outboxY) completes the cave; outboxActivated also decides
	 * whether object code 34 can be collected.
	 */
	private int outboxX;
	private int outboxY;
	private boolean outboxActivated;
	private int initialFill;
	private int tileToDraw;
	/**
	 * Recomputed at the start of every render from magicWallActive, so a saved value is never read
	 * before it is reset.
	 */
	private int magicWallTile;
	/**
	 * Counted down once per eight ticks while the wall is active. When it reaches zero the wall
	 * switches off for good, because activation requires a positive value.
	 */
	private int magicWallTime;
	// magic wall related
	private boolean magicWallActive;
	// animation timers
	/**
	 * Incremented once per renderScene call; onDiamondCollected resets it.
	 * Below 2, the header diamond is drawn in the hit rectangle instead of the normal button
	 * rectangle, which gives a short flash right after a pickup.
	 */
	private int numFramesSinceDiamondCollected;
	/**
	 * Bit 4 of this counter hides the lives display, so it blinks in runs of four counts.
	 */
	private int heartBlinkingCount;
	// state
	// cave number
	private int caveNum;
	// remaining lives
	private int numLives;
	private int backgroundCount;
	private GameMode gameMode;
	private int caveStartScore;
	/**
	 * Frames to wait in AFTERCAVE once no bonus is left to count; it is set back to 32 on every
	 * frame that still adds bonus.
	 */
	// countdown to the next state change
	private int countdown;
	private int caveNumBeforeSecretCave;
	private int haveDiamonds;
	// wether cave has been completed and rockford is locked in the outbox
	private boolean caveCompleted;
	// game over flag
	private boolean gameOver;
	private boolean gameCompleted;
	// rockford is currently moving left or right
	private boolean moveLeftRight;
	// rockford's last move was down
	private boolean wasMoveDown;
	private boolean secretCavePlayed;
	private boolean isSecretCave;
	// rockford is moving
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
	/**
	 * The huge heart moves by the step values on every drawn frame and is turned off once its size
	 * reaches hugeHeartTargetSize or drops below it.
	 */
	private boolean hugeHeartActive;
	private double flyingScoreTargetSize;
	/**
	 * COVER draws the mask even when caveMasked is false, and it inverts every mask cell's
	 * visibility.
	 * Compared against SubState.AFTERCAVE to hide the header and show the cave-cleared panel in
	 * classic mode.
	 */
	// current subState
	private SubState subState;
	/**
	 * postDeserializationInit restores this state instead of subState when the game was saved in
	 * PAUSED_MENU.
	 */
	private SubState oldSubState;
	private boolean bonusCave;
	/**
	 * When set, each cell whose frame is 42 queues a deferred overlay of tile 8 on three of every
	 * four logic frames.
	 */
	// rockford is moving and currently digging soil
	private boolean rockfordMovingOnDirt;
	/**
	 * Elapsed-realtime window in milliseconds during which caveAnnouncementText fades in, holds,
	 * and fades out.
	 */
	private long caveAnnouncementStartTime;
	/**
	 * Both times come from SystemClock.elapsedRealtime, so they mean nothing after a reboot.
	 */
	private long caveAnnouncementEndTime;
	private String caveAnnouncementText;
	private int caveMaskedIndex;
	/**
	 * Row-major visibility flags, caveMaskedArrayWidth by caveMaskedArrayHeight, one per half-tile
	 * mask cell; the mask loop wraps both indices, so the pattern repeats across the screen.
	 */
	private boolean caveMaskedArray[];
	private int caveMaskedArrayWidth;
	private int caveMaskedArrayHeight;
	private boolean caveMasked;
	private short caveMaskedOrder[];
	private boolean retroGfx;
	// boolean explore mode vars
	private boolean exploreCaveMode;
	private static final int[]			kickingRightFrames			= { 0, 1, 2, 3 };
	private static final int[]			hammeringRightFrames			= { 0, 1, 2, 3 };
	/**
	 * Reference identity with rockfordAnimation selects the sprite sheet; the contents give the
	 * frame row for each animationIndex.
	 */
	private static final int[]			hammeringUpFrames			= { 0, 1, 2, 3 };

	/** Tiles that get the background drawn behind them */
	private static final boolean[] TILE_NEEDS_BACKGROUND = {true, true, false, false, true, true, true, true, false, true, true,
			true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, false, false,
			false, false, true, true, true, true, true, true, true, false, false, false, false, true, true, true, false,
			true};
	/**
	 * Sixteen entries that step through values 0 to 3.
	 */
	private static final int[] rampSteps = {0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};


	/**
	 * Grid index deltas for direction codes 0 to 4 at a row stride of 40: none, up (-40), right
	 * (+1), down (+40), left (-1).
	 */
	private static final int[] xydir = {0, -40, 1, 40, -1};

	/**
	 * Single-bit masks for bits 0 to 15, so bits[n] == 1 << n.
	 */
	private static final int[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
	private transient Paint overlayPaint;
	private final static int[] shiftPatterns = {0, 0, 1, 1, 2, 2, 1, 1};
	/**
	 * Thirty-two steps that alternate frames 2 and 3 after a short lead-in and end on frame 1.
	 */
	private final static int[] shrinkIndexes = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 3, 2, 1};


	private static final int[] DIRECTIONS = {0, 1, 2, 3};
	private static final int[] DIRECTION_ORDER = {0, 1, 2, 3};
	private static final int[] DIRECTION_CYCLE = {0, 1, 2, 3};
	private static final int[] DIRECTION_INDICES = {0, 1, 2, 3};
	private static final int[] DIRECTION_SEQUENCE = {0, 1, 2, 3};
	private static final int[] STEP_PATTERN = {1, 1, 2, 2, 1, 1, 0, 0};

	private static final boolean[]solidTileFlags =
	{
		true, true, false, false, true, true, true, true, 
		false, true, true, true, true, true, true, true,
		true, false, true, true, true, true, true, true,
		true, true, false, false, false, false, true, true,
		true, true, true, true, true, false, false, false,
		false, true, true, true, false, true
	};

	private static final int
		INVENTORY_INDEX_NONE    = -1, // no item selected
		INVENTORY_INDEX_KICK    = 0, // rockford kicks if available
		INVENTORY_INDEX_BOMB    = 1, // rockford places bomb
		INVENTORY_INDEX_PUSH    = 2, // rockford pushes or grabs
		INVENTORY_INDEX_HAMMER  = 3, // rockford hammers
		INVENTORY_INDEX_ROTATION = 4, // rockford rotates cave
		INVENTORY_INDEX_SUICIDE = 5; // self destruct countdown


	private static final int[] FOUR_FRAME_ANIMATION_1 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_2 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_3 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_4 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_5 = {0, 1, 2, 3};
	private static final int[] EIGHT_FRAME_ANIMATION = {0, 1, 2, 3, 4, 5, 6, 7};
	private static final int[] BOUNCE_OFFSETS = {0, -5, -10, -12, -15, -12, -10, -5};
	private static final int[] FOUR_FRAME_ANIMATION_6 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_7 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_8 = {0, 1, 2, 3};
	private static final int[] FOUR_FRAME_ANIMATION_9 = {0, 1, 2, 3};
	// Rockford idle animations
	private static final int[] COMMON_IDLE_ANIMATION = {1, 1, 2, 2, 1, 1, 0, 0};
	/**
	 * Has 32 entries: 0 and 1, then fourteen 2,3 pairs, then 2,1. updateIdleAnimation picks it
	 * only when retroGfx is false.
	 */
	private static final int[] LOOPING_IDLE_ANIMATION = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1};
	private static final int[] RARE_IDLE_ANIMATION = {0, 0, 1, 1, 2, 2, 1, 1};
	private static final boolean[] OBJECT_FLAGS = {true, true, false, false, true, true, true, true, false, true, true,
			true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, false, false,
			false, false, true, true, true, true, true, true, true, false, false, false, false, true, true, true, false,
			true};
	/**
	 * The 18-entry sequence ends on 42, which is the object code findRockford searches the grid
	 * for.
	 */
	private static final byte[] BIRTH_TILE_SEQUENCE = {17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 9, 10,
			11, 42};
	/**
	 * Rises 0..7 and falls back to 1 without repeating either end, so looping the 14 entries gives
	 * a smooth back-and-forth.
	 */
	private static final byte[] PING_PONG_FRAMES = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};

	/**
	 * Only stores references; retroGfx taken from cavePack.hasRetroGraphics() later picks between the
	 * huge-heart animation and bonusFlashCountdown in awardBonusLife, and picks the sound when the
	 * outbox opens.
	 */
	public Logic(Context context, ScreenController screenController, Resources resources, BitmapCache renderer, Display soundPlayer, ItemSource cavePack) {
		this.context = context;
		this.screenController = screenController;
		this.resources = resources;
		this.renderer = renderer;
		this.soundPlayer = soundPlayer;
		this.cavePack = cavePack;
		cavePackId = cavePack.getIdentifier();
		retroGfx = cavePack.hasRetroGraphics();
		caveTypes = cavePack.getCaveTypes();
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
	 * Sets the threshold to the next multiple of getBonusLifeScore above the score, for example a bonus life score of
	 * 500 and score 1234 give 500 + 2 * 500 = 1500, and score 1000 gives 1500 too. getBonusLifeScore
	 * must be non-zero because the score is divided by it.
	 */
	private void scheduleNextBonusLife() {
		int bonusLifeScore = cavePack.getBonusLifeScore();
		nextBonusLifeAt = bonusLifeScore + (score / bonusLifeScore) * bonusLifeScore;
	}

	/**
	 * Grants at most one reward per call: even when the score has jumped past several thresholds,
	 * rescheduling moves the threshold above the new score.
	 */
	private void awardBonusLife() {
		if (score >= nextBonusLifeAt) {
			// Lives are capped at nine; past that the reward becomes getBonusLifeScore extra points
			// instead.
			if (numLives < 9) {
				++numLives;
				heartBlinkingCount = 24;
			} else {
				score += cavePack.getBonusLifeScore();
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
				Rect header = metrics.getHeartRect();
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
				// In retro mode only bonusFlashCountdown is set, with no huge-heart animation or
				// sound.
				bonusFlashCountdown = 64;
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
			// random amoebaVariations value.
			caveFlags[dest] = (short) withRotation(caveFlags[amoeba], amoebaVariations[random.nextInt(amoebaVariations.length)]);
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
		// The start point is the screen centre, pushed down by two thirds of the small text size.
		int startX = getScreenWidth() / 2;
		int startY = (getScreenHeight() / 2) + (int) (2f * paint.getTextSize() / 3f);
		double startSize = paint.getTextSize();
		int charHalfWidth = (int) renderer.getSmallPaint().getTextSize() / 2;
		Point targetPoint = renderer.getMetrics().getScorePoint();
		// Takes the first free slot; if all 16 are busy, no flying score is shown for this
		// diamond.
		for (int i = 0; i < 16; ++i) {
			if (flyingScoreValue[i] == null) {
				flyingScoreValue[i] = String.valueOf(points);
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

	/*
	 * Logic keeps a cave as two parallel 40-column grids, caveObjects holding each cell's kind and
	 * caveFlags its direction and variation bits, and drives generation, explosions, the inventory and
	 * drawing from that shared state. generateRows fills cells from a seeded 8-bit generator and
	 * passes each through setCaveCell, explodeObjectAt turns cells into explosions and updates
	 * statistics, and dumpAndTrimCave logs the grid and shrinks its size. The draw methods read the
	 * same grids plus frameCount and logicFrameCount to pick animation frames from vertical strips
	 * supplied by renderer. The inventory methods coordinate the rotation timer, the opening and
	 * closing flags and the selected index with the sound player.
	 */
	/**
	 * Logs each row as two-digit hex values, then shrinks caveWidth and caveHeight to the furthest
	 * extents reported for the interior rows and columns.
	 */
	private void dumpAndTrimCave()
	{
		Log.d( "BDTC", "dumping cave " + caveNum );

		final StringBuilder sb = new StringBuilder();
		for ( int r = 0; r < caveHeight; ++r )
		{
			sb.setLength( 0 );
			sb.append( "row " );
			if ( r < 0x10 )
			{
				sb.append( '0' );
			}
			sb.append( Integer.toHexString( r ) );
			sb.append( ": " );
			for ( int c = 0; c < caveWidth; ++c )
			{
				final int i = r * 40 + c;
				int value = caveObjects[ i ];
				// Bytes are signed in Java, so a stored 0xff reads as -1; adding 256 brings it
				// back to 0 to 255 for printing.
				if ( value < 0 )
				{
					value += 256;
				}
				if ( value < 16 )
				{
					sb.append( '0' );
				}
				sb.append( Integer.toHexString( value ) );
			}
			Log.d( "BDTC", sb.toString() );
		}

		final int oldWidth = caveWidth;
		final int oldHeight = caveHeight;

		// Rows 0 and caveHeight - 1 are left at zero; after sorting, the last entry is the largest
		// row end, and one is added to turn it into a width, so a largest end of 25 gives a width
		// of 26.
		final int[] triming_widths = new int[ caveHeight ];
		for ( int r = 1; r < caveHeight - 1; ++r )
		{
			triming_widths[ r ] = findRowEnd( r );
		}
		Arrays.sort( triming_widths );
		caveWidth = triming_widths[ triming_widths.length - 1 ];
		++caveWidth;

		// Sized by the new caveWidth, so only columns inside the trimmed width are measured; the
		// largest stack top plus one becomes the height.
		final int[] triming_heigths = new int[ caveWidth ];
		for ( int c = 1; c < caveWidth - 1; ++c )
		{
			triming_heigths[ c ] = findStackTop( c );
		}
		Arrays.sort( triming_heigths );
		caveHeight = triming_heigths[ triming_heigths.length - 1 ] + 1;
		if ( oldWidth != caveWidth || oldHeight != caveHeight )
		{
			Log.d( "BDTC", "cave trimmed from " + oldWidth + "x" + oldHeight + " to " + caveWidth + "x" + caveHeight );
		}

		// With a height of 22 this gives 21 * 40 - 1 = 839, the last index of row 20, since row 21
		// starts at 840.
		maxOffset = ( caveHeight - 1 ) * 40 - 1;
	}


	/**
	 * Equal start and end times mean no rotation is in progress; the rotation code elsewhere must
	 * keep them equal when idle.
	 */
	private boolean isRotating()
	{
		return rotationStartTime != rotationEndTime;
	}


	/**
	 * Interpolates linearly between start and target angle by elapsed time, clamped to 0..1; with
	 * a 1000 ms rotation from 0 to 90, 250 ms in gives 22.5, and once the end time passes the
	 * target angle is held.
	 */
	private float currentRotationAngle()
	{
		float factor = 0;

		if ( isRotating() )
		{
			factor = (float) ( SystemClock.elapsedRealtime() - rotationStartTime ) / ( rotationEndTime - rotationStartTime );
			if ( factor < 0 )
			{
				factor = 0;
			}
			else if ( factor > 1 )
			{
				factor = 1;
			}
		}

		return rotationStartAngle + factor * ( rotationTargetAngle - rotationStartAngle );
	}


	/**
	 * True only when the inventory is fully closed and neither opening nor closing.
	 */
	private boolean isInventoryIdle()
	{
		return !isInventoryOpen() && !inventoryOpening && !inventoryClosing;
	}


	/**
	 * A rotation time of 1 counts as fully open only while no opening or closing animation is
	 * flagged, so closeInventory can set it to 1 with inventoryClosing set without it reading as
	 * open.
	 */
	private boolean isInventoryOpen()
	{
		return inventoryRotationTime >= 1 && !inventoryClosing && !inventoryOpening;
	}


	/**
	 * Starts the close animation from the fully open position, leaves explore mode, and
	 * resynchronizes frameCount with logicFrameCount so animations resume in step with the logic.
	 */
	private void closeInventory()
	{
		stopRockford();

		inventoryRotationTime = 1;
		inventoryClosing = true;
		exploreCaveModeRequested = false;
		exploreCaveMode = false;
		frameCount = logicFrameCount;

		for ( int i = 0; i < inventoryChanged.length; ++i )
		{
			inventoryChanged[ i ] = false;
		}

		Log.d( "BDTC", "closing inventory" );
	}


	private int getScreenWidth()
	{
		return renderer.getMetrics().getWidth();
	}


	/**
	 * Touching the selected slot clears the selection; touching a slot holding at least one item
	 * selects it, and slot 5 also arms selfDestructCountDown at 3; an empty slot only plays sound
	 * 28. touchedSquare must be 0 to 5 or the inventory lookup throws.
	 */
	private void selectInventoryItem( final int touchedSquare )
	{
		exploreModeLastScrollTimestamp = 0;

		if ( inventoryIndex == touchedSquare )
		{
			inventoryIndex = INVENTORY_INDEX_NONE;
			soundPlayer.playSound( 27 );
		}
		else if ( inventory[ touchedSquare ] > 0 )
		{
			if ( 5 == touchedSquare )
			{
				selfDestructCountDown = 3;
			}

			inventoryIndex = touchedSquare;
			soundPlayer.playSound( 27 );
		}
		else
		{
			soundPlayer.playSound( 28 );
		}

		// Cleared in every branch so a push or grab in progress does not carry over into the new
		// selection.
		playerPressedPushGrab = false;
		resetKeys( true );
	}


	/**
	 * Cells of kind 17 and 34 never change here; every other kind becomes kind 9 with fxFlag as
	 * its flags, plus 0x80 for kind 30 and 0x40 for kind 4, and its neighbours are marked dirty
	 * for the next logic pass.
	 */
	private void explodeObjectAt( final int pos, final int fxFlag )
	{
		int flag = fxFlag;
		final StatsManager stats = BDTC.statsManager;
		final byte kind = caveObjects[ pos ];

		if ( ( STEEL_WALL != kind ) && ( OUTBOX != kind ) )
		{
			// Amoeba and slime counts are recomputed later rather than adjusted here, because one
			// explosion can remove several cells.
			if ( AMOEBA == kind )
			{
				recountAmoeba = true;
			}
			else if ( SLIME == kind )
			{
				recountSlime = true;
			}
			else if ( BOMB == kind )
			{
				flag |= 0x80;

				stats.inc( "total.bombs.exploded" );
				stats.inc( "cave.bombs.exploded" );
			}
			else if ( BUTTERFLY == kind )
			{
				flag |= 0x40;
				stats.inc( "total.enemies.killed" );
				stats.inc( "cave.enemies.killed" );
				// Counts kills within the current logic iteration; kinds 4 and 13 both add one.
				++logicIterationKillCount;
			}
			else if ( FIREFLY == kind )
			{
				stats.inc( "total.enemies.killed" );
				stats.inc( "cave.enemies.killed" );
				++logicIterationKillCount;
			}
			else if ( ROCKFORD == kind )
			{
				stats.reset( "total.caves.since.life.lost" );
			}
			// Kind 9 is the first of the explosion kinds 9 to 12 that drawTile animates.
			caveObjects[ pos ] = EXPLODE;
			caveFlags[ pos ] = (short) ( flag );
			markNeighborsDirty( pos );
		}
	}


	/**
	 * Generates rows atRow up to but not including toRow; each cell first has its current value
	 * re-applied, then advances the seeds, picks a kind from the probability table and, if the
	 * cell is still unset, writes it.
	 */
	private void generateRows( final int fileVersion, final int atRow, final int toRow )
	{
		for ( int row = atRow; row < toRow; ++row )
		{
			for ( int col = 0; col < caveWidth; ++col )
			{
				final int pos = row * 40 + col;
				// Re-applies the stored kind unconditionally so preset cells get their per-cave
				// variation before the random fill is considered.
				setCaveCell( fileVersion, caveObjects[ pos ], pos, false );
				int pop = initialFill;

				// advanceRandomSeed must run once per cell before reading random_seed_1, so the
				// sequence depends on cell order; generating rows in a different order gives a
				// different cave.
				advanceRandomSeed();
				// advance the variation generator: 8-bit additions carrying into the next step
				final int t = ( variation_random_seed_1 << 7 ) & 0xff;
				final int u = ( variation_random_seed_2 & 0xff ) >> 1;
				int h = ( ( variation_random_seed_2 & 0xff ) + ( ( variation_random_seed_2 << 7 ) & 0xff ) );
				// A sum above 0xff sets bit 8, which is folded back in as a carry of one before
				// the result is truncated to a byte.
				h = ( h & 0xff ) + ( ( h & 0xff00 ) != 0 ? 1 : 0 ) + 0x13;
				variation_random_seed_2 = (byte) ( h & 0xff );
				h = ( ( variation_random_seed_1 & 0xff ) + t + ( ( h & 0xff00 ) != 0 ? 1 : 0 ) );
				variation_random_seed_1 = (byte) ( ( ( ( h & 0xff ) + u + ( ( h & 0xff00 ) != 0 ? 1 : 0 ) ) & 0xff ) );

				final int randomValue = ( random_seed_1 & 0xff );
				// Later entries override earlier ones: with randomValue = 10 and objProbability {20,
				// 5, 15, 0}, k = 0 and k = 2 match and objFill[2] wins, while if none match
				// initialFill is kept.
				for ( int k = 0; k < 4; ++k )
				{
					if ( randomValue < objProbability[ k ] )
					{
						pop = objFill[ k ];
					}
				}
				if ( -1 == caveObjects[ pos ] )
				{
					// Only unset cells get a variation, chosen as the variation seed modulo the
					// number of variations for that kind; kinds not listed keep their flags.
					if ( variationSeed > 0 )
					{
						int variations_number = 0;
						if ( pop == SPACE )
						{
							variations_number = 4;
						}
						else if ( DIRT == pop )
						{
							variations_number = 12;
						}
						else if ( AMOEBA == pop )
						{
							variations_number = 4;
						}
						else if ( BOULDER == pop )
						{
							variations_number = 4;
						}
						else if ( BRICK_WALL == pop )
						{
							variations_number = 8;
						}
						else if ( STEEL_WALL == pop )
						{
							variations_number = 4;
						}
						else if ( DIAMOND == pop )
						{
							variations_number = 4;
						}

						if ( variations_number > 0 )
						{
							final int flags = caveFlags[ pos ];
							caveFlags[ pos ] = (short) withRotation( flags, ( variation_random_seed_1 & 0xff ) % variations_number );
						}
					}

					// Unset border cells are forced to kind 17 with variation 0, whatever the
					// random pick was.
					if ( col == 0 || col == caveWidth - 1 || row == 0 || row == caveHeight - 1 )
					{
						pop = STEEL_WALL;
						final int flags = caveFlags[ pos ];
						caveFlags[ pos ] = (short) withRotation( flags, 0 );
					}
				}
				// Written only if the cell is still -1, so preset cells keep their kind.
				setCaveCell( fileVersion, pop, pos, true );

			}
		}
	}


	/**
	 * Writes pop and flags to the cell unless onlyIfUnset is set and the cell already holds a
	 * kind. The flags are carried over, except that for file versions below 5 some kinds get a fresh
	 * random variation from random.
	 */
	private void setCaveCell( final int fileVersion, int pop, final int pos, final boolean onlyIfUnset )
	{
		int flags = caveFlags[ pos ];
		//keep the old flags, usually a random variation set in generateRows

		if ( !onlyIfUnset || caveObjects[ pos ] == -1 )
		{
			if ( fileVersion < 5 )
			{
				// Values of 64 and above pack a creature: the low three bits become the flags and
				// bit 32 picks kind 13 instead of 4, so 0x62 becomes kind 13 with flags 2.
				if ( pop >= 64 )
				{
					flags = pop & 7;
					pop = ( ( pop & 32 ) == 0 ) ? BUTTERFLY : FIREFLY;
				}

				if ( BOULDER == pop )
				{
					flags = withRotation( flags, random.nextInt( 4 ) );
				}
				else if ( DIRT == pop )
				{
					flags = withRotation( flags, random.nextInt( 4 ) );
				}
				else if ( SPACE == pop )
				{
					flags = withRotation( flags, random.nextInt( 4 ) );
				}
				else if ( BRICK_WALL == pop )
				{
					flags = withRotation( flags, random.nextInt( 8 ) );
				}
				else if ( AMOEBA == pop )
				{
					flags = withRotation( flags, random.nextInt( 4 ) );
				}
				else if ( STEEL_WALL == pop )
				{
					flags = withRotation( flags, random.nextInt( 4 ) );
				}
			}
			caveObjects[ pos ] = (byte) ( pop );
			caveFlags[ pos ] = (short) ( flags );
		}
	}


	/**
	 * Sounds are dropped once Rockford is dead unless force is set.
	 */
	private void playSoundIfAlive( final int kind, final boolean force )
	{
		if ( rockfordAlive || force )
		{
			soundPlayer.playSound( kind );
		}
	}


	/**
	 * Each frame moves every live collected item by one fixed step and draws it faded by its
	 * horizontal distance to the inventory centre; the clip is reset to the whole canvas first
	 * because drawTile leaves a clip set.
	 */
	private void drawCollectedItems( final Canvas canvas )
	{
		canvas.clipRect( 0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE );

		final Rect invRect = renderer.getMetrics().getPanelRect();
		final int leftX = invRect.left;
		final int midX = ( ( invRect.right - invRect.left ) / 2 ) + leftX;
		final int midY = invRect.top + ( ( invRect.bottom - invRect.top ) / 2 );

		if ( collectedItemPaint == null )
		{
			collectedItemPaint = new Paint();
		}

		for ( int i = 0; i < collectedInventoryItemType.length; ++i )
		{
			final int collectedInventoryItemTypeEntry = collectedInventoryItemType[ i ];
			if ( collectedInventoryItemTypeEntry >= 0 )
			{
				final double startX = collectedInventoryItemX[ i ];
				final double startY = collectedInventoryItemY[ i ];
				final double finalX = startX + collectedInventoryItemStepX;
				final double finalY = startY + collectedInventoryItemStepY;
				// Reaching the inventory's vertical midpoint ends the flight and frees the slot
				// without drawing it.
				if ( finalY <= midY )
				{
					collectedInventoryItemType[ i ] = -1;
				}
				else
				{
					collectedInventoryItemX[ i ] = finalX;
					collectedInventoryItemY[ i ] = finalY;

					Bitmap bitmap = null;
					if ( 1 == collectedInventoryItemTypeEntry )
					{
						bitmap = renderer.getBombItem();
					}
					else if ( 3 == collectedInventoryItemTypeEntry )
					{
						bitmap = renderer.getHammerItem();
					}
					else if ( 4 == collectedInventoryItemTypeEntry )
					{
						bitmap = renderer.getRotationItem();
					}

					if ( bitmap == null )
					{
						Log.e( "BDTC", "unknown collected inventory item type: " + collectedInventoryItemTypeEntry );
					}
					else
					{
						double alpha;
						final double dist = Math.abs( midX - finalX );
						final double offset = midX / 4.0;
						// Fully opaque while more than a quarter of midX away from the centre;
						// with midX 400 and finalX 350, dist 50 over 100 gives alpha 0.5, drawn as
						// 127.
						alpha = Math.min( 1, dist / offset );

						collectedItemPaint.setAlpha( (int) ( alpha * 255 ) );
						// The bitmap is centred on the item position.
						canvas.drawBitmap( bitmap, (int) finalX - bitmap.getWidth() / 2, (int) finalY - bitmap.getHeight() / 2, collectedItemPaint );
					}
				}
			}
		}
	}


	/**
	 * Draws one cell by picking a bitmap strip and a frame index for item, then copying that
	 * frame, stacked vertically in the strip, into the cell at x, y. Kinds outside 0 to 45 are
	 * logged and skipped.
	 */
	private void drawTile( final Canvas canvas,
						   int item,
						   int x,
						   int y,
						   final boolean tick_minus_one_is_dirt,
						   final int flags,
						   final int gridX,
						   final int gridY )
	{
		Bitmap bitmap = null;
		int frame = 0;

		if ( item < 0 || item >= TOTAL_TILES )
		{
			Log.e( "BDTC", "drawTile called with index " + item );
			return;
		}

		int srcRectSizeX = renderer.getSpaceTileWidth();
		int srcRectSizeY = renderer.getDefaultTileWidth();
		int dstRectSizeX = scaledTileWidth;
		int dstRectSizeY = scaledTileHeight;

		// Bits 10 to 13 of flags hold the variation chosen at generation time.
		final int variation = flags >> 10 & 0xf;
		switch ( item )
		{
			case EXPLODE:
			case EXPLODE1:
			case EXPLODE2:
			case EXPLODE3:
			{
				bitmap = renderer.getExplosionTile( retroGfx );
				// Each explosion kind owns four consecutive frames, so kind 11 at frameCount 6
				// draws frame 2 * 4 + 2 = 10.
				frame = ( item - EXPLODE ) * 4 + ( frameCount & 0x3 );
			}
				break;

			case BUTTERFLY:
			case BUTTERFLY1:
			case BUTTERFLY2:
			case BUTTERFLY3:
			{
				bitmap = renderer.getButterflyTile( retroGfx );
				frame = frameCount & 0x7;
			}
				break;

			case FIREFLY:
			case FIREFLY1:
			case FIREFLY2:
			case FIREFLY3:
			{
				bitmap = renderer.getFireflyTile( retroGfx );
				frame = frameCount & 0x7;
			}
				break;

			case OUTBOX:
			case OUTBOX1:
			case OUTBOX2:
			{
				bitmap = outboxActivated ? renderer.getOutboxOpenedTile( retroGfx ) : renderer.getOutboxClosedTile( retroGfx );
				// A closed outbox always shows frame 0; an opened one runs the ping-pong cycle.
				frame = outboxActivated ? pingPongFrames[ frameCount % pingPongFrames.length ] : 0;
			}
				break;

			case STEEL_WALL:
			{
				bitmap = renderer.getSteelWallTile( retroGfx );
				frame = variation & 0x03;
			}
				break;

			case BRICK_WALL:
			{
				bitmap = renderer.getBrickWallTile( retroGfx );
				frame = variation & 0x7;
			}
				break;

			case H_EXPANDING_WALL:
			case H_EXPANDING_WALL1:
			{
				bitmap = renderer.getExpandingWallHTile( retroGfx );
				frame = frameCount & 0x7;
			}
				break;

			case V_EXPANDING_WALL:
			case V_EXPANDING_WALL1:
			{
				bitmap = renderer.getExpandingWallVTile( retroGfx );
				frame = frameCount & 0x7;
			}
				break;

			case SPACE:
			case STEEL_SPACE:
			{
				// In retro mode empty cells are drawn only in a bonus cave, otherwise left blank;
				// since 0 and 41 are excluded below, no error is logged.
				if ( retroGfx && bonusFlashCountdown > 0 )
				{
					bitmap = renderer.getDashesTile();
					frame = frameCount & 0x7;
				}
				else if ( !retroGfx )
				{
					bitmap = renderer.getSpaceTile();
					frame = variation & 0x3;
				}
			}
				break;

			case SLIME:
			{
				bitmap = renderer.getSlimeTile( retroGfx );
				frame = frameCount & 0x7;
			}
				break;

			case DIRT:
			{

				// The disappearing strip is used only outside retro mode when
				// tick_minus_one_is_dirt is set, and not on the fourth logic frame of each group
				// of four.
				if ( retroGfx || !tick_minus_one_is_dirt || 3 == ( logicFrameCount & 0x3 ) )
				{
					bitmap = renderer.getDirtTile( retroGfx );
					frame = variation & 0xf;
				}
				else
				{
					bitmap = renderer.getDisappearingDirtTile();
					frame = logicFrameCount & 0x3;
				}

				// dirt is drawn larger than a cell, centred on it
				final int currentDirtSizeX = scaledDirtWidth;
				final int currentDirtSizeY = scaledDirtHeight;

				// With dirt 40 pixels and a tile 32 pixels wide, x moves left by 4 so the larger
				// tile stays centred.
				x -= ( currentDirtSizeX - dstRectSizeX ) / 2;
				y -= ( currentDirtSizeY - dstRectSizeY ) / 2;

				srcRectSizeX = renderer.getDirtTileWidth();
				srcRectSizeY = renderer.getDirtTileWidth();
				dstRectSizeY = currentDirtSizeY;
				dstRectSizeX = currentDirtSizeX;
			}
				break;

			case MAGIC_WALL:
			case MAGIC_WALL1:
			case MAGIC_WALL2:
			case MAGIC_WALL3:
			{
				bitmap = renderer.getMagicWallTile( retroGfx );
				frame = frameCount & 0x07;
			}
				break;

			case AMOEBA:
			case AMOEBA1:
			case AMOEBA2:
			case AMOEBA3:
			{
				frame = ( frameCount >> 2 ) & 0x07;
				if ( 1 == variation )
				{
					bitmap = renderer.getAmoebaTile1( retroGfx );
				}
				else if ( 2 == variation )
				{
					bitmap = renderer.getAmoebaTile2( retroGfx );
				}
				else if ( 3 == variation )
				{
					bitmap = renderer.getAmoebaTile3( retroGfx );
				}
				else
				{
					bitmap = renderer.getAmoebaTile( retroGfx );
				}
			}
				break;

			case BOMB:
			{
				bitmap = renderer.getBombTile();
				frame = frameCount & 0x03;
			}
				break;

			case BOULDER:
			{
				bitmap = renderer.getBoulderTile( retroGfx );
				// Each boulder variation owns four frames; direction 2 steps back and direction 4
				// steps forward through them, and the mask wraps the result, so variation 1,
				// direction 2, frameCount 1 gives 4 - 2 = 2.
				frame = variation * 4;
				final int direction = flags & 0xf;
				if ( 2 == direction )
				{
					frame -= 3 - ( frameCount & 0x03 );
				}
				else if ( 4 == direction )
				{
					frame += 3 - ( frameCount & 0x03 );
				}

				frame = frame & 0xf;
			}
				break;

			case DIAMOND:
			case DIAMOND1:
			case DIAMOND2:
			case DIAMOND3:
			{
				bitmap = renderer.getDiamondTile( retroGfx );
				// Adding gridX and gridY * 7 puts neighbouring diamonds out of phase so they do not
				// sparkle together.
				frame = diamondSequence[ ( frameCount + gridX + ( gridY * 7 ) ) % diamondSequence.length ];
			}
				break;

			case ITEM_BOMB:
			{
				bitmap = renderer.getBombItem();
			}
				break;

			case ITEM_HAMMER:
			{
				bitmap = renderer.getHammerItem();
			}
				break;

			case ITEM_ROTATION:
			{
				bitmap = renderer.getRotationItem();
			}
				break;

			default:
				break;
		}

		if ( bitmap != null )
		{
			// The clip is replaced, not intersected, so every draw sets its own cell bounds and
			// later drawing must reset it.
			canvas.clipRect( x, y, x + dstRectSizeX, y + dstRectSizeY, Region.Op.REPLACE );

			// Frame 3 with a source height of 16 copies source rows 48 to 64.
			canvas.drawBitmap( bitmap, new Rect( 0, frame * srcRectSizeY, srcRectSizeX, frame * srcRectSizeY + srcRectSizeY ), new Rect(
					x, y, x + dstRectSizeX, y + dstRectSizeY ), null );
		}
		else if ( item != SPACE && item != STEEL_SPACE && item != NOTHING )
		{
			Log.e( "BDTC", "no bitmap for tile: " + item );
		}
	}


	/**
	 * Frame count is bitmap height divided by width, so frames must be square; the frame advances
	 * every four frameCount ticks, so a 16 by 128 strip at frameCount 37 shows frame 9 % 8 = 1.
	 */
	private void drawAnimatedBitmap( final Canvas canvas, final Bitmap bitmap, final int x, final int y )
	{
		final int srcRectSizeX = renderer.getSpaceTileWidth();
		final int srcRectSizeY = renderer.getDefaultTileWidth();
		final int dstRectSizeX = scaledTileWidth;
		final int dstRectSizeY = scaledTileHeight;

		final int height = bitmap.getHeight();
		final int width = bitmap.getWidth();
		final int animationFrames = height / width;

		int frame = frameCount >> 2;
		frame = frame % animationFrames;

		canvas.clipRect( x, y, x + dstRectSizeX, y + dstRectSizeY, Region.Op.REPLACE );

		canvas.drawBitmap( bitmap, new Rect( 0, frame * srcRectSizeY, srcRectSizeX, frame * srcRectSizeY + srcRectSizeY ), new Rect(
				x, y, x + dstRectSizeX, y + dstRectSizeY ), null );
	}


	/**
	 * Rockford frames use their own source size and scaled target size, separate from the tile
	 * sizes used by drawTile.
	 */
	private void drawRockfordFrame( final Canvas canvas,
									final Bitmap bitmap,
									final int frame,
									final int x,
									final int y )
	{
		final int srcRectSizeX = renderer.getRockfordStaticWidth();
		final int srcRectSizeY = renderer.getRockfordStaticHeight();

		canvas.clipRect( x, y, x + scaledRockfordWidth, y + scaledRockfordHeight, Region.Op.REPLACE );

		canvas.drawBitmap( bitmap, new Rect( 0, frame * srcRectSizeY, srcRectSizeX, frame * srcRectSizeY + srcRectSizeY ), new Rect(
				x, y, x + scaledRockfordWidth, y + scaledRockfordHeight ), null );
	}


	/**
	 * Centres one or two lines vertically around centerY and horizontally on the canvas; null
	 * lines are skipped. The height starts at one extra font height, so with font height 20, both
	 * lines and centerY 300, line1's baseline is at 280 and line2's at 300.
	 */
	private void drawTwoLineText( final Canvas canvas, final String line1, final String line2, final int centerY )
	{
		final TextPaint textPaint = renderer.getCenterPaint();
		final int fontHeight = renderer.getTextHeight();

		int textHeight = fontHeight;
		if ( line1 != null )
		{
			textHeight += fontHeight;
		}
		if ( line2 != null )
		{
			textHeight += fontHeight;
		}

		int textPosY = centerY - textHeight / 2;
		if ( line1 != null )
		{
			textPosY += fontHeight / 2;
			canvas.drawText( line1, canvas.getWidth() / 2, textPosY, textPaint );
		}
		if ( line2 != null )
		{
			canvas.drawText( line2, canvas.getWidth() / 2, textPosY + fontHeight, textPaint );
		}
	}

	/*
	 * Draws one frame of the cave onto an Android Canvas from the state held in this class's fields: a
	 * grid of tile codes and per-cell flags with a fixed row stride of 40, camera offsets, Rockford's
	 * cell, direction and animation table, and several frame counters. renderScene paints in a fixed
	 * order: it clears the canvas and draws an optional tiled photo, then an optional background under
	 * flagged tiles, the tile grid with sub-pixel movement offsets, deferred overlay tiles, Rockford,
	 * and finally an unscaled half-tile mask. Rockford's sprite sheet is chosen by comparing the
	 * current animation array by reference against the static frame tables. Transient fields come back
	 * null or zero after deserialization, so the renderer, cave pack, screen controller and paints must be set
	 * again before drawing.
	 */
	/**
	 * Renders the whole scene. showRockford controls whether the player sprite is drawn. A
	 * non-negative replacementTile is drawn in place of frames 42 and 45; a negative value keeps
	 * those frames.
	 */
	private void renderScene(Canvas canvas, boolean showRockford, int replacementTile) {
		long now = SystemClock.elapsedRealtime();

		int screenResX = scaledScreenWidth;
		int screenResY = scaledScreenHeight;
		// Later draws replace the clip with their own cell rectangle, so the clip is reset to the
		// full canvas first; without this, the previous frame's last clip would restrict the
		// clear.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);


		// Retro mode never uses the photo. Without a photo, a solid colour clears the canvas
		// instead.
		Bitmap bitmapPhoto = retroGfx ? null : renderer.getOutOfCaveBitmap();
		if (bitmapPhoto == null) {
			canvas.drawColor(retroGfx ? 0xff000000 : 0xff002030);
		}
		boolean hasBeenRotatedThisFrame = isRotating();
		// Sliding of moving tiles is suppressed while a hint shows, while rotating, and on every
		// fourth logic frame (logicFrameCount & 3 == 3), where the offset would be zero anyway.
		boolean showTileWorldAnim = !hasHint() && !hasBeenRotatedThisFrame && 3 != (logicFrameCount & 3);
		int xStart;
		int gridStartX;
		// Example with a 32-pixel tile: cameraX = 70 gives gridStartX 2 and xStart -6; cameraX =
		// -16 gives gridStartX 0 and xStart 16.
		if (cameraX < 0) {
			xStart = -cameraX;
			gridStartX = 0;
		} else {
			xStart = -(cameraX % scaledTileWidth);
			gridStartX = cameraX / scaledTileWidth;
		}
		int yStart;
		int gridStartY;
		if (cameraY < 0) {
			yStart = -cameraY;
			gridStartY = 0;
		} else {
			yStart = -(cameraY % scaledTileHeight);
			gridStartY = cameraY / scaledTileHeight;
		}
		// During rotation the whole cave may come into view, so drawing restarts at cell 0.
		// Example: gridStartX 2 and xStart -6 become gridStartX 0 and xStart -70, which is
		// -cameraX.
		if (hasBeenRotatedThisFrame) {
			for (; gridStartX > 0; --gridStartX) {
				xStart -= scaledTileWidth;
			}
			for (; gridStartY > 0; --gridStartY) {
				yStart -= scaledTileHeight;
			}
			screenController.resetFpsSamples();
		}

		// apply zoom if enabled
		canvas.save();
		Options opt = Options.getInstance();
		// The zoom scale applies to the photo, tiles, Rockford and hint until the outer restore;
		// the mask drawn afterwards is not scaled.
		if (opt.isZoomEnabled()) {
			float scale = (float) getZoomFactor();
			canvas.scale(scale, scale);
		}


		// The photo scrolls at half the camera speed and is wrapped to start at or left of 0.
		// Example: cameraX -100 and width 64 give 50, then 50 % 64 = 50, then -14.
		if (bitmapPhoto != null) {
			int photoStartX = (-cameraX) / 2;
			int photoStartY = (-cameraY) / 2;

			photoStartX %= bitmapPhoto.getWidth();
			while (photoStartX > 0) { // guarantee everything starts off-screen
				photoStartX -= bitmapPhoto.getWidth();
			}
			photoStartY %= bitmapPhoto.getHeight();
			while (photoStartY > 0) {
				photoStartY -= bitmapPhoto.getHeight();
			}
			// Tiles the photo in rows and columns until it covers the scaled screen size.
			while (photoStartY < scaledScreenHeight) {
				int startX = photoStartX;
				while (startX < scaledScreenWidth) {
					canvas.drawBitmap(bitmapPhoto, startX, photoStartY, null);
					startX += bitmapPhoto.getWidth();
				}
				photoStartY += bitmapPhoto.getHeight();
			}
		}
		// sentinel colour: draw background tiles instead of a plain colour
		int bgColor = 0xffdddd99;


		int posX;
		int posY;
		int curGridX;
		int curGridY;
		// Local copies shadow the fields for the rest of the method.
		int cameraX = this.cameraX;
		int cameraY = this.cameraY;

		// In retro bonus caves, tile 0 is still drawn behind flagged tiles.
		boolean bonusFlash = retroGfx && bonusFlashCountdown > 0;

		// The rotation is nested inside the zoom save, and frames 42 and 45 are replaced by frame
		// 0 while rotating.
		if (hasBeenRotatedThisFrame) {
			replacementTile = SPACE;
			canvas.save();
			canvas.rotate(currentRotationAngle(), scaledScreenWidth / 2, scaledScreenHeight / 2);
		}
		// background behind the tiles that need one
		if (backgroundCount != 0
				|| !retroGfx || bonusFlash) {
			// Fade level: shade = 64 * backgroundCount, capped at 255. Example: 1 gives grey 64, 4
			// gives 256, clamped to 255. A non-zero count replaces the sentinel, so flagged cells
			// are filled with a flat colour.
			if (backgroundCount != 0) {
				int shade = 64 * backgroundCount;
				if (shade > 255) {
					shade = 255;
				}
				bgColor = 0xff000000 | (shade << 16) | (shade << 8) | shade;
			}
			int bgStartX;
			int bgGridStartX;
			if (cameraX < 0) {
				bgStartX = -cameraX;
				bgGridStartX = 0;
			} else {
				bgStartX = -(cameraX % scaledTileWidth);
				bgGridStartX = cameraX / scaledTileWidth;
			}
			int bgStartY;
			int bgGridStartY;
			if (cameraY < 0) {
				bgStartY = -cameraY;
				bgGridStartY = 0;
			} else {
				bgStartY = -(cameraY % scaledTileHeight);
				bgGridStartY = cameraY / scaledTileHeight;
			}

			boolean rotating = isRotating();
			if (rotating) {
				for (; bgGridStartX > 0; --bgGridStartX) {
					bgStartX -= scaledTileWidth;
				}
				for (; bgGridStartY > 0; --bgGridStartY) {
					bgStartY -= scaledTileHeight;
				}
			}
			// While rotating, only the cave size stops the loops; otherwise drawing stops at the
			// screen edge.
			int xLimit = rotating ? Integer.MAX_VALUE : screenResX;
			int yLimit = rotating ? Integer.MAX_VALUE : screenResY;
			for (posY = bgStartY, curGridY = bgGridStartY; posY < yLimit && curGridY < caveHeight; curGridY++, posY += scaledTileHeight) {
				// Row-major index into the 40-stride grid for the first visible cell of this row.
				int offsetVal = (curGridY * 40) + bgGridStartX;
				for (posX = bgStartX, curGridX = bgGridStartX; posX < xLimit && curGridX < caveWidth; curGridX++, posX += scaledTileWidth) {
					// The post-increment happens before the range check, so the continue still
					// advances to the next cell; flags for this cell are therefore read at
					// offsetVal - 1.
					int tile = caveObjects[offsetVal++];
					if (tile < 0 || tile >= TOTAL_TILES) {
						Log.w("BDTC", "found invalid tile: " + tile);
						continue;
					}
					if(TILE_NEEDS_BACKGROUND[tile]) {
						// The sentinel still being in place means backgroundCount is 0, so tile 0
						// is drawn instead of a flat colour.
						if (bgColor != 0xffdddd99) {
							canvas.clipRect(posX, posY, posX + scaledTileWidth, posY + scaledTileHeight, Region.Op.REPLACE);
							canvas.drawColor(bgColor);
						} else if (!retroGfx || bonusFlash) {
							drawTile(canvas, SPACE, posX, posY, false, caveFlags[offsetVal - 1], curGridX, curGridY);
						}
					}
				}
			}
		}

		// Filled fresh each call with items drawn after the whole grid, so they sit on top of
		// neighbouring tiles.
		ArrayList<TileDrawItem> delayedDraw = new ArrayList<TileDrawItem>();
		// Cells holding 26 take this frame, which is 26 when the magic wall is active and 2
		// otherwise.
		magicWallTile = magicWallActive ? MAGIC_WALL : BRICK_WALL;


		// When shownOutbox is true, cells whose frame is 34 draw this bitmap instead of a normal
		// tile.
		Bitmap crystal = outboxActivated ? cavePack.getOutboxOpenedTile(caveNum - 1, renderer) : cavePack.getOutboxClosedTile(caveNum - 1, renderer);
		boolean shownOutbox = (crystal != renderer.getOutboxClosedTile(retroGfx)) && (crystal != renderer.getOutboxOpenedTile(retroGfx));

		int xLimit = hasBeenRotatedThisFrame ? Integer.MAX_VALUE : screenResX;
		int yLimit = hasBeenRotatedThisFrame ? Integer.MAX_VALUE : screenResY;
		// Main pass; offsetVal is incremented while reading flags, so offsetVal - 1 is the current
		// cell inside this loop.
		for (posY = yStart, curGridY = gridStartY; posY < yLimit && curGridY < caveHeight; curGridY++, posY += scaledTileHeight) {
			int offsetVal = (curGridY * 40) + gridStartX;
			for (posX = xStart, curGridX = gridStartX; posX < xLimit && curGridX < caveWidth; curGridX++, posX += scaledTileWidth) {
				int tile = caveObjects[offsetVal];
				short cellFlags = caveFlags[offsetVal++];
				// Tile 8 is only queued here; it is drawn after the grid pass.
				if (DIRT == tile) {
					delayedDraw.add(new TileDrawItem(tile, cellFlags, posX, posY, curGridX, curGridY));
				} else if (tile == SPACE) {
					if (!retroGfx) {
						// After the allowed time has passed, each empty cell has a 1 in 256 chance
						// of starting the effect. Starting one pushes the allowed time 2000 ms
						// ahead, so at most one effect starts per frame.
						if (now > nextSpaceAbstractShitAllowedTime) {
							byte tileBelow = 0;
							// Reads the cell 40 entries back, which is the same column one row up,
							// and only when that index is positive.
							if (offsetVal - 1 - 40 > 0) {
								tileBelow = caveObjects[offsetVal - 1 - 40];
							}
							if ((tileBelow != 0) && (random.nextInt(256) == 0)) {
								spaceAbstractShitX = curGridX;
								spaceAbstractShitY = curGridY;
								spaceAbstractShitFrameIndex = 0;
								nextSpaceAbstractShitAllowedTime = now + 2000;
							}
						}
						if (curGridX == spaceAbstractShitX && curGridY == spaceAbstractShitY) {

							int frameWidth = renderer.getSpaceTileWidth();
							// Frames are stacked vertically in the bitmap, and the default tile
							// width is used as the frame height.
							int frameHeight = renderer.getDefaultTileWidth();

							int boundsWidth = scaledTileWidth;
							int boundsHeight = scaledTileHeight;

							Bitmap abstractSpaceTile = renderer.getAbstractSpaceTile();

							canvas.clipRect(posX, posY, posX + boundsWidth, posY + boundsHeight, Region.Op.REPLACE);
							canvas.drawBitmap(abstractSpaceTile, new Rect(0, spaceAbstractShitFrameIndex * frameHeight, frameWidth, spaceAbstractShitFrameIndex * frameHeight + frameHeight), new Rect(posX, posY, posX + boundsWidth, posY + boundsHeight), null);
							spaceAbstractShitFrameIndex++;
							// The effect ends once the index reaches the bitmap height divided by
							// the default tile width; resetting the coordinates to -1 stops it
							// from matching any cell.
							if (spaceAbstractShitFrameIndex >= renderer.getAbstractSpaceTile().getHeight() / renderer.getDefaultTileWidth()) {
								spaceAbstractShitX = -1;
								spaceAbstractShitY = -1;
							}
						}
					}
				} else {
					// Moving tiles are drawn short of their new cell and slide into place; explore
					// mode draws them still.
					boolean animating = (cellFlags & 0x100) != 0 && !exploreCaveMode;
					// subPixelAnimFrame runs 3, 2, 1, 0 over four logic frames. Example: a
					// 32-pixel tile with direction 1 and (logicFrameCount & 3) = 1 gives 2, so the
					// tile is drawn 16 pixels below its cell.
					int subPixelAnimFrame = 3 - (logicFrameCount & 3);
					int subPixelOffsetX = 0;
					int subPixelOffsetY = 0;
					if (animating && showTileWorldAnim) {
						int orientation = cellFlags & 15;
						switch (orientation) {
							case 0:
								break;
							case 1:
								subPixelOffsetY = scaledTileHeight * subPixelAnimFrame / 4;
								break;
							case 2:
								subPixelOffsetX = -scaledTileWidth * subPixelAnimFrame / 4;
								break;
							case 3:
								subPixelOffsetY = -scaledTileHeight * subPixelAnimFrame / 4;
								break;
							case 4:
								subPixelOffsetX = scaledTileWidth * subPixelAnimFrame / 4;
								break;
							default:
								break;
						}
					}

					int currentFrameForItem;
					switch (tile) {
						case MAGIC_WALL:
							currentFrameForItem = magicWallTile;
							break;
						case ROCKFORD:
						case ROCKFORD_IMMORTAL:
							if (replacementTile >= 0) {
								currentFrameForItem = replacementTile;
							} else {
								currentFrameForItem = tile;
							}
							break;
						default:
							// Example: a tile with 4 animation frames at logicFrameCount 22 gives
							// animFrame 5, so the tile is drawn with frame tile + 1.
							int animFrame = (logicFrameCount >> 2); // one animation step every 4 logic frames
							int numAnimFrames = tableAnimationCount[tile];
							if (numAnimFrames > 0) {
								currentFrameForItem = tile + animFrame % numAnimFrames;
							} else {
								currentFrameForItem = tile;
							}
							break;
					}

					// Frames 42 and 45 are never drawn here; they can only add the deferred
					// overlay.
					if (ROCKFORD == currentFrameForItem || ROCKFORD_IMMORTAL == currentFrameForItem) {
						if (ROCKFORD == currentFrameForItem && rockfordMovingOnDirt && 3 != (logicFrameCount & 3)) {
							delayedDraw.add(new TileDrawItem(DIRT, cellFlags, posX, posY, true, curGridX, curGridY));
						}
					} else if (currentFrameForItem == OUTBOX && shownOutbox) {
						if (outboxActivated) {
							if (crystal == renderer.getCrystalWaving()) {
								// Eight wave frames, stepping every 4 frames. Example: frameCount
								// 45 gives 11 & 7 = 3, the fourth frame row.
								int nWaveFrame = ((frameCount >> 2) & 0x7);
								int x = posX + subPixelOffsetX;
								// Raised by the height difference so the taller image stands on
								// the tile's bottom edge.
								int y = posY + subPixelOffsetY - (scaledRockfordHeight - scaledTileHeight);
								int width = renderer.getRockfordStaticWidth();
								int height = renderer.getRockfordStaticHeight();

								canvas.clipRect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight, Region.Op.REPLACE);
								Rect src = new Rect(0, nWaveFrame * height, width, nWaveFrame * height + height);
								Rect dest = new Rect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight);
								canvas.drawBitmap(renderer.getCrystalWaving(), src, dest, null);
							} else {
								drawAnimatedBitmap(canvas, crystal, posX + subPixelOffsetX, posY + subPixelOffsetY);
							}
						} else {
							if (crystal == renderer.getCrystalStatic()) {
								int x = posX + subPixelOffsetX;
								int y = posY + subPixelOffsetY - (scaledRockfordHeight - scaledTileHeight);
								int width = renderer.getRockfordStaticWidth();
								int height = renderer.getRockfordStaticHeight();

								canvas.clipRect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight, Region.Op.REPLACE);
								Rect src = new Rect(0, 0, width, height);
								Rect dest = new Rect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight);
								canvas.drawBitmap(renderer.getCrystalStatic(), src, dest, null);
							} else {
								drawAnimatedBitmap(canvas, crystal, posX + subPixelOffsetX, posY + subPixelOffsetY);
							}
						}
					} else {
						drawTile(canvas, currentFrameForItem, posX + subPixelOffsetX, posY + subPixelOffsetY, false, cellFlags, curGridX, curGridY);
					}


				}
			}
		}
		// Deferred items are drawn in queue order, after every tile and before Rockford.
		for(TileDrawItem d: delayedDraw) {
			drawTile(canvas, d.getTile(), d.getX(), d.getY(), d.isOverlay(), d.getFlags(), d.getGridX(), d.getGridY());
		}


		if (showRockford) {
			// Screen position from Rockford's cell, raised like the outbox image so his feet meet
			// the tile bottom.
			int rockfordPosX = -cameraX + rockfordX * scaledTileWidth;
			int rockfordPosY = -cameraY + rockfordY * scaledTileHeight - (scaledRockfordHeight - scaledTileHeight);

			// move rockford in it's move direction
			if (rockfordMoving) {
				int subPixelAnimFrame = 3 - (logicFrameCount & 3);
				// While a hint shows, the offset is zero, so Rockford is drawn fully in his
				// destination cell.
				if (hasHint()) {
					subPixelAnimFrame = 0;
				}
				int subPixelOffsetX = 0;
				int subPixelOffsetY = 0;

				switch (rockfordDir) {
					case 0: // none/still
						break;
					case 1: // up
						subPixelOffsetY = scaledTileHeight * subPixelAnimFrame / 4;
						break;
					case 2: // right
						subPixelOffsetX = -scaledTileWidth * subPixelAnimFrame / 4;
						break;
					case 3: // down
						subPixelOffsetY = -scaledTileHeight * subPixelAnimFrame / 4;
						break;
					case 4: // left
						subPixelOffsetX = scaledTileWidth * subPixelAnimFrame / 4;
						break;
					default:
						break;
				}

				rockfordPosX += subPixelOffsetX;
				rockfordPosY += subPixelOffsetY;
			}

			// The completed animation replaces the current table once; it has 8 entries, matching
			// bounceOffsets.
			if (caveCompleted) {
				if (jumpingFrames != rockfordAnimation) {
					setRockfordAnimation(jumpingFrames);
				}
				// jump with arms and legs spread if we've completed the cave
				Bitmap spreadImg = retroGfx ? facingLeft ? renderer.getRockfordWalkingLeft(retroGfx) : renderer.getRockfordWalkingRight(retroGfx) : renderer.getRockfordJumping();
				// Retro mode takes frameCount & 3; otherwise animationIndex, which must stay below
				// 8 to index bounceOffsets.
				int nAnimFrame = retroGfx ? (frameCount) & 0x03 : animationIndex;
				if (!retroGfx) {
					rockfordPosY += bounceOffsets[nAnimFrame];
				}

				drawRockfordFrame(canvas, spreadImg, nAnimFrame, rockfordPosX, rockfordPosY);
			} else if (rockfordAlive) {


				// With no animation table set, the static sprite is drawn at frame 0.
				if (rockfordAnimation == null) {
					drawRockfordFrame(canvas, renderer.getRockfordStatic(retroGfx), 0, rockfordPosX, rockfordPosY);
				} else {
					Bitmap img = null;
					// Many tables have identical contents, so only reference identity tells them
					// apart.
					if (COMMON_IDLE_ANIMATION == rockfordAnimation) {
						img = renderer.getRockfordBlinking(retroGfx);
					} else if (hammeringDownFrames == rockfordAnimation) {
						img = renderer.getRockfordHammeringDown();
					} else if (hammeringLeftFrames == rockfordAnimation) {
						img = renderer.getRockfordHammeringLeft();
					} else if (hammeringRightFrames == rockfordAnimation) {
						img = renderer.getRockfordHammeringRight();
					} else if (hammeringUpFrames == rockfordAnimation) {
						img = renderer.getRockfordHammeringUp();
					} else if (kickingLeftFrames == rockfordAnimation) {
						img = renderer.getRockfordKickingLeft();
					} else if (kickingRightFrames == rockfordAnimation) {
						img = renderer.getRockfordKickingRight();
					} else if (walkingDownFrames == rockfordAnimation) {
						if (retroGfx) {
							img = facingLeft ? renderer.getRockfordWalkingLeft(retroGfx) : renderer.getRockfordWalkingRight(retroGfx);
						} else {
							img = renderer.getRockfordWalkingDown();
						}
					} else if (walkingLeftFrames == rockfordAnimation) {
						img = renderer.getRockfordWalkingLeft(retroGfx);
					} else if (walkingRightFrames == rockfordAnimation) {
						img = renderer.getRockfordWalkingRight(retroGfx);
					} else if (walkingUpFrames == rockfordAnimation) {
						if (retroGfx) {
							img = facingLeft ? renderer.getRockfordWalkingLeft(retroGfx) : renderer.getRockfordWalkingRight(retroGfx);
						} else {
							img = renderer.getRockfordWalkingUp();
						}
					} else if (pushingLeftFrames == rockfordAnimation) {
						img = renderer.getRockfordPushingLeft(retroGfx);
					} else if (pushingRightFrames == rockfordAnimation) {
						img = renderer.getRockfordPushingRight(retroGfx);
					} else if (LOOPING_IDLE_ANIMATION == rockfordAnimation) {
						img = renderer.getRockfordScratching();
					} else if (RARE_IDLE_ANIMATION == rockfordAnimation) {
						img = renderer.getRockfordTapping(retroGfx);
					} else if (WAITING_IDLE_ANIMATION == rockfordAnimation) {
						img = renderer.getRockfordWaiting(retroGfx);
					} else if (grabbingLeftFrames == rockfordAnimation) {
						img = renderer.getRockfordGrabbingLeft(retroGfx);
					} else if (grabbingRightFrames == rockfordAnimation) {
						img = renderer.getRockfordGrabbingRight(retroGfx);
					} else if (grabbingUpFrames == rockfordAnimation) {
						img = renderer.getRockfordGrabbingUp(retroGfx);
					} else if (grabbingDownFrames == rockfordAnimation) {
						img = renderer.getRockfordGrabbingDown(retroGfx);
					}
					// A table matching none of the comparisons falls back to the static sprite at
					// frame 0.
					if (img == null) {
						drawRockfordFrame(canvas, renderer.getRockfordStatic(retroGfx), 0, rockfordPosX, rockfordPosY);
					} else {
						// The table maps animationIndex to a frame row in the chosen sprite sheet.
						drawRockfordFrame(canvas, img, rockfordAnimation[animationIndex], rockfordPosX, rockfordPosY);
					}
				}
			}
		}
		// Restores in reverse order: first the rotation, then the hint is drawn under zoom only,
		// then the zoom is restored.
		if (hasBeenRotatedThisFrame) {
			canvas.restore();
		}
		if (hasHint()) {
			currentHint.draw(canvas, this, 0);
		}
		canvas.restore();
		// Drawn in unscaled screen coordinates, after the zoom has been restored.
		if (caveMasked || SubState.COVER.equals(subState)) {
			int tileWidth = renderer.getSpaceTileWidth();
			int tileHeight = renderer.getDefaultTileWidth();
			// The four mask frames are stacked vertically. Shifting the bitmap up by dy half-tiles
			// inside a half-tile clip selects one of them. Example: h 32 and dy 2 give a 32-pixel
			// shift.
			int dy = logicFrameCount & 3;
			int caveMaskedArrayWidth = this.caveMaskedArrayWidth;
			int caveMaskedArrayHeight = this.caveMaskedArrayHeight;

			int startX = 0;
			int startCaveX = 0;
			posY = 0;
			int curMaskGridY = 0;

			// Pixel bounds for the mask pass come from these two getters.
			int endCaveX = getScreenWidth();
			int endCaveY = getScreenHeight();
			while (posY < endCaveY) {
				posX = startX;
				int curMaskGridX = startCaveX;
				int maskBuffIndex = curMaskGridY * caveMaskedArrayWidth + curMaskGridX;
				while (posX < endCaveX) {
					boolean visible = caveMaskedArray[maskBuffIndex];
					// COVER inverts the flags, so hidden and shown cells swap.
					if(SubState.COVER.equals(subState)) {
						visible = !visible;
					}
					if (visible) {
						int w = renderer.getSpaceTileWidth();
						int h = renderer.getDefaultTileWidth();
						canvas.clipRect(posX, posY, posX + (w/2), posY + (h/2), Region.Op.REPLACE);
						canvas.drawBitmap(renderer.getTileMask(retroGfx), posX, posY - (dy * h / 2), null);
					}
					// advance half a tile to the next mask column
					posX += tileWidth / 2;
					++curMaskGridX;
					// When the column index wraps, the buffer index returns to the start of the
					// current mask row.
					if (curMaskGridX >= caveMaskedArrayWidth) {
						curMaskGridX = 0;
						maskBuffIndex = curMaskGridY * caveMaskedArrayWidth;
					} else {
						++maskBuffIndex;
					}
				}
				// advance half a tile to the next mask row
				posY += tileHeight / 2;
				++curMaskGridY;
				// The row index wraps as well, so the mask pattern tiles vertically.
				if (curMaskGridY >= caveMaskedArrayHeight) {
					curMaskGridY = 0;
				}
			}
		}

		// Counts render calls, not logic steps.
		++numFramesSinceDiamondCollected;
	}

	/*
	 * Advances a 40-column cave grid by one logic tick, moving falling objects, the two kinds of
	 * turning enemies, the expanding walls, the magic wall, the amoeba and the slime, and it handles
	 * explosions. Each cell has an object code in caveObjects and a bit field in caveFlags, and a
	 * per-cell dirty bit in dirtyTable picks which cells updateCave visits. Moves, explosions and
	 * growth mark the touched cells dirty, so inactive parts of the cave cost nothing until something
	 * next to them changes. The platform-bound collaborators are transient, so after deserialization
	 * they are null until they are set again.
	 */
	/**
	 * Runs one tick. updateStuff false skips the clock and magic-wall timing but still moves every
	 * dirty cell. Order matters: flags are cleared first, then the dirty cells are scanned in
	 * increasing index order, then the amoeba grows and the slime passes objects. Because of that
	 * order, an object moved to a higher index has to carry the 0x10 bit or it would be handled
	 * twice in one tick.
	 */
	private void updateCave(boolean updateStuff) {
		logicIterationKillCount = 0;

		if (caveCompleted) {
			// Object 45 is in the group that only clears its dirty bit, so the finished player
			// cell stays inert.
			caveObjects[rockfordY * 40 + rockfordX] = ROCKFORD_IMMORTAL;
		}

		if (updateStuff) {
			// Update time and magic wall.
			logicCount++;
			// (logicCount & 7) == 0 holds on counts 8, 16, 24 and so on, giving one game-time step
			// per eight ticks.
			if ((logicCount & 7) == 0) {
				gameTime++;
				// Clamped so that gameTime never exceeds caveTime, even when ticks continue after
				// time has run out.
				if (gameTime > caveTime) {
					gameTime = caveTime;
				}
				if (magicWallActive) {
					magicWallTime--;
					if (magicWallTime <= 0) {
						magicWallActive = false;
						playSoundEffect(16);
					}
				}
			}
		}

		// Reset the per-iteration processing flags.
		for (int i = 41, n = maxOffset; i < n; i++) {
			// Clearing 0x10 lets every cell be processed again this tick; 0x100 is cleared along
			// with it. The loop starts at 41, so cells 0 to 40 keep those bits.
			caveFlags[i] &= ~0x110;
		}
		// Cleared here and set again by explode, so afterwards it tells whether any explosion
		// happened during this tick.
		vibra = false;

		// Loop through the dirty bit table
		short dirtyValue = 0;
		// Starts at 32, which is a multiple of 16, so the first pass loads dirty word 2 before any
		// bit test; an unaligned start would test bits against a zero dirtyValue.
		for (int objectIndex = 32; objectIndex < maxOffset; objectIndex++) {
			// When moving to a new word, check if it is dirty before moving one-by-one
			if ((objectIndex & 0xF) == 0) {
				dirtyValue = dirtyTable[objectIndex >> 4];
				if (dirtyValue == 0) {
					// A clean word skips its 16 cells: objectIndex moves to the word's last cell,
					// and the loop's ++ lands on the first cell of the next word. For example, 48
					// becomes 63 and then 64.
					objectIndex += 15;
					continue;
				}
			}

			// If this position is not flagged as dirty to process, continue with next position
			if ((bitMasks[objectIndex & 0xF] & dirtyValue) == 0) {
				continue;
			}

			final short objFlags = caveFlags[objectIndex];
			// Already processed in this iteration.
			if ((objFlags & 0x10) != 0) {
				continue;
			}

			// Working copy with the processed bit set. Writes of caveFlags below either start from
			// it or OR in 0x10 again.
			int flags = objFlags | 0x10;
			final int dir = flags & 0xF;
			byte obj = caveObjects[objectIndex];

			switch (obj) {
				case SPACE:
				case BRICK_WALL:
				case DIRT:
				case STEEL_WALL:
				case AMOEBA:
				case MAGIC_WALL:
				case OUTBOX:
				case ROCKFORD:
				case NOTHING:
				case ROCKFORD_IMMORTAL:
					// These codes never act on their own, so their dirty bit is dropped until a
					// neighbour marks them again.
					clearDirty(objectIndex);
					break;

				case BOULDER:
				case DIAMOND:
					{
						// A set 0x200 bit overrides falling: direction 4 pushes the object one
						// cell left, and any other direction pushes it right.
						if ((flags & 0x200) != 0) {
							// Moving sidewards.
							int moveTo;
							if (4 == dir) {
								moveTo = objectIndex - 1;
							} else {
								moveTo = objectIndex + 1;
							}

							final byte objToThere = caveObjects[moveTo];

							if (objToThere != 0) {
								// Blocked: the sideways bit and the direction are dropped so that
								// next tick the object falls normally. Hitting 4, 13 or 30 blows
								// that cell up and counts a kick kill for 4 and 13.
								caveFlags[objectIndex] = (short) (flags & ~0x200 & ~0xF | 0x10);

								switch (objToThere) {
									case BUTTERFLY:
										explode(moveTo, 80);
										BDTC.statsManager.inc("total.enemies.killed.with.kick");
										logicIterationKillCount++;
										continue;

									case FIREFLY:
									case BOMB:
										explode(moveTo, 16);
										if (FIREFLY == objToThere) {
											BDTC.statsManager.inc("total.enemies.killed.with.kick");
											logicIterationKillCount++;
										}
										continue;

									default:
										continue;
								}
							}

							moveObject(objectIndex, moveTo);
							break;
						}

						// Free fall.
						final int posBelow = objectIndex + 40;
						final byte objBelow = caveObjects[posBelow];
						final short flagBelow = caveFlags[posBelow];

						// A resting object only starts to move if the cell below is empty or is a
						// resting round object (1, 18, 2 or 30) that it can roll off.
						if ((flags & 0x20) == 0) {
							if (objBelow != 0) {
								// Is there something round beneath that is not falling?
								if ((flagBelow & 0x20) == 0 &&
										(objBelow == BOULDER || objBelow == DIAMOND || objBelow == BRICK_WALL || objBelow == BOMB)) {
									// Can we roll sidewards?
									if (caveObjects[objectIndex - 1] == 0 && caveObjects[posBelow - 1] == 0) {
										// Rolling needs both the side cell and the cell diagonally
										// below it to be empty; the object tries left first and
										// only then right. It becomes falling so it keeps going
										// next tick.
										caveFlags[objectIndex] |= 0x20;
										moveObject(objectIndex, objectIndex - 1);
										break;
									}
									if (caveObjects[objectIndex + 1] == 0 && caveObjects[posBelow + 1] == 0) {
										caveFlags[objectIndex] |= 0x20;
										moveObject(objectIndex, objectIndex + 1);
										break;
									}

									// Cannot roll: it keeps its flags except the direction, and it
									// sleeps until a neighbour marks it dirty again.
									caveFlags[objectIndex] = (short) (flags & ~0xF);
									clearDirty(objectIndex);
									break;
								}

								// Any other object below stops it, keeping only the 0x3C00 group
								// and the processed bit.
								caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
								clearDirty(objectIndex);
								break;
							}

							// The cell below is empty: the object starts falling and the falling
							// branch below moves it down in this same tick.
							flags |= 0x20;
							caveFlags[objectIndex] = (short) flags;
						}

						if ((flags & 0x20) != 0) {
							if (objBelow == 0) {
								// Move down if we can.
								moveObject(objectIndex, posBelow);
								break;
							}

							// A falling object that lands on a resting 1, 18 or 2 tries to roll
							// off it, left first, and stops falling either way. Unlike the resting
							// case, 30 is not in this list, so landing on a bomb is handled by the
							// explosion switch further down.
							if ((flagBelow & 0x20) == 0 && (objBelow == BOULDER || objBelow == DIAMOND || objBelow == BRICK_WALL)) {
								// Rolling off round objects.
								if (caveObjects[objectIndex - 1] == 0 && caveObjects[posBelow - 1] == 0) {
									caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
									moveObject(objectIndex, objectIndex - 1);
								}
								else if (caveObjects[objectIndex + 1] == 0 && caveObjects[posBelow + 1] == 0) {
									caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
									moveObject(objectIndex, objectIndex + 1);
								}
								else {
									caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
									clearDirty(objectIndex);
								}

								// Object 1 uses sound 20 and object 18 uses sound 19, whether it
								// rolled or stopped.
								playSoundIfAlive(BOULDER == obj ? 20 : 19, false);
								break;
							}

							// The object passes through the wall and lands two rows down, which
							// skips the wall cell itself.
							if (objBelow == MAGIC_WALL) {
								// Magic wall.
								final int pos0 = posBelow + 40; // Two positions down.
								final byte obj0 = caveObjects[pos0];

								if (!magicWallActive) {
									// A wall that is inactive with no time left swallows the
									// object, which is replaced by an empty cell with only the
									// processed bit set.
									if (magicWallTime <= 0) {
										caveObjects[objectIndex] = 0;
										caveFlags[objectIndex] = 16;
										markNeighborsDirty(objectIndex);
										playSoundIfAlive(19, false);
										break;
									}
									// The first object to land on a wall that still has time left
									// starts the countdown.
									magicWallActive = true;
									playSoundIfAlive(16, false);
								}

								// Objects 1 and 18 swap codes on the way through, and turning a 1
								// into an 18 is counted as a diamond conversion. If the cell two
								// rows down is occupied, the object is swallowed by the next lines
								// instead.
								if (magicWallActive && obj0 == 0) {
									if (BOULDER == obj) {
										BDTC.statsManager.inc("total.diamonds.converted");
										obj = DIAMOND;
									}
									else if (DIAMOND == obj) {
										obj = BOULDER;
									}
									setObject(objectIndex, obj);
									moveObject(objectIndex, pos0);
									break;
								}

								// Swallowed by the wall.
								caveObjects[objectIndex] = 0;
								caveFlags[objectIndex] = 16;
								markNeighborsDirty(objectIndex);
								playSoundIfAlive(19, false);
								break;
							}

							// Make it stop falling when reached ground!
							caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
							clearDirty(objectIndex);

							// After landing: a 4 below explodes with flag 80. A 13 or 30 below
							// breaks out to the 16-flag explosion. Any other object only plays the
							// landing sound.
							switch (objBelow) {
								case BUTTERFLY:
									explode(posBelow, 80);
									continue;

								case FIREFLY:
								case BOMB:
									break;

								case ROCKFORD:
									// A 42 below is spared only when wasMoveDown and moveLeftRight
									// are both set. Then the object stays falling and dirty and
									// tries again next tick; otherwise it breaks out and explodes
									// the cell below.
									if (wasMoveDown && moveLeftRight) {
										caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x30);
										markDirty(objectIndex);
										continue;
									}
									break;

								default:
									playSoundIfAlive(BOULDER == obj ? 20 : 19, false);
									continue;
							}

							// Flag 16 is 0x10 without 0x40, so the explosion stages of this blast
							// end as empty cells.
							explode(posBelow, 16);
						}
					}
					break;

				case BUTTERFLY:
				case FIREFLY:
					{
						// The neighbours in direction order 1 to 4: up, left, right, down.
						final int[] neighbours = {
								caveObjects[objectIndex - 40], caveObjects[objectIndex - 1],
								caveObjects[objectIndex + 1], caveObjects[objectIndex + 40]
						};

						// Any adjacent 22 or 42 blows the enemy up. A 13 uses flag 16, which ends
						// in empty cells, and a 4 uses flag 80, which includes 0x40 and ends in
						// object 18.
						if (neighbours[0] == AMOEBA ||
								neighbours[1] == AMOEBA ||
								neighbours[2] == AMOEBA ||
								neighbours[3] == AMOEBA ||
								neighbours[0] == ROCKFORD ||
								neighbours[1] == ROCKFORD ||
								neighbours[2] == ROCKFORD ||
								neighbours[3] == ROCKFORD) {
							// Touching amoeba or player.
							if (FIREFLY == obj) {
								explode(objectIndex, 16);
							}
							else {
								explode(objectIndex, 80);
							}
							break;
						}

						// Try turning first.
						int angleDir;
						// A 13 first tries the next lower direction and a 4 the next higher one,
						// wrapping around within 1 to 4. For example, with dir 1 (up) a 4 tries 2
						// (+1, right) and a 13 tries 4 (-1, left).
						if (FIREFLY == obj) {
							angleDir = dir - 1;
							if (angleDir <= 0) {
								angleDir = 4;
							}
						}
						else {
							angleDir = dir + 1;
							if (angleDir > 4) {
								angleDir = 1;
							}
						}
						// The turned direction is stored before the move, so it travels with the
						// object.
						int angleTestPos = directionOffsets[angleDir] + objectIndex;

						if (isEmptyCell(angleTestPos)) {
							caveFlags[objectIndex] = (short) (angleDir | 0x10 | caveFlags[objectIndex] & 0x3C00);
							moveObject(objectIndex, angleTestPos);
							break;
						}

						// Then straight ahead.
						angleTestPos = directionOffsets[dir] + objectIndex;
						// If it cannot turn, it tries to continue in its current direction without
						// changing the stored direction bits.
						if (isEmptyCell(angleTestPos)) {
							moveObject(objectIndex, angleTestPos);
							break;
						}

						// Otherwise turn the other way and stay.
						if (FIREFLY == obj) {
							// When fully blocked, each kind turns the opposite way from its first
							// choice and stays put. For a 13, (dir & 3) + 1 maps 1, 2, 3, 4 to 2,
							// 3, 4, 1; a 4 goes down by one and wraps from 1 to 4.
							angleDir = (dir & 3) + 1;
						}
						else {
							angleDir = dir - 1;
							if (angleDir <= 0) {
								angleDir = 4;
							}
						}
						// Keeps the 0x3C00 group and sets the processed bit; the cell stays dirty,
						// so it tries again next tick.
						caveFlags[objectIndex] = (short) (angleDir | 0x10 | caveFlags[objectIndex] & 0x3C00);
					}
					break;

				case EXPLODE:
				case EXPLODE1:
				case EXPLODE2:
					// Explosion stages.
					if ((flags & 0x80) == 0) {
						// Without 0x80, each tick advances the stage code by one, 9 to 10 to 11 to
						// 12, with a case-12 cell resolving on the tick after.
						caveObjects[objectIndex]++;
						break;
					}
					// With 0x80 the stage cell sets off a new 3x3 blast, passing its flags on
					// without 0x80 and with the processed bit set, so the chain goes only one
					// step.
					explode(objectIndex, flags & ~0x80 | 0x10);
					break;

				case EXPLODE3:
					// The condition is true when 0x40 is set. For example, flag 80 (0x50) leaves
					// object 18, while flag 16 (0x10) leaves an empty cell; either way the
					// neighbours are woken.
					if (flags != (flags & ~0x40)) {
						setObject(objectIndex, DIAMOND);
					}
					else {
						caveObjects[objectIndex] = 0;
					}
					caveFlags[objectIndex] = 16;
					markNeighborsDirty(objectIndex);
					break;

				case BOMB:
					{
						// A bomb pushed sideways moves one cell per tick; if the target is
						// occupied, it explodes in place.
						if ((flags & 0x200) != 0) {
							// Moving sidewards.
							int moveTo;
							if (4 == dir) {
								moveTo = objectIndex - 1;
							} else {
								moveTo = objectIndex + 1;
							}
							// Unlike objects 1 and 18, the bomb blows up itself rather than the
							// cell it was pushed into.
							if (caveObjects[moveTo] != 0) {
								explode(objectIndex, 16);
								break;
							}
							moveObject(objectIndex, moveTo);
							break;
						}

						final int posBelow = objectIndex + 40;
						final byte objBelow = caveObjects[posBelow];
						final short flagBelow = caveFlags[posBelow];
						boolean falling = (flags & 0x20) != 0;

						// A resting bomb starts falling over an empty cell and rolls off resting
						// round objects just as objects 1 and 18 do; otherwise it drops its dirty
						// bit.
						if (!falling) {
							if (objBelow == 0) {
								caveFlags[objectIndex] = (short) (flags | 0x20);
								falling = true;
							}
							else if ((flagBelow & 0x20) == 0 &&
									(objBelow == BOULDER || objBelow == DIAMOND || objBelow == BRICK_WALL || objBelow == BOMB)) {
								if (caveObjects[objectIndex - 1] == 0 && caveObjects[posBelow - 1] == 0) {
									caveFlags[objectIndex] |= 0x20;
									moveObject(objectIndex, objectIndex - 1);
									break;
								}
								if (caveObjects[objectIndex + 1] == 0 && caveObjects[posBelow + 1] == 0) {
									caveFlags[objectIndex] |= 0x20;
									moveObject(objectIndex, objectIndex + 1);
									break;
								}
								clearDirty(objectIndex);
								break;
							}
						}

						if (falling) {
							// A falling bomb keeps falling into empty cells and explodes on any
							// landing, whatever is below.
							if (objBelow == 0) {
								moveObject(objectIndex, posBelow);
								break;
							}
							// Landed while falling.
							explode(objectIndex, 16);
						}
					}
					break;

				case ITEM_BOMB:
				case ITEM_HAMMER:
				case ITEM_ROTATION:
					{
						// Codes 31 to 33 only fall straight down: they never roll, and landing
						// just ends the fall.
						boolean falling = (flags & 0x20) != 0;
						final int posBelow = objectIndex + 40;
						final byte objBelow = caveObjects[posBelow];

						if (!falling) {
							if (objBelow == 0) {
								caveFlags[objectIndex] = (short) (flags | 0x20);
								falling = true;
							}
							else {
								clearDirty(objectIndex);
							}
						}

						if (falling) {
							if (objBelow == 0) {
								moveObject(objectIndex, posBelow);
								break;
							}
							// Landing clears the falling bit and the direction, keeping the 0x3C00
							// group and the processed bit.
							caveFlags[objectIndex] = (short) (caveFlags[objectIndex] & 0x3C00 | 0x10);
							clearDirty(objectIndex);
						}
					}
					break;

				case H_EXPANDING_WALL:
					// Horizontally expanding wall.
					if ((logicCount & 1) != 0) {
						// Grows only on odd ticks, so it spreads at most one cell per side every
						// second tick.
						final int leftPos = objectIndex - 1;
						final byte leftObj = caveObjects[leftPos];
						final int rightPos = objectIndex + 1;
						final byte rightObj = caveObjects[rightPos];
						// With wall code on both sides it has nothing left to fill and goes to
						// sleep.
						if (H_EXPANDING_WALL == leftObj && leftObj == rightObj) {
							clearDirty(objectIndex);
							break;
						}
						if (leftObj == 0) {
							setObject(leftPos, H_EXPANDING_WALL);
						}
						if (rightObj == 0) {
							setObject(rightPos, H_EXPANDING_WALL);
							// The right cell has a higher index and is still ahead in this scan,
							// so it is marked processed to keep it from growing again in the same
							// tick. The left cell has already been passed.
							caveFlags[rightPos] |= 0x10;
						}
					}
					break;

				case V_EXPANDING_WALL:
					// Vertically expanding wall.
					if ((logicCount & 1) != 0) {
						final int upPos = objectIndex - 40;
						final byte upObj = caveObjects[upPos];
						final int downPos = objectIndex + 40;
						final byte downObj = caveObjects[downPos];
						if (V_EXPANDING_WALL == upObj && upObj == downObj) {
							clearDirty(objectIndex);
							break;
						}
						if (upObj == 0) {
							setObject(upPos, V_EXPANDING_WALL);
						}
						if (downObj == 0) {
							setObject(downPos, V_EXPANDING_WALL);
							// Same reason as the right-hand growth: the cell below is 40 indexes
							// ahead in the scan.
							caveFlags[downPos] |= 0x10;
						}
					}
					break;

				case SLIME:
					// Code 43 never moves. Marking its neighbours every tick keeps them, and so
					// this cell, being revisited.
					markNeighborsDirty(objectIndex);
					break;

				default:
					break;
			}
		}

		// Amoeba growth.
		if (amoebaCount != 0) {
			// After an explosion touched an amoeba cell, the list is rebuilt. A rebuild that finds
			// none plays sound 15.
			if (recountAmoeba) {
				// Collect all amoebas for growing
				collectAmoebas();

				if (amoebaCount == 0) {
					playSoundEffect(15);
				}
			}

			// The amoeba will grow if it has room to grow
			boolean canAmoebsGrow = false;
			// Only an amoeba below maxAmoebas can grow at all. At or above the limit,
			// canAmoebsGrow stays false and the no-growth path turns it into object 1.
			if (amoebaCount < maxAmoebas) {
				OUTER:
				for (int i=0; i<amoebaCount; i++) {
					// The search continues from the round-robin cursor and stops at the first
					// amoeba with an empty (0) or code-8 neighbour.
					if (++lastAmoebaIndexThatCanGrow >= amoebaCount) {
						lastAmoebaIndexThatCanGrow = 0;
					}
					short amoeba = amoebaList[lastAmoebaIndexThatCanGrow];
					for (int j=1; j<=4; j++) {
						byte calcObj = caveObjects[directionOffsets[j] + amoeba];
						if (SPACE == calcObj || DIRT == calcObj) {
							canAmoebsGrow = true;
							break OUTER;
						}
					}
				}
			}

			if (canAmoebsGrow) {
				int rndamoeba = Math.abs(random.nextInt());

				// Before amoebaSlowGrowthTime growth happens when the low seven bits are under 4,
				// that is 4 of 128 values or 1 in 32. From that time on it happens when the low
				// three bits are under 6, that is 6 of 8.
				if ((gameTime < amoebaSlowGrowthTime && (rndamoeba & 0x7F) < 4) ||
						(gameTime >= amoebaSlowGrowthTime && (rndamoeba & 7) < 6)) {
					// Try to grow till success.
					do {
						// Each pass moves the cursor and makes up to four growAmoeba attempts,
						// using short-circuit evaluation. The loop ends only once one of them
						// returns true, and the earlier scan has already found a cell with room.
						if (++lastAmoebaIndexThatCanGrow >= amoebaCount) {
							lastAmoebaIndexThatCanGrow = 0;
						}
					} while (!growAmoeba() && !growAmoeba() && !growAmoeba() && !growAmoeba());
				}

				if (!caveCompleted) {
					playSoundIfAlive(15, false);
				}
			} else {
				// Increase amoeba 'no grow' count
				amoebaGrowCheckCount++;
				// amoebaGrowCheckCount is not reset anywhere here, so the conversion happens on
				// the third tick in which the amoeba has no room to grow.
				if (amoebaGrowCheckCount > 2) {
					// Enclosed amoeba turns into diamonds, a too large one into rocks.
					boolean amoebaBecomeDiamonds = (amoebaCount < maxAmoebas);
					// Under maxAmoebas every amoeba cell becomes 18; an amoeba at or above the
					// limit becomes 1. Setting amoebaCount to 0 makes later ticks skip this block.
					int iobj = amoebaBecomeDiamonds ? DIAMOND : BOULDER;
					for (int i=0; i<amoebaCount; i++) {
						setObject(amoebaList[i], iobj);
					}
					amoebaCount = 0;
					playSoundEffect(15);
					if (!retroGfx) {
						// The event sound is skipped in retro graphics mode, and only the
						// conversion to 18 is counted as a suffocation.
						soundPlayer.playEventSound(amoebaBecomeDiamonds ? 25 : 26);
					}

					if (iobj == DIAMOND) {
						BDTC.statsManager.inc("total.amoebas.suffocated");
					}
				}
			}
		}

		// Set by explode when a slime cell is in the centre of a blast.
		if (recountSlime) {
			collectSlimes();
		}

		// Let objects pass through slime.
		if (slimeCount != 0) {
			for (int slimeIndex = 0; slimeIndex < slimeCount; slimeIndex++) {
				int slime = slimeList[slimeIndex];

				advanceRandomSeed();

				// Each slime cell passes an object only when the seed bits selected by
				// slimePermeability are all zero. A permeability of 0 lets it pass every time, and
				// every extra set bit adds one more bit that must be zero.
				if ((random_seed_1 & slimePermeability) == 0) {
					// The cell below must be free and nothing may be falling into it.
					int posBelow = slime + 40;
					int posTwoBelow = posBelow + 40;
					// The cell under the slime must be empty, and the cell under that must not
					// hold a falling object. The posTwoBelow < maxOffset check keeps that second
					// test within the scanned range.
					if (caveObjects[posBelow] != 0 ||
							((posTwoBelow < maxOffset) && (32 == (caveFlags[posTwoBelow] & 0x20)))) {
						continue;
					}

					int posAbove = slime - 40;
					// A falling object above is left to the normal falling code, which will land
					// it on the slime.
					if (32 == (caveFlags[posAbove] & 0x20)) {
						continue;
					}

					byte objAbove = caveObjects[posAbove];
					// Only 1 and 18 pass through. The object is moved directly below the slime
					// with flags 32, which is falling without the processed bit, and both ends are
					// woken.
					if (BOULDER == objAbove || DIAMOND == objAbove) {
						caveObjects[posAbove] = 0;
						caveFlags[posAbove] = 16;
						markNeighborsDirty(posAbove);
						caveObjects[posBelow] = objAbove;
						caveFlags[posBelow] = 32;
						markNeighborsDirty(posBelow);
					}
				}
			}
		}

		// Finalize logic update.
		StatsManager stats = BDTC.statsManager;
		// Only raises the stored maximum, never lowers it.
		if (logicIterationKillCount > stats.get("max.enemies.killed.at.once")) {
			stats.set("max.enemies.killed.at.once", logicIterationKillCount);
		}
	}


	/**
	 * Switching from no animation schedules the idle animation for five seconds later on the
	 * elapsed-realtime clock, except in retro graphics mode. Switching from another animation
	 * saves that one in lastRockfordAnimation.
	 */
	private void setRockfordAnimation(int[] animation) {
		if (rockfordAnimation == null) {
			if (!retroGfx) {
				nextIdleAnimationTimestamp = SystemClock.elapsedRealtime() + 5000;
			}
		} else {
			// Remember it so that we can return to it.
			lastRockfordAnimation = rockfordAnimation;
		}
		rockfordAnimation = animation;
		// -1 marks that there is no animation, and any new animation starts at frame 0.
		animationIndex = (animation == null) ? -1 : 0;
	}

	/**
	 * Reads the value from the renderer's metrics, so renderer must have been set after
	 * construction or deserialization.
	 */
	private int getScreenHeight() {
		return renderer.getMetrics().getHeight();
	}

	/**
	 * Turns a 3x3 block into explosion stages carrying flag. For example, with explode_pos 500 the
	 * rows are 459 to 461, 499 to 501 and 539 to 541. The centre is written here, and the other
	 * eight cells go through explodeObjectAt.
	 */
	private void explode(int pos, int flag) {
		int explode_pos = pos;

		// Explodes the 3x3 area around the given position.
		vibra = true;
		playSoundIfAlive(17, false);

		// The top row is written without a bound check.
		pos = explode_pos - 40 - 1;
		explodeObjectAt(pos, flag);
		explodeObjectAt(pos + 1, flag);
		explodeObjectAt(pos + 2, flag);

		// The middle and bottom rows are written only while their starting index is below
		// maxOffset.
		if (explode_pos < maxOffset) {
			explodeObjectAt(explode_pos - 1, flag);
			byte obj = caveObjects[explode_pos];
			// A centre holding 17 or 34 is left unchanged. Any other centre first updates
			// bookkeeping: amoeba and slime lists are rebuilt, bombs and enemies are counted, and
			// a 42 resets total.caves.since.life.lost.
			if (STEEL_WALL != obj && OUTBOX != obj) {
				final StatsManager stats = BDTC.statsManager;
				if (AMOEBA == obj) {
					recountAmoeba = true;
				}
				else if (SLIME == obj) {
					recountSlime = true;
				}
				else if (BOMB == obj) {
					stats.inc("total.bombs.exploded");
					stats.inc("cave.bombs.exploded");
				}
				else if (BUTTERFLY == obj) {
					stats.inc("total.enemies.killed");
					stats.inc("cave.enemies.killed");
					logicIterationKillCount++;
				}
				else if (FIREFLY == obj) {
					stats.inc("total.enemies.killed");
					stats.inc("cave.enemies.killed");
					logicIterationKillCount++;
				}
				else if (ROCKFORD == obj) {
					stats.reset("total.caves.since.life.lost"); // Reset counter for number of caves since life lost.
				}
				// The centre starts at stage 9 with the given flags and is marked dirty, so the
				// stage cases above advance it on later ticks.
				caveObjects[explode_pos] = EXPLODE;
				caveFlags[explode_pos] = (short) flag;
				markDirty(explode_pos);
			}
			explodeObjectAt(explode_pos + 1, flag);
			// Adding 39 moves from the centre to the lower-left cell, giving 539 for a centre of
			// 500.
			explode_pos += 40 - 1;
			if (explode_pos < maxOffset) {
				explodeObjectAt(explode_pos, flag);
				explodeObjectAt(explode_pos + 1, flag);
				explodeObjectAt(explode_pos + 2, flag);
			}
		}
	}

	/*
	 * Holds the game state of a cave laid out row by row with a fixed stride of 40 cells, and
	 * serializes with it except for the paint and renderer. Bonus scores fly across the canvas frame
	 * by frame and are added to the score when they reach the renderer's score target. Rotating the
	 * cave rebuilds the object, flag and trigger arrays into their spare copies, then swaps the copies
	 * in. After that it forces recounts and marks the whole dirty table.
	 */
	private void drawFlyingScores(final Canvas canvas) {
		// REPLACE sets the clip back to the whole canvas, whatever clip was left by earlier
		// drawing.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

		Point p = renderer.getMetrics().getScorePoint();

		if (flyingScorePaint == null) {
			flyingScorePaint = new Paint(renderer.getSmallPaint());
		}
		float textFlyingBase = renderer.getSmallPaint().getTextSize();
		// Each score below sets its own size before drawing, so this zoomed size stays only until
		// a score is drawn.
		flyingScorePaint.setTextSize((float)(textFlyingBase*getZoomFactor()));

		for (int i = 0; i < 16; i++) {
			if (flyingScoreValue[i] != null) {
				String s = flyingScoreValue[i];
				double x = flyingScoreX[i];
				double y = flyingScoreY[i];

				double nx = x + flyingScoreStepX[i];
				double ny = y + flyingScoreStepY[i];

				// the score is credited once it reaches the target height
				if (ny <= p.y) {
					// Integer.parseInt throws NumberFormatException for a value that is not a
					// decimal integer.
					score += Integer.parseInt(s);
					updateBonusLife();
					flyingScoreValue[i] = null;
				}
				else {
					flyingScoreX[i] = nx;
					flyingScoreY[i] = ny;
					flyingScoreSize[i] += flyingScoreSizeStep[i];

					flyingScorePaint.setTextSize((float) flyingScoreSize[i]);

					canvas.drawText(s, (int) nx, (int) ny, flyingScorePaint);
				}
			}
		}
	}

	private void rotateCave(boolean clockwise) {
		// Width and height trade places, so a 3x2 cave becomes 2x3.
		final int newHeight = caveWidth;
		final int newWidth = caveHeight;

		Log.d("BDTC", "rotating cave from "+caveWidth+"x"+caveHeight+" to "+newWidth+"x"+newHeight);

		byte[] objA = caveObjects;
		byte[] objB = caveObjectsCopy;

		short[] flagsA = caveFlags;
		short[] flagsB = caveFlagsCopy;

		byte[] trigA = caveTriggers;
		byte[] trigB = caveTriggersCopy;

		// Fills the whole 1600-cell buffer, so cells outside the new bounds hold object 17 with no
		// flags or trigger.
		for (int i = 0, max = caveObjectsCopy.length; i < max; i++) {
			caveObjectsCopy[i] = STEEL_WALL;
			caveFlagsCopy[i] = 0;
			caveTriggersCopy[i] = 0;
		}

		for (int x = 0; x < caveWidth; x++) {
			// Old column x becomes new row x, written at offset x*40+y.
			for (int y = 0, o = x * 40; y < caveHeight; y++, o++) {
				final byte obj;
				final short flags;
				final byte trigger;

				final int oldOffset;

				int rotFacing;
				if (clockwise) {
					// Clockwise, new row x, column y reads old row caveHeight-y-1, column x; with
					// a height of 2, new cell 0,0 reads old row 1.
					oldOffset = x + (caveHeight - y - 1) * 40;
					obj = objA[oldOffset];
					flags = flagsA[oldOffset];
					trigger = trigA[oldOffset];

					rotFacing = flags & 0xF;
					if (rotFacing != 0) {
						// Clockwise turns facings 1,2,3,4 into 2,3,4,1.
						rotFacing = ((rotFacing & 0x03)) + 1; // rotate facing
					}
				}
				else {
					// Counterclockwise, it reads old row y, column caveWidth-1-x.
					oldOffset = y * 40 + caveWidth - (x + 1);
					obj = objA[oldOffset];
					flags = flagsA[oldOffset];
					trigger = trigA[oldOffset];

					rotFacing = flags & 0xF;
					if (rotFacing != 0) {
						// Counterclockwise turns 1,2,3,4 into 4,1,2,3, and facing 0 stays 0.
						if (--rotFacing <= 0) {
							rotFacing = 4;
						}
					}
				}
				// Bit 0x20 and the old facing are cleared, and the other flag bits are kept.
				final int newFlags = (flags & ~0x20 & ~0xF)
						| rotFacing;
				// update copies object and flags
				objB[o] = obj;
				flagsB[o] = (short) newFlags;
				trigB[o] = trigger;
			}
		}

		caveWidth = newWidth;
		caveHeight = newHeight;

		// With a new height of 22 this gives 21*40-1 = 839.
		maxOffset = (caveHeight - 1) * 40 - 1;

		caveObjects = objB;
		caveObjectsCopy = objA;

		caveFlags = flagsB;
		caveFlagsCopy = flagsA;

		caveTriggers = trigB;
		caveTriggersCopy = trigA;
		recountAmoeba = true;
		recountSlime = true;
		for (int i = 0; i < dirtyTable.length; i++) {
			dirtyTable[i] = -1;
		}

		// Each rotation removes one from inventory slot 4.
		inventory[INVENTORY_INDEX_ROTATION]--;

		findOutbox();
		BDTC.statsManager.inc("total.cave.rotations");
	}

	private boolean isEmptyCell(final int offset) {
		// An object code of 0 is what counts as empty.
		return caveObjects[offset] == 0;
	}

	private void clearFlyingScores() {
		// Only values and positions are reset; steps and sizes keep their old values.
		for (int i = 0; i < 16; i++) {
			flyingScoreValue[i] = null;
			flyingScoreX[i] = 0;
			flyingScoreY[i] = 0;
		}
	}

	/*
	 * Game logic state for a cave, and the code that draws the per-frame overlay on top of the cave
	 * view. The drawing reads state that the rest of the class updates: score, lives, time, diamonds,
	 * inventory counts, the selected inventory slot, key flags and the camera. It gets bitmaps, paints
	 * and the HudLayout rectangles from the BitmapCache renderer. Some drawing also moves animation
	 * state forward, such as the huge heart position and size, so how often drawScreen runs sets the
	 * animation speed. Fields marked transient (renderer, resources, paints, rectangles) are left out
	 * of serialized state.
	 */
	/**
	 * Paints the overlay of one frame: header counters, inventory, virtual controls,
	 * messages, the huge heart and the cave-cleared panel.
	 */
	private void drawScreen(Canvas canvas) {

		// Layout rectangles and points for the current screen size. They are read fresh each
		// frame.
		HudLayout metrics = renderer.getMetrics();

		// Used as the vertical reference for message placement: hint text at 1/6, status messages
		// at 1/3.
		int viewPortHeight = getScreenHeight();

		// REPLACE drops any clip left from drawing the cave, so the overlay can cover the whole
		// canvas.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

		int timeLeft = getTimeLeft();

		// do gameover if no timeLeft or lives
		if (!gameOver && !caveCompleted && timeLeft == 0 && numLives == 0) {
			// Game over is flagged here only when time and lives are both zero and the kind
			// of this cave is zero. caveNum is taken as 1-based, so it must be at least 1.
			if (caveTypes[caveNum - 1] == 0) {
				gameOver = true;
			}
		}

		boolean hudVisible = isHudVisible();

		if (hudVisible) {

			canvas.drawBitmap(renderer.getHudBackground(), null, metrics.getBoardRect(), null);

			// draw labels

			// Score
			Point pointD = metrics.getScorePoint();
			canvas.drawText(String.valueOf(score), pointD.x, pointD.y, renderer.getLabelPaint());

			// and lives

			Point pointA = metrics.getLivesPoint();

			// The lives count is drawn while bit 4 of the blink counter is clear. Counts 0 to 3
			// show it and 4 to 7 hide it. It is always shown once the game is completed.
			if ((heartBlinkingCount & 4) == 0 || gameCompleted) {
				canvas.drawBitmap(renderer.getHudHeart(), null, metrics.getHeartRect(), null);
				canvas.drawText(String.valueOf(numLives), pointA.x, pointA.y, renderer.getLabelPaint());
			}

			// and timeLeft

			Point pointC = metrics.getTimePoint();

			// draw clock icon and timeleft
			if (caveCompleted || timeLeft >= 10 || (frameCount & 8) == 0) {
				canvas.drawBitmap(

					GameMode.CLASSIC.equals(gameMode) ? renderer.getHudClock() : renderer.getHudClockDisabled(),
						null, metrics.getClockRect(), null);

				// The red paint is used when timeLeft is 10 or less, so exactly 10 is drawn
				// steadily but already red. Non-classic modes show the disabled clock and an
				// infinity sign instead of a number.
				TextPaint paint = caveCompleted ? renderer.getLabelPaint()
					: timeLeft > 10 ? renderer.getLabelPaint() : renderer.getRedPaint();
				canvas.drawText(GameMode.CLASSIC.equals(gameMode) ? String.valueOf(timeLeft) : "\u221e",
						pointC.x, pointC.y, paint);
			}

			// and diamond

			Point pointB = metrics.getDiamondsPoint();

			canvas.drawBitmap(renderer.getHudDiamond(), null,
					numFramesSinceDiamondCollected < 2 ? metrics.getEnlargedDiamondRect()
							: metrics.getDiamondRect()

					, null);

			// Diamonds still needed, clamped at zero. For example, 10 required and 12 held gives
			// -2, which is drawn as 0.
			int diamondAbove = diamondsRequired - haveDiamonds;

			canvas.drawText(String.valueOf(diamondAbove < 0 ? 0 : diamondAbove), pointB.x, pointB.y,
					renderer.getLabelPaint());

		}

		// Explore mode puts the play button in the panel slot. The zoom buttons have rectangles
		// of their own.
		if (exploreCaveMode) {
			canvas.drawBitmap(renderer.getPlayButton(), null, (metrics.getPanelRect()), null);

			if (Options.getInstance().isZoomEnabled()) {
				canvas.drawBitmap(renderer.getZoomPlusButton(), null, metrics.getZoomPlusButtonRect(),
					null);

				canvas.drawBitmap(renderer.getZoomMinusButton(), null, metrics.getZoomMinusButtonRect(),
					null);
			}

			// The explore hint blinks with bit 8 of frameCount and is drawn only when hints are
			// enabled.
			if (Options.getInstance().getHintsType() != 0
					&& (frameCount & 8) == 0) {
				drawTwoLineText(canvas, resources.getString(R.string.ExploreCaveModeLine1),
						resources.getString(R.string.ExploreCaveModeLine2), viewPortHeight / 6);
			}
		} else if (inventoryIndex >= 0) {
			// While a tool is selected, the panel slot shows a blinking placeholder instead of the
			// pause button.
			if ((frameCount & 8) != 0) {						// blinking placeholder
				canvas.drawBitmap(renderer.getItemPlaceholderButton(), null, metrics.getPanelRect(), null);
			}
		} else if (isCaveRunning()) {
			canvas.drawBitmap(renderer.getPauseButton(), null, metrics.getPanelRect(), null);

			// Bomb, hammer and rotation shortcuts appear only while their counts are positive.
			if (inventory[INVENTORY_INDEX_BOMB] > 0) {
				canvas.drawBitmap(renderer.getIconBomb(), null, metrics.getBombIconRect(), null);
			}

			if (inventory[INVENTORY_INDEX_HAMMER] > 0) {
				canvas.drawBitmap(renderer.getIconHammer(), null, metrics.getHammerIconRect(), null);
			}

			// rotation

			if (inventory[INVENTORY_INDEX_ROTATION] > 0) {
				canvas.drawBitmap(renderer.getIconRotation(), null, metrics.getRotationIconRect(), null);
			}
		}

		// draw the inventory items of the wheel
		if (!isInventoryIdle()) {

			// Created once and reused. Its colour is copied from the label paint every frame, and
			// alpha and size are reset every frame.
			if (inventoryPaint == null) {
				inventoryPaint = new Paint();
			}

			inventoryPaint.setColor(renderer.getLabelPaint().getColor());

			if (SystemClock.elapsedRealtime() < exploreModeLastScrollTimestamp + 1000) {
				inventoryPaint.setAlpha(64);
			} else {
				inventoryPaint.setAlpha((int) (255 * inventoryRotationTime));
			}

			inventoryPaint.setTextSize((float) (renderer.getLabelPaint().getTextSize() * inventoryRotationTime));

			inventoryPaint.setTextAlign(Paint.Align.CENTER);

			// Scaling a copy keeps the point returned by metrics unchanged. The scaled point
			// offsets the count text from each button's top-left corner.
			Point textPoint = new Point(metrics.getItemCountOffset());
			textPoint.x *= inventoryRotationTime;
			textPoint.y *= inventoryRotationTime;

			Bitmap inventoryButtonBitmap;
			Rect inventoryButtonRect;

			// Progress of the slide toward the target. Both branches give 1 when the rotation time
			// is zero.
			double inventoryRotationTimeInverse = 0 == inventoryRotationTime ? 1 : 1 - inventoryRotationTime;

			// Slots whose count changed blink. The others draw every frame. Each counted slot
			// picks the selected, normal or disabled bitmap, in that order of priority.
			if (!inventoryChanged[1] || (frameCount & 8) == 0) {
				if (INVENTORY_INDEX_BOMB == inventoryIndex) {
					inventoryButtonBitmap = renderer.getInventoryBombSelectedButton();
				} else {
					if (inventory[INVENTORY_INDEX_BOMB] > 0) {
						inventoryButtonBitmap = renderer.getInventoryBombButton();
					} else {
						inventoryButtonBitmap = renderer.getInventoryBombDisabledButton();
					}
				}

				inventoryButtonRect = metrics.getLowerLeftRect(inventoryRotationTime);

				// While the wheel is not open, the selected item's rectangle is replaced by its
				// interpolated slide position. Its size then comes from the bitmap rather than the
				// layout.
				if (!isInventoryOpen() && INVENTORY_INDEX_BOMB == inventoryIndex) {
					inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
					inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
					inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
					inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
				}

				canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

				String text = String.valueOf(inventory[INVENTORY_INDEX_BOMB]);

				canvas.drawText(text, inventoryButtonRect.left + textPoint.x, inventoryButtonRect.top + textPoint.y, inventoryPaint);
			}

			if (!inventoryChanged[3] || (frameCount & 8) == 0) {
				if (INVENTORY_INDEX_HAMMER == inventoryIndex) {
					inventoryButtonBitmap = renderer.getInventoryHammerSelectedButton();
				} else {
					if (inventory[INVENTORY_INDEX_HAMMER] > 0) {
						inventoryButtonBitmap = renderer.getInventoryHammerButton();
					} else {
						inventoryButtonBitmap = renderer.getInventoryHammerDisabledButton();
					}
				}

				inventoryButtonRect = metrics.getLeftRect(inventoryRotationTime);

				if (!isInventoryOpen() && INVENTORY_INDEX_HAMMER == inventoryIndex) {
					inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
					inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
					inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
					inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
				}

				canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

				String text = String.valueOf(inventory[INVENTORY_INDEX_HAMMER]);

				canvas.drawText(text, inventoryButtonRect.left + textPoint.x, inventoryButtonRect.top + textPoint.y, inventoryPaint);
			}

			if (!inventoryChanged[4] || (frameCount & 8) == 0) {
				if (INVENTORY_INDEX_ROTATION == inventoryIndex) {
					inventoryButtonBitmap = renderer.getInventoryRotationSelectedButton();
				} else {
					if (inventory[INVENTORY_INDEX_ROTATION] > 0) {
						inventoryButtonBitmap = renderer.getInventoryRotationButton();
					} else {
						inventoryButtonBitmap = renderer.getInventoryRotationDisabledButton();
					}
				}

				inventoryButtonRect = metrics.getLowerRect(inventoryRotationTime);

				if (!isInventoryOpen() && INVENTORY_INDEX_ROTATION == inventoryIndex) {
					inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
					inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
					inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
					inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
				}

				canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

				String text = String.valueOf(inventory[INVENTORY_INDEX_ROTATION]);

				canvas.drawText(text, inventoryButtonRect.left + textPoint.x, inventoryButtonRect.top + textPoint.y, inventoryPaint);
			}

			// Push and self-destruct have no count, no disabled bitmap and no change blink, so
			// they are always drawn.
			if (INVENTORY_INDEX_PUSH == inventoryIndex) {
				inventoryButtonBitmap = renderer.getInventoryPushSelectedButton();
			} else {
				inventoryButtonBitmap = renderer.getInventoryPushButton();
			}

			inventoryButtonRect = metrics.getUpperRect(inventoryRotationTime);

			if (!isInventoryOpen() && INVENTORY_INDEX_PUSH == inventoryIndex) {
				inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
				inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
				inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
				inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
			}

			canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

			Bitmap bitmap;

			// Kick has a disabled state but no count text.
			if (inventoryIndex == INVENTORY_INDEX_KICK) {
				bitmap = renderer.getInventoryKickSelectedButton();
			} else {
				if (inventory[INVENTORY_INDEX_KICK] > 0) {
					bitmap = renderer.getInventoryKickButton();
				} else {
					bitmap = renderer.getInventoryKickDisabledButton();
				}
			}

			Rect rect = metrics.getCenterRect(inventoryRotationTime);

			if (!isInventoryOpen() && inventoryIndex == INVENTORY_INDEX_KICK) {
				rect.left = selectedInventoryItemStartX + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
				rect.top = selectedInventoryItemStartY + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);

				rect.right = rect.left + bitmap.getWidth();
				rect.bottom = rect.top + bitmap.getHeight();
			}

			canvas.drawBitmap(bitmap, null, rect, inventoryPaint);

			if (INVENTORY_INDEX_SUICIDE == inventoryIndex) {
				inventoryButtonBitmap = renderer.getInventorySelfdestructSelectedButton();
			} else {
				inventoryButtonBitmap = renderer.getInventorySelfdestructButton();
			}

			inventoryButtonRect = metrics.getTopLeftRect(inventoryRotationTime);

			if (!isInventoryOpen() && INVENTORY_INDEX_SUICIDE == inventoryIndex) {
				inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
				inventoryButtonRect.top = selectedInventoryItemStartY + (int)(inventoryRotationTimeInverse * (selectedInventoryItemTargetY - selectedInventoryItemStartY));
				inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
				inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
			}

			canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

		} else if (hudVisible && inventoryIndex >= 0) {
			Bitmap bitmap = null;
			String text = null;
			boolean drawLeftArrow = false, drawRightArrow = false, drawUpArrow = false, drawDownArrow = false;

			switch (inventoryIndex) {
				case 0:
					bitmap = renderer.getInventoryKickSelectedButton();
					drawLeftArrow = true;
					drawRightArrow = true;
					break;
				case 1:
					bitmap = renderer.getInventoryBombSelectedButton();
					text = String.valueOf(inventory[INVENTORY_INDEX_BOMB]);
					drawLeftArrow = drawUpArrow = drawRightArrow = drawDownArrow = true;
					break;
				case 2:
					bitmap = renderer.getInventoryPushSelectedButton();
					drawLeftArrow = drawUpArrow = drawRightArrow = drawDownArrow = true;
					break;
				case 3:
					bitmap = renderer.getInventoryHammerSelectedButton();
					text = String.valueOf(inventory[INVENTORY_INDEX_HAMMER]);
					drawLeftArrow = drawUpArrow = drawRightArrow = drawDownArrow = true;
					break;
				case 4:
					bitmap = renderer.getInventoryRotationSelectedButton();
					text = String.valueOf(inventory[INVENTORY_INDEX_ROTATION]);
					drawLeftArrow = drawRightArrow = true;
					break;
				case 5:
					// The self-destruct icon and its countdown blink together. When hidden, the
					// bitmap stays null, so nothing in this block is drawn.
					if ((frameCount & 8) != 0) {
						bitmap = renderer.getInventorySelfdestructSelectedButton();
						text = String.valueOf(selfDestructCountDown);
					}
					break;
			}

			if (bitmap != null) {
				Rect rect = metrics.getSelectedItemRect();

				canvas.drawBitmap(bitmap, null, rect, null);

				if (text != null) {
					Point point = metrics.getItemCountOffset();
					if (inventoryTextPaint == null) {
						inventoryTextPaint = new Paint(renderer.getLabelPaint());
						inventoryTextPaint.setTextAlign(Paint.Align.CENTER);
					}

					canvas.drawText(text, rect.left + point.x, rect.top + point.y, inventoryTextPaint);
				}

				// Saves the matrix so the zoom applies only to the arrows around Rockford. The
				// restore after them keeps the later HUD drawing unscaled.
				canvas.save();

				if (Options.getInstance().isZoomEnabled()) {
					// zoom the arrows around Rockford
					float zoom = (float) getZoomFactor();
					canvas.scale(zoom, zoom);
				}

				// Arrow distance from Rockford's centre: an eighth of the smaller screen side,
				// plus a pulse.
				int cursorDistance = Math.min(metrics.getWidth() / 8, metrics.getHeight() / 8);

				// pulsing offset of the arrows
				int wobble = (int) (Math.cos(2 * Math.PI * ((logicFrameCount & 0xf) / 16.0)) * 8.0);

				cursorDistance += wobble;

				// Screen centre of Rockford's tile. For example, x tile 5, tile width 32 and
				// cameraX 100 give 160 - 100 + 16 = 76.
				int centerX = rockfordX * scaledTileWidth - cameraX + scaledTileWidth / 2;
				int centerY = rockfordY * scaledTileHeight - cameraY + scaledTileHeight / 2;

				// Created lazily with alpha 128, so the arrows are half transparent.
				if (arrowPaint == null) {
					arrowPaint = new Paint();
					arrowPaint.setAlpha(128);
				}

				if (drawLeftArrow) {
					Bitmap arrowLeft = renderer.getArrowLeft();
					canvas.drawBitmap(arrowLeft,
							centerX - cursorDistance - arrowLeft.getWidth() / 2,
							centerY - arrowLeft.getHeight() / 2, arrowPaint);
				}

				if (drawRightArrow) {
					Bitmap arrowRight = renderer.getArrowRight();
					canvas.drawBitmap(arrowRight,
							centerX + cursorDistance - arrowRight.getWidth() / 2,
							centerY - arrowRight.getHeight() / 2, arrowPaint);
				}

				if (drawUpArrow) {
					Bitmap arrowUp = renderer.getArrowUp();
					canvas.drawBitmap(arrowUp,
							centerX - arrowUp.getWidth() / 2,
							centerY - cursorDistance - arrowUp.getHeight() / 2, arrowPaint);
				}

				if (drawDownArrow) {
					Bitmap arrowDown = renderer.getArrowDown();
					canvas.drawBitmap(arrowDown,
							centerX - arrowDown.getWidth() / 2,
							centerY + cursorDistance - arrowDown.getHeight() / 2, arrowPaint);
				}

				canvas.restore();

				Bitmap arrow360 = renderer.getArrow360();

				// Takes the square running from y = width to y = 2 * width, which is the second
				// square frame of a vertical strip bitmap.
				Rect src = new Rect(0, arrow360.getWidth(), arrow360.getWidth(), arrow360.getWidth() * 2);

				Rect dst = new Rect();

				// Places the rotate arrow below and to the left of the tool icon. It shifts by the
				// same wobble as the direction arrows.
				dst.left = rect.left - arrow360.getWidth() - wobble;
				dst.top = rect.bottom + wobble;
				dst.right = dst.left + arrow360.getWidth();
				dst.bottom = dst.top + arrow360.getWidth();

				canvas.drawBitmap(arrow360, src, dst, null);

				// The cancel hint appears only when hints are on and rockfordDir is 0.
				if (Options.getInstance().getHintsType() != 0 && rockfordDir == 0) {
					drawTwoLineText(canvas, resources.getString(R.string.TapToCancel), null, canvas.getHeight() / 3);
				}
			}
		}

		// Controls are also drawn while a hint is shown. In that case they are forced to their
		// unpressed images.
		if (canControlRockford() || hasHint()) {

			ControlType controlType = Options.getInstance().getControlType();

			if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)
				|| ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
				boolean idle = !hasHint();

				canvas.drawBitmap(renderer.getVirtualKeyUp(keyUp & idle), null, virtualKeyUpRect, null);
				canvas.drawBitmap(renderer.getVirtualKeyDown(keyDown & idle), null, virtualKeyDownRect, null);
				canvas.drawBitmap(renderer.getVirtualKeyLeft(keyLeft & idle), null, virtualKeyLeftRect, null);
				canvas.drawBitmap(renderer.getVirtualKeyRight(idle & keyRight), null, virtualKeyRightRect, null);

			} else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)
				|| ControlType.DPAD_LEFT_HANDED.equals(controlType)) {

				Bitmap dpad = renderer.getVirtualDpad();

				// Only one d-pad direction can be highlighted, checked in the order up, down,
				// left, right.
				if (!hasHint()) {
					if (keyUp) {
						dpad = renderer.getVirtualDpadNorth();
					} else if (keyDown) {
						dpad = renderer.getVirtualDpadSouth();
					} else if (keyLeft) {
						dpad = renderer.getVirtualDpadWest();
					} else if (keyRight) {
						dpad = renderer.getVirtualDpadEast();
					}
				}

				canvas.drawBitmap(dpad, null, dpadRect, null);
			}
		}

		if (gameOver) {
			drawTwoLineText(canvas, resources.getString(R.string.GameOver), null, viewPortHeight / 3);
		} else {

			if (!caveCompleted && timeLeft <= 0) {
				drawTwoLineText(canvas, resources.getString(R.string.OutOfTime), null, viewPortHeight / 3);
			} else if (caveCompleted) {
				// The bonus message is shown only if caves remain after this one, the secret cave
				// has not been played and the score has reached the pack limit. Otherwise the call
				// is made with a null first line.
				drawTwoLineText(canvas,
					(caveNum < cavePack.getCount() && !secretCavePlayed && score >= cavePack.getSecretCaveScore())
						? resources.getString(R.string.BonusCaveUnlocked) : null, null, viewPortHeight / 3);
			}

		}

		long now = SystemClock.elapsedRealtime();

		if (now >= caveAnnouncementStartTime && now <= caveAnnouncementEndTime) {

			// Seconds since the announcement began. It fades in over the first second, holds full
			// until 4 s, then fades out. For example, t = 0.5 gives alpha 127 and t = 4.5 gives
			// alpha 127.
			double t = (now - caveAnnouncementStartTime) / 1000D;
			double fadePeriod = 1;

			double alpha;

			if (t < fadePeriod) {
				alpha = t / fadePeriod;
			} else if (t > 4.0) {
				alpha = 1 - (t - 4.0) / fadePeriod;
			} else {
				alpha = 1;
			}

			// A fresh copy per frame, so changing alpha and removing the shadow leave the shared
			// centre paint untouched.
			TextPaint paint = new TextPaint(renderer.getCenterPaint());
			paint.setAlpha((int) (alpha * 255));
			paint.setShadowLayer(0, 0, 0, 0);


			// Resets the clip again before drawing the announcement across the full canvas.
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

			canvas.drawText(caveAnnouncementText, canvas.getWidth() / 2, canvas.getHeight() / 4, paint);

		}

		drawCollectedItems(canvas);

		drawFlyingScores(canvas);

		if (!retroGfx) {

			// The heart advances once per drawn frame. It is not drawn, and its state is not
			// advanced, in retro graphics mode.
			if (hugeHeartActive) {

				hugeHeartX += hugeHeartStepX;
				hugeHeartY += hugeHeartStepY;
				hugeHeartSize += hugeHeartStepSize;

				// The heart stops when its size shrinks to or below the target size. Otherwise it
				// is drawn centred on hugeHeartX and hugeHeartY at its scaled size.
				if (hugeHeartSize <= hugeHeartTargetSize) {
					hugeHeartActive = false;
				} else {
					Bitmap hugeHeart = renderer.getHugeHeart();

					int hgW = (int) (hugeHeartSize * hugeHeart.getWidth());
					int hgH = (int) (hugeHeartSize * hugeHeart.getHeight());

					Rect heartRect = new Rect();

					heartRect.left = (int) (hugeHeartX - hgW / 2);
					heartRect.right = heartRect.left + hgW;
					heartRect.top = (int) (hugeHeartY - hgH / 2);
					heartRect.bottom = heartRect.top + hgH;

					canvas.drawBitmap(hugeHeart, null, heartRect, null);

				}

			}

		}

		// draw after cave
		if (SubState.AFTERCAVE.equals(subState) && GameMode.CLASSIC.equals(gameMode)) {

			// The panel paints are created once on first use and kept for later frames.
			if (caveClearedTitlePaint == null) {
				caveClearedTitlePaint = new Paint(renderer.getMonospacePaint());
			}

			if (caveClearedTextPaint == null) {
				caveClearedTextPaint = new Paint(renderer.getSansPaint());
				caveClearedTextPaint.setTextAlign(Paint.Align.LEFT);
			}

			if (caveClearedValuePaint == null) {
				caveClearedValuePaint = new Paint(caveClearedTextPaint);
				caveClearedValuePaint.setTextAlign(Paint.Align.RIGHT);
			}

			if (caveClearedGoldPaint == null) {
				caveClearedGoldPaint = new Paint();
				caveClearedGoldPaint.setColor(0xffcc3300);
			}

			if (shadowPaint == null) {
				shadowPaint = new Paint();
				shadowPaint.setColor(0xffff9000);
			}

			if (caveClearedDividerPaint == null) {
				caveClearedDividerPaint = new Paint();
				caveClearedDividerPaint.setColor(0xff808080);
			}

			// Bold is reset here because the score line turns it on at the end of each frame.
			// Without this reset, every line after the first frame would be bold.
			caveClearedTextPaint.setFakeBoldText(false);
			caveClearedValuePaint.setFakeBoldText(false);

			Bitmap bitmap = renderer.getAftercaveBitmap();

			// Text heights come from measuring a sample string with each paint.
			int textH = BitmapCache.measureTextHeight("Xyp", caveClearedTitlePaint);

			int lineSep = BitmapCache.measureTextHeight("Xyp", caveClearedTextPaint) * 3 / 2;

			// Panel height is the title, two half-title gaps, two 1-pixel rules and five text
			// lines, plus a quarter for margins. For example, titles of 20 and lines of 15 give 20
			// + 20 + 2 + 75 = 117, and adding 29 gives 146.
			int contentH = textH
				+ textH / 2 * 2
				+ 1 + 1
				+ lineSep * 5;

			contentH += contentH * 2 / 8;

			Rect r = new Rect();
			// The panel takes its width from the bitmap and its height from the content, and is
			// centred on the screen.
			r.left = (metrics.getWidth() - bitmap.getWidth()) / 2;
			r.right = r.left + bitmap.getWidth();
			r.top = (metrics.getHeight() - contentH) / 2;
			r.bottom = r.top + contentH;

			canvas.drawBitmap(bitmap, null, r, null);

			// The inset is one eighth of the panel height on each side. Together the two sides use
			// the quarter added to the content height.
			int margin = (r.bottom - r.top) / 8;

			r.left += margin;
			r.right -= margin;
			r.top += margin;
			r.bottom -= margin;

			int titleH = BitmapCache.measureTextHeight("Xyp", caveClearedTitlePaint);

			// baselineY moves down as rows are laid out from top to bottom.
			int baselineY = r.top + titleH;

			canvas.drawText(resources.getString(R.string.CaveCleared), metrics.getWidth() / 2, baselineY,
				caveClearedTitlePaint);

			baselineY += titleH / 2;

			// Two adjacent 1-pixel lines form the rule under the title.
			canvas.drawLine(r.left, baselineY, r.right, baselineY, caveClearedGoldPaint);

			baselineY += 1;

			canvas.drawLine(r.left, baselineY, r.right, baselineY, shadowPaint);

			baselineY += 1;

			baselineY += titleH / 2;

			lineSep = BitmapCache.measureTextHeight("Xyp", caveClearedTextPaint) * 3 / 2;

			baselineY += lineSep;

			// Labels are left-aligned at the inner left edge and values are right-aligned at the
			// inner right edge.
			canvas.drawText(resources.getString(R.string.Time), r.left, baselineY, caveClearedTextPaint);

			canvas.drawText(String.valueOf(timeLeft), r.right, baselineY, caveClearedValuePaint);

			baselineY += lineSep;

			canvas.drawText(resources.getString(R.string.Lives), r.left, baselineY, caveClearedTextPaint);

			canvas.drawText(String.valueOf(numLives), r.right, baselineY, caveClearedValuePaint);

			baselineY += lineSep;

			canvas.drawLine(r.left, baselineY, r.right, baselineY, caveClearedDividerPaint);

			baselineY += lineSep;

			// The score row is bold. The next frame resets bold at the top of this block.
			caveClearedTextPaint.setFakeBoldText(true);
			caveClearedValuePaint.setFakeBoldText(true);

			canvas.drawText(resources.getString(R.string.Score), r.left, baselineY, caveClearedTextPaint);

			canvas.drawText(String.valueOf(score), r.right, baselineY, caveClearedValuePaint);

		}

		// The hint is drawn last so it appears above everything else on the overlay.
		if (hasHint()) {
			currentHint.draw(canvas, this, 1);
		}

	}

	/*
	 * Runs one cave's tile grid: it moves and pushes objects, collects pickups, fires hint triggers,
	 * tracks which tiles need redrawing and drives hint pages and the cave title. Each cell has a byte
	 * in caveObjects, a short of flags in caveFlags and a trigger number in caveTriggers, all indexed
	 * as row * 40 + column. moveObject and collectObject change a cell, then call markNeighborsDirty
	 * so the next updateCave pass visits the tile and its eight neighbours. Hints run in order:
	 * activateTrigger records which one to flash, showNextHint moves through them, and dismissHint
	 * clears them, with UI work posted to the main handler.
	 */
	/**
	 * Tile 34 can be entered only once outboxActivated is set; every other tile on the list can
	 * always be entered.
	 */
	private boolean isWalkable(int pos) {
		int tile = caveObjects[pos];
		return (tile == SPACE) || (DIRT == tile) || (DIAMOND == tile)
				|| (ITEM_BOMB == tile) || (ITEM_HAMMER == tile) || (ITEM_ROTATION == tile)
				|| (OUTBOX == tile && this.outboxActivated);
	}

	/**
	 * Pushes the tile at from into the empty cell at to and returns true only if it moved.
	 */
	private boolean tryPush(int from, int to) {
		// With retroGfx the push works only one time in four (nextInt(4) == 0); otherwise it is tried
		// every time.
		if (!this.retroGfx || this.random.nextInt(4) == 0) {
			if (this.caveObjects[to] != 0) {
				return false;
			}
			int tile = this.caveObjects[from];
			if (BOULDER != tile && BOMB != tile) {

				return false;
			}
			// moveObject sets bit 256 on every tile it moves, so a tile still carrying that bit is
			// refused, as is one with bit 0x20.
			int flags = this.caveFlags[from];
			if ((flags & 32) != 0 || (flags & 256) != 0)
				return false;
			this.moveObject(from, to);
			// The sound id depends on the graphics mode.
			this.playSoundIfAlive(this.retroGfx ? 20 : 23, false);
			return true;
		}
		return false;
	}

	/**
	 * Type -1 frees every slot, so collectItem can reuse them.
	 */
	private void clearCollectedItems() {
		for (int i = 0; i < 16; i++) {
			this.collectedInventoryItemType[i] = -1;
			this.collectedInventoryItemX[i] = 0.0;
			this.collectedInventoryItemY[i] = 0.0;
		}
	}

	/**
	 * Moves a tile and its flags, writes the move direction into the low four bits and leaves an
	 * empty cell behind.
	 */
	private void moveObject(int from, int to) {
		int tile = this.caveObjects[from];
		short flags = this.caveFlags[from];
		// Rotation sits in bits 10 to 13 (mask 0x3C00).
		int rotation = (flags >> 10 & 0x0F);
		// Sets bits 4 and 8 (16 + 256) and clears the direction nibble and the rotation bits, so they
		// can be filled in below.
		int cleared = (flags | 272) & ~0x0F & ~0x3C00;
		int newFlags;
		// Tile 1 keeps its own rotation and leaves rotation 0 behind; any other tile takes the
		// destination's rotation and leaves its old rotation in the source.
		if (BOULDER == tile) {
			newFlags = (cleared | flags & 0x3C00);
			rotation = 0;
		} else {
			newFlags = (cleared | this.caveFlags[to] & 0x3C00);
		}

		// Direction codes: 4 for one cell left, 2 for one cell right, 1 for any other lower index (up)
		// and 3 for any higher one (down).
		if (to == from - 1) {
			newFlags |= 4;
		} else if (to == from + 1) {
			newFlags |= 2;
		} else if (to < from) {
			newFlags |= 1;
		} else if (to > from) {
			newFlags |= 3;
		}

		// A tile 42 moving onto a pickup collects it here rather than through collectObject, so tile
		// 34 is never reached this way.
		if (ROCKFORD == tile) {
			BDTC.setKeepScreenOn(true);

			this.lastMoveTime = SystemClock.elapsedRealtime();

			switch (this.caveObjects[to]) {
				case DIAMOND:
					this.onDiamondCollected();
					break;
				case ITEM_BOMB:
					this.collectItem(INVENTORY_INDEX_BOMB);
					break;
				case ITEM_HAMMER:
					this.collectItem(INVENTORY_INDEX_HAMMER);
					break;
				case ITEM_ROTATION:
					this.collectItem(INVENTORY_INDEX_ROTATION);
					break;
			}

			// Runs on every tile 42 move, even when nothing was picked up.
			this.activateTrigger(to);
		} else if (BOULDER == tile) {
			// Tile 1 turns as it rolls: a left move lowers the rotation by one and a right move raises
			// it, wrapped to 0..3; for example rotation 0 moving left becomes (0 - 1) & 3 = 3.
			if (4 == (newFlags & 0x0F)) {
				newFlags = withRotation(newFlags, ((newFlags >> 10) & 0x0F) - 1 & 3);
			} else if (2 == (newFlags & 0x0F)) {
				newFlags = withRotation(newFlags, ((newFlags >> 10) & 0x0F) + 1 & 3);
			}
		}

		// The destination is written before the source is cleared, so from and to must differ or the
		// tile is lost.
		caveObjects[to] = (byte) tile;
		this.caveFlags[to] = (short) newFlags;
		this.markNeighborsDirty(to);
		this.caveObjects[from] = 0;
		// The vacated cell gets flags 16 plus the rotation kept above, for example withRotation(16, 2)
		// = 2064.
		this.caveFlags[from] = (short) withRotation(16, rotation);
		this.markNeighborsDirty(from);
	}

	/**
	 * Removes a collectable tile at level and applies its effect; it returns false when the tile
	 * can't be collected or has flag bit 0x20 set.
	 */
	private boolean collectObject(int pos) {
		boolean success = false;

		int tile = this.caveObjects[pos];
		if ((DIAMOND == tile || DIRT == tile || ITEM_BOMB == tile
						|| ITEM_HAMMER == tile || ITEM_ROTATION == tile || (OUTBOX == tile && this.outboxActivated))
						&& (this.caveFlags[pos] & 0x20) == 0) {
			// Tile 34 stays in place, since reaching it ends the cave rather than consuming it.
			if (OUTBOX != tile) {
				this.caveObjects[pos] = 0;
			}

			this.markNeighborsDirty(pos);

			if (DIRT == tile) {
				this.soundPlayer.playSound(22);
			} else if (DIAMOND == tile) {
				this.onDiamondCollected();
			} else if (ITEM_BOMB == tile) {
				this.collectItem(INVENTORY_INDEX_BOMB);
			} else if (ITEM_HAMMER == tile) {
				this.collectItem(INVENTORY_INDEX_HAMMER);
			} else if (ITEM_ROTATION == tile) {
				this.collectItem(INVENTORY_INDEX_ROTATION);
			} else if (OUTBOX == tile && this.outboxActivated) {
				// Ends the cave: it starts the jumpingFrames animation, stops the music and sets the
				// countdown.
				this.caveCompleted = true;
				this.setRockfordAnimation(jumpingFrames);
				this.soundPlayer.stopMusic();
				this.playSoundIfAlive(13, false);
				this.countdown = 32;
			}

			success = true;
		}

		return success;
	}

	/**
	 * Removes the save from app storage and from both SaveFiles locations; the stats are saved in
	 * every case.
	 */
	public static void deleteSavedGame(Logic logic, Context ctx) {

		ObjectOutputStream stream = null;
		try {
			// Only the internal copy is removed through the Context; the two SaveFiles copies are
			// handled below.
			ctx.deleteFile("bdme2save");
			File file = SaveFiles.getFile("bdme2save", true);
			if (file.exists()) {
				if (file.delete()) {
					Log.d("BDTC", "deleted save game");
				} else {
					Log.d("BDTC", "can't delete save game");
					// the file could not be removed, so overwrite it with a marker value
					stream = new ObjectOutputStream(new FileOutputStream(file));
					stream.writeInt(-889275714);
					stream.flush();
					stream.close();
				}
			}

			// The second SaveFiles location gets the same delete-or-overwrite handling.
			file = SaveFiles.getFile("bdme2save", false);
			if (file.exists()) {
				if (file.delete()) {
					Log.d("BDTC", "deleted save game");
				} else {
					Log.d("BDTC", "can't delete save game");
					stream = new ObjectOutputStream(new FileOutputStream(file));
					stream.writeInt(-889275714);
					stream.flush();
				}
			}
		} catch (Exception e) {
			Log.e("BDTC", "error deleting saved game", e);
		} finally {
			if (null != stream) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.e("BDTC", "error closing saved game", e);
				}
			}

			// Runs even if deletion threw, so the stats are written every time.
			StatsManager.save(BDTC.statsManager, ctx);
		}
	}

	// bits 10-13 of the tile flags hold the rotation
	private static int withRotation(int flags, int rotation) {
		// -15361 is ~0x3C00, so the old rotation is cleared before the new one goes in; the low
		// four bits of rotation are kept, since 0x0F keeps four bits. Example:
		// withRotation(16, 3) = 16 | 3 << 10 = 3088.
		return flags & -15361 | (rotation & 0x0F) << 10;
	}

	/**
	 * Sets birthExplosionPhase to the index of the first tile between 9 and 12 in the chosen table.
	 * With birthAnimationTiles that is 14; if no such entry exists the loop runs past the end and
	 * throws.
	 */
	private void findBirthExplosionPhase() {
		byte[] tiles = this.retroGfx ? retroBirthAnimationTiles : birthAnimationTiles;
		int i = 0;

		while (true) {
			byte tile = tiles[i];

			if (tile >= EXPLODE && tile <= EXPLODE3) {
				this.birthExplosionPhase = i;
				return;
			}

			++i;
		}
	}

	/**
	 * Counts the item and starts its flight from the screen centre to the centre of the panel.
	 */
	private void collectItem(int item) {
		this.inventory[item] += 1;
		this.inventoryChanged[item] = true;
		this.soundPlayer.playSound(12);

		HudLayout metrics = this.renderer.getMetrics();
		int sx = metrics.getWidth() / 2;
		int sy = metrics.getHeight() / 2;
		Rect drawArea = this.renderer.getMetrics().getPanelRect();
		int tx = drawArea.left + (drawArea.right - drawArea.left) / 2;
		int ty = drawArea.top + (drawArea.bottom - drawArea.top) / 2;

		// The first free slot takes the item; with all 16 busy the count still goes up but no flight
		// is shown.
		for (int i = 0; i < 16; i++) {
			if (this.collectedInventoryItemType[i] < 0) {
				this.collectedInventoryItemType[i] = item;
				this.collectedInventoryItemX[i] = sx;
				this.collectedInventoryItemY[i] = sy;
				// Each frame adds one twelfth of the distance, so the item arrives in 12 steps. For an
				// 800x480 screen and a panel from (0,0) to (200,100), the steps are (100-400)/12 = -25 and
				// (50-240)/12 ≈ -15.83. The step is shared by all slots, so each new item resets it.
				this.collectedInventoryItemStepX = (tx - sx) / 12.0;
				this.collectedInventoryItemStepY = (ty - sy) / 12.0;
				break;
			}
		}
	}

	/**
	 * caveNum counts from 1, so label caveNum - 1 is used.
	 */
	private void showCaveAnnouncement() {
		this.caveAnnouncementText =
			this.cavePack.getLabels(this.resources)[this.caveNum - 1];
		// The title appears 3 s from now and stays for 5 s.
		this.caveAnnouncementStartTime = SystemClock.elapsedRealtime() + 3000L;
		this.caveAnnouncementEndTime = this.caveAnnouncementStartTime + 5000L;
	}

	private void activateTrigger(int pos) {
		byte trigger = this.caveTriggers[pos];
		// Each positive trigger fires once per cave; later visits do nothing.
		if (trigger > 0) {
			if (!this.triggerActivated[trigger]) {
				this.triggerActivated[trigger] = true;
				// The trigger is recorded as activated even when its hint is turned off, so it never asks
				// again.
				if (Options.getInstance()
						.shouldDisplayHint(cavePack, trigger)) {
					Log.d("BDTC", "trigger activated: " + trigger);
					this.pendingHintTrigger = trigger;
				}

			}
		}
	}

	private void setObject(int pos, int tile) {
		caveObjects[pos] = (byte) tile;
		markDirty(pos);
	}

	/**
	 * Moves hintIndex to the next hint that supports the current control type, or ends the hints
	 * when none is left.
	 */
	private void showNextHint() {
		Log.d("BDTC", "showNextHint called");

		// Key state is reset so a key held while the hint appears does not act on it.
		resetKeys(true);

		// Sets the hint deadline 1 s from now.
		this.hintDeadline = (SystemClock.elapsedRealtime() + 1000L);
		this.currentHint = null;
		// Starts after the current index; hints for other control types are skipped and currentHint
		// goes back to null.
		while (++this.hintIndex < this.hintManager.getPageCount()) {
			this.currentHint = this.hintManager.getHint(this.hintIndex);

			if (this.currentHint.supportsControl(Options.getInstance()
							.getControlType())) {
				break;
			}

			this.currentHint = null;
		}

		if (this.currentHint == null) {
			this.dismissHint();
		} else {
			// show touches views, so it is posted to the UI handler instead of running on the calling
			// thread.
			BDTC.handler.post(new Runnable() {
				@Override
				public final void run() {
					Log.d("BDTC", "displaying next hint");
					Logic.this.currentHint.show(Logic.this.resources);
				}
			});
		}
	}

	/**
	 * Same word and bit layout as markDirty.
	 */
	private void clearDirty(int pos) {
		this.dirtyTable[pos >> 4] = (short) (this.dirtyTable[pos >> 4] & ~bitMasks[pos & 0x0F]);
	}

	public static double getZoomFactor() {
		return Options.getInstance().getZoomFactor();
	}

	/**
	 * Hides the hint page and clears all hint state, so a later hint sequence starts again from
	 * index 0.
	 */
	private void dismissHint() {
		Log.d("BDTC", "dismissing hint");
		BDTC.handler.post(new Runnable() {
			@Override
			public final void run() {
				Logic.this.view.findViewById(com.lorvibex.bdtc.R.id.hintPage).
					setVisibility(View.GONE);
			}
		});
		// Checked before currentHint is cleared below; frameCount is reset only when a hint was
		// actually shown.
		if (hasHint()) {
			this.resetKeys(true);
			this.frameCount = this.logicFrameCount;
		}

		this.hintManager = null;
		this.currentHint = null;
		this.hintIndex = 0;
	}

	/**
	 * Example: cell 37 sets bit 5 (mask 32) of dirtyTable[2].
	 */
	private void markDirty(int pos) {
		int index = pos >> 4;
		int bit = pos & 0x0F;
		this.dirtyTable[index] = (short) (this.dirtyTable[index] | bitMasks[bit]);
	}

	// marks the tile and its eight neighbours dirty; rows are 40 tiles wide
	private void markNeighborsDirty(int pos) {
		// Cells on the first or last row reach indexes outside 0..1599; those near the edges of a row
		// spill into the row beside them.
		markDirty(pos - 1);
		markDirty(pos);
		markDirty(pos + 1);
		markDirty(pos - 41);
		markDirty(pos - 40);
		markDirty(pos - 39);
		markDirty(pos + 39);
		markDirty(pos + 40);
		markDirty(pos + 41);
	}

	private boolean hasHint() {
		return this.currentHint != null;
	}

	/**
	 * Returns the leftmost column of the run of tiles 17 or 34 at the right end of the row. If
	 * columns 37 to 39 of a 40-wide cave hold 17, the result is 37; if the last column holds
	 * neither, it is caveWidth - 1.
	 */
	private int findRowEnd(int row) {
		int end = this.caveWidth - 1;
		// The row stride is fixed at 40 whatever caveWidth is, and column 0 is never checked.
		for (int col = this.caveWidth - 1; col > 0; --col) {
			int tile = this.caveObjects[row * 40 + col];
			if (STEEL_WALL != tile && OUTBOX != tile)
				break;
			end = col;
		}

		return end;
	}

	/*
	 * Advances the cave game state by one logic frame. tick handles inventory opening and closing,
	 * explore-mode toggling, Rockford's animation cycle, end-of-cave countdowns and cave rotation. On
	 * every fourth frame it also reads the key flags and turns them into moves, digs, pushes, kicks,
	 * bombs and hammer blows on the cave grid. The grid is held in two parallel 40-wide arrays,
	 * caveObjects for object codes and caveFlags for per-cell bits, both indexed as y*40+x. Key flags
	 * are cleared by applyPendingKeyClears only after a step has read them. The transient
	 * collaborators for animation and sound must be assigned before tick runs, since tick calls them
	 * without null checks.
	 */
	/**
	 * Most game rules run only when the low two bits of logicFrameCount are 0, one call in four.
	 * Several branches return early, skipping every later step for that call. logicFrameCount is
	 * read here but not advanced.
	 */
	private void tick()
	{
		// count down the retro graphics counter
		if (retroGfx)
		{
			// Counts down to zero and stops there; it is never decremented outside retro graphics
			// mode.
			if (bonusFlashCountdown > 0)
				--bonusFlashCountdown;
		}

		if (SubState.GAMEPLAY.equals(subState))
		{
			if (retroGfx && magicWallActive && rockfordAlive)
				soundPlayer.playLoop(16);

			if(inventoryOpening)
			{
				// Each call adds 2/frameRates[difficulty]; with a value of 8 that is 0.25 per call,
				// so the inventory opens in four calls and is clamped to exactly 1. Keys are
				// cleared at the end so presses made during the animation do not act.
				inventoryRotationTime += 2.0 / AppConfig.frameRates[difficulty];

				if(inventoryRotationTime >= 1)
				{   // inventory is fully opened
					inventoryRotationTime = 1;
					inventoryOpening = false;

					// reset key state
					clearKeys(true);
				}
			}
			else if(inventoryClosing)
			{
				inventoryRotationTime -= 2.0 / AppConfig.frameRates[difficulty];

				if(inventoryRotationTime <= 0)
				{
					// inventory is fully closed
					inventoryRotationTime = 0;
					inventoryClosing = false;

					// reset key state
					clearKeys(true);
				}
			}

			// Pause/play toggles explore mode. Leaving it closes the inventory, restores the
			// camera and sets frameCount to logicFrameCount so the frame counter resumes in step.
			// Entering is only requested here, and only while Rockford lives and the game is not
			// over. Either way the rest of this call is skipped.
			if(keyPausePlay)
			{   // reset key state to avoid repeated requests
				keyPausePlay = false;

				if(exploreCaveMode)
				{
					exploreCaveMode = false;
					closeInventory();
					setRockfordAnimation(null);
					updateCameraTarget();

					// Force current key state
					clearKeys(true);

					// resume from where we left off
					frameCount = logicFrameCount;

					return;
				}

				if(rockfordAlive && !gameOver)
					exploreCaveModeRequested = true;
				return;
			}
			// A pending explore request is honoured only when logicFrameCount & 3 is 3, the call
			// just before the next full update (for example frame 7 or 11). Rockford's move is
			// reset and the inventory starts opening from 0.
			if (3 == (logicFrameCount & 3) && exploreCaveModeRequested)
			{
				exploreCaveMode = true;
				exploreCaveModeRequested = false;

				stopRockford();
				inventoryRotationTime = 0;
				inventoryOpening=true;

				exploreCaveMode = true;
				exploreModeLastScrollTimestamp = 0;

				Log.d("BDTC", "opening inventory: bombs="+inventory[INVENTORY_INDEX_BOMB]+"  hammers="+inventory[INVENTORY_INDEX_HAMMER]+"  rotations="+inventory[INVENTORY_INDEX_ROTATION]);

				setRockfordAnimation(null);

				// Force current key state
				resetKeys(true);

				return;
			}
		}

		// animationIndex wraps by the array length, so 0 means a cycle just finished: with four
		// frames, index 3 becomes 0. Only then, and only if isIdleAnimationRunning() is false, can
		// the animation be ended.
		if (null != rockfordAnimation)
		{
			animationIndex++;
			animationIndex %= rockfordAnimation.length;
			if (animationIndex == 0 && !isIdleAnimationRunning())
			{
				if (!caveCompleted)
				{
					// Hammer animations end once and drop the selection. The kick animations
					// kickingLeftFrames and kickingRightFrames end only when rockfordDir is 0, so holding
					// a direction keeps the kick cycle running. Any other animation simply stops.
					if (INVENTORY_INDEX_HAMMER == inventoryIndex &&
						(hammeringDownFrames == rockfordAnimation || hammeringLeftFrames == rockfordAnimation || hammeringRightFrames == rockfordAnimation || hammeringUpFrames == rockfordAnimation)
					)
					{
						setRockfordAnimation(null);
						inventoryIndex=INVENTORY_INDEX_NONE;

						// reset key state
						resetKeys(true);
					}
					else if (kickingLeftFrames == rockfordAnimation || kickingRightFrames == rockfordAnimation)
					{
						if(0 == rockfordDir)
						{
							setRockfordAnimation(null);
							inventoryIndex=INVENTORY_INDEX_NONE;
							// reset key state
							resetKeys(true);
						}
					}
					else
						setRockfordAnimation(null);
				}
			}
		}

		// countdown is started later in tick: 32 on reaching the outbox, 48 on death or timeout.
		// On reaching zero, a completed cave moves to AFTERCAVE at step 1; otherwise the cave mask
		// is reset and COVER starts with music 24.
		if(countdown > 0)
		{
			countdown--;

			if(countdown <= 0)
			{
				if(caveCompleted)
				{
					afterStep = 1;
					setSubState(SubState.AFTERCAVE);
				}
				else
				{
					initCaveMask();
					setSubState(SubState.COVER);
					playSoundIfAlive(24, true);
				}
			}
		}

		// Input handling and the cave rules in this block run only on every fourth call. On the
		// other calls, pending key releases are applied only while Rockford is moving.
		if (0 == (logicFrameCount & 3))
		{
			if(isRotating())
			{   // cave rotation in progress

				// While a rotation runs, every full update returns here, so no input is read. Once
				// the target angle is reached, the angle and time fields are zeroed together and
				// the grid is rotated. Rockford's position is then looked up again from the grid
				// and the camera follows.
				if(currentRotationAngle() == rotationTargetAngle)
				{
					rotationStartAngle = rotationTargetAngle = rotationEndTime = rotationStartTime = 0;

					rotateCave(rockfordDir == 2);

					findRockford();
					updateCameraTarget();

					inventoryIndex=INVENTORY_INDEX_NONE;
					// reset key state
					resetKeys(true);

					frameCount = logicFrameCount;
				}
				return;
			}

			if (!isInventoryIdle())
				return;

			// seed move
			moveLeftRight = (keyLeft | keyRight);

			// outside explore mode the cave time and rockford's state are updated
			if(!exploreCaveMode)
			{
				// wasAlive snapshots the previous state, so the death handling below runs only on
				// the alive-to-dead transition, once per death.
				boolean wasAlive = rockfordAlive;

				// updateCave is told whether Rockford is alive with time left.
				updateCave(rockfordAlive && getTimeLeft() > 0);

				if (SubState.GAMEPLAY.equals(subState))
				{
					rockfordAlive = updateRockfordAlive();
					if (!rockfordAlive && wasAlive)
					{
						// rockford has just died
						BDTC.onCaveEnded();
						soundPlayer.stopLoop();

						playSoundIfAlive(retroGfx?17:2, true);
					}
				}
			}

			// if after cave mode, return
			if (SubState.AFTERCAVE.equals(subState))
				return;

			// rockford has reached the exit
			if(!caveCompleted && rockfordX == outboxX && rockfordY == outboxY)
			{
				BDTC.onCaveEnded();
				caveCompleted = true;
				setRockfordAnimation(jumpingFrames);
				soundPlayer.stopLoop();
				playSoundIfAlive(13, false);
				countdown = 32;
			}

			if (rockfordAlive && getTimeLeft() > 0)
			{
				if(!caveCompleted)
				{
					// Input is read only when no explore request is pending and one of three
					// holds: the animation is at its start, isIdleAnimationRunning() is true, or
					// Rockford is pushing while moving. Otherwise the current animation plays on
					// first.
					if(!exploreCaveMode)
					{
						// input is only handled during gameplay, once the current animation allows it
						if(SubState.GAMEPLAY.equals(subState) && !exploreCaveModeRequested
								&& (isIdleAnimationRunning() || animationIndex <= 0 || rockfordPushingWhileMoving))
						{
							// Pressing kick, hammer or bomb with none left cancels the whole step:
							// the move is reset and all keys are cleared.
							if((keyKick && inventory[INVENTORY_INDEX_KICK]<=0) ||
								(keyHammer && inventory[INVENTORY_INDEX_HAMMER]<=0) ||
								(keyBomb && inventory[INVENTORY_INDEX_BOMB]<=0)
							)
							{
								stopRockford();
								// reset key state
								resetKeys(true);
							}
							else
							{   // rockford pos
								// Example: Rockford at x=5, y=3 sits in cell 125. Pressing up
								// makes rockfordPosPrev and rockfordPosNew 85 and rockfordYNew 2.
								// Prev is the adjacent cell that kick, bomb and hammer act on; New
								// is the cell Rockford would enter. Only one key is honoured,
								// checked in the order left, right, up, down.
								final int rockFordPos = rockfordY * 40 + rockfordX;
								int rockfordPosNew = rockFordPos, rockfordPosPrev = rockFordPos;

								int rockfordXNew = rockfordX;
								int rockfordYNew = rockfordY;

								// invalid inventory item so we reset it
								if(inventoryIndex >= 0 && inventory[inventoryIndex] == 0)
									inventoryIndex = INVENTORY_INDEX_NONE;

								// since a key is pressed we change rockford direction (or keep it idle if no key got pressed)
								if(keyLeft)
								{
									// rockford wants to go left
									rockfordPosPrev--;
									rockfordXNew--;
									rockfordPosNew--;

									wasMoveDown = false;

									facingLeft = true;
								}
								else if(keyRight)
								{
									// rockford wants to go right
									rockfordPosPrev++;
									rockfordXNew++;
									rockfordPosNew++;

									wasMoveDown = false;

									facingLeft = false;
								}
								else if(keyUp)
								{
									// rockford wants to go up
									rockfordPosPrev -= 40;
									rockfordYNew--;
									rockfordPosNew -= 40;

									wasMoveDown = false;
								}
								else if(keyDown)
								{
									// rockford wants to go down
									rockfordPosPrev += 40;
									rockfordYNew++;
									rockfordPosNew += 40;

									wasMoveDown = true;
								}

								// apply pending key releases
								applyPendingKeyClears();

								final int rockfordDirPrev = rockfordDir;

								// An offset of -1 gives 4 and +1 gives 2; any other smaller cell
								// (-40) gives 1, a larger one (+40) gives 3, and no key gives 0.
								// In the example, 85 is neither 124 nor 126 and is below 125, so
								// rockfordDir becomes 1.
								rockfordDir = rockfordPosPrev == rockFordPos - 1 ? 4
											: rockfordPosPrev == rockFordPos + 1 ? 2
											: rockfordPosPrev < rockFordPos ? 1
											: rockfordPosPrev > rockFordPos ? 3
											: 0;

								// a change of direction resets the inventory selection
								if(0 != rockfordDirPrev && rockfordDirPrev != rockfordDir)
									inventoryIndex=INVENTORY_INDEX_NONE;

								// Moving and digging are recomputed on each full update, so
								// Rockford counts as moving only on a step where a move actually
								// happened. The center key is latched here as push/grab.
								rockfordMoving = false ;
								rockfordMovingOnDirt = false ;
								playerPressedPushGrab = keyCenter;
								rockfordPushingWhileMoving = false;

								if(0 != rockfordDir)
								{
									if((keyKick||(INVENTORY_INDEX_KICK==inventoryIndex)) &&
										(4 == rockfordDir || 2 == rockfordDir))
									{
										// rockford is kicking
										Log.d("BDTC", "rockford is kicking");
										// The target is the cell two steps away (2*rockfordPosPrev
										// - rockFordPos). Kicking right from 125, cell 126 must
										// hold 1 or 30 and cell 127 must hold 0. The animation is
										// chosen by direction even when nothing was kicked.
										if((caveObjects[rockfordPosPrev+rockfordPosPrev-rockFordPos] == 0) && (caveObjects[rockfordPosPrev] == BOULDER	|| caveObjects[rockfordPosPrev] == BOMB))
										{
											final short f = caveFlags[rockfordPosPrev];

											if((f & 0x20) == 0)
											{
												// set the kicked flag, clear the direction bits and set the new direction
												final int flags = (f | 0x200) & ~0xf;

												// Writes 2 when the target index is larger
												// (rightward) and 4 when it is smaller (leftward),
												// the same codes rockfordDir uses.
												if(rockfordPosPrev < rockfordPosPrev+rockfordPosPrev-rockFordPos)
													caveFlags[rockfordPosPrev] = (short)(flags | 2);
												else
													caveFlags[rockfordPosPrev] = (short)(flags | 4);

												moveObject(rockfordPosPrev, rockfordPosPrev+rockfordPosPrev-rockFordPos);

												playSoundIfAlive(20, false);
											}
										}

										if(4 == rockfordDir)
											setRockfordAnimation(kickingLeftFrames);
										else
											setRockfordAnimation(kickingRightFrames);
									}
									else if((keyBomb || INVENTORY_INDEX_BOMB == inventoryIndex)
										&& ( rockfordDir != 0 ))
									{   // rockford has tried to place a bomb at least
										// A bomb goes only into an adjacent cell holding 0, and
										// the count drops only then. Either way the selection is
										// dropped and the keys are cleared. rockfordDir is zeroed
										// after placing.
										if (caveObjects[rockfordPosPrev] == 0)
										{   // place a bomb
											caveObjects[rockfordPosPrev] = BOMB;
											caveFlags[rockfordPosPrev] = 0;
											markDirty(rockfordPosPrev);

											inventory[INVENTORY_INDEX_BOMB]--;

											rockfordDir = 0;
										}

										inventoryIndex=INVENTORY_INDEX_NONE;

										// reset key state
										resetKeys(true);

										screenController.resetTouch();
									}
									else if((keyHammer || INVENTORY_INDEX_HAMMER == inventoryIndex) &&
											(rockfordDir != 0))
									{   // rockford has tried to hammer away a boulder
										Log.d("BDTC", "rockford is hammering");
										// Acts only on object code 1 in the adjacent cell: it
										// explodes it through explodeObjectAt with 16, spends one
										// hammer and counts it in the stats. The swing animation
										// follows rockfordDir either way, with hammeringDownFrames
										// covering down.
										if(BOULDER == caveObjects[rockfordPosPrev])
										{
											explodeObjectAt(rockfordPosPrev, 16);
											inventory[INVENTORY_INDEX_HAMMER]--;

											playSoundIfAlive(30, false);

											BDTC.statsManager.inc("total.boulders.hammered");
										}

										resetKeys(true);

										if(4 == rockfordDir)
											setRockfordAnimation(hammeringLeftFrames);
										else if(2 == rockfordDir)
											setRockfordAnimation(hammeringRightFrames);
										else if(1 == rockfordDir)
											setRockfordAnimation(hammeringUpFrames);
										else
											setRockfordAnimation(hammeringDownFrames);
									}
									else if(INVENTORY_INDEX_ROTATION == inventoryIndex && (4 == rockfordDir || 2 == rockfordDir))
									{   // player is rotating the cave
										// Sets up the angles and time window that the start of
										// each full update then polls through isRotating until the
										// turn is done.
										if((logicFrameCount & 3) == 0)
										{   // start setup rotation
											rotationStartAngle = 4 == rockfordDir ? 360 : 0;
											rotationTargetAngle = 4 == rockfordDir ? 270 : 90;
											rotationStartTime = SystemClock.elapsedRealtime();
											rotationEndTime = rotationStartTime + 1500; // 1.5 seconds rotate

											setRockfordAnimation(null);
											playSoundIfAlive(29, false);
										}
									}
									else
									{   // rockford has attempted to move, dig or push
										// Plain moves need neither the center key nor a selected
										// item. Walkable cells are entered directly, with sound 21
										// for code 0, and sound 22 plus the dirt flag for code 8.
										if(!playerPressedPushGrab && inventoryIndex < 0)
										{
											if(isWalkable(rockfordPosNew))
											{   // rockford is moving
												inventoryIndex=INVENTORY_INDEX_NONE;

												final byte obj = caveObjects[rockfordPosNew];

												if(SPACE == obj)
												{
													playSoundIfAlive(21, false);
													rockfordMovingOnDirt = false;
												}
												else if(DIRT == obj)
												{
													rockfordMovingOnDirt = true;
													playSoundIfAlive(22, false);
												}

												moveObject(rockFordPos, rockfordPosNew);

												rockfordX = rockfordXNew;
												rockfordY = rockfordYNew;
												rockfordMoving = true;

												if(4 == rockfordDir)
													setRockfordAnimation(walkingLeftFrames);
												else if(2 == rockfordDir)
													setRockfordAnimation(walkingRightFrames);
												else if(1 == rockfordDir)
													setRockfordAnimation(walkingUpFrames);
												else if(3 == rockfordDir)
													setRockfordAnimation(walkingDownFrames);
											}
											else if(!playerPressedPushGrab && (4 == rockfordDir || 2 == rockfordDir))
											{   // attempt to push something
												// For a non-walkable cell to the left or right,
												// codes 18, 8, 31, 32, 33, and 34 once the outbox is
												// active, are collected without Rockford moving.
												// Other codes go to tryPush, with the cell beyond as
												// the target.
												final byte obj = caveObjects[rockfordPosNew];

												if(DIAMOND == obj || DIRT == obj || ITEM_BOMB == obj || ITEM_HAMMER == obj || ITEM_ROTATION == obj || (OUTBOX == obj && outboxActivated))
												{   // eat diamond or dirt
													collectObject(rockfordPosNew);

													if(4 == rockfordDir)
														setRockfordAnimation(grabbingLeftFrames);
													else if(2 == rockfordDir)
														setRockfordAnimation(grabbingRightFrames);
													else if(1 == rockfordDir)
														setRockfordAnimation(grabbingUpFrames);
													else
														setRockfordAnimation(grabbingDownFrames);
												}
												else if(4 == rockfordDir || 2 == rockfordDir)
												{   // dig
													if(BOULDER == obj || BOMB == obj)
													{   // player is pushing left or right
														if (4 == rockfordDir)
															setRockfordAnimation(pushingLeftFrames);
														else
															setRockfordAnimation(pushingRightFrames);
													}

													// player is trying to push something
													if(tryPush(rockfordPosNew, rockfordPosNew + rockfordPosNew - rockFordPos))
													{
														// Rockford follows into the freed cell only if
														// tryPush succeeded and the cell is now walkable.
														// Setting pushing-while-moving opens the input gate,
														// so the next full update can continue the push
														// mid-animation.
														if(!playerPressedPushGrab && inventoryIndex<0
																&& isWalkable(rockfordPosNew))
														{
															moveObject(rockFordPos, rockfordPosNew);

															rockfordX = rockfordXNew;
															rockfordY = rockfordYNew;
															// give into push
															rockfordMoving = true;
															rockfordPushingWhileMoving = true;

															// whenever we push we reset the inventory item
															inventoryIndex=INVENTORY_INDEX_NONE;
														}		
													}
													else
													{   // unable to push
														// A failed push also sets rockfordPushingWhileMoving
														// unless the push item is selected, so input is read
														// again at the next full update instead of waiting
														// for the animation to finish.
														Log.d("BDTC", "push failed");
														if (!playerPressedPushGrab)
														{
															if(INVENTORY_INDEX_PUSH != inventoryIndex)
															{
																rockfordPushingWhileMoving=true;
																inventoryIndex=INVENTORY_INDEX_NONE;
															}
														}
													}
												}
											}
										}

										// Runs only with the push item selected or the center key
										// held, so it never overlaps the plain-move block above.
										// Its follow-up move needs both to be off, so here
										// Rockford pushes or collects but stays in his cell.
										if(INVENTORY_INDEX_PUSH == inventoryIndex || playerPressedPushGrab)
										{   // push or grab whatever is in front of rockford
											final byte obj = caveObjects[rockfordPosNew];

											if(DIAMOND == obj || DIRT == obj || ITEM_BOMB == obj  || ITEM_HAMMER == obj || ITEM_ROTATION == obj  || ( OUTBOX == obj && outboxActivated))
											{   // eat diamond or dirt
												collectObject(rockfordPosNew);

												if(4 == rockfordDir)
													setRockfordAnimation(grabbingLeftFrames);
												else if(2 == rockfordDir)
													setRockfordAnimation(grabbingRightFrames);
												else if(1 == rockfordDir)
													setRockfordAnimation(grabbingUpFrames);
												else
													setRockfordAnimation(grabbingDownFrames);
											}
											else if(4 == rockfordDir || 2 == rockfordDir)
											{   // dig

												if(BOULDER == obj || BOMB == obj)
												{   // player is pushing left or right
													if (4 == rockfordDir)
														setRockfordAnimation(pushingLeftFrames);
													else
														setRockfordAnimation(pushingRightFrames);
												}

												// player is trying to push something
												if(tryPush(rockfordPosNew, rockfordPosNew + rockfordPosNew - rockFordPos))
												{
													if(!playerPressedPushGrab && inventoryIndex<0
															&& isWalkable(rockfordPosNew))
													{
														moveObject(rockFordPos, rockfordPosNew);

														// give into push
														rockfordX = rockfordXNew;
														rockfordY = rockfordYNew;
														rockfordMoving = true;
														rockfordPushingWhileMoving = true;

														inventoryIndex=INVENTORY_INDEX_NONE;
													}		
												}
												else
												{   // unable to push
													Log.d("BDTC", "push failed");
													if (!playerPressedPushGrab)
													{
														if(INVENTORY_INDEX_PUSH != inventoryIndex)
														{
															rockfordPushingWhileMoving=true;
															inventoryIndex=INVENTORY_INDEX_NONE;
														}
													}
												}
											}
										}
									}
								} 
								else
								{
									// No direction key this step, so only the idle animation
									// advances.
									updateIdleAnimation();
								}
							}
						}
					} else updateIdleAnimation();
				}
				else
				{   // finish move straight away
					rockfordMoving = false;
					rockfordMovingOnDirt = false;
				}
			}
			else
			{   // finish move straight away
				rockfordMoving = false;
				rockfordMovingOnDirt = false;

				// Dead or out of time: the 48-step countdown starts once, and the check for 0
				// keeps it from restarting on every update.
				if(0 == countdown)
					countdown = 48;
			}
		}
		else if(rockfordMoving)
		{
			applyPendingKeyClears();
		}

		if(caveCompleted) rockfordMoving = false;

		// The camera is left in place during BIRTH.
		if (!SubState.BIRTH.equals(subState))
			updateCameraTarget();

		if (SubState.GAMEPLAY.equals(subState))
		{
			// play sound for timer?
			final int timeLeft = getTimeLeft();
			// lastCaveTime makes the tick sound play once per new value below 10, and only when
			// sound effects are enabled.
			if (timeLeft < 10 && timeLeft != lastCaveTime)
			{
				lastCaveTime = timeLeft;
				if(Options.getInstance().isSfxEnabled()) soundPlayer.playCountdownTick(timeLeft);
			}
		}

		// Every 16th call with the self-destruct item selected decrements the count, and it fires
		// when the count drops below 0. A count of 3 fires on the fourth decrement, about 64 calls
		// later.
		if (INVENTORY_INDEX_SUICIDE == inventoryIndex && logicFrameCount % 16 == 0)
		{   // update self destruct countdown
			selfDestructCountDown--;
			if (selfDestructCountDown < 0)
			{
				inventoryIndex = INVENTORY_INDEX_NONE;
				// reset key state
				resetKeys(true);

				commitSuicide();
			}
		}
	}

	/**
	 * Scans column x from the bottom row (caveHeight-1) upward while the cell holds 17 or 34, and
	 * returns the highest row of that unbroken run. Example: caveHeight 22, with rows 21, 20 and
	 * 19 matching and row 18 not, gives 19. If the bottom cell does not match, caveHeight-1 is
	 * still returned; row 0 is never checked.
	 */
	private int findStackTop(int x)
	{
		int y, offset = caveHeight - 1;

		for (y = caveHeight-1; y > 0; y--)
			if ((STEEL_WALL == caveObjects[(y * 40) + x]) || ( OUTBOX == caveObjects[(y * 40) + x]))
				offset = y;
			else
				break;

		return offset;
	}

	/**
	 * Clears each key whose release flag is set, together with the flag. Keys without a flag keep
	 * their state, so a held key keeps producing moves. Because tick calls this only after the
	 * direction is read, a key flagged between updates still counts for that step.
	 */
	private void applyPendingKeyClears()
	{
		if (shouldClearKeyLeft)
		{
			keyLeft = false;
			shouldClearKeyLeft = false;
		}
		if (shouldClearKeyRight)
		{
			keyRight = false;
			shouldClearKeyRight = false;
		}
		if (shouldClearKeyUp)
		{
			keyUp = false;
			shouldClearKeyUp = false;
		}
		if (shouldClearKeyDown)
		{
			keyDown = false;
			shouldClearKeyDown = false;
		}
		if (shouldClearKeyCenter)
		{
			keyCenter=false;
			shouldClearKeyCenter = false;
		}
		if (shouldClearKeyKick)
		{
			keyKick=false;
			shouldClearKeyKick = false;
		}
		if (shouldClearKeyHammer)
		{
			keyHammer=false;
			shouldClearKeyHammer = false;
		}
		if (shouldClearKeyBomb)
		{
			keyBomb = false;
			shouldClearKeyBomb = false;
		}
	}

	private void playSoundEffect(int soundId)
	{
		soundPlayer.playSound(soundId);
	}

	/**
	 * Rockford is alive exactly when the cell at his stored position holds 42 or 45. Otherwise his
	 * direction and movement are stopped, and gameOver is set when numLives is 0 and
	 * caveTypes entry caveNum-1 is 0, so caveNum is 1-based here. These side effects repeat
	 * on every call while he is dead.
	 */
	private boolean updateRockfordAlive()
	{
		final boolean alive;
		final byte obj = caveObjects[rockfordY*40+rockfordX];


		if(ROCKFORD == obj || ROCKFORD_IMMORTAL == obj)
			alive = true;
		else
		{
			// out of lives?
			rockfordDir=0;
			rockfordMoving=false;

			if (0 == numLives && 0==caveTypes[caveNum-1])
				gameOver=true;
			alive = false;

		}

		return alive;
	}

	/*
	 * Holds one cave game's state and runs its per-frame logic. The state is a 40-column grid of
	 * object codes and flags, Rockford's position and motion, the camera, pending key-clear requests
	 * and the random reveal mask. loadGame and saveGame store the whole object with Java
	 * serialization, and transient fields such as the renderer, screen controller, vibrator and touch
	 * rectangles are left out of the save. doDraw is the per-frame entry. It picks what to render from
	 * subState, recentres the camera on Rockford during play and advances the frame counters that
	 * drive the camera's quarter-tile easing. controlTypeChanged must run with the renderer set,
	 * because the touch-key and D-pad rectangles take their size from its bitmaps.
	 */
	/**
	 * Returns null both when no save file exists and on any other failure, such as a class or
	 * stream error. saveGameExists depends on that.
	 */
	public static Logic loadGame(Context context) {
		Log.d("BDTC", "loading game");
		ObjectInputStream ois = null;
		try {
			// Uses the same file name that saveGame writes.
			ois = SaveFiles.openInput(context, "bdme2save");
			return (Logic) ois.readObject();
		} catch (FileNotFoundException ignore) {
			return null;
		} catch (Exception e) {
			Log.e("BDTC", "error loading game", e);
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					Log.e("BDTC", "error closing loaded game");
				}
			}
		}
	}

	/**
	 * All four keys take the size of the up-key bitmap and sit 4 apart.
	 */
	public final void controlTypeChanged() {
		int screenWidth = getScreenWidth();
		int screenHeight = getScreenHeight();
		final ControlType controlType = Options.getInstance().getControlType();

		// Example: a 800x480 screen with 64x64 keys gives down at (4,416)-(68,480) and up above it
		// from 348 to 412. Right spans 732-796 and left spans 664-728, both on the bottom row.
		if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)) {
			virtualKeyDownRect.left = 4;
			virtualKeyDownRect.bottom = screenHeight;
			final Bitmap virtualKey = renderer.getVirtualKeyUp(false);
			virtualKeyDownRect.right = virtualKeyDownRect.left + virtualKey.getWidth();
			virtualKeyDownRect.top = virtualKeyDownRect.bottom - virtualKey.getHeight();

			virtualKeyUpRect.left = virtualKeyDownRect.left;
			virtualKeyUpRect.right = virtualKeyDownRect.right;
			virtualKeyUpRect.bottom = virtualKeyDownRect.top - 4;
			virtualKeyUpRect.top = virtualKeyUpRect.bottom - virtualKey.getHeight();

			virtualKeyRightRect.right = screenWidth - 4;
			virtualKeyRightRect.left = virtualKeyRightRect.right - virtualKey.getWidth();
			virtualKeyRightRect.bottom = virtualKeyDownRect.bottom;
			virtualKeyRightRect.top = virtualKeyRightRect.bottom - virtualKey.getHeight();

			virtualKeyLeftRect.right = virtualKeyRightRect.left - 4;
			virtualKeyLeftRect.left = virtualKeyLeftRect.right - virtualKey.getWidth();
			virtualKeyLeftRect.bottom = virtualKeyRightRect.bottom;
			virtualKeyLeftRect.top = virtualKeyRightRect.top;
		}

		else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
			virtualKeyDownRect.right = screenWidth - 4;
			virtualKeyDownRect.bottom = screenHeight;
			final Bitmap virtualKey = renderer.getVirtualKeyUp(false);
			virtualKeyDownRect.left = virtualKeyDownRect.right - virtualKey.getWidth();
			virtualKeyDownRect.top = virtualKeyDownRect.bottom - virtualKey.getHeight();

			virtualKeyUpRect.left = virtualKeyDownRect.left;
			virtualKeyUpRect.right = virtualKeyDownRect.right;
			virtualKeyUpRect.bottom = virtualKeyDownRect.top - 4;
			virtualKeyUpRect.top = virtualKeyUpRect.bottom - virtualKey.getHeight();

			virtualKeyLeftRect.left = 4;
			virtualKeyLeftRect.right = virtualKeyLeftRect.left + virtualKey.getWidth();
			virtualKeyLeftRect.top = virtualKeyDownRect.top;
			virtualKeyLeftRect.bottom = virtualKeyDownRect.bottom;

			virtualKeyRightRect.left = virtualKeyLeftRect.right + 4;
			virtualKeyRightRect.right = virtualKeyRightRect.left + virtualKey.getWidth();
			virtualKeyRightRect.top = virtualKeyLeftRect.top;
			virtualKeyRightRect.bottom = virtualKeyDownRect.bottom;
		}

		else {
			// dpadRect is moved only for the two D-pad types. For any other type it keeps its
			// previous bounds.
			if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
				final Bitmap dpad = renderer.getVirtualDpad();
				dpadRect.right = screenWidth;
				dpadRect.left = dpadRect.right - dpad.getWidth();
				dpadRect.bottom = screenHeight;
				dpadRect.top = dpadRect.bottom - dpad.getHeight();
			}

			else if (ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
				final Bitmap dpad = renderer.getVirtualDpad();
				dpadRect.left = 0;
				dpadRect.right = dpadRect.left + dpad.getWidth();
				dpadRect.bottom = screenHeight;
				dpadRect.top = dpadRect.bottom - dpad.getHeight();
			}

			// virtual keys are not shown
			virtualKeyDownRect.bottom = -1;
			virtualKeyDownRect.top = -1;
			virtualKeyDownRect.right = -1;
			virtualKeyDownRect.left = -1;
			virtualKeyUpRect.bottom = -1;
			virtualKeyUpRect.top = -1;
			virtualKeyUpRect.right = -1;
			virtualKeyUpRect.left = -1;
			virtualKeyLeftRect.bottom = -1;
			virtualKeyLeftRect.top = -1;
			virtualKeyLeftRect.right = -1;
			virtualKeyLeftRect.left = -1;
			virtualKeyRightRect.bottom = -1;
			virtualKeyRightRect.top = -1;
			virtualKeyRightRect.right = -1;
			virtualKeyRightRect.left = -1;
		}
	}

	public final void cleanup() {

	}

	/**
	 * Compares array references, so only the shared static tables count, not arrays with the same
	 * contents.
	 */
	private boolean isIdleAnimationRunning() {
		if (COMMON_IDLE_ANIMATION == rockfordAnimation || LOOPING_IDLE_ANIMATION == rockfordAnimation
				|| RARE_IDLE_ANIMATION == rockfordAnimation || WAITING_IDLE_ANIMATION == rockfordAnimation) {
			return true;
		}
		return false;
	}

	private void stopRockford() {
		// Rockford's grid cell, using the fixed 40-column stride.
		final int caveBufferIndex = rockfordY * 40 + rockfordX;
		caveFlags[caveBufferIndex] = 0; // clear animation flags

		rockfordMoving = false;
		wasMoveDown = false;

		rockfordDir = 0;
	}

	private void updateIdleAnimation() {
		final boolean isSpecialAnimation = isIdleAnimationRunning();

		// && binds tighter than ||. A new idle animation may start when none is playing
		// (animationIndex < 0) and its time has come. A running idle animation may end when it is
		// back at frame 0.
		if (animationIndex < 0 && SystemClock.elapsedRealtime() >= nextIdleAnimationTimestamp || animationIndex == 0 && isSpecialAnimation) {

			if (isSpecialAnimation) {
				// The end chance differs by kind: common ends 1 time in 4, rare ends 1 in 16, and
				// the looping and waiting animations always end.
				if (COMMON_IDLE_ANIMATION == rockfordAnimation) {
					if (random.nextInt(4) == 0)
						setRockfordAnimation(null);
				} else if (LOOPING_IDLE_ANIMATION == rockfordAnimation) {
					setRockfordAnimation(null);
				} else if (RARE_IDLE_ANIMATION == rockfordAnimation) {
					if (random.nextInt(16) == 0)
						setRockfordAnimation(null);
				} else if (WAITING_IDLE_ANIMATION == rockfordAnimation) {
					setRockfordAnimation(null);
				}

			} else {
				// Since rand < 4 picks the common animation unless it was the last one, values
				// 1..3 reach the other branches only after a common run. Example: last was COMMON
				// and rand is 1, so RARE starts. Any rand of 4 or more starts nothing.
				final int rand = random.nextInt(16);
				if (lastRockfordAnimation != COMMON_IDLE_ANIMATION && rand < 4) {
					setRockfordAnimation(COMMON_IDLE_ANIMATION);
				} else if (lastRockfordAnimation != RARE_IDLE_ANIMATION && 1 == rand) {
					setRockfordAnimation(RARE_IDLE_ANIMATION);
				} else if (!retroGfx && lastRockfordAnimation != LOOPING_IDLE_ANIMATION && 2 == rand) {
					setRockfordAnimation(LOOPING_IDLE_ANIMATION);
				} else if (lastRockfordAnimation != WAITING_IDLE_ANIMATION && 3 == rand) {
					setRockfordAnimation(WAITING_IDLE_ANIMATION);
				}
			}
		}
	}

	private void updateScaledSizes() {
		final double currentZoomFactor = getZoomFactor();

		// Tile, dirt and Rockford sizes are scaled up by the zoom factor and truncated to int.
		scaledTileWidth = (int) (renderer.getSpaceTileWidth() * currentZoomFactor);
		scaledTileHeight = (int) (renderer.getDefaultTileWidth() * currentZoomFactor);

		scaledDirtWidth = (int) (renderer.getDirtTileWidth() * currentZoomFactor);
		scaledDirtHeight = (int) (renderer.getDirtTileWidth() * currentZoomFactor);

		scaledRockfordWidth = (int) (renderer.getRockfordStaticWidth() * currentZoomFactor);
		scaledRockfordHeight = (int) (renderer.getRockfordStaticHeight() * currentZoomFactor);

		// The screen is divided by the zoom factor instead. Example: at zoom 2, an 800-wide screen
		// gives scaledScreenWidth 400.
		scaledScreenWidth = (int) ((1D / currentZoomFactor) * getScreenWidth());
		scaledScreenHeight = (int) ((1D / currentZoomFactor) * getScreenHeight());
	}

	private boolean isCaveRunning() {
		// Unlike canControlRockford, this still counts explore mode, an open inventory and a hint
		// as running.
		return SubState.GAMEPLAY.equals(subState) && rockfordAlive && !caveCompleted && !gameOver
				&& getTimeLeft() > 0 && !isRotating() && !inventoryOpening
				&& !inventoryClosing;
	}

	private void findRockford() {
		// Scans only the interior and skips the border rows and columns. It stops at the first 42
		// found, row by row, and leaves rockfordX and rockfordY unchanged if there is none.
		for (int y = 1; y < caveHeight - 1; y++) {
			for (int x = 1; x < caveWidth - 1; x++) {
				final int caveBufferIndex = y * 40 + x;
				if (ROCKFORD == caveObjects[caveBufferIndex]) {
					rockfordX = x;
					rockfordY = y;
					return;
				}
			}
		}
	}

	private void findOutbox() {
		// Unlike findRockford this scans the whole grid, borders included. Both coordinates stay
		// -1 when no 34 exists.
		outboxX = outboxY = -1;
		for (int y = 0; y < caveHeight; y++) {
			for (int x = 0; x < caveWidth; x++) {
				final int caveBufferIndex = y * 40 + x;
				if (OUTBOX == caveObjects[caveBufferIndex]) {
					outboxX = x;
					outboxY = y;
					return;
				}
			}
		}
	}

	public static boolean saveGame(Logic logic, Context context) {
		boolean ok = false;

		// For the cave-of-the-day pack, only stats are written and the call returns false.
		if (logic.getCavePack().equals(BDTC.caveOfTheDayPack)) {
			StatsManager.save(BDTC.statsManager, context);
			return false;
		}

		Log.d("BDTC", "saving game");
		ObjectOutputStream oos = null;
		try {
			oos = SaveFiles.openOutput(context, "bdme2save");
			oos.writeObject(logic);
			oos.flush();
			ok = true;
		} catch (Exception e) {
			Log.e("BDTC", "error saving game", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					Log.e("BDTC", "error closing saved game", e);
				}
			}
			// Stats are saved whether or not the game write succeeded.
			StatsManager.save(BDTC.statsManager, context);
		}
		return ok;
	}

	public static boolean saveGameExists(Context context) {
		Log.d("BDTC", "checking if saved game exists");
		// Performs a full deserialization, so a damaged save counts as no save.
		return loadGame(context) != null;

	}

	private void updateCameraTarget() {
		// Places the centre of Rockford's tile at the centre of the view. Example: tile 32, view
		// 400 and rockfordX 10 give 320 - 200 + 16 = 136.
		cameraTargetX = (rockfordX * scaledTileWidth) - (scaledScreenWidth / 2) + (scaledTileWidth / 2);
		cameraTargetY = (rockfordY * scaledTileHeight) - (scaledScreenHeight / 2) + (scaledTileHeight / 2);
	}

	private void fixCameraAfterOrientationChange() {
		Log.d("BDTC", "fixCameraAfterOrientationChange");

		updateCameraTarget();
		// Snaps the camera to the target instead of easing, so there is no slide after a rotation.
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
	}

	// returns true once the camera has reached its target
	private boolean moveCameraTowardsTarget() {
		// scaledTileWidth must be at least 4, or the quarter-tile divisions below throw
		// ArithmeticException.
		boolean arrived = true;

		if (!exploreCaveMode && !isRotating()) {

			// Compares positions in quarter-tile units, so a gap smaller than one step counts as
			// arrived. Example: step 8 with cameraX 100 and target 136 gives 12 versus 17, so the
			// camera moves to 108.
			if (cameraX / (scaledTileWidth / 4) != cameraTargetX / (scaledTileWidth / 4)
					|| cameraY / (scaledTileWidth / 4) != cameraTargetY / (scaledTileWidth / 4)) {

				// While a hint is shown, the camera stays put and reports that it has not arrived.
				if (hasHint()) {
					return false;
				}

				// Moves at most a quarter tile per call on each axis and clamps so it never
				// overshoots the target.
				if (cameraX < cameraTargetX) {
					cameraX += scaledTileWidth / 4;
					if (cameraX > cameraTargetX)
						cameraX = cameraTargetX;
				} else if (cameraX > cameraTargetX) {
					cameraX -= scaledTileWidth / 4;
					if (cameraX < cameraTargetX)
						cameraX = cameraTargetX;
				}

				if (cameraY < cameraTargetY) {
					cameraY += scaledTileHeight / 4;
					if (cameraY > cameraTargetY)
						cameraY = cameraTargetY;
				} else if (cameraY > cameraTargetY) {
					cameraY -= scaledTileHeight / 4;
					if (cameraY < cameraTargetY)
						cameraY = cameraTargetY;
				}

				arrived = false;
			}
		}
		// Also true in explore mode or while rotating, where no easing is done.
		return arrived;
	}

	private void updateCamera() {
		if (exploreCaveMode) {
			scrollCave(0, 0);
		} else {
			// update according to Rockford position
			cameraX = (rockfordX * scaledTileWidth) - (scaledScreenWidth / 2) + (scaledTileWidth / 2);
			cameraY = (rockfordY * scaledTileHeight) - (scaledScreenHeight / 2) + (scaledTileHeight / 2);

			if (rockfordMoving) {
				int xOffset = 0;
				int yOffset = 0;
				// Counts down 3, 2, 1, 0 as logicFrameCount advances, so the view lags Rockford's
				// new cell and closes the gap a quarter tile per logic frame. Example:
				// logicFrameCount 5 gives delta 2, and with direction 4 and tile 32 the xOffset is
				// 16.
				int delta = 3 - (logicFrameCount & 3);
				if (hasHint())
					delta = 0;
				switch (rockfordDir) {
					case 1:
						yOffset = (delta * scaledTileHeight) / 4;
						break;
					case 2:
						xOffset = (delta * -scaledTileWidth) / 4;
						break;
					case 3:
						yOffset = (delta * -scaledTileHeight) / 4;
						break;
					case 4:
						xOffset = (delta * scaledTileWidth) / 4;
						break;
				}
				cameraX += xOffset;
				cameraY += yOffset;
			}
		}
	}

	private void initCaveMask() {
		caveMasked = true; // true until reach last index
		caveMaskedIndex = 0;

		// true in caveMaskedArray means the cell is still covered.
		for (int i = 0; i < caveMaskedArray.length; i++)
			caveMaskedArray[i] = true;

		for (int i = 0; i < caveMaskedOrder.length; i++)
			caveMaskedOrder[i] = 0;

		// Example: 1600 cells give 200 cells for each of the 16 bits 1..0x8000. The loop stops
		// before 0x10000.
		final int times = caveMaskedOrder.length / 8;

		for (int i = 1; i < 0xFFFF; i *= 2) {
			for (int j = 0; j < times; j++) {
				int index = Math.abs(random.nextInt()) % caveMaskedOrder.length;
				// Probes forward to the next cell that does not already hold this round's bit.
				// This always ends, because a round marks only an eighth of the cells.
				while ((caveMaskedOrder[index] & i) != 0) {
					index++;
					index %= caveMaskedOrder.length;
				}
				// Overwrites any bit from an earlier round, so each cell holds at most one reveal
				// bit.
				caveMaskedOrder[index] = (short) i;
			}
		}

		for (int i = 0; i < caveMaskedOrder.length; i++) {
			if (caveMaskedOrder[i] == 0) {
				// As a short, -128 has bits 0x80 through 0x8000 set, so these cells are revealed
				// at the 0x80 step.
				caveMaskedOrder[i] = -128; // special case
			}
		}
	}

	private void updateCaveMask() {
		if (caveMasked) {
			// Each call advances one bit: 1, 2, 4 and so on up to 0x8000. Cells holding that bit
			// are uncovered and zeroed so they do not match again.
			if (caveMaskedIndex == 0) {
				caveMaskedIndex = 1;
			} else
				caveMaskedIndex <<= 1;

			// The call after the 0x8000 step reaches 0x10000, which ends masking and plays sound
			// 24 outside the COVER state.
			if (caveMaskedIndex >= 0xFFFF) {
				caveMasked = false;
				if (!SubState.COVER.equals(subState))
					playSoundEffect(24);
			} else {
				for (int i = 0; i < caveMaskedOrder.length; i++) {
					if ((caveMaskedOrder[i] & caveMaskedIndex) != 0) {
						caveMaskedOrder[i] = 0;
						caveMaskedArray[i] = false;
					}
				}
				playSoundIfAlive(24, true);
			}
		}
	}

	public final void doDraw(final Canvas canvas) {

		// All rendering and counting happens only when screenController.isWindowFocused() is true.
		if (screenController.isWindowFocused()) {

			if (SubState.UNCOVER.equals(subState)) {
				// The third renderScene argument is a tile code: 17 for UNCOVER, 0 for COVER,
				// tileToDraw during BIRTH, and -1 for normal play, when the camera is also
				// recentred.
				renderScene(canvas, false, STEEL_WALL);
				drawScreen(canvas);
			}

			else if (SubState.COVER.equals(subState)) {
				renderScene(canvas, false, SPACE);
				drawScreen(canvas);
			}

			else if (SubState.BIRTH.equals(subState)) {
				renderScene(canvas, false, tileToDraw);
				drawScreen(canvas);
			}

			else if (SubState.GAMEPLAY.equals(subState) || SubState.AFTERCAVE.equals(subState)) {
				updateCamera();
				renderScene(canvas, true, -1);
				drawScreen(canvas);
			}

			// update logical frame count
			if (!isExploreCaveMode() && isInventoryIdle() && !hasHint())
				logicFrameCount++;

			frameCount++;
		}

	}

	public final boolean canControlRockford() {
		// Stricter than isCaveRunning: it also refuses input in explore mode, with the inventory
		// open and while a hint shows.
		return SubState.GAMEPLAY.equals(subState) && rockfordAlive && !caveCompleted
				&& !gameOver && getTimeLeft() > 0 && !isRotating() && !exploreCaveMode
				&& !isInventoryOpen() && !inventoryOpening && !inventoryClosing && !hasHint();
	}

	private int getTimeLeft() {
		return caveTime - gameTime;
	}

	public final void clearKeyDown() {
		// Only records a request in shouldClearKeyDown; the key state itself is not touched here.
		// The other clearKey methods below follow the same pattern, except the zoom ones.
		shouldClearKeyDown = true;
	}

	public final void clearKeyLeft() {
		shouldClearKeyLeft = true;
	}

	public final void clearKeyRight() {
		shouldClearKeyRight = true;
	}

	public final void clearKeyUp() {
		shouldClearKeyUp = true;
	}

	public final void clearKeyCenter() {
		shouldClearKeyCenter = true;
	}

	public final void clearKeyKick() {
		shouldClearKeyKick = true;
	}

	public final void clearKeyHammer() {
		shouldClearKeyHammer = true;
	}

	public final void clearKeyBomb() {
		shouldClearKeyBomb = true;
	}

	public final void clearKeyZoomMinus() {
		// Zoom keys are cleared immediately rather than through a request flag.
		keyZoomMinus = false;
	}

	public final void clearKeyZoomPlus() {
		keyZoomPlus = false;
	}

	/**
	 * Requests only the four direction keys to be cleared. Center, kick, hammer and bomb are
	 * untouched. hard also resets zoom and pause at once.
	 */
	public final void clearKeys(boolean hard) {
		shouldClearKeyUp = true;
		shouldClearKeyRight = true;
		shouldClearKeyLeft = true;
		shouldClearKeyDown = true;
		if (hard) {
			keyZoomMinus = false;
			keyZoomPlus = false;
			keyPausePlay = false;
		}
	}

	public final void commitSuicide() {
		// The guard makes repeat calls do nothing once Rockford is dead or the game is over, so
		// the explosion and the callback happen once.
		if (rockfordAlive && !gameOver) {
			explode(rockfordY * 40 + rockfordX, 0);
			rockfordAlive = false;
			BDTC.onRockfordSuicide();
		}
	}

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
	/** Main game tick.
	 *  Dispatches sub-state logic: uncover/cover, birth, gameplay and
	 *  aftercave, then updates the per-frame counters and vibration. */
	public final void doLogic() 
	{
		// doLogic advances only while screenController.isWindowFocused() returns true; otherwise nothing is
		// updated, not even the per-frame counters at the end.
		if (!screenController.isWindowFocused()) 
		{
			return;
		}

		// After five minutes, let the screen turn off again
		if (android.os.SystemClock.elapsedRealtime() > this.lastMoveTime + 300000L) 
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
			// caveMasked stays true until updateCaveMask has finished. The mask moves only on even
			// logic frames, so it runs at half the frame rate.
			if (this.caveMasked) 
			{
				if ((this.logicFrameCount & 1) == 0) 
				{
					this.updateCaveMask();
				}

				// With retroGfx the camera gets a second step in the same frame while it hasn't
				// yet reached its target.
				if (!this.moveCameraTowardsTarget() && this.retroGfx) 
				{
					this.moveCameraTowardsTarget();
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
					this.updateCaveMask();
				}

				// The cave keeps being stepped while the mask closes over it.
				this.tick();
			} 
			else if (this.gameOver) 
			{
				// Handle game-over state: reset score, lives and the saved game
				this.setSubState(null);
				this.screenController.gameplayFinished();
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
							this.screenController.gameplayFinished();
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
					else if (this.caveNum <= this.cavePack.getCount() && !this.secretCavePlayed && this.score >= this.cavePack.getSecretCaveScore()) 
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
					// Failed cave: caveTypes holds one kind per cave, indexed caveNum - 1,
					// and a cave of any other kind is simply replayed with the life already spent.
					if (1 == this.caveTypes[this.caveNum - 1]) 
					{
						Log.d("BDTC", "back from secret cave (not completed)");
						this.caveNum = this.caveNumBeforeSecretCave;
						// Failing a secret cave costs no life, because the life taken at birth is
						// returned.
						++this.numLives;
					} 
					else if (2 == this.caveTypes[this.caveNum - 1]) 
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
			// moveCameraTowardsTarget returns false while the camera is still travelling.
			boolean cameraReady = this.moveCameraTowardsTarget();
			if (!cameraReady) 
			{
				if (this.retroGfx) 
				{
					cameraReady = this.moveCameraTowardsTarget();
				}

				// Holds the frame count at 0 to 3 while the camera travels. The phase stays among
				// the first four entries, so the final Rockford tile can't be reached before the
				// camera arrives.
				this.logicFrameCount &= 3;
			}

			byte[] birthTiles = this.retroGfx ? Logic.retroBirthAnimationTiles : Logic.birthAnimationTiles;
			// The phase wraps with the table length; e.g. with the 18-entry table, logicFrameCount
			// 20 gives phase 2.
			int animPhase = this.logicFrameCount % birthTiles.length;
			this.tileToDraw = birthTiles[animPhase];

			int tileIdx = this.rockfordY * 40 + this.rockfordX;
			// Writes the animation tile straight into Rockford's cell of the cave grid.
			this.caveObjects[tileIdx] = (byte) this.tileToDraw;

			if(this.tileToDraw >= EXPLODE && this.tileToDraw <= EXPLODE3){
				Log.i("BDTC", "birth explosion: tile=" + this.tileToDraw + 
					"  fc=" + this.frameCount + "  fc&3=" + (this.frameCount & 3));
			}

			if (animPhase == this.birthExplosionPhase)  
			{
				this.playSoundIfAlive(1, false);
			}

			if (cameraReady && ROCKFORD == this.tileToDraw) 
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
			else if (this.pendingHintTrigger > 0 && 3 == (this.logicFrameCount & 3)) 
			{
				int trigger = this.pendingHintTrigger;
				// Options decides whether this trigger's hint is still to be shown for this pack.
				if (Options.getInstance().shouldDisplayHint(this.cavePack, trigger)) 
				{
					this.hintManager = BDTC.hintLibrary.getHintsForPack(this.cavePack).getPagesForTrigger(trigger);
					// When the pack has no pages for the trigger, a one-page hint with the
					// ErrorPageNotFound text is built, so the code below still has a page to show.
					if (this.hintManager == null || this.hintManager.getPageCount() == 0) 
					{
						Log.e("BDTC", "no page(s) for trigger: " + trigger);
						this.hintManager = new HintManager();
						HintCatalog hintCatalog = new HintCatalog();
						HintText hintText = new HintText();
						hintText.setAlign(Align.TOP);
						hintText.setText(com.lorvibex.bdtc.R.string.ErrorPageNotFound);
						hintCatalog.addText(hintText);
						this.hintManager.addPage(hintCatalog);
						this.currentHint = hintCatalog;
					}

					int hintValue = this.hintManager.getDifficulty();
					// A negative difficulty from the hint pages matches every difficulty;
					// otherwise the hint shows only at the equal difficulty.
					if (hintValue < 0 || this.difficulty == hintValue) 
					{
						// hintIndex is set to -1 before showNextHint so the page sequence
						// restarts.
						this.hintIndex = -1;
						this.showNextHint();
						Options.getInstance().setHintDisplayed(this.cavePack, trigger);
						this.rockfordMovingOnDirt = false;
					}
				}

				// pendingHintTrigger is cleared whether or not a hint was shown, so each trigger is
				// handled once.
				this.stopRockford();
				this.pendingHintTrigger = 0;
			} 
			else 
			{
				this.tick();
				if (this.keyZoomPlus) 
				{
					// Each frame with a zoom key held changes the zoom by 0.046875.
					this.doZoom(ZOOM_FACTOR_STEP);
				} 
				else if (this.keyZoomMinus) 
				{
					this.doZoom(-ZOOM_FACTOR_STEP);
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
							if (INVENTORY_INDEX_BOMB == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getLowerLeftRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (INVENTORY_INDEX_HAMMER == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getLeftRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (this.inventoryIndex == INVENTORY_INDEX_KICK) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getCenterRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (INVENTORY_INDEX_PUSH == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getUpperRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (INVENTORY_INDEX_ROTATION == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getLowerRect(this.inventoryRotationTime);
								this.selectedInventoryItemStartX = rectFrom.left;
								this.selectedInventoryItemStartY = rectFrom.top;
								android.graphics.Rect rectTo = this.renderer.getMetrics().getSelectedItemRect();
								this.selectedInventoryItemTargetX = rectTo.left;
								this.selectedInventoryItemTargetY = rectTo.top;
							} 
							else if (INVENTORY_INDEX_SUICIDE == this.inventoryIndex) 
							{
								android.graphics.Rect rectFrom = this.renderer.getMetrics().getTopLeftRect(this.inventoryRotationTime);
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
				initCaveMask();
				setSubState(SubState.COVER);
				playSoundIfAlive(24, true);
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
					// per frame, each into getBonusLifeScore() points.
					this.numLives--;
					this.score += this.cavePack.getBonusLifeScore();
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
					initCaveMask();
					setSubState(SubState.COVER);
					playSoundIfAlive(24, true);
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
		if (currentZoom < MIN_ZOOM_FACTOR) 
		{
			currentZoom = MIN_ZOOM_FACTOR;
		} 
		else if (currentZoom > MAX_ZOOM_FACTOR) 
		{
			currentZoom = MAX_ZOOM_FACTOR;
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
		int ret = KEY_NONE;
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
				boolean aboveDiagonal = x > y;
				int beforeAntiDiagonal = x < height - y ? 1 : 0;
				if (aboveDiagonal) 
				{
					if (beforeAntiDiagonal != 0)
					{
						ret = KEY_UP;
					}
					else
					{
						ret = KEY_RIGHT;
					}
				}
				else if (beforeAntiDiagonal != 0) 
				{
					ret = KEY_LEFT;
				} 
				else 
				{
					ret = KEY_DOWN;
				}
			}
		}
		return ret;
	}

	public final int getVirtualKey(int x, int y) 
	{
		// Tests the key areas in the order up, down, left, right; the first hit wins and 0 means
		// none.
		return this.isInsideVirtualKeyUp(x, y) ? KEY_UP : (this.isInsideVirtualKeyDown(x, y) ? KEY_DOWN : (this.isInsideVirtualKeyLeft(x, y) ? KEY_LEFT : (this.isInsideVirtualKeyRight(x, y) ? KEY_RIGHT : KEY_NONE)));
	}

	/** Sets up the square cave mask grid for the current screen; for a new
	 *  game also resets score, lives and progress. */
	public final void init(boolean newGame) 
	{
		this.controlTypeChanged();

		int tileWidth = this.renderer.getSpaceTileWidth();
		int tileHeight = this.renderer.getDefaultTileWidth();
		// Starting count of mask cells along x, from getScreenWidth() divided by half of
		// getSpaceTileWidth(); tile sizes under 2 would make this divisor zero.
		int mapWidth = this.getScreenWidth() / (tileWidth / 2);
		int mapHeight = this.getScreenHeight() / (tileHeight / 2);

		// Grows the count until its cells, each 0.375 of the tile size, cover
		// getScreenWidth(). E.g. 800 with width 32 starts at 50; 66 * 12 = 792 falls short,
		// so the count ends at 67.
		while (mapWidth * (tileWidth * 0.75 / 2.0) < this.getScreenWidth()) 
		{
			++mapWidth;
		}

		while (mapHeight * (tileHeight * 0.75 / 2.0) < this.getScreenHeight()) 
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

	/*
	 * Keeps the state of one game session: cave and game flags, virtual key presses with their
	 * pending-clear flags, the inventory selection and its rotation animation, and the current
	 * sub-state. Touch-down events go through onTouch, which tests HUD areas in a fixed priority order
	 * and turns the first hit into a key flag or an inventory change. Only the non-transient fields
	 * survive serialization, so after a restore postDeserializationInit must run before onTouch or
	 * resetKeys, because both use the renderer and screen controller it reattaches.
	 */
	public final boolean isAnyDirectionalKeyPressed() {
		return keyUp || keyDown || keyLeft || keyRight;
	}

	public final boolean isBonusCave() {
		return bonusCave;
	}

	public final boolean isCaveCompleted() {
		return caveCompleted;
	}

	public final boolean isEscapePossible() {
		// Every condition must hold: gameplay sub-state, an active player, at least one escape
		// left, the cave neither completed nor lost, and the HUD visible.
		return SubState.GAMEPLAY.equals(subState) && isPlayerActive() && getEscapesLeft() > 0
				&& !caveCompleted && !gameOver && isHudVisible();
	}

	public final boolean isExploreCaveMode() {
		return exploreCaveMode;
	}

	public final boolean isGameCompleted() {
		return gameCompleted;
	}

	public final boolean isGameOver() {
		return gameOver;
	}

	public final boolean isInsideVirtualKeyUp(int x, int y) {
		return virtualKeyUpRect.contains(x, y);
	}

	public final boolean isInsideVirtualKeyDown(int x, int y) {
		return virtualKeyDownRect.contains(x, y);
	}

	public final boolean isInsideVirtualKeyLeft(int x, int y) {
		return virtualKeyLeftRect.contains(x, y);
	}

	public final boolean isInsideVirtualKeyRight(int x, int y) {
		return virtualKeyRightRect.contains(x, y);
	}

	// a shown hint page waits for any key or tap, which doLogic turns into the next page
	private boolean isAwaitingTap() {
		return hasHint() && 0L == hintDeadline;
	}

	// whether drawScreen draws the header and the selected item
	private boolean isHudVisible() {
		// In explore mode the header is never shown. In classic mode it is also hidden during the
		// after-cave panel.
		boolean hudVisible = !exploreCaveMode;
		if (GameMode.CLASSIC.equals(gameMode)) {
			hudVisible &= !SubState.AFTERCAVE.equals(subState);
		}
		return hudVisible;
	}

	// whether drawScreen puts the play (explore mode) or pause button in the panel
	private boolean isPauseButtonVisible() {
		return exploreCaveMode || (inventoryIndex < 0 && isCaveRunning());
	}

	private boolean isPlayerActive() {
		return rockfordAlive;
	}

	// the self-destruct slot holds the escapes left
	private int getEscapesLeft() {
		return inventory[INVENTORY_ITEM_SELFDESTRUCT];
	}

	public final boolean onTouch(int x, int y, int action) {
		// Action 2 is the move action the message names. Only action 0 (MotionEvent.ACTION_DOWN)
		// is handled, and any other action returns false.
		if (2 == action) {
			throw new RuntimeException("onTouch() can never be called with MotionEvent.ACTION_MOVE!");
		}
		if (action == 0) {
			// Waiting for a tap takes priority over every HUD area, and the tap is reported as an
			// up key press.
			if (isAwaitingTap()) {
				keyUp = true;
				return true;
			}
			if (exploreCaveMode) {
				boolean insideZoomPlus;
				if (!Options.getInstance().isZoomEnabled()) {
					insideZoomPlus = false;
				} else {
					HudLayout layout = renderer.getMetrics();
					boolean landscape = layout.getWidth() > layout.getHeight();
					// A copy is clipped so the layout's own rect is left as it is. In landscape,
					// with zoom-plus right at 500 and zoom-minus left at 480, the right edge
					// becomes 479, so a touch at x=490 drops through to the zoom-minus test.
					Rect zoomPlusRect = new Rect(layout.getZoomPlusButtonRect());
					Rect zoomMinusRect = layout.getZoomMinusButtonRect();
					// keep the zoom-in area from overlapping the zoom-out button
					if (landscape && zoomPlusRect.right >= zoomMinusRect.left) {
						zoomPlusRect.right = zoomMinusRect.left - 1;
					}
					if (!landscape && zoomPlusRect.bottom >= zoomMinusRect.top) {
						zoomPlusRect.bottom = zoomMinusRect.top - 1;
					}
					insideZoomPlus = zoomPlusRect.contains(x, y);
				}
				if (insideZoomPlus) {
					setKeyZoomPlus();
					return true;
				}
			}
			if (exploreCaveMode && Options.getInstance().isZoomEnabled()
					&& renderer.getMetrics().getZoomMinusButtonRect().contains(x, y)) {
				setKeyZoomMinus();
				return true;
			}
			// Slots are tested in the order 1, 3, 0, 2, 4, 5, and the first slot whose rect holds
			// the point wins. The rects take inventoryRotationTime, so hits follow the slot's
			// animated position. The inventory closes only if the selection took; the slot's
			// top-left and the selected-item rect's top-left then become the start and end of the
			// item's move.
			if (isInventoryOpen() && renderer.getMetrics().getLowerLeftRect(inventoryRotationTime).contains(x, y)) {
				selectInventoryItem(1);
				if (INVENTORY_INDEX_BOMB == inventoryIndex) {
					closeInventory();
					Rect start = renderer.getMetrics().getLowerLeftRect(inventoryRotationTime);
					selectedInventoryItemStartX = start.left;
					selectedInventoryItemStartY = start.top;
					Rect target = renderer.getMetrics().getSelectedItemRect();
					selectedInventoryItemTargetX = target.left;
					selectedInventoryItemTargetY = target.top;
				}
				return true;
			}
			if (isInventoryOpen() && renderer.getMetrics().getLeftRect(inventoryRotationTime).contains(x, y)) {
				selectInventoryItem(3);
				if (INVENTORY_INDEX_HAMMER == inventoryIndex) {
					closeInventory();
					Rect start = renderer.getMetrics().getLeftRect(inventoryRotationTime);
					selectedInventoryItemStartX = start.left;
					selectedInventoryItemStartY = start.top;
					Rect target = renderer.getMetrics().getSelectedItemRect();
					selectedInventoryItemTargetX = target.left;
					selectedInventoryItemTargetY = target.top;
				}
				return true;
			}
			if (isInventoryOpen() && renderer.getMetrics().getCenterRect(inventoryRotationTime).contains(x, y)) {
				selectInventoryItem(0);
				if (inventoryIndex == INVENTORY_INDEX_KICK) {
					closeInventory();
					Rect start = renderer.getMetrics().getCenterRect(inventoryRotationTime);
					selectedInventoryItemStartX = start.left;
					selectedInventoryItemStartY = start.top;
					Rect target = renderer.getMetrics().getSelectedItemRect();
					selectedInventoryItemTargetX = target.left;
					selectedInventoryItemTargetY = target.top;
				}
				return true;
			}
			if (isInventoryOpen() && renderer.getMetrics().getUpperRect(inventoryRotationTime).contains(x, y)) {
				selectInventoryItem(2);
				if (INVENTORY_INDEX_PUSH == inventoryIndex) {
					closeInventory();
					Rect start = renderer.getMetrics().getUpperRect(inventoryRotationTime);
					selectedInventoryItemStartX = start.left;
					selectedInventoryItemStartY = start.top;
					Rect target = renderer.getMetrics().getSelectedItemRect();
					selectedInventoryItemTargetX = target.left;
					selectedInventoryItemTargetY = target.top;
				}
				return true;
			}
			if (isInventoryOpen() && renderer.getMetrics().getLowerRect(inventoryRotationTime).contains(x, y)) {
				selectInventoryItem(4);
				if (INVENTORY_INDEX_ROTATION == inventoryIndex) {
					closeInventory();
					Rect start = renderer.getMetrics().getLowerRect(inventoryRotationTime);
					selectedInventoryItemStartX = start.left;
					selectedInventoryItemStartY = start.top;
					Rect target = renderer.getMetrics().getSelectedItemRect();
					selectedInventoryItemTargetX = target.left;
					selectedInventoryItemTargetY = target.top;
				}
				return true;
			}
			if (isInventoryOpen() && renderer.getMetrics().getTopLeftRect(inventoryRotationTime).contains(x, y)) {
				selectInventoryItem(5);
				if (INVENTORY_INDEX_SUICIDE == inventoryIndex) {
					closeInventory();
					Rect start = renderer.getMetrics().getTopLeftRect(inventoryRotationTime);
					selectedInventoryItemStartX = start.left;
					selectedInventoryItemStartY = start.top;
					Rect target = renderer.getMetrics().getSelectedItemRect();
					selectedInventoryItemTargetX = target.left;
					selectedInventoryItemTargetY = target.top;
				}
				return true;
			}
			// A tap on the selected-item area while something is selected drops the selection and
			// clears all keys, zoom and pause included.
			if (inventoryIndex >= 0 && isHudVisible() && renderer.getMetrics().getSelectedItemRect().contains(x, y)) {
				Log.d("BDTC", "cancelling selected inventory item: " + inventoryIndex);
				inventoryIndex = INVENTORY_INDEX_NONE;
				clearKeys(true);
				return true;
			}
			if (isPauseButtonVisible() && renderer.getMetrics().getPanelRect().contains(x, y)) {
				// Keys are cleared before the pause request is set; clearing afterwards would
				// lower the new pause flag too.
				clearKeys(true);
				setKeyPausePlay();
				return true;
			}
		}
		// Also reached when no area was hit, so the caller can handle the touch itself.
		return false;
	}

	/**
	 * Lowers every movement and action key and its pending-clear flag. With clearAll it also drops
	 * zoom and pause requests and calls clearEvents then resetTouch on the screen controller, so the
	 * screen controller must already be attached.
	 */
	public final void resetKeys(boolean clearAll) {
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyUp = false;
		keyCenter = false;
		keyKick = false;
		keyHammer = false;
		keyBomb = false;

		shouldClearKeyDown = false;
		shouldClearKeyLeft = false;
		shouldClearKeyRight = false;
		shouldClearKeyUp = false;
		shouldClearKeyCenter = false;
		shouldClearKeyKick = false;
		shouldClearKeyHammer = false;
		shouldClearKeyBomb = false;

		if (clearAll) {
			keyZoomMinus = false;
			keyZoomPlus = false;
			keyPausePlay = false;

			screenController.clearEvents();
			screenController.resetTouch();
		}
	}

	/**
	 * Must run once after deserialization and before other use, since every transient reference is
	 * null until then. The sub-state is reapplied after init(false), and the camera is fixed after
	 * that.
	 */
	public final void postDeserializationInit(View view, Context context, ScreenController screenController,
			Resources resources, BitmapCache renderer, Display soundPlayer, Vibrator vibrator) {

		this.view = view;
		this.context = context;
		this.screenController = screenController;
		this.resources = resources;
		this.renderer = renderer;

		this.soundPlayer = soundPlayer;
		this.vibrator = vibrator;

		this.virtualKeyUpRect = new Rect();
		this.virtualKeyDownRect = new Rect();
		this.virtualKeyLeftRect = new Rect();
		this.virtualKeyRightRect = new Rect();
		this.dpadRect = new Rect();

		init(false);

		// A game saved in the paused menu resumes in the state it had before pausing.
		if (SubState.PAUSED_MENU.equals(subState)) {
			setSubState(oldSubState);
		} else {
			setSubState(subState);
		}

		fixCameraAfterOrientationChange();

		// A half-finished inventory rotation is never resumed; opening, closing, timing and angles
		// all restart from zero.
		inventoryOpening = false;
		inventoryClosing = false;
		inventoryRotationTime = 0;
		rotationEndTime = 0;
		rotationStartTime = 0;

		rotationTargetAngle = 0;
		rotationStartAngle = 0;

		// Explore mode, and any pending request for it, always ends with a restore.
		exploreCaveModeRequested = false;
		exploreCaveMode = false;

		setRockfordAnimation(null);

		// The pack is matched by its saved identifier, since the pack object itself is transient.
		// The first pack with that identifier wins.
		for (ItemSource p : BDTC.cavePacks) {
			if (cavePackId.equals(p.getIdentifier())) {
				cavePack = p;
				break;
			}
		}

		// The pack's cave types give the kind of each cave, and retro mode may later put a
		// cave-specific palette on the renderer.
		caveTypes = cavePack.getCaveTypes();

		findBirthExplosionPhase();

		if (retroGfx) {
			bonusFlashCountdown = 0;

			// caveNum counts from 1, so cave 3 reads entry 2. If there is no entry, only a warning
			// is logged and the renderer keeps its current palette.
			int[] col = cavePack.getRetroPalette(caveNum - 1);
			if (col == null) {
				Log.w("BDTC", "missing retro colors for cave: " + caveNum);
			} else {
				renderer.setPalette(col);
			}
		}

		// Sound follows the saved retro setting whether or not a retro palette was found.
		soundPlayer.setRetroGfx(retroGfx);
	}

	/*
	 * Holds the state of one cave and its player. It rebuilds that cave from the cave pack's bytes,
	 * and it takes keys, mode, difficulty and sub-state from outside through setters. restartCave
	 * saves the game, clears the per-tile grids, and parses the header, the tiles, the per-difficulty
	 * times and diamond counts, the seeds and the fill settings. It then generates the rows, places
	 * the delayed relative tiles, and resets counters, inventory, camera, triggers and display state.
	 * All grids use a fixed row stride of 40. The transient collaborators (context, renderer, sound
	 * player, cave pack, screen controller) are not serialized and must be set again before restartCave or
	 * setPaused runs.
	 */
   /**
	* Reloads the current cave for the chosen difficulty and game mode. caveNum, difficulty,
	* gameMode and all transient collaborators must already be set. Reading past the end of the
	* cave data throws IOException.
	*/
   public final void restartCave() throws Base64DecoderException, IOException {
	  // The save runs before anything is reset, so it stores the state as it was when the restart
	  // was requested; a failed save is only logged and the restart goes on.
	  if(saveGame(this, this.context)) {
		 Log.d("BDTC", "saved game");
	  } else {
		 Log.e("BDTC", "error saving game");
	  }

	  // Version 7 data appends to this list, so it must be emptied first or the previous cave's
	  // entries would be applied again.
	  this.delayedRelativeTiles.clear();

	  // All 1600 cells are zeroed, not only caveWidth * caveHeight, so cells outside a smaller
	  // cave read as 0.
	  for(int index = 0; index < 1600; ++index) {
		 this.caveObjects[index] = 0;
		 this.caveFlags[index] = 0;
		 this.caveTriggers[index] = 0;
	  }

	  // caveNum is 1-based, so cave 1 is read as item 0.
	  DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.cavePack.getCaveBytes(this.resources, this.caveNum - 1)));
	  byte fileVersion = stream.readByte();
	  // readByte is signed, so a stored size above 127 would come out negative.
	  this.caveWidth = stream.readByte();
	  this.caveHeight = stream.readByte();

	  for(int row = 0; row < this.caveHeight; ++row) {
		 for(int col = 0; col < this.caveWidth; ++col) {
			int tileFlags = 0;
			int tileTrigger = 0;
			int tileObject;
			// From version 5 on each tile packs trigger, flags and object into one int
			if(fileVersion >= 5) {
			   // For example, 0x0A003405 gives trigger 0x0A, flags 0x0034 (bits 8 to 23) and
			   // object 0x05.
			   int tileProperty = stream.readInt();
			   tileTrigger = tileProperty >> 24 & 255;
			   tileFlags = tileProperty >> 8 & 65535;
			   tileObject = tileProperty & 255;
			} else {
			   // Older files store only the object byte, and flags and trigger stay 0.
			   tileObject = stream.readUnsignedByte();
			}

			// The stride is 40 and not caveWidth, matching the grid layout used everywhere else.
			int tileIndex = row * 40 + col;
			this.caveObjects[tileIndex] = (byte)tileObject;
			this.caveFlags[tileIndex] = (short)tileFlags;
			this.caveTriggers[tileIndex] = (byte)tileTrigger;
		 }
	  }

	  // Times for difficulties 0 to 2 are always present; versions 5 and later add 3 and 4, which
	  // are otherwise 0.
	  short caveTime0 = stream.readShort();
	  short caveTime1 = stream.readShort();
	  short caveTime2 = stream.readShort();
	  short caveTime3;
	  short caveTime4;
	  if(fileVersion >= 5) {
		 caveTime3 = stream.readShort();
		 caveTime4 = stream.readShort();
	  } else {
		 caveTime3 = 0;
		 caveTime4 = 0;
	  }

	  short diamondsRequired0 = stream.readShort();
	  short diamondsRequired1 = stream.readShort();
	  short diamondsRequired2 = stream.readShort();
	  short diamondsRequired3;
	  short diamondsRequired4;
	  if(fileVersion >= 5) {
		 diamondsRequired3 = stream.readShort();
		 diamondsRequired4 = stream.readShort();
	  } else {
		 diamondsRequired3 = 0;
		 diamondsRequired4 = 0;
	  }

	  // The read order must follow the byte layout exactly, since one wrong read shifts every
	  // value after it.
	  this.diamondValue = stream.readShort();
	  this.diamondExtraValue = stream.readShort();
	  this.magicWallTime = stream.readShort();
	  this.amoebaSlowGrowthTime = stream.readShort();
	  int startRow;
	  // Generation starts at this row from version 6 on, and at row 0 for older files.
	  if(fileVersion >= 6) {
		 startRow = stream.readUnsignedByte();
	  } else {
		 startRow = 0;
	  }

	  if(fileVersion >= 5) {
		 // The mask keeps the low 24 bits; the older single byte is masked to read as unsigned 0
		 // to 255.
		 this.initialFill = stream.readInt() & 16777215;
	  } else {
		 this.initialFill = stream.readByte() & 255;
	  }

	  this.randomSeed1 = stream.readByte() & 255;
	  this.randomSeed2 = stream.readByte() & 255;
	  this.randomSeed3 = stream.readByte() & 255;
	  // Before version 5, randomSeed4 and randomSeed5 keep whatever they held before, and
	  // difficulties 3 and 4 would use those values with a time and diamond count of 0.
	  if(fileVersion >= 5) {
		 this.randomSeed4 = stream.readByte() & 255;
		 this.randomSeed5 = stream.readByte() & 255;
	  }

	  for(int col = 0; col < 4; ++col) {
		 if(fileVersion >= 5) {
			this.objFill[col] = stream.readInt() & 16777215;
		 } else {
			this.objFill[col] = stream.readByte() & 255;
		 }
	  }

	  for(int col = 0; col < 4; ++col) {
		 this.objProbability[col] = stream.readByte() & 255;
	  }

	  this.variationSeed = stream.readByte() & 255;
	  // Version 7 adds slime permeability and a count of relative-tile triples, each three
	  // unsigned bytes: existing tile, new tile, offset.
	  if(fileVersion >= 7) {
		 this.slimePermeability = stream.readByte() & 255;
		 int relativeTileCount = stream.readUnsignedByte();

		 for(int index = 0; index < relativeTileCount; ++index) {
			int existingTile = stream.readUnsignedByte();
			int newTile = stream.readUnsignedByte();
			int offset = stream.readUnsignedByte();
			Log.d("BDTC", "relativeTile: existing=" + existingTile + "  new=" + newTile + "  offset=" + offset);
			this.delayedRelativeTiles.add(new DelayedRelativeTile(existingTile, newTile, offset));
		 }

		 // This second pass only logs the list contents.
		 for(DelayedRelativeTile relativeTile : (List<DelayedRelativeTile>)this.delayedRelativeTiles) {
			Log.d("BDTC", "delayedRelativeTile: existingTile=" + relativeTile.getExistingTile() + "  offset=" + relativeTile.getOffset() + "  newTile=" + relativeTile.getNewTile());
		 }
	  }

	  stream.close();
	  // maxOffset is the cell just before the last row. For caveHeight 22 it is 21 * 40 - 1 = 839,
	  // so the row starting at 840 is out of range for relative tiles.
	  this.maxOffset = (this.caveHeight - 1) * 40 - 1;
	  // A difficulty outside 0 to 4 leaves caveTime, diamondsRequired and randomSeed at their
	  // previous values.
	  if(this.difficulty == 0) {
		 this.caveTime = caveTime0;
		 this.diamondsRequired = diamondsRequired0;
		 this.randomSeed = this.randomSeed1;
	  } else if(1 == this.difficulty) {
		 this.caveTime = caveTime1;
		 this.diamondsRequired = diamondsRequired1;
		 this.randomSeed = this.randomSeed2;
	  } else if(2 == this.difficulty) {
		 this.caveTime = caveTime2;
		 this.diamondsRequired = diamondsRequired2;
		 this.randomSeed = this.randomSeed3;
	  } else if(3 == this.difficulty) {
		 this.caveTime = caveTime3;
		 this.diamondsRequired = diamondsRequired3;
		 this.randomSeed = this.randomSeed4;
	  } else if(4 == this.difficulty) {
		 this.caveTime = caveTime4;
		 this.diamondsRequired = diamondsRequired4;
		 this.randomSeed = this.randomSeed5;
	  }

	  // The generator seeds are reset from the chosen seed, so the same cave and difficulty always
	  // generate the same layout.
	  this.random_seed_1 = 0;
	  this.random_seed_2 = this.randomSeed;
	  this.variation_random_seed_1 = 0;
	  this.variation_random_seed_2 = (byte)this.variationSeed;
	  // Generation runs over (startRow, caveHeight - 1), then (0, startRow) only when startRow >
	  // 0, then (caveHeight - 1, caveHeight). The seed state after the first call is saved and
	  // restored afterwards, so the later two calls do not change the seeds left for the rest of
	  // the game.
	  this.generateRows(fileVersion, startRow, this.caveHeight - 1);
	  int savedSeed1 = this.random_seed_1;
	  int savedSeed2 = this.random_seed_2;
	  if(startRow > 0) {
		 this.generateRows(fileVersion, 0, startRow);
	  }

	  this.generateRows(fileVersion, this.caveHeight - 1, this.caveHeight);
	  this.random_seed_1 = savedSeed1;
	  this.random_seed_2 = savedSeed2;

	  // Place each delayed relative tile at its offset from every matching existing tile
	  for(DelayedRelativeTile delayedRelativeTile : (List<DelayedRelativeTile>)this.delayedRelativeTiles) {
		 for(int row = 0; row < this.caveHeight; ++row) {
			int tileIndex = row * 40;

			for(int col = 0; col < this.caveWidth; ++col) {
			   if(this.caveObjects[tileIndex] == delayedRelativeTile.getExistingTile()) {
				  int offset = delayedRelativeTile.getOffset();
				  // For example, with caveWidth 40 and caveHeight 22, a match at row 5, column 38
				  // with offset 43 gives targetX (38 + 43) % 40 = 1 and row (43 / 40 + 5) % 22 =
				  // 6, so targetIndex is 241.
				  int targetX = (col + offset) % this.caveWidth;
				  int targetIndex = (offset / this.caveWidth + row) % this.caveHeight * 40 + targetX;
				  // Only indexes 42 to maxOffset - 1 are written, so row 0, the first two cells of
				  // row 1 and the whole last row are never changed here.
				  if(targetIndex > 41 && targetIndex < this.maxOffset) {
					 this.caveObjects[targetIndex] = (byte)delayedRelativeTile.getNewTile();
				  }
			   }

			   // tileIndex is advanced by hand because the grid stride of 40 can differ from
			   // caveWidth.
			   ++tileIndex;
			}
		 }
	  }

	  this.dumpAndTrimCave();

	  for(int index = 0; index < this.dirtyTable.length; ++index) {
		 this.dirtyTable[index] = -1;
	  }

	  this.initCaveMask();
	  // The amoeba limit is 22 percent of the cave area; a 40 by 22 cave gives 40 * 22 * 22 / 100
	  // = 193.
	  this.maxAmoebas = this.caveWidth * this.caveHeight * 22 / 100;
	  this.collectAmoebas();
	  this.collectSlimes();
	  this.nextBonusLifeAt = 0;
	  this.logicCount = 0;
	  this.gameTime = 0;
	  // In ZEN mode the time limit becomes Integer.MAX_VALUE, so the time read from the file has
	  // no effect.
	  if(GameMode.ZEN.equals(this.gameMode)) {
		 this.caveTime = Integer.MAX_VALUE;
	  }

	  Log.d("BDTC", "gameMode=" + this.gameMode + "  caveTime=" + this.caveTime);
	  this.haveDiamonds = 0;
	  this.heartBlinkingCount = 0;
	  this.caveCompleted = false;
	  this.outboxActivated = false;
	  this.magicWallActive = false;

	  for(int index = 0; index < 6; ++index) {
		 int amount;
		 // Slots 0, 2 and 5 start at Integer.MAX_VALUE and the others at 0.
		 if(index != 0 && 2 != index && 5 != index) {
			amount = 0;
		 } else {
			amount = Integer.MAX_VALUE;
		 }

		 this.inventory[index] = amount;
		 // With retroGfx, slots 0, 1, 3 and 4 are forced to 0, so only slots 2 and 5 stay at
		 // Integer.MAX_VALUE.
		 if(this.retroGfx && (0 == index || 1 == index || 3 == index || 4 == index)) {
			this.inventory[index] = 0;
		 }

		 this.inventoryChanged[index] = false;
	  }

	  this.findRockford();
	  this.findOutbox();
	  // caveTypes is reassigned further down, so this check reads the array left by the
	  // previous restartCave call. The camera is centred on the outbox unless retroGfx is on and
	  // that value is not 2.
	  if(!this.retroGfx || 2 == this.caveTypes[this.caveNum - 1]) {
		 // Centring on a tile: with 32-pixel tiles, an 800-pixel screen and outboxX 10, cameraX =
		 // 320 - 400 + 16 = -64.
		 this.cameraX = this.scaledTileWidth * this.outboxX - this.scaledScreenWidth / 2 + this.scaledTileWidth / 2;
		 this.cameraY = this.scaledTileHeight * this.outboxY - this.scaledScreenHeight / 2 + this.scaledTileHeight / 2;
	  }

	  this.updateCameraTarget();

	  for(int index = 0; index < this.triggerActivated.length; ++index) {
		 this.triggerActivated[index] = false;
	  }

	  // Cave numbers above the pack's count are secret caves; only regular caves get marked
	  // through onItemSelected and saved.
	  this.isSecretCave = this.caveNum > this.cavePack.getCount();
	  if(!this.isSecretCave && !this.cavePack.isItemAvailable(this.caveNum - 1)) {
		 this.cavePack.onItemSelected(this.caveNum - 1);
		 this.cavePack.saveData(this.context);
	  }

	  // The score is taken as it stands when the cave starts, before the bonus life update.
	  this.caveStartScore = this.score;
	  this.updateBonusLife();
	  this.clearFlyingScores();
	  this.clearCollectedItems();
	  this.gameOver = false;
	  this.rockfordAlive = true;
	  this.lastCaveTime = -1;
	  this.inventoryIndex = INVENTORY_INDEX_NONE;
	  this.playerPressedPushGrab = false;
	  this.rotationTargetAngle = 0.0F;
	  this.rotationStartAngle = 0.0F;
	  this.rotationEndTime = 0L;
	  this.rotationStartTime = 0L;
	  this.inventoryOpening = false;
	  this.inventoryClosing = false;
	  this.inventoryRotationTime = 0.0D;
	  this.countdown = 0;
	  this.dismissHint();
	  this.setRockfordAnimation(null);
	  // initCaveMask is called a second time after the hint, animation and flying scores are
	  // reset.
	  this.initCaveMask();
	  this.resetKeys(true);
	  BDTC.statsManager.resetCaveSpecific();
	  this.spaceAbstractShitFrameIndex = 0;
	  this.spaceAbstractShitY = -1;
	  this.spaceAbstractShitX = -1;
	  // The first spaceAbstractShit event is held back until 2000 ms of elapsed real time after
	  // the restart.
	  this.nextSpaceAbstractShitAllowedTime = SystemClock.elapsedRealtime() + 2000L;
	  // A new announcement is shown only when none is already set.
	  if(this.caveAnnouncementText == null) {
		 this.showCaveAnnouncement();
	  }

	  this.caveTypes = this.cavePack.getCaveTypes();
	  this.bonusCave = 2 == this.caveTypes[this.caveNum - 1];
	  // Every restart of a bonus cave adds one life, and bonusFlashCountdown becomes 64 instead of
	  // 0.
	  if(this.bonusCave) {
		 ++this.numLives;
		 this.bonusFlashCountdown = 64;
	  } else {
		 this.bonusFlashCountdown = 0;
	  }

	  this.findBirthExplosionPhase();
	  if(this.retroGfx) {
		 // A missing retro palette is only logged, and the renderer keeps its current palette.
		 int[] palette = this.cavePack.getRetroPalette(this.caveNum - 1);
		 if(palette == null) {
			Log.w("BDTC", "missing retro colors for cave: " + this.caveNum);
		 } else {
			this.renderer.setPalette(palette);
		 }
	  }

	  this.soundPlayer.setRetroGfx(this.retroGfx);
   }

   /**
	* Moves the camera by the given pixel amounts and clamps it so the cave's edge can reach at
	* most the middle of the screen. With caveWidth 40, 32-pixel tiles and an 800-pixel screen,
	* cameraX stays between -400 and 1280 - 400 - 1 = 879.
	*/
   public final void scrollCave(int moveX, int moveY) {
	  this.cameraX += moveX;
	  this.cameraY += moveY;
	  if(this.cameraX < -this.scaledScreenWidth / 2) {
		 this.cameraX = -this.scaledScreenWidth / 2;
	  } else if(this.cameraX >= this.caveWidth * this.scaledTileWidth - this.scaledScreenWidth / 2) {
		 this.cameraX = this.caveWidth * this.scaledTileWidth - this.scaledScreenWidth / 2 - 1;
	  }

	  if(this.cameraY < -this.scaledScreenHeight / 2) {
		 this.cameraY = -this.scaledScreenHeight / 2;
	  } else if(this.cameraY >= this.caveHeight * this.scaledTileHeight - this.scaledScreenHeight / 2) {
		 this.cameraY = this.caveHeight * this.scaledTileHeight - this.scaledScreenHeight / 2 - 1;
	  }

   }

   public final void setCaveNum(int num) {
	  this.caveNum = num;
   }

   public final void setDifficulty(int diff) {
	  this.difficulty = diff;
   }

   public final void setGameMode(GameMode gameMode) {
	  this.gameMode = gameMode;
   }

   public final void setKeyBomb() {
	  this.keyBomb = true;
   }

   /**
	* Clearing shouldClearKeyCenter keeps a pending clear from dropping the new press.
	*/
   public final void setKeyCenter() {
	  this.keyCenter = true;
	  this.shouldClearKeyCenter = false;
   }

   /**
	* The direction keys exclude each other: setting one clears the other three and cancels its own
	* pending clear.
	*/
   public final void setKeyDown() {
	  this.keyDown = true;
	  this.keyRight = false;
	  this.keyLeft = false;
	  this.keyUp = false;
	  this.shouldClearKeyDown = false;
   }

   public final void setKeyHammer() {
	  this.keyHammer = true;
   }

   public final void setKeyKick() {
	  this.keyKick = true;
   }

   public final void setKeyLeft() {
	  this.keyLeft = true;
	  this.keyRight = false;
	  this.keyDown = false;
	  this.keyUp = false;
	  this.shouldClearKeyLeft = false;
   }

   public final void setKeyPausePlay() {
	  this.keyPausePlay = true;
	  // Pause or play also closes the inventory selection by setting its index to -1.
	  this.inventoryIndex = INVENTORY_INDEX_NONE;
   }

   public final void setKeyRight() {
	  this.keyRight = true;
	  this.keyLeft = false;
	  this.keyDown = false;
	  this.keyUp = false;
	  this.shouldClearKeyRight = false;
   }

   public final void setKeyUp() {
	  this.keyUp = true;
	  this.keyRight = false;
	  this.keyLeft = false;
	  this.keyDown = false;
	  this.shouldClearKeyUp = false;
   }

   public final void setKeyZoomMinus() {
	  this.keyZoomMinus = true;
   }

   public final void setKeyZoomPlus() {
	  this.keyZoomPlus = true;
   }

   /**
	* Keys are always reset first, so a held direction does not carry across a pause or a resume.
	*/
   public final void setPaused(boolean paused) {
	  this.resetKeys(true);
	  if(paused) {
		 if(this.soundPlayer != null) {
			this.soundPlayer.stopSounds();
			this.soundPlayer.pauseMusic();
		 }

		 // The current state is remembered only when it is not already the pause menu or the
		 // outro, so a second pause call cannot overwrite oldSubState with PAUSED_MENU.
		 if(!SubState.PAUSED_MENU.equals(this.subState) && !SubState.OUTRO_STORY.equals(this.subState)) {
			this.oldSubState = this.subState;
			this.screenController.setCavePack(this.cavePack);
			this.screenController.showPauseMenu();
			this.setSubState(SubState.PAUSED_MENU);
		 }
	  } else if(SubState.PAUSED_MENU.equals(this.subState)) {
		 this.setSubState(this.oldSubState);
		 this.soundPlayer.resumeMusic();
		 // doZoom(0.0D) and the null animation reset the zoom and Rockford's animation after the
		 // pause.
		 this.doZoom(0.0D);
		 this.setRockfordAnimation(null);
	  }

   }

   public final void setRootView(View view) {
	  this.view = view;
   }

   public final void setScreenSize(int screenWidth, int screenHeight) {
	  // Sizes and camera are recomputed only once the renderer reports it is loaded; otherwise the
	  // call does nothing.
	  if(this.renderer.isLoaded()) {
		 this.updateScaledSizes();
		 this.fixCameraAfterOrientationChange();
		 this.controlTypeChanged();
	  }

   }

   /**
	* Every state change resets both frame counters to 0 and passes the new state on to the
	* screen controller.
	*/
   public final void setSubState(SubState subState) {
	  this.subState = subState;
	  this.screenController.setSubState(subState);
	  this.logicFrameCount = 0;
	  this.frameCount = 0;
	  // Entering COVER asks the activity to check whether to show its rating prompt.
	  if(SubState.COVER.equals(subState)) {
		 ((BDTC)this.screenController.getActivity()).checkRatingPrompt();
	  }

	  BDTC.isTrialMode();
   }

   public final void setVibrator(Vibrator vibrator) {
	  this.vibrator = vibrator;
   }

   /**
	* A skipped frame still advances both the render and logic frame counters, so timing based on
	* them stays in step.
	*/
   public final void skipFrame() {
	  ++this.frameCount;
	  ++this.logicFrameCount;
   }

   public final void updateExploreModeLastScrollTimestamp() {
	  // Uses elapsed real time, which keeps counting while the device sleeps and does not jump
	  // when the wall clock is changed.
	  this.exploreModeLastScrollTimestamp = SystemClock.elapsedRealtime();
   }

}
