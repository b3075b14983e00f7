/*
 * Runs the game's frame loop on its own thread and carries out work queued by other threads. Each
 * pass sleeps to a period picked by settings[2], maps touch or key input onto Graphics.slotStates,
 * GameState2.pendingEvent and touchX, and advances animation values. It then handles at most one
 * queued event from a 30-row table whose occupied rows are marked in slotMask. Posting goes
 * through the synchronized queueEvent, and multi-step events count passes in their row, so saving,
 * loading and fades spread over several passes. Callers poll isIdle, hasNoEvent, textShown,
 * saveSucceeded and loadSucceeded to see when work has finished.
 */
package jp.syvelor.android.game;

import android.graphics.PorterDuff;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.SoundPlayer;

public final class EventThread extends Thread
{
	/**
	 * Cleared when EVENT_SAVE_GAME is queued; set from the write result at step 4 of
	 * EVENT_SAVE_GAME or EVENT_SUSPEND_SAVE.
	 */
	public boolean saveSucceeded;
	/**
	 * Cleared when EVENT_LOAD_GAME is queued; set from the load result at step 3 of
	 * EVENT_LOAD_GAME or EVENT_SUSPEND_LOAD.
	 */
	public boolean loadSucceeded;

	/**
	 * Cleared by stopLoop; the loop ends once the current pass finishes.
	 */
	private volatile boolean running;
	/**
	 * While false the loop still paces frames but skips input mapping, animation values and event
	 * handling, so queued events wait.
	 */
	private volatile boolean updating;
	
	/**
	 * Pixel width of each message line drawn by EVENT_SHOW_MESSAGE, reset to zero before every
	 * message.
	 */
	public int[]	lineWidths = new int[6];

	/**
	 * One row per slot: [0] event type, [1] and [2] the posted arguments, [4] a step counter that
	 * multi-step events raise once per handled pass; [3] is zeroed when queued.
	 */
	private int[][] events = new int[MAX_EVENTS][EVENT_PARAMS];
	private int	   slotMask;	/* bit n = slot n occupied */
	
	private int    loopIndex;
	private int    slotIndex;
	
	/**
	 * Must hold the same characters as text; setText sets both, and the message parser takes its
	 * length from text but reads from chars.
	 */
	private char[] chars = new char[512];
	private String text = new String();
	
	/**
	 * False from the moment a message is queued until EVENT_SHOW_MESSAGE has drawn all of it.
	 */
	public boolean textShown = false;

	private static final int EVENT_PARAMS = 5;

	private static final int EVENT_NONE           = 0;
	private static final int EVENT_PLAY_SE        = 1;
	private static final int EVENT_PLAY_BGM       = 2;
	private static final int EVENT_PLAY_BGM_ONCE  = 3;
	private static final int EVENT_UPDATE_SCREEN  = 5;
	private static final int EVENT_SHOW_MESSAGE   = 6;
	private static final int EVENT_LOAD_IMAGES    = 7;
	private static final int EVENT_SAVE_GAME      = 8;
	private static final int EVENT_LOAD_GAME      = 9;
	private static final int EVENT_SUSPEND_SAVE   = 10;
	private static final int EVENT_SUSPEND_LOAD   = 11;
	private static final int EVENT_BATTLE_ACTION  = 12;
	private static final int EVENT_CHECK_SAVES    = 13;
	private static final int EVENT_FADE_BGM       = 14;

	/**
	 * slotMask gives one int bit per slot, so this count must stay at 32 or below.
	 */
	private static final int MAX_EVENTS = 30;

	/**
	 * Starts with every row cleared and no slot marked, so isIdle is true until the first post.
	 */
	public EventThread()
	{
		super();

		running     = true;
		updating    = true;
		
		textShown	= false;
		text = "";
		
		slotMask = 0;
		
		int slot;
		int field;
		for (slot = 0; slot < MAX_EVENTS; ++slot)
		{
			for (field = 0; field < EVENT_PARAMS; ++field)
			{
				events[slot][field] = EVENT_NONE;
			}
		}
		
		text = "";
	}

