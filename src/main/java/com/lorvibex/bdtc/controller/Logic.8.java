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
package com.lorvibex.bdtc.controller;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.audio.Display;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.model.Options;
import java.io.Serializable;

/**
 * Being Serializable, only non-transient fields are written: the grid, inventory, key flags and
 * timers are kept. Transient fields such as the sound player, animator, palette and rectangles
 * come back as null or zero on deserialization, because field initializers are not rerun then.
 */
public final class Logic implements Serializable
{       
	// animation states
	private static final int[]faceFrames        = { 0,1,2,3 };
	/**
	 * All these frame arrays share the content 0..3, but tick tells animations apart by reference
	 * (rockfordAnimation == digFrames), so each must stay a separate array instance; merging equal
	 * arrays would make the hammer and kick endings indistinguishable.
	 */
	private static final int[]blinkFrames       = { 0,1,2,3 };
	private static final int[]altPhaseIndex     = { 0,1,2,3 };
 	private static final int[]pushRightFrames   = { 0,1,2,3 };
	private static final int[]climbFrames       = { 0,1,2,3 };
	private static final int[]fallFrames        = { 0,1,2,3 };
	private static final int[]digFrames         = { 0,1,2,3 };	
	private static final int[]angleOrder        = { 0,1,2,3 };
	private static final int[]cycleIndexes      = { 0,1,2,3 };	
	private static final int[]flipTableH        = { 0,1,2,3 };	
	private static final int[]flipTableI        = { 0,1,2,3 };	
	private static final int[]bounceFrames      = { 0,1,2,3 };
	/**
	 * deadFrames has eight entries, so the exit animation set on reaching the outbox cycles over
	 * eight steps, since animationIndex wraps by the array length.
	 */
	private static final int[]deadFrames        = { 0,1,2,3,4,5,6,7 };
	private static final int[]bounceOffsets     = { 0,-5,-10,-12,-15,-12,-10,-5 };	
	private static final int[]digLeftFrames     = { 0, 1, 2, 3 };
	private static final int[]bombFrames        = { 0, 1, 2, 3 };
	private static final int[]digUpFrames       = { 0, 1, 2, 3 };
	private static final int[]digDownFrames     = { 0, 1, 2, 3 };

	
	private static final int[]stepPattern =
	{
		1,1,2,2,1,1,0,0
	};
	
	private static final boolean[]solidTileFlags =
	{
		true, true, false, false, true, true, true, true, 
		false, true, true, true, true, true, true, true,
		true, false, true, true, true, true, true, true,
		true, true, false, false, false, false, true, true,
		true, true, true, true, true, false, false, false,
		false, true, true, true, false, true
	};
	
	private static final byte[] birthAnimationTiles = { 17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 9, 10, 11, 42 };


	/**
	 * Transient, so after deserialization these are null rather than fresh Rects and must be
	 * recreated before use.
	 */
	private transient Rect boundsRectOne=new Rect();
	private transient Rect boundsRectTwo= new Rect();
	private transient Rect boundsRectFour= new Rect();

	/**
	 * One object code per cell of a 40x40 grid, row-major: cell (x,y) is y*40+x, so one row up is
	 * -40 and one row down is +40. caveFlags runs parallel; the kick code keeps a direction (2 or
	 * 4) in its low four bits, and a set 0x20 bit blocks kicking that cell.
	 */
	private byte[]caveObjects = new byte[40*40];
	private short[]caveFlags = new short[40*40];

	private static final int
		INVENTORY_INDEX_NONE    = -1, // no item selected
		INVENTORY_INDEX_KICK    = 0, // rockford kicks if available
		INVENTORY_INDEX_BOMB    = 1, // rockford places bomb
		INVENTORY_INDEX_PUSH    = 2, // rockford pushes or grabs
		INVENTORY_INDEX_HAMMER  = 3, // rockford hammers
		INVENTORY_INDEX_X       = 4, // rockford rotates cave
		INVENTORY_INDEX_SUICIDE = 5; // self destruct countdown

	/**
	 * Holds one count per INVENTORY_INDEX slot. tick drops the selection back to -1 whenever the
	 * selected slot's count is 0, and refuses kick, hammer or bomb key presses whose count is 0 or
	 * less.
	 */
	private final int[]inventory = new int[6];

	private transient ScreenController animator;
	private transient Display soundPlayer;
    private transient Vibrator vibrator;
	private transient int[]caveColorPalette;

	private boolean
		// game over flag
		gameOver,