	/* EVENT_NONE frees the slot given in arg1; any other type takes the first free slot */
	private synchronized void queueEvent(int type, int arg1, int arg2)
	{
		// Freeing needs arg1 to be a valid row index from 0 to 29; all five fields are cleared so
		// hasNoEvent, which scans types without the mask, stops seeing the row.
		if (type == EVENT_NONE)
		{
			for (slotIndex = 0; slotIndex < EVENT_PARAMS; slotIndex++)
			{
				events[arg1][slotIndex] = EVENT_NONE;
			}
			slotMask &= ~(1 << arg1);
			return;
		}

		// Completion flags drop to false before the row is stored, so a caller polling right after
		// posting does not see the previous result.
		if (type == EVENT_SHOW_MESSAGE)
		{
			textShown = false;
		}
		if (type == EVENT_SAVE_GAME)
		{
			saveSucceeded = false;
		}
		if (type == EVENT_LOAD_GAME)
		{
			loadSucceeded = false;
		}

		// Takes the lowest free row; if all 30 are marked, nothing is stored.
		for (loopIndex = 0; loopIndex < MAX_EVENTS; loopIndex++)
		{
			if ((slotMask & (1 << loopIndex)) == 0)
			{
				slotMask |= (1 << loopIndex);
				events[loopIndex][0] = type;
				events[loopIndex][1] = arg1;
				events[loopIndex][2] = arg2;
				events[loopIndex][3] = 0;
				events[loopIndex][4] = 0;
				return;
			}
		}
	}

	/**
	 * Posts with both arguments zero; the one- and two-argument forms below fill arg1 and arg2.
	 */
	public final void postEvent(int type)
	{
		queueEvent(type, 0, 0);
	}

	public final void postEventWithArg(int type, int arg1)
	{
		queueEvent(type, arg1, 0);
	}

	public final void postEventWithArgs(int type, int arg1, int arg2)
	{
		queueEvent(type, arg1, arg2);
	}

	/**
	 * Call before posting EVENT_SHOW_MESSAGE; the loop parses whatever text and chars hold when it
	 * reaches that row.
	 */
	public final void setText(String str)
	{
		text = str;
		chars = text.toCharArray();
	}

	/**
	 * True only when no row is marked, meaning nothing is waiting or mid-step.
	 */
	final synchronized boolean isIdle()
	{
		return (slotMask == 0);
	}

	public final void pauseUpdates()
	{
		updating = false;
	}

	/**
	 * Scans the type field of all rows rather than slotMask, which works because freeing a row
	 * zeroes its type; returns false on the first match.
	 */
	final synchronized boolean hasNoEvent(int type)
	{
		boolean idle = true;
		for (int i = 0; i < MAX_EVENTS; i++)
		{
			if (events[i][0] == type)
			{
				idle = false;
				return idle;
			}
		}

		return idle;
	}

	public final void resumeUpdates()
	{
		updating = true;
	}

	public final void stopLoop()
	{
		running = false;
	}

	@Override
	public final void run()
	{
		// Start time of the previous pass, used both for pacing and for the rate measured below.
		long frameTime = System.currentTimeMillis();
		updating = true;

		// boardLeft counts updated passes and boardTop receives the measured passes per second.
		GameState2.boardLeft = 0;
		GameState2.boardTop = 0;

		while (running)
		{
			if (GameState2.selectedIndex == -1)
			{
				GameState2.activity.onStop();
			}

			// settings[2] selects the period: 0 gives 16 ms, 1 gives 32 ms, anything else 65 ms.
			// Time already spent is subtracted, so with 32 ms and 10 ms used the thread sleeps 22
			// ms, and it does not sleep once a pass overran.
			int frameDelay = 65;
			if (GameState2.settings[2] == 0) 
			{
				frameDelay = 16;
			} 
			else if (GameState2.settings[2] == 1) 
			{
				frameDelay = 32;
			}

			int sleepTime = frameDelay - (int)(System.currentTimeMillis() - frameTime);
			if(sleepTime > 0)
			{
				try
				{
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e) {}
			}

			// Every 15th counted pass the rate is 1000 divided by the milliseconds since
			// frameTime, e.g. 33 ms gives 30; zero elapsed stores 0 instead of dividing. boardLeft
			// only grows while updating, so during a pause this runs on every pass.
			if ((GameState2.boardLeft % 15) == 0)
			{
				int elapsed = (int)(System.currentTimeMillis() - frameTime);
				if (elapsed > 0)
				{
					GameState2.boardTop = (1000 / elapsed);
				} 
				else
				{
					GameState2.boardTop = 0;
				}
			}
			// Reset only after the rate check, so that check includes the sleep just taken.
			frameTime = System.currentTimeMillis();

			if (updating)
			{
				// unitScale divides the pad distance below, so input is mapped only once it is
				// set; sprite rects are in units where 1000 equals unitScale pixels, e.g. 200 with
				// unitScale 1500 is 300 px.
				if (Graphics.unitScale != 0)
				{
					int yOffset = 0;
					// Each screen mode owns eight rows of spriteRects: rows 0 to 3 are pad
					// directions, 4 to 7 buttons, and column 4 holds the event code a row raises.
					int rectBase = GameState2.screenMode * 8;
					int baseX;
					int baseY;
					int width;
					int height;

					// Centres a 480 px layout on taller screens in mode 2 when settings[7] is 1,
					// e.g. height 800 gives a 160 px offset.
					if (GameState2.settings[7] == 1 && GameState2.screenHeight > 480 && GameState2.screenMode == 2)
					{
						yOffset = (GameState2.screenHeight - 480) / 2;
					}
					
					if (GameState2.touchButton)
					{
						// Hit-tests buttons 4 to 7 against the pointer; a miss shows 4 and 5 as -1
						// and 6 and 7 as their plain touchPos value.
						for (int i = 4; i < 8; i++)
						{
							baseX = Graphics.mapBaseX + Graphics.spriteRects[i + rectBase][0] * Graphics.unitScale / 1000;
							baseY = yOffset + Graphics.spriteRects[i + rectBase][1] * Graphics.unitScale / 1000;
							width = baseX + Graphics.spriteRects[i + rectBase][2] * Graphics.unitScale / 1000;
							height = baseY + Graphics.spriteRects[i + rectBase][3] * Graphics.unitScale / 1000;

							// Buttons 4 and 5 get a hit area 4 px larger on every side.
							if (i == 4 || i == 5)
							{
								baseX -= 4;
								width = width + 4;

								baseY -= 4;
								height = height + 4;
							}
							if (GameState2.pointerX >= baseX && GameState2.pointerX <= width && GameState2.pointerY >= baseY && GameState2.pointerY <= height)
							{
								// Buttons 6 and 7 show touchPos plus 100 while pressed, but only
								// when touchPos is not -1.
								if (i < 6)
								{
									Graphics.slotStates[i] = 1;
								}
								else
								{
									if (GameState2.touchPos[i - 6] != -1)
									{
										Graphics.slotStates[i] = GameState2.touchPos[i - 6] + 100;
									}
								}
								// eventFlag acts as a latch, so pendingEvent is taken from the
								// first hit only until eventFlag is cleared again.
								if (!GameState2.eventFlag)
								{
									// A press on 6 or 7 with an empty touchPos still sets the
									// latch but leaves pendingEvent unchanged.
									if (!((i == 6 && GameState2.touchPos[0] == -1) || (i == 7 && GameState2.touchPos[1] == -1)))
									{
										GameState2.pendingEvent = Graphics.spriteRects[i + rectBase][4];
									}
									GameState2.eventFlag = true;
								}
								// touchX takes a bit value from the button's event code; codes
								// without a case leave it as it was.
								switch (Graphics.spriteRects[i + rectBase][4])
								{
									case 4:
										GameState2.touchX = 32;
										break;

									case 23:
										GameState2.touchX = 16;
										break;
								} 

							}
							else
							{
								if (i < 6)
								{
									Graphics.slotStates[i] = -1;
								}
								else
								{
									Graphics.slotStates[i] = GameState2.touchPos[i - 6];
								}
							}

						} 

						// Pad centre for the screen mode, in thousandths of unitScale from the map
						// origin.
						switch (GameState2.screenMode)
						{
							case 1:
								baseX = Graphics.mapBaseX + Graphics.unitScale * 94 / 1000;
								baseY = yOffset + Graphics.unitScale * 334 / 1000;
								break;

							case 2:
								baseX = Graphics.mapBaseX + Graphics.unitScale * 105 / 1000;
								baseY = yOffset + Graphics.unitScale * 334 / 1000;
								break;

							default:
								baseX = Graphics.mapBaseX + Graphics.unitScale * 98 / 1000;
								baseY = yOffset + Graphics.unitScale * 334 / 1000;
								break;
						}  	

						// Distance from the pad centre in layout units; e.g. 100 px with unitScale
						// 2000 gives 50. Only 24 to 104 counts as a pad press, so touches at the
						// centre or far away are ignored.
						int dist = (int)Math.sqrt(Math.pow(baseX - GameState2.pointerX, 2) + Math.pow(baseY - GameState2.pointerY, 2)) * 1000 / Graphics.unitScale;
						if (dist >= 24 && dist < 105)
						{
							// atan2 takes x first, so the raw angle is 0 for a pointer straight
							// below; adding 180 gives 0 to 360. A pointer 50 px right of centre
							// gives 270, dir 3; straight above 360, dir 0; below 180, dir 1; left
							// 90, dir 2.
							int angle = (int)((Math.atan2(GameState2.pointerX - baseX, GameState2.pointerY - baseY) * 180.0) / 3.14159f) + 180;

							int dir = 0;
							if (angle >= 45 && angle < 135)
							{
								dir = 2;
								Graphics.slotStates[0] = -1;
								Graphics.slotStates[1] = -1;
								Graphics.slotStates[2] = 1;
								Graphics.slotStates[3] = -1;
							}
							else if (angle >= 135 && angle < 225)
							{
								dir = 1;
								Graphics.slotStates[0] = -1;
								Graphics.slotStates[1] = 1;
								Graphics.slotStates[2] = -1;
								Graphics.slotStates[3] = -1;
							}
							else if (angle >= 225 && angle < 315)
							{
								dir = 3;
								Graphics.slotStates[0] = -1;
								Graphics.slotStates[1] = -1;
								Graphics.slotStates[2] = -1;
								Graphics.slotStates[3] = 1;
							}
							else
							{
								dir = 0;
								Graphics.slotStates[0] = 1;
								Graphics.slotStates[1] = -1;
								Graphics.slotStates[2] = -1;
								Graphics.slotStates[3] = -1;
							}

							if (!GameState2.eventFlag)
							{
								GameState2.pendingEvent = Graphics.spriteRects[dir + rectBase][4];
								GameState2.eventFlag = true;
							}

							// Pad event codes 19 to 22 set touchX to the single bits 1, 2, 4 and
							// 8, the same bits the key path reads for slots 0 to 3.
							switch (Graphics.spriteRects[dir + rectBase][4])
							{
								case 19:
									GameState2.touchX = 1;
									break;

								case 20:
									GameState2.touchX = 2;
									break;

								case 21:
									GameState2.touchX = 4;
									break;

								case 22:
									GameState2.touchX = 8;
									break;
							} 

						} 
						else
						{
							// Outside the ring all four pad slots show released.
							for (int i = 0; i < 4; i++)
							{
								Graphics.slotStates[i] = -1;
							}
						} 

						switch (GameState2.screenMode)
						{
							case 1:
								baseX = Graphics.mapBaseX;
								width = Graphics.unitScale;
								height = Graphics.unitScale;
								break;

							case 2:
								baseX = Graphics.mapBaseX;
								width = Graphics.unitScale;
								height = Graphics.unitScale;
								break;

							default:
								baseX = Graphics.mapBaseX;
								width = Graphics.unitScale;
								height = Graphics.unitScale;
								break;
						} 
					}	
					else if (GameState2.touchY == 0)
					{
						GameState2.touchX = 0;
						for (int i = 0; i < 6; i++)
						{
							Graphics.slotStates[i] = -1;
						}
						Graphics.slotStates[6] = GameState2.touchPos[0];
						Graphics.slotStates[7] = GameState2.touchPos[1];
					}
					else
					{
						// Key bits 1, 2, 4 and 8 light pad slots 0 to 3. Bit 0x20 lights slot 4
						// and 0x10 lights slot 5, matching the touchX values 32 and 16 set for
						// touches. Bits 0x40 and 0x80 press character slots 6 and 7.
						GameState2.touchX = GameState2.touchY;
						if ((GameState2.touchY & 1) != 0)
						{
							Graphics.slotStates[0] = 1;
						}
						else
						{
							Graphics.slotStates[0] = -1;
						}
						
						if ((GameState2.touchY & 2) != 0)
						{
							Graphics.slotStates[1] = 1;
						}
						else
						{
							Graphics.slotStates[1] = -1;
						}
						
						if ((GameState2.touchY & 4) != 0)
						{
							Graphics.slotStates[2] = 1;
						}
						else
						{
							Graphics.slotStates[2] = -1;
						}
						
						if ((GameState2.touchY & 8) != 0)
						{
							Graphics.slotStates[3] = 1;
						}
						else
						{
							Graphics.slotStates[3] = -1;
						}
						
						if ((GameState2.touchY & 0x20) != 0)
						{
							Graphics.slotStates[4] = 1;
						}
						else
						{
							Graphics.slotStates[4] = -1;
						}
						if ((GameState2.touchY & 0x10) != 0)
						{
							Graphics.slotStates[5] = 1;
						}
						else
						{
							Graphics.slotStates[5] = -1;
						}

						// A key press on an empty touchPos shows -1 rather than 99.
						if ((GameState2.touchY & 0x40) != 0)
						{
							if (GameState2.touchPos[0] == -1)
							{
								Graphics.slotStates[6] = -1;
							}
							else
							{
								Graphics.slotStates[6] = GameState2.touchPos[0] + 100;
							}
						}
						else
						{
							Graphics.slotStates[6] = GameState2.touchPos[0];
						}
						
						if ((GameState2.touchY & 0x80) != 0)
						{
							if (GameState2.touchPos[1] == -1)
							{
								Graphics.slotStates[7] = -1;
							}
							else
							{
								Graphics.slotStates[7] = GameState2.touchPos[1] + 100;
							}
						}
						else
						{
							Graphics.slotStates[7] = GameState2.touchPos[1];
						}
					}	
				}	

				// SystemStatus.refresh runs every 300 updated passes, including the first, since
				// boardLeft starts at 0.
				if ((GameState2.boardLeft % 300) == 0)
				{
					SystemStatus.refresh();
				}

				float accumH;

				// alphas[0] to [5] follow a sine of now() with periods 200, 400, up to 1200, each
				// from -1 to 1 in whole-degree steps. E.g. gemIdx 2 has period 600, and now() mod
				// 600 of 150 maps to 90 degrees, giving 1.
				for (int gemIdx = 0; gemIdx < 6; gemIdx++)
				{
					int delta = gemIdx * 200 + 200;
					int timePos = (int)(GameState2.now() % delta);
					timePos = timePos * 360 / delta;		
					accumH = (float)Math.sin(timePos / 180.0f * 3.141592653589793);		
					accumH *= 1.0f;		
					GameState2.alphas[gemIdx] = accumH;
				}

				// alphas[6] and [7] get the same value, a sine with period 100.
				int time100pos = (int)(GameState2.now() % 100);
				time100pos = time100pos * 360 / 100;		
				accumH = (float)Math.sin(time100pos / 180.0f * 3.141592653589793);		
				accumH *= 1.0f;
				GameState2.alphas[6] = accumH;

				time100pos = (int)(GameState2.now() % 100);
				time100pos = time100pos * 360 / 100;
				accumH = (float)Math.sin(time100pos / 180.0f * 3.141592653589793);
				accumH *= 1.0f;
				GameState2.alphas[7] = accumH;

				// Within each 1000 units of now(), cursorX and cursorY flip between 0 and 32 every
				// 260 and 160, and cursorDir steps by 32 every 80; e.g. 300 gives cursorX 32,
				// cursorY 32, cursorDir 96.
				GameState2.cursorX = (int)(GameState2.now() % 1000 / 260 % 2 * 32);
				GameState2.cursorY = (int)(GameState2.now() % 1000 / 160 % 2 * 32);
				GameState2.cursorDir = (int)(GameState2.now() % 1000 / 80 % 8 * 32);

				/* only the first occupied slot is handled per frame */
				for (int slotIndexX = 0; slotIndexX < MAX_EVENTS; slotIndexX++)
				{
					if ((slotMask & (1 << slotIndexX)) == 0)
					{
						continue;
					}

					int eventType = events[slotIndexX][0];
					switch (eventType)
					{
						case EVENT_NONE:
							break;

						// One-shot events run and free their row in the same pass.
						case EVENT_PLAY_SE:
							SoundPlayer.playSe(events[slotIndexX][1]);
							queueEvent(EVENT_NONE, slotIndexX, 0);
							break;

						case EVENT_PLAY_BGM:
							SoundPlayer.playBgm(events[slotIndexX][1]);
							queueEvent(EVENT_NONE, slotIndexX, 0);
							break;

						case EVENT_PLAY_BGM_ONCE:
							SoundPlayer.playBgmOnce(events[slotIndexX][1]);
							queueEvent(EVENT_NONE, slotIndexX, 0);
							break;

						// arg1 is a countdown: at 80 it sets statusFlags bit 0, at 60 it clears
						// pendingKey and updates the game view, and it stops at 0. The row frees
						// only once it is 0 and pendingKey is 0 or more again, which also clears
						// bit 0. Posted with 80 the update runs on the 21st pass; posted below 60
						// neither step happens.
						case EVENT_UPDATE_SCREEN:
							if (events[slotIndexX][1] == 80)
							{
								Graphics.statusFlags |= 1;
								events[slotIndexX][1]--;
							}
							else if (events[slotIndexX][1] == 60)
							{
								events[slotIndexX][1]--;
								GameState2.pendingKey = -1;
								GameState2.gameView.update(GameState2.stateHolder);
							}
							else
							{
								events[slotIndexX][1]--;
								if (events[slotIndexX][1] <= 0)
								{
									events[slotIndexX][1] = 0;
								}
								if (events[slotIndexX][1] <= 0 && GameState2.pendingKey >= 0)
								{
									queueEvent(EVENT_NONE, slotIndexX, 0);
									Graphics.statusFlags &= (~1);
								}
							} 
							break;

						case EVENT_SHOW_MESSAGE:
							textShown = false;

							String fmt = new String();
							
							for (int i = 0; i < 6; i++)
							{
								lineWidths[i] = 0;
							}

							// Clears layer 2 to transparent; each # moves down 28 px and the width
							// reached is kept in lineWidths.
							GameState2.layerCanvases[2].drawColor(0, PorterDuff.Mode.CLEAR);
							int lineIdx = 0;
							int textY = 0;
							int slotI = 0;
							// Text colour starts white; colorbit selects the bitmap-font variant
							// used for digits and capitals.
							int color = 0xFFFFFF;
							int colorbit = 0;
							int lineX = 0;
							int icon = 0;
							int itemIcon = 0;
							/* markup: ~ end, # new line, $ colour, & name, < > text tables, @ icon, | script item */
							while (slotI < text.length())
							{
								if (chars[slotI] == '~')
								{
									lineWidths[lineIdx] = lineX;
									break;
								}

								if (chars[slotI] == '#')
								{
									lineWidths[lineIdx] = lineX;
									slotI++;
									textY += 28;
									lineIdx++;
									lineX = 0;
								}
								else if (chars[slotI] == ' ')
								{
									lineX += 4;
									slotI++;
								}
								else if (chars[slotI] == '$')
								{
									// $$d sets colorbit to digit d; $rgb sets the colour from
									// three digits each times 28, e.g. $905 gives 0xFC008C.
									if (chars[slotI + 1] == '$')
									{
										String str = "" + chars[slotI + 2];
										colorbit = Integer.parseInt(str);
										slotI += 3;
									}
									else
									{
										String str = "" + chars[slotI + 1];
										int r = Integer.parseInt(str);
										str = "" + chars[slotI + 2];
										int g = Integer.parseInt(str);
										str = "" + chars[slotI + 3];
										int b = Integer.parseInt(str);
										color = r * 28 << 16 | g * 28 << 8 | b * 28;
										slotI += 4;
									} 
								} 
								else if (chars[slotI] == '&')
								{
									// Three digits: 555 draws the acting player's name, 0 draws
									// cell name 100 when players[0].turnState is 9, 0 otherwise
									// and 999 draw players[0].name, and any other number its
									// getNameOf name, all in the same fixed colour.
									String str = "" + chars[slotI + 1] + chars[slotI + 2] + chars[slotI + 3];
									int k = Integer.parseInt(str);
									if (k != 999 && k != 0)
									{
										if (k == 555)
										{
											String snd = GameState2.players[GameMenu.actorIndex].name;
											GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, snd, 16777104);
											lineX += (int)GameState2.paint.measureText(snd);
											slotI += 4;
										}
										else
										{
											String snd = GameState2.getNameOf(k);
											GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, snd, 16777104);
											lineX += (int)GameState2.paint.measureText(snd);
											slotI += 4;
										} 
									}
									else if (k == 0 && GameState2.players[0].turnState == 9)
									{
										String snd = GameState2.getCellName(100);
										GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, snd, 16777104);
										lineX += (int)GameState2.paint.measureText(snd);
										slotI += 4;
									}
									else
									{
										String snd = GameState2.players[0].name;
										GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, snd, 16777104);
										lineX += (int)GameState2.paint.measureText(snd);
										slotI += 4;
									}  
								} 
								else if (chars[slotI] == '<')
								{
									// Three-digit index into GameTextData.texts, drawn in the
									// current colour; > below does the same with names.
									String str = "" + chars[slotI + 1] + chars[slotI + 2] + chars[slotI + 3];
									int l = Integer.parseInt(str);
									String akey = GameTextData.texts[l];
									GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, akey, color);
									lineX += (int)GameState2.paint.measureText(akey);
									slotI += 4;
								}
								else if (chars[slotI] == '>')
								{
									String str = "" + chars[slotI + 1] + chars[slotI + 2] + chars[slotI + 3];
									int k = Integer.parseInt(str);
									String skey = GameTextData.names[k];
									GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, skey, color);
									lineX += (int)GameState2.paint.measureText(skey);
									slotI += 4;
								}
								else if (chars[slotI] >= '0' && chars[slotI] <= '9')
								{
									// Digits and capitals use the bitmap font at a fixed 17 px
									// advance.
									GameState2.drawBitmapText(GameState2.layerCanvases[2], lineX + 1, textY + 6, "" + chars[slotI], colorbit);
									lineX += 17;
									slotI++;
								} 
								else if (chars[slotI] >= 'A' && chars[slotI] <= 'Z')
								{
									GameState2.drawBitmapText(GameState2.layerCanvases[2], lineX + 1, textY + 6, "" + chars[slotI], colorbit);
									lineX += 17;
									slotI++;
								}
								else if (chars[slotI] == '@')
								{
									// @ plus three digits draws that icon and advances 25 px.
									String str = "" + chars[slotI + 1] + chars[slotI + 2] + chars[slotI + 3];
									icon = Integer.parseInt(str);

									GameState2.drawIcon(GameState2.layerCanvases[2], lineX + 1, textY + 1, icon);
									lineX += 25;
									slotI += 4;
								}
								else if (chars[slotI] == '|')
								{
									// args[2] picks the kind: 0 draws a gold amount, 1 an item,
									// 2 a skill. Either way the script is told to wait.
									switch (ScriptRunner.args[2])
									{
										case 0:
											GameState2.drawIcon(GameState2.layerCanvases[2], lineX + 1, textY + 1, 44);
											lineX += 26;
											// Each digit is 17 px, then a 4 px gap and a G; e.g.
											// 1250 adds 26 + 68 + 4 + 17 px.
											String gold = "" + (int) ScriptRunner.args[3];
											char[] digits = gold.toCharArray();
											for (int i = 0; i < gold.length(); i++)
											{
												GameState2.drawBitmapText(GameState2.layerCanvases[2], lineX + 1, textY + 6, "" + digits[i], 0);
												lineX += 17;
											} 
											lineX += 4;

											GameState2.drawBitmapText(GameState2.layerCanvases[2], lineX + 1, textY + 6, "G", 1);
											lineX += 17;
											break;

										case 1:
											// The item icon is the table value plus 40.
											itemIcon = GameTextData.intTable[ScriptRunner.args[3]][1] + 40;
											GameState2.drawIcon(GameState2.layerCanvases[2], lineX + 1, textY + 1, itemIcon);
											lineX += 26;
											String gp = GameTextData.texts[ScriptRunner.args[3]];
											GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, gp, 9502719);
											lineX += (int)GameState2.paint.measureText(gp);
											lineX += 2;
											break;

										case 2:
											// Equipment uses its slot icon (low byte + 28) when that is
											// non-zero, otherwise its weapon kind icon (high byte + 21).
											itemIcon = GameTextData.intGrid[ScriptRunner.args[3]][1] & 0xFF;
											
											if (itemIcon > 0)
											{
												GameState2.drawIcon(GameState2.layerCanvases[2], lineX + 1, textY + 1, itemIcon + 28);
											}
											else
											{
												itemIcon = (GameTextData.intGrid[ScriptRunner.args[3]][1] & 0xFF00) >> 8;
												GameState2.drawIcon(GameState2.layerCanvases[2], lineX + 1, textY + 1, itemIcon + 21);
											} 

											lineX += 26;
											String skill = GameTextData.names[ScriptRunner.args[3]];
											GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, skill, 16777104);
											lineX += (int)GameState2.paint.measureText(skill);
											lineX += 2;
											break;
									}
									// Only the | itself is consumed; the value comes from
									// ScriptRunner.args, not the text.
									slotI++;
									ScriptRunner.messageShown = true;
								}	
								else
								{
									String uchar = "" + chars[slotI];
									// An ellipsis character is drawn as a 20 px outline box;
									// anything else is drawn as text and advanced by
									// StageRenderer.textWidth.
									String regex = "\u2026";
									slotI++;
									if (uchar.equals(regex))
									{
										GameState2.drawOutlineBox(GameState2.layerCanvases[2], lineX, textY, color);
										lineX += 20;
									}
									else
									{
										GameState2.drawText(GameState2.layerCanvases[2], lineX, textY, uchar, color);
										lineX += StageRenderer.textWidth(uchar);
									} 
								} 
							} 

							queueEvent(EVENT_NONE, slotIndexX, 0);
							textShown = true;
							break;

						// Runs the slot-record merge once and frees the row.
						case EVENT_LOAD_IMAGES:
							SaveManager.mergeSlotRecords();
							queueEvent(EVENT_NONE, slotIndexX, 0);
							break;

						case EVENT_SAVE_GAME:
							// Each step runs on its own frame. Step 2 snapshots state, step 4
							// writes the slot and records the result in saveSucceeded, step 6
							// reloads the slot list only on success, and the slot is freed at
							// step 10.
							events[slotIndexX][4]++;
							if (events[slotIndexX][4] == 2)
							{
								GameState2.saveState();
							}
							else if (events[slotIndexX][4] == 4)
							{
								saveSucceeded = SaveManager.saveSlot(events[slotIndexX][1]);
							}
							else if (events[slotIndexX][4] == 6)
							{
								if (saveSucceeded)
								{
									SaveManager.mergeSlotRecords();
								}
							}
							else if (events[slotIndexX][4] >= 10)
							{
								queueEvent(EVENT_NONE, slotIndexX, 0);
							}
							break;

						case EVENT_LOAD_GAME:
							events[slotIndexX][4]++;
							// Step 3 loads and stores the result in loadSucceeded. The slot is
							// freed at step 5.
							if (events[slotIndexX][4] == 3)
							{
								loadSucceeded = SaveManager.loadAndVerify(events[slotIndexX][1]);
							}
							if (events[slotIndexX][4] >= 5)
							{
								queueEvent(EVENT_NONE, slotIndexX, 0);
							}
							break;

						// Same steps as a slot save, but step 4 writes the suspend state, nothing
						// is reloaded, and the row frees at step 6.
						case EVENT_SUSPEND_SAVE:
							events[slotIndexX][4]++;
							if (events[slotIndexX][4] == 2)
							{
								GameState2.saveState();
							}
							else if (events[slotIndexX][4] == 4)
							{
								saveSucceeded = SaveManager.saveSuspendState();
							}
							else if (events[slotIndexX][4] >= 6)
							{
								queueEvent(EVENT_NONE, slotIndexX, 0);
							}
							break;

						// Like EVENT_LOAD_GAME: step 3 loads the suspend state and the row frees
						// at step 5.
						case EVENT_SUSPEND_LOAD:
							events[slotIndexX][4]++;
							if (events[slotIndexX][4] == 3)
							{
								loadSucceeded = SaveManager.loadSuspendState();
							}
							if (events[slotIndexX][4] >= 5)
							{
								queueEvent(EVENT_NONE, slotIndexX, 0);
							}
							break;

						// Sleeps 300 ms on this thread after the action, so the whole pass, pacing
						// included, is held up that long.
						case EVENT_BATTLE_ACTION:
							BattleAction.performAction(events[slotIndexX][1], events[slotIndexX][2]);
							try {
								Thread.sleep(300L);
							} catch (InterruptedException e) {
								
							}
							queueEvent(EVENT_NONE, slotIndexX, 0);
							break;

						case EVENT_CHECK_SAVES:
							SaveManager.scanSlots();
							queueEvent(EVENT_NONE, slotIndexX, 0);
							break;

						// Step 0 calls playBgmFrom with both arguments, steps 1 to 9 do nothing,
						// steps 10 to 60 raise the scaled volume by 2 from 0 to 100, and the row
						// frees after 62 passes, about one second at 16 ms.
						case EVENT_FADE_BGM:
							if (events[slotIndexX][4] == 0) 
							{
								SoundPlayer.playBgmFrom(events[slotIndexX][1], events[slotIndexX][2]);
							}
							else if (events[slotIndexX][4] >= 10 && events[slotIndexX][4] <= 60) 
							{
								SoundPlayer.setBgmVolumeScaled((events[slotIndexX][4] - 10) * 2);
							}
							events[slotIndexX][4]++;
							if (events[slotIndexX][4] > 61)
							{
								queueEvent(EVENT_NONE, slotIndexX, 0);
							}
							break;
					}
					// Stops after the first marked row, so a multi-step event in a low row holds
					// every later row until it frees.
					break;
				} 

				// Counted only on updated passes; the 15 and 300 pass checks read it.
				GameState2.boardLeft++;
			}
		}
	}
}