		// wether cave has been completed and rockford is locked in the outbox
		caveCompleted,

		// whether rockford is alive
		rockfordAlive,
		playerPressedPushGrab,
		retroGfx,
		keyLeft,keyUp,keyRight,keyDown,
		keyCenter,
		keyKick,
		keyHammer,
		keyBomb,
		keyPausePlay,
		shouldClearKeyLeft,
		shouldClearKeyUp,
		shouldClearKeyRight,
		shouldClearKeyDown,
		shouldClearKeyCenter,
		shouldClearKeyKick,
		shouldClearKeyHammer,
		shouldClearKeyBomb;

	/**
	 * rockfordDir holds the last requested direction as tick derives it from position offsets: 0
	 * none, 1 up, 2 right, 3 down, 4 left.
	 */
	private int
		rockfordDir,
		lastCaveTime,

		caveHeight,

		difficulty,

		caveNum, // cave number
		rockfordX,
		rockfordY,

		// logic frame counter
		logicFrameCount,

		// frame counter
		frameCount,
		
		// animation index (for currernt rockford animation, mostly)
		animationIndex,
		
		// when -1, no item is selected
		// when 0, rockford kicks if available
		// when 1, rockford places bomb
		// when 2, rockford pushes or grabs
		// when 3, rockford hammers
		// when 4, rockford rotates cave
		// when 5, self destruct countdown runs
		inventoryIndex,

		// countdown to the next state change
		countdown,
		
		// step in after cave sequence
		afterStep,

		// ticks left before self destruct
		selfDestructCountDown,

		// remaining lives
		numLives;

	// counter decremented each frame in retro graphics mode
	private transient int bonusCaveOffset;

	// causes inventory to open or close
	private boolean inventoryOpening,inventoryClosing;

	// inventory rotation progress in range [0,1]. 1 when the inventory is open, 0 when it is closed
	private double inventoryRotationTime;

	private boolean
		// rockford is currently moving left or right
		moveLeftRight,
		// rockford's last move was down
		wasMoveDown,

		// rockford is moving
		rockfordMoving,
		
		// rockford is moving and currently digging soil
		rockfordMovingOnDirt,

		// boolean explore mode
		exploreCaveModeRequested,

		// boolean explore mode vars
		exploreCaveMode;
        
	// last explore mode cursor scroll timestamp
	private long exploreModeLastScrollTimestamp;

	/**
	 * A left rotation animates from 360 to 270 and a right one from 0 to 90. The times are
	 * SystemClock.elapsedRealtime milliseconds spanning 1500 ms. All four are zeroed together once
	 * the target angle is reached.
	 */
	private float
		rotationStartAngle,
		rotationTargetAngle;

	private long
		rotationStartTime,
		rotationEndTime;

	
	private boolean rockfordPushingWhileMoving;
	

	// array containing rockford animation
	private int[]rockfordAnimation;


	// magic wall related
	private boolean magicWallActive;

	// current subState
	private SubState subState;

	/**
	 * Set true on a left move and false on a right move, and left unchanged by up and down, so a
	 * vertical move keeps the last horizontal facing.
	 */
	private transient boolean alternateSpriteActive;
	
	/**
	 * Rockford entering cell (outboxX, outboxY) completes the cave; outboxActivated also decides
	 * whether object code 34 can be collected.
	 */
	private int outboxX, outboxY;
	private boolean outboxActivated;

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
            if (bonusCaveOffset > 0)
		        --bonusCaveOffset;
        }

		if (SubState.GAMEPLAY.equals(subState))
		{
			if (retroGfx && magicWallActive && rockfordAlive)
                soundPlayer.playLoop(16);
			
			if(inventoryOpening)
			{
				// Each call adds 2/sampleIds[difficulty]; with a value of 8 that is 0.25 per call,
				// so the inventory opens in four calls and is clamped to exactly 1. Keys are
				// cleared at the end so presses made during the animation do not act.
				inventoryRotationTime += 2.0 / AppConfig.sampleIds[difficulty];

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
				inventoryRotationTime -= 2.0 / AppConfig.sampleIds[difficulty];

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
					updateCameraFollow();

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

				resetRockfordMove();
				inventoryRotationTime = 0;
				inventoryOpening=true;

				exploreCaveMode = true;
				exploreModeLastScrollTimestamp = 0;

                Log.d("BDTC", "opening inventory: bombs="+inventory[INVENTORY_INDEX_BOMB]+"  hammers="+inventory[INVENTORY_INDEX_HAMMER]+"  rotations="+inventory[INVENTORY_INDEX_X]);

				setRockfordAnimation(null);

				// Force current key state
				resetKeys(true);
				
				return;
			}
		}

		// animationIndex wraps by the array length, so 0 means a cycle just finished: with four
		// frames, index 3 becomes 0. Only then, and only if isRockfordAnimating() is false, can
		// the animation be ended.
		if (null != rockfordAnimation)
		{
   			animationIndex++;
			animationIndex %= rockfordAnimation.length;
            if (animationIndex == 0 && !isRockfordAnimating())
            {
                if (!caveCompleted)
				{
					// Hammer animations end once and drop the selection. The kick animations
					// digFrames and angleOrder end only when rockfordDir is 0, so holding a
					// direction keeps the kick cycle running. Any other animation simply stops.
					if (INVENTORY_INDEX_HAMMER == inventoryIndex &&
						(bounceFrames == rockfordAnimation || cycleIndexes == rockfordAnimation || flipTableH == rockfordAnimation || flipTableI == rockfordAnimation)
					)
					{
						setRockfordAnimation(null);
						inventoryIndex=INVENTORY_INDEX_NONE;

						// reset key state
						resetKeys(true);
					}
					else if (digFrames == rockfordAnimation || angleOrder == rockfordAnimation)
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
					resetCaveMask();
					setSubState(SubState.COVER);
					playMusic(24, true);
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
					updateCameraFollow();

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

				// updateCaveTime is told whether Rockford is alive with time left.
				updateCaveTime(rockfordAlive && getTimeLeft() > 0);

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
				setRockfordAnimation(deadFrames);
				soundPlayer.stopLoop();
				playSoundIfAlive(13, false);
				countdown = 32;
			}

            if (rockfordAlive && getTimeLeft() > 0)
            {
				if(!caveCompleted)
				{
					// Input is read only when no explore request is pending and one of three
					// holds: the animation is at its start, isRockfordAnimating() is true, or
					// Rockford is pushing while moving. Otherwise the current animation plays on
					// first.
					if(!exploreCaveMode)
					{
						// input is only handled during gameplay, once the current animation allows it
						if(SubState.GAMEPLAY.equals(subState) && !exploreCaveModeRequested
								&& (isRockfordAnimating() || animationIndex <= 0 || rockfordPushingWhileMoving))
						{
							// Pressing kick, hammer or bomb with none left cancels the whole step:
							// the move is reset and all keys are cleared.
							if((keyKick && inventory[INVENTORY_INDEX_KICK]<=0) ||
								(keyHammer && inventory[INVENTORY_INDEX_HAMMER]<=0) ||
								(keyBomb && inventory[INVENTORY_INDEX_BOMB]<=0)
							)
							{
								resetRockfordMove();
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
									inventoryIndex = -1;

								// since a key is pressed we change rockford direction (or keep it idle if no key got pressed)
								if(keyLeft)
								{
									// rockford wants to go left
									rockfordPosPrev--;
									rockfordXNew--;
									rockfordPosNew--;

									wasMoveDown = false;

									alternateSpriteActive = true;
								}
								else if(keyRight)
								{
									// rockford wants to go right
									rockfordPosPrev++;
									rockfordXNew++;
									rockfordPosNew++;

									wasMoveDown = false;

									alternateSpriteActive = false;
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
										if((caveObjects[rockfordPosPrev+rockfordPosPrev-rockFordPos] == 0) && (caveObjects[rockfordPosPrev] == 1	|| caveObjects[rockfordPosPrev] == 30))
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
											setRockfordAnimation(digFrames);
										else
											setRockfordAnimation(angleOrder);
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
	                                        caveObjects[rockfordPosPrev] = 30;
	                                        caveFlags[rockfordPosPrev] = 0;
											markDirty(rockfordPosPrev);
											
											inventory[INVENTORY_INDEX_BOMB]--;
											
											rockfordDir = 0;
										}

										inventoryIndex=INVENTORY_INDEX_NONE;
										
										// reset key state
										resetKeys(true);

										animator.init();
									}
	                                else if((keyHammer || INVENTORY_INDEX_HAMMER == inventoryIndex) &&
											(rockfordDir != 0))
									{   // rockford has tried to hammer away a boulder
									    Log.d("BDTC", "rockford is hammering");
										// Acts only on object code 1 in the adjacent cell: it
										// explodes it through explodeObjectAt with 16, spends one
										// hammer and counts it in the stats. The swing animation
										// follows rockfordDir either way, with bounceFrames
										// covering down.
										if(1 == caveObjects[rockfordPosPrev])
										{
											explodeObjectAt(rockfordPosPrev, 16);
											inventory[INVENTORY_INDEX_HAMMER]--;

											playSoundIfAlive(30, false);

											BDTC.statsManager.inc("total.boulders.hammered");
										}
										
										resetKeys(true);

										if(4 == rockfordDir)
											setRockfordAnimation(cycleIndexes);
										else if(2 == rockfordDir)
											setRockfordAnimation(flipTableH);
										else if(1 == rockfordDir)
											setRockfordAnimation(flipTableI);
										else
											setRockfordAnimation(bounceFrames);
									}
	                                else if(INVENTORY_INDEX_X == inventoryIndex && (4 == rockfordDir || 2 == rockfordDir))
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

												if(0 == obj)
												{
													playSoundIfAlive(21, false);
													rockfordMovingOnDirt = false;
												}
												else if(8 == obj)
												{
													rockfordMovingOnDirt = true;
													playSoundIfAlive(22, false);
												}

												moveObject(rockFordPos, rockfordPosNew);

												rockfordX = rockfordXNew;
												rockfordY = rockfordYNew;
												rockfordMoving = true;

												if(4 == rockfordDir)
													setRockfordAnimation(faceFrames);
												else if(2 == rockfordDir)
													setRockfordAnimation(blinkFrames);
												else if(1 == rockfordDir)
													setRockfordAnimation(altPhaseIndex);
												else if(3 == rockfordDir)
													setRockfordAnimation(pushRightFrames);
											}
											else if(!playerPressedPushGrab && (4 == rockfordDir || 2 == rockfordDir))
											{   // attempt to push something
									           	// For a non-walkable cell to the left or right,
									           	// codes 18, 8, 31, 32, 33, and 34 once the outbox is
									           	// active, are collected without Rockford moving.
									           	// Other codes go to tryPush, with the cell beyond as
									           	// the target.
									           	final byte obj = caveObjects[rockfordPosNew];

									            if(18 == obj || 8 == obj || 31 == obj || 32 == obj || 33 == obj || (34 == obj && outboxActivated))
										        {   // eat diamond or dirt
											        collectObject(rockfordPosNew);

													if(4 == rockfordDir)
														setRockfordAnimation(digLeftFrames);
													else if(2 == rockfordDir)
														setRockfordAnimation(bombFrames);
													else if(1 == rockfordDir)
														setRockfordAnimation(digUpFrames);
													else
														setRockfordAnimation(digDownFrames);
												}
												else if(4 == rockfordDir || 2 == rockfordDir)
												{   // dig
													if(1 == obj || 30 == obj)
													{   // player is pushing left or right
														if (4 == rockfordDir)
															setRockfordAnimation(climbFrames);
														else
															setRockfordAnimation(fallFrames);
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

											if(18 == obj || 8 == obj || 31 == obj  || 32 == obj || 33 == obj  || ( 34 == obj && outboxActivated))
											{   // eat diamond or dirt
												collectObject(rockfordPosNew);

												if(4 == rockfordDir)
													setRockfordAnimation(digLeftFrames);
												else if(2 == rockfordDir)
													setRockfordAnimation(bombFrames);
												else if(1 == rockfordDir)
													setRockfordAnimation(digUpFrames);
												else
													setRockfordAnimation(digDownFrames);
											}
											else if(4 == rockfordDir || 2 == rockfordDir)
											{   // dig

												if(1 == obj || 30 == obj)
												{   // player is pushing left or right
													if (4 == rockfordDir)
														setRockfordAnimation(climbFrames);
													else
														setRockfordAnimation(fallFrames);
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
			updateCameraFollow();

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
			if ((17 == caveObjects[(y * 40) + x]) || ( 34 == caveObjects[(y * 40) + x]))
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
	 * caveColorPalette entry caveNum-1 is 0, so caveNum is 1-based here. These side effects repeat
	 * on every call while he is dead.
	 */
	private boolean updateRockfordAlive()
	{
		final boolean alive;
		final byte obj = caveObjects[rockfordY*40+rockfordX];


		if(42 == obj || 45 == obj)
			alive = true;
        else
        {
            // out of lives?
            rockfordDir=0;
            rockfordMoving=false;

            if (0 == numLives && 0==caveColorPalette[caveNum-1])
                gameOver=true;
            alive = false;

        }

		return alive;
	}
}
