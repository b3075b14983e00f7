/*
 * Drives an OpenGL ES 1.x surface for the game: it sizes a view that is always 480 units tall and
 * 720, 800 or 854 units wide, then runs one frame at a time. onSurfaceCreated stores the GL handle
 * and loads the first textures; onSurfaceChanged and any frame that finds GameState2.redraw or
 * dirty set recompute the layout; onDrawFrame throttles to the chosen frame interval, tracks an
 * average frame rate, and hands the frame to the handler picked by GameState2.selectedIndex. After
 * the handler it draws the board, the side panel for the active screen and a bottom status line.
 * Nearly all state is shared through static GameState2 fields, which this class both reads and
 * writes.
 */
package jp.syvelor.android.game;

import android.opengl.GLSurfaceView;

import jp.syvelor.android.els3.BattleEvents;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Five x,y offsets inside the 144-unit icon area used by drawStageIcons, one for each of
	 * flags[41] to flags[45]. The first sits at the center (48,48) and the other four at the
	 * corners (17 or 79 on each axis).
	 */
	private static final int[][] offsets = { { 48, 48 }, { 17, 17 }, { 79, 17 }, { 17, 79 }, { 79, 79 } };
	
	/**
	 * Top-left corner of the 168x146 side panel in view units. Each layout method sets it to x 9,
	 * 13 or 40 and y 59, and every panel draw in this class is placed relative to it.
	 */
	private int originX;
	private int originY;
	
	/**
	 * Ring buffer of the last 32 frame durations in milliseconds, written at slot dropCount % 32.
	 * It starts as zeros, so the average it feeds is low until 32 frames have run.
	 */
	private int[] frameTimes = new int[32];
	/**
	 * Holds the text of the loading bar. Only keyState kind 1 sets it, and the value stays for
	 * later frames.
	 */
	private String statusText = new String();
	/**
	 * Wall-clock time in milliseconds at which the previous frame ended its wait. It is the base
	 * both for the throttle and for the duration stored in frameTimes.
	 */
	private long lastFrameTime;

	/**
	 * Clears the frame counter, the frame-rate value and the busy flag, and stamps the current
	 * time. The first frame's wait is therefore measured from construction.
	 */
	public GameRenderer()
	{
		GameState2.dropCount = 0;
		GameState2.flashTimer = 0;
		this.lastFrameTime = System.currentTimeMillis();
		GameState2.busy = false;
		StageRenderer.markTime();
	}
	
	/**
	 * Shows the map window for the current stage around players[0]'s grid position. Stages 0 to 3
	 * draw kind 0 with x and/or y shifted by 114, which selects one of four quadrants of the same
	 * map texture. Stage 4 draws kind 1 at the unshifted position. Any other stage draws nothing.
	 */
	private void drawSelection()
	{
		switch (GameState2.stage)
		{
			case 0:
				drawPanel(0, GameState2.players[0].gridX, GameState2.players[0].gridY);
				break;
			
			case 1:
				drawPanel(0, GameState2.players[0].gridX + 114, GameState2.players[0].gridY);
				break;
			
			case 2:
				drawPanel(0, GameState2.players[0].gridX, GameState2.players[0].gridY + 114);
				break;
			
			case 3:
				drawPanel(0, GameState2.players[0].gridX + 114, GameState2.players[0].gridY + 114);
				break;
			
			case 4:
				drawPanel(1, GameState2.players[0].gridX, GameState2.players[0].gridY);
				return;
		}
	}
	
	/**
	 * Draws an 84x73-unit window of a map centered on (x,y), with a blinking marker at that point.
	 * The window's source corner (srcX, srcY) is clamped to 0..158 and 0..169. When clamping moves
	 * the window, the marker (gridX, gridY) moves away from the window center by the same amount.
	 * Example: x=20 gives srcX=-22, which clamps to 0 with gridX=20, so the marker lands 40 units
	 * from originX rather than 84. Example: x=250 gives srcX=208, which clamps to 158 with
	 * gridX=92.
	 */
	private void drawPanel(int kind, int x, int y)
	{
		switch (kind)
		{
			case 0:
			{
				int srcX = x - 42;
				int srcY = y - 36;
				int gridX = 42;
				int gridY = 36;

				if (srcX < 0)
				{
					gridX = srcX + 42;
					srcX = 0;
				}
				if (srcY < 0)
				{
					gridY = srcY + 36;
					srcY = 0;
				}
				if (srcX > 158)
				{
					gridX = srcX - 158 + 42;
					srcX = 158;
				}
				if (srcY > 169)
				{
					gridY = srcY - 169 + 36;
					srcY = 169;
				}
				Graphics.setAlpha(176);
				// Kind 0 reads texture 12 at 2 pixels per map unit, so the 168x146 source covers
				// exactly the 84x73 window and is drawn at 1:1.
				Graphics.drawTextureRect(12, new IntRect(this.originX, this.originY, 168, 146), new IntRect(srcX * 2, srcY * 2, 168, 146));
				Graphics.setAlpha(255);
				// One ping cycle is 75 steps of now()/10. Over four 15-step phases a square
				// centered on the marker grows from 4 to 10 units while its alpha drops from 0.75
				// to 0.12. No square is drawn for the last 15 steps.
				int pingTime = (int)(GameState2.now() / 10 % 75);
				if (pingTime < 15)
				{
					Graphics.setAlpha(0.75f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 1), this.originY + (float)(gridY * 2 - 1), 4f, 4f);
				}
				else if (pingTime < 30)
				{
					Graphics.setAlpha(0.45f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 2), this.originY + (float)(gridY * 2 - 2), 6f, 6f);
				}
				else if (pingTime < 45)
				{
					Graphics.setAlpha(0.28f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 3), this.originY + (float)(gridY * 2 - 3), 8f, 8f);
				}
				else if (pingTime < 60)
				{
					Graphics.setAlpha(0.12f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 4), this.originY + (float)(gridY * 2 - 4), 10f, 10f);
				}
				Graphics.setAlpha(1f);
				// The 2x2 marker is tinted, and the tint is reset to white straight after so later
				// draws are not colored.
				Graphics.setTintRgb(0.9f, 0.85f, 0.5f);
				Graphics.fillRect(this.originX + (float)(gridX * 2), gridY * 2 + this.originY, 2f, 2f);
				Graphics.setTintRgb(1f, 1f, 1f);
				return;
			}
			case 1:
			{
				int srcX = x - 42;
				int srcY = y - 36;
				int gridX = 42;
				int gridY = 36;

				if (srcX < 0)
				{
					gridX = srcX + 42;
					srcX = 0;
				}
				if (srcY < 0)
				{
					gridY = srcY + 36;
					srcY = 0;
				}
				if (srcX > 158)
				{
					gridX = srcX - 158 + 42;
					srcX = 158;
				}
				if (srcY > 169)
				{
					gridY = srcY - 169 + 36;
					srcY = 169;
				}
				Graphics.setAlpha(216);
				// Kind 1 reads texture 13 at 4 pixels per map unit. Its 336x292 source therefore
				// covers the same 84x73-unit window and is scaled down into the 168x146 panel.
				Graphics.drawTextureRect(13, new IntRect(this.originX, this.originY, 168, 146), new IntRect(srcX * 4, srcY * 4, 336, 292));
				Graphics.setAlpha(255);
				int time = (int)(GameState2.now() / 10 % 75);
				if (time < 15)
				{
					Graphics.setAlpha(0.75f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 1), this.originY + (float)(gridY * 2 - 1), 4f, 4f);
				}
				else if (time < 30)
				{
					Graphics.setAlpha(0.45f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 2), this.originY + (float)(gridY * 2 - 2), 6f, 6f);
				}
				else if (time < 45)
				{
					Graphics.setAlpha(0.28f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 3), this.originY + (float)(gridY * 2 - 3), 8f, 8f);
				}
				else if (time < 60)
				{
					Graphics.setAlpha(0.12f);
					Graphics.fillRect(this.originX + (float)(gridX * 2 - 4), this.originY + (float)(gridY * 2 - 4), 10f, 10f);
				}
				Graphics.setAlpha(1f);
				Graphics.setTintRgb(0.9f, 0.85f, 0.5f);
				Graphics.fillRect(this.originX + (float)(gridX * 2), gridY * 2 + this.originY, 2f, 2f);
				Graphics.setTintRgb(1f, 1f, 1f);
				return;
			}
		}
	}
	
	/**
	 * Sizes the view for the surface's aspect ratio. bgId is the height relative to 480 in
	 * thousandths, rounded up; for example, 720 gives 1500 and 600 gives 1250. frameCount is the
	 * view width in units for a 480-unit height, also rounded up. Example: for 1280x720 the ratio
	 * is 1.78, so mode 2 is chosen and 1280*480/720 = 853.33 gives frameCount 854. The background
	 * texture loads into slot 0, with a "b" variant while selectedIndex is 21.
	 */
	private void layoutScreen(GL10 gl, int width, int height)
	{
		float ratio = (float)width / (float)height;
		GameState2.offsetX = width;
		GameState2.screenHeight = height;
		GameState2.bgId = (height * 1000) / 480;
		if ((height * 1000) % 480 != 0)
		{
			GameState2.bgId++;
		}
		if (ratio >= 1.77f)
		{
			GameState2.screenMode = 2;
			Graphics.loadTextureFromResource("bg854" + (GameState2.selectedIndex == 21 ? "b" : ""), 0);
			int num = height * 16 / 9;
			// mapBaseX is half the device-pixel width left over after a 16:9 area of the full
			// height. The area width is rounded up by one when height*16/9 is not exact and is
			// still below the width. For 1280x720 the area is exactly 1280, so mapBaseX is 0.
			Graphics.mapBaseX = (width - ((height * 16 % 9 != 0) ? ((num < width) ? (num + 1) : num) : num)) / 2;
			GameState2.frameCount = width * 480 / height;
			if (width * 480 % height != 0)
			{
				GameState2.frameCount++;
			}
			GameState2.fgId = GameState2.bgId;
			// screenBaseX is half of the view units beyond 854, and is 0 when the view is exactly
			// 854 wide. The other two modes do the same against 800 and 720.
			Graphics.screenBaseX = (GameState2.frameCount - 854) / 2;
		}
		else if (ratio >= 1.66f)
		{
			GameState2.screenMode = 1;
			Graphics.loadTextureFromResource("bg800" + (GameState2.selectedIndex == 21 ? "b" : ""), 0);
			int num = height * 5 / 3;
			Graphics.mapBaseX = (width - ((height * 5 % 3 != 0) ? ((num < width) ? (num + 1) : num) : num)) / 2;
			GameState2.frameCount = width * 480 / height;
			if (width * 480 % height != 0)
			{
				GameState2.frameCount++;
			}
			GameState2.fgId = GameState2.bgId;
			Graphics.screenBaseX = (GameState2.frameCount - 800) / 2;
		}
		else
		{
			GameState2.screenMode = 0;
			Graphics.loadTextureFromResource("bg720" + (GameState2.selectedIndex == 21 ? "b" : ""), 0);
			int num = height * 3 / 2;
			Graphics.mapBaseX = (width - ((height * 3 % 2 != 0) ? ((num < width) ? (num + 1) : num) : num)) / 2;
			GameState2.frameCount = width * 480 / height;
			if (width * 480 % height != 0)
			{
				GameState2.frameCount++;
			}
			// Scales bgId by 360/420. With bgId 1000, scaled is 360000 and fgId is 857, which
			// matches the 0.857 scale set below.
			int scaled = GameState2.bgId * 360 / 1000 * 1000;
			GameState2.fgId = scaled / 420;
			if (scaled % 400 != 0)
			{
				GameState2.fgId++;
			}
			Graphics.screenBaseX = (GameState2.frameCount - 720) / 2;
		}
		// Places the sprite area and the side panel for each mode. panelWidth is 360 or 420 units
		// converted to device pixels through bgId. Modes 1 and 2 differ only in originX. Mode 0
		// also sets scale to 6/7, which is 360/420.
		switch (GameState2.screenMode)
		{
			case 0:
			{
				int panelWidth = GameState2.bgId * 360 / 1000;
				this.originX = 9;
				this.originY = 59;
				GameState2.spriteX = (GameState2.offsetX - panelWidth) / 2 - Graphics.mapBaseX;
				GameState2.spriteY = (GameState2.frameCount - 360) / 2 - Graphics.screenBaseX;
				GameState2.spriteOffset = GameState2.bgId * 40 / 1000;
				GameState2.spriteY2 = GameState2.bgId * 80 / 1000;
				GameState2.spriteZ = 40;
				GameState2.scale = 0.857142866f;
				break;
			}
			
			case 1:
			{
				int panelWidth = GameState2.bgId * 420 / 1000;
				this.originX = 13;
				this.originY = 59;
				GameState2.spriteX = (GameState2.offsetX - panelWidth) / 2 - Graphics.mapBaseX;
				GameState2.spriteY = (GameState2.frameCount - 420) / 2 - Graphics.screenBaseX;
				GameState2.spriteOffset = GameState2.bgId * 8 / 1000;
				GameState2.spriteY2 = GameState2.bgId * 52 / 1000;
				GameState2.spriteZ = 8;
				GameState2.scale = 1f;
				break;
			}
			
			case 2:
			{
				int panelWidth = GameState2.bgId * 420 / 1000;
				this.originX = 40;
				this.originY = 59;
				GameState2.spriteX = (GameState2.offsetX - panelWidth) / 2 - Graphics.mapBaseX;
				GameState2.spriteY = (GameState2.frameCount - 420) / 2 - Graphics.screenBaseX;
				GameState2.spriteOffset = GameState2.bgId * 8 / 1000;
				GameState2.spriteY2 = GameState2.bgId * 52 / 1000;
				GameState2.spriteZ = 8;
				GameState2.scale = 1f;
				break;
			}
		}
		// Sets up an orthographic projection of frameCount by 480 units with y = 0 at the top.
		// Drawing code can then use fixed 480-tall coordinates at any resolution, with only the
		// width varying.
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glViewport(0, 0, GameState2.offsetX, GameState2.screenHeight);
		gl.glOrthof(0f, (float)GameState2.frameCount, 480f, 0f, 10f, -10f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		SystemStatus.refresh();
		// Every layout sets all eight entries of Graphics.slotStates to -1.
		for (int i = 0; i < 8; i++)
		{
			Graphics.slotStates[i] = -1;
		}
		// selectedIndex 0 is seen only before the first scene is set. Here scene state 0 is
		// initialized and the index moves to 1, so the next frame dispatches to runScene.
		if (GameState2.selectedIndex == 0)
		{
			GameSceneController.resetSceneState(0);
			GameState2.selectedIndex = 1;
		}
		// A pending redraw is consumed here. onDrawFrame turns it into dirty before calling the
		// layout, so the flag is cleared only after a relayout has run.
		if (GameState2.redraw)
		{
			GameState2.redraw = false;
			Graphics.redrawFrame();
		}
		System.gc();
	}
	
	/**
	 * Draws the 144x144 stage emblem from texture 3 (source 0,304) only while flags[40] is set. On
	 * top of it goes a 48x48 icon from row y=120, column i*48, for each of flags[41] to flags[45]
	 * that is positive.
	 */
	private void drawStageIcons()
	{
		if (GameState2.flags[40] != 0)
		{
			Graphics.drawTextureRegionAt(3, this.originX + 12, this.originY + 1, 144, 144, 0, 304);
			for (int i = 0; i < 5; i++)
			{
				if (GameState2.flags[i + 41] > 0)
				{
					Graphics.drawTextureRegionAt(3, this.originX + 12 + offsets[i][0], this.originY + 1 + offsets[i][1], 48, 48, i * 48, 120);
				}
			}
		}
	}
	
	/**
	 * When the surface is at least 854x500 pixels, maps one view unit to one device pixel. In that
	 * case bgId is fixed at 1000, the mode is always 2 and the projection is the full device
	 * height rather than 480. Smaller surfaces fall back to the scaled layout. Apart from those
	 * values, it repeats the same GL setup, slot reset, first-scene start and redraw handling as
	 * layoutScreen.
	 */
	private void layoutScreenWide(GL10 gl, int width, int height)
	{
		if (height < 500 || width < 854)
		{
			this.layoutScreen(gl, width, height);
		}
		else
		{
			GameState2.offsetX = width;
			GameState2.screenHeight = height;
			GameState2.bgId = 1000;
			GameState2.screenMode = 2;
			Graphics.loadTextureFromResource("bg854" + (GameState2.selectedIndex == 21 ? "b" : ""), 0);
			Graphics.mapBaseX = (width - 854) / 2;
			GameState2.frameCount = width;
			GameState2.fgId = GameState2.bgId;
			Graphics.screenBaseX = (width - 854) / 2;
			this.originX = 40;
			this.originY = 59;
			GameState2.spriteX = (GameState2.offsetX - 420) / 2 - Graphics.mapBaseX;
			GameState2.spriteY = (width - 420) / 2 - Graphics.screenBaseX;
			GameState2.spriteOffset = 8;
			GameState2.spriteY2 = 52;
			GameState2.spriteZ = 8;
			GameState2.scale = 1f;
			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glViewport(0, 0, GameState2.offsetX, GameState2.screenHeight);
			gl.glOrthof(0f, (float)GameState2.frameCount, (float)height, 0f, 10f, -10f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			SystemStatus.refresh();
			for (int i = 0; i < 8; i++)
			{
				Graphics.slotStates[i] = -1;
			}
			if (GameState2.selectedIndex == 0)
			{
				GameSceneController.resetSceneState(0);
				GameState2.selectedIndex = 1;
			}
			if (GameState2.redraw)
			{
				GameState2.redraw = false;
				Graphics.redrawFrame();
			}
			System.gc();
		}
	}
	
	/**
	 * Per-frame order: relayout if needed, throttle, update the frame-rate figure, run the active
	 * screen's handler, draw the board, and then, if the layout is still valid, draw the overlays.
	 * If the handler sets dirty, this frame's overlays are skipped and the next frame relays out
	 * first.
	 */
	@Override
	public final void onDrawFrame(GL10 gl)
	{
		// A pending redraw forces a full relayout on this frame.
		if (GameState2.redraw)
		{
			GameState2.dirty = true;
		}
		// The relayout reuses the last stored surface size, with settings[7] choosing between the
		// scaled and the 1:1 layout. It then redraws the sprite, sets the tile size from column 9
		// of the stage's command row, and rebuilds the board.
		if (GameState2.dirty)
		{
			GameState2.dirty = false;
			if (GameState2.settings[7] == 0)
			{
				this.layoutScreen(gl, GameState2.offsetX, GameState2.screenHeight);
			}
			else
			{
				this.layoutScreenWide(gl, GameState2.offsetX, GameState2.screenHeight);
			}
			GameState2.drawSprite();
			Graphics.setTileSize(PartyData.commandRows[GameState2.stage][9]);
			GameState2.drawBoard();
			GameState2.clearCounters();
		}
		if (GameState2.finished)
		{
			Graphics.clearCaches();
			GameState2.finished = false;
		}
		// The screen is cleared to black each frame. GL_MODULATE multiplies each texel by the
		// current color, so the alpha and tint calls below affect textured draws.
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// Target frame interval in milliseconds: 66 by default, 32 when settings[2] is 1, and no
		// wait when it is 0.
		int wait = 66;
		if (GameState2.settings[2] == 0)
		{
			wait = 0;
		}
		else if (GameState2.settings[2] == 1)
		{
			wait = 32;
		}
		// When more than 10 ms remain, the thread sleeps 4 ms short of the target and the spin
		// below covers the rest. Example: a 32 ms target with 20 ms already gone gives sleepTime
		// 12, so it sleeps 8 ms and then spins until 32 ms have passed. With 10 ms or less
		// remaining it only spins.
		int sleepTime = wait - (int)(System.currentTimeMillis() - this.lastFrameTime);
		if (sleepTime > 10)
		{
			sleepTime -= 4;
			try
			{
				Thread.sleep((long)sleepTime);
			}
			catch (InterruptedException ex)
			{
			}
		}
		// spin for the rest of the frame interval
		while (System.currentTimeMillis() < this.lastFrameTime + wait)
		{
		}
		// The average frame time is taken before the current frame's slot is written. Once every
		// 32 frames it is turned into frames per second; for example, an average of 33 ms gives
		// flashTimer 30. An average of 0 gives 0 instead of dividing by zero.
		int ft = 0;
		for (int i = 0; i < 32; i++)
		{
			ft += this.frameTimes[i];
		}
		ft /= 32;
		if (GameState2.dropCount % 32 == 31)
		{
			if (ft > 0)
			{
				GameState2.flashTimer = 1000 / ft;
			}
			else
			{
				GameState2.flashTimer = 0;
			}
		}
		// The stored duration covers everything since the previous frame's wait ended, including
		// that frame's drawing and this frame's wait.
		this.frameTimes[GameState2.dropCount % 32] = (int)(System.currentTimeMillis() - this.lastFrameTime);
		this.lastFrameTime = System.currentTimeMillis();
		Graphics.setBlendMode(0);
		Graphics.setAlpha(255);
		
		// Runs the update for the active screen. selectedIndex -1 ends the activity and returns at
		// once, so no board, overlay or frame count follows. Values not listed run no handler, but
		// the board is still drawn.
		switch (GameState2.selectedIndex)
		{
			case -1: GameState2.activity.onDestroy(); return;
			case 1: GameSceneController.runScene(); break;
			case 2: FieldMover.applyPendingWarp(); break;
			case 3: FieldMover.updateFrame(); break;
			case 4: GameMenu.drawFrame(); break;
			case 5: ScriptRunner.runFrame(); break;
			case 6: ShopScreen.update(); break;
			case 10: GameSceneController.runSlotScreen(); break;
			case 11: GameSceneController.runContinueScreen(); break;
			case 12: FieldMover.updateIntroFade(); break;
			case 20: BattleController.setupStage(); break;
			case 21: BattleController.updateBattleFrame(); break;
		}

		if (GameState2.selectedIndex != -1)
		{
			GameState2.drawBoard();
			if (!GameState2.dirty)
			{
				int xx = 0;
				// The side panel is drawn only while busy is set. Gauges go first, then the
				// mode-sized background texture 0 over them, then the HUD icons and buttons, and
				// last the panel content for the active screen.
				if (GameState2.busy)
				{
					Graphics.drawStatusGauges();
					Graphics.setBlendMode(0);
					Graphics.setAlpha(255);

					switch (GameState2.screenMode)
					{
						case 0:
							Graphics.drawTextureRect(0, new IntRect(0, 0, 720, 480), new IntRect(0, 0, 720, 480));
							break;
						case 1:
							Graphics.drawTextureRect(0, new IntRect(0, 0, 800, 480), new IntRect(0, 0, 800, 480));
							break;
						case 2:
							Graphics.drawTextureRect(0, new IntRect(0, 0, 854, 480), new IntRect(0, 0, 854, 480));
							break;
					}
					Graphics.drawHudIcons();
					Graphics.drawControlButtons();

					switch (GameState2.selectedIndex)
					{
						case 1:
							switch (GameSceneController.sceneId)
							{
								case 60:
									Graphics.drawPanelFrame(this.originX - 2, this.originY + 84, 170f, 64f, 9, 1f);
									Graphics.drawPanelFrame(this.originX - 2, this.originY + 38, 170f, 52f, 3, 1f);
									Graphics.drawPanelFrame(this.originX - 2, this.originY - 2, 170f, 46f, 1, 1f);
									Graphics.drawLabel(this.originX + 18, this.originY + 8, "仲間魔物図鑑", 1061024, 12644607);
									// Shows the entry position as cursors[2]+1 out of cellCount,
									// then the completion percentage from cursors[10].
									Graphics.drawNumber(this.originX + 27, this.originY + 56, GameSceneController.cursors[2] + 1, 0, 3, 100);
									Graphics.drawText2(this.originX + 75, this.originY + 56, "/", 5, 100);
									Graphics.drawNumber(this.originX + 91, this.originY + 56, GameState2.cellCount, 0, 3, 100);
									Graphics.drawNumber(this.originX + 52, this.originY + 100, GameSceneController.cursors[10], 0, 3, 100);
									Graphics.drawText2(this.originX + 100, this.originY + 100, "%", 4, 100);
									Graphics.drawText2(this.originX + 26, this.originY + 123, "COMPLETED", 1, 83);
									// Uses icon 34 instead of 32 at the first entry and 50 instead
									// of 48 at the last.
									Graphics.drawModeIcon(this.originX + 1, this.originY + 50, (GameSceneController.cursors[2] == 0) ? 34 : 32);
									Graphics.drawModeIcon(this.originX + 138, this.originY + 50, (GameSceneController.cursors[2] == GameState2.cellCount - 1) ? 50 : 48);
									break;
								
								case 70:
									Graphics.drawPanelFrame(this.originX - 2, this.originY + 84, 170f, 64f, 9, 1f);
									Graphics.drawPanelFrame(this.originX - 2, this.originY - 2, 170f, 46f, 3, 1f);
									Graphics.drawLabel(this.originX + 18, this.originY + 8, "合成ｱｲﾃﾑ図鑑", 2125856, 9502608);
									Graphics.drawNumber(this.originX + 52, this.originY + 100, GameSceneController.cursors[10], 0, 3, 100);
									Graphics.drawText2(this.originX + 100, this.originY + 100, "%", 4, 100);
									Graphics.drawText2(this.originX + 26, this.originY + 123, "COMPLETED", 1, 83);
									break;
								
								case 80:
									Graphics.drawPanelFrame(this.originX - 2, this.originY + 40, 170f, 64f, 5, 1f);
									Graphics.drawText2(this.originX + 48, this.originY + 53, "VOLUME", 1, 75);
									// Seven volume marks. Mark mi is lit when cursors[7] is
									// greater than mi; for example, a level of 3 lights marks 0 to
									// 2. The up mark is dimmed at the top level 7 and the down
									// mark at level 0.
									for (int mi = 0; mi < 7; mi++)
									{
										Graphics.setAlpha((GameSceneController.cursors[7] > mi) ? 1f : 0.3f);
										Graphics.drawText2(this.originX + 14 + mi * 20, this.originY + 74, "z", (GameSceneController.cursors[7] > mi) ? 2 : 5, 125);
										Graphics.setAlpha(1f);
									}
									Graphics.setAlpha((GameSceneController.cursors[7] == 7) ? 0.5f : 1f);
									Graphics.drawText2(this.originX + 76, this.originY + 20, "u", (GameSceneController.cursors[7] == 7) ? 5 : 0, 100);
									Graphics.setAlpha(1f);
									Graphics.setAlpha((GameSceneController.cursors[7] == 0) ? 0.5f : 1f);
									Graphics.drawText2(this.originX + 76, this.originY + 110, "d", (GameSceneController.cursors[7] == 0) ? 5 : 0, 100);
									Graphics.setAlpha(1f);
									break;
								
								case 90:
									// The image is shown only when all nine low bits of cursors[3]
									// are set.
									if ((GameSceneController.cursors[3] & 511) == 511)
									{
										Graphics.drawTextureRegion(17, this.originX + 20, this.originY + 9, 128f, 128f, 128f, 256f);
									}
									break;
							}
							break;
						
						case 2:
							drawStageIcons();
							break;
						
						case 3:
							// On the field screen, stages 0 to 3 show the map window once
							// flags[36] is set, and stages 4 to 5 once flags[37] is set. Otherwise
							// the stage emblem is shown.
							if (GameState2.stage >= 0 && GameState2.stage <= 3 && GameState2.flags[36] != 0)
							{
								drawSelection();
							}
							else if (GameState2.stage >= 4 && GameState2.stage <= 5 && GameState2.flags[37] != 0)
							{
								drawSelection();
							}
							else
							{
								drawStageIcons();
							}
							break;
						
						case 4:
						{
							// Chooses the panel by GameMenu.screen. Most screens show the player
							// at cursors[0]; screen 55 shows the one at cursors[1].
							if (GameMenu.screen == 1 || GameMenu.screen == 2 || GameMenu.screen == 20)
							{
								GameState2.players[GameMenu.cursors[0]].drawFrame(this.originX, this.originY);
							}
							else if (GameMenu.screen >= 10 && GameMenu.screen <= 14)
							{
								GameState2.players[GameMenu.cursors[0]].drawDetail(this.originX, this.originY, true, GameState2.players[GameMenu.cursors[0]].weaponType);
							}
							else if (GameMenu.screen == 55)
							{
								GameState2.players[GameMenu.cursors[1]].drawDetail(this.originX, this.originY, true, GameState2.players[GameMenu.cursors[1]].weaponType);
								break;
							}
							else if (GameMenu.screen == 50)
							{
								Graphics.drawUnitCard(this.originX, this.originY, GameMenu.cursors[4]);
							}
							else if (GameMenu.screen == 60)
							{
								// Screen 60 shows the map window for element row cursors[6] when
								// that row's area is unlocked. Column 0 names the area, where 0
								// needs flags[36], 1 needs flags[37] and any other value needs
								// neither. Column 1 selects the quadrant in the same way as
								// drawSelection, and columns 3 and 4 give the point.
								if (GameMenu.cursors[6] >= 0)
								{
									if ((PartyData.elementRows[GameMenu.cursors[6]][0] != 0 || GameState2.flags[36] != 0) && (PartyData.elementRows[GameMenu.cursors[6]][0] != 1 || GameState2.flags[37] != 0))
									{
										switch (PartyData.elementRows[GameMenu.cursors[6]][1])
										{
											case 0: drawPanel(0, PartyData.elementRows[GameMenu.cursors[6]][3], PartyData.elementRows[GameMenu.cursors[6]][4]); break;
											case 1: drawPanel(0, PartyData.elementRows[GameMenu.cursors[6]][3] + 114, PartyData.elementRows[GameMenu.cursors[6]][4]); break;
											case 2: drawPanel(0, PartyData.elementRows[GameMenu.cursors[6]][3], PartyData.elementRows[GameMenu.cursors[6]][4] + 114); break;
											case 3: drawPanel(0, PartyData.elementRows[GameMenu.cursors[6]][3] + 114, PartyData.elementRows[GameMenu.cursors[6]][4] + 114); break;
											case 4: drawPanel(1, PartyData.elementRows[GameMenu.cursors[6]][3], PartyData.elementRows[GameMenu.cursors[6]][4]); break;
										}
									}
								}
							}
							else
							{
								if (GameMenu.screen == 4 || GameMenu.screen == 40 || GameMenu.screen == 41 || GameMenu.screen == 42)
								{
									if (GameMenu.cursors[0] >= 0)
									{
										Graphics.drawShortText(this.originX + 30, this.originY + 6, "魔法使用者", 7405424);
										// The frame's x source is GameState2.cursorX while the
										// player's knockoutTimer is positive, and 0 otherwise.
										Graphics.drawTextureRegionAt(GameState2.players[GameMenu.cursors[0]].frameTexture, this.originX + 10, this.originY + 66, 32, 48, (GameState2.players[GameMenu.cursors[0]].knockoutTimer > 0) ? GameState2.cursorX : 0, 0);
										GameState2.players[GameMenu.cursors[0]].drawLevelInfo(this.originX + 56, this.originY + 38);
									}
								}
								else
								{
									drawStageIcons();
									Graphics.fillRectBlack(this.originX, this.originY + 120, 168f, 26f, 0.6f);
									// Draws GameState2.timeLimit followed by a G on a dark strip
									// at the panel's foot. The same block recurs on the script and
									// shop screens and in the battle result.
									Graphics.drawNumber(this.originX + 20, this.originY + 128, GameState2.timeLimit, 100, 18, 90);
									Graphics.drawText2(this.originX + 20 + 121, this.originY + 128, "G", 1, 90);
									if (PartyData.commandRows[GameState2.stage][8] != 0)
									{
										Graphics.fillRectBlack(this.originX, this.originY, 168f, 53f, 0.6f);
										// Names are centered on the 168-wide panel by measuring
										// them with the shared Paint and starting half that width
										// left of originX+84. A stage row with a non-zero column 8
										// gets two lines, the location and the region. Bit 0 of
										// column 4 switches the name from white to the alternative
										// color.
										int nameWidth = (int)GameState2.paint.measureText(PartyData.locationNames[PartyData.commandRows[GameState2.stage][7]]);
										int regionWidth = (int)GameState2.paint.measureText(PartyData.regionNames[PartyData.commandRows[GameState2.stage][8]]);
										Graphics.drawShortText(this.originX + 84 - nameWidth / 2, this.originY + 2, PartyData.locationNames[PartyData.commandRows[GameState2.stage][7]], ((PartyData.commandRows[GameState2.stage][4] & 1) == 0) ? 16777215 : 16748608);
										Graphics.drawShortText(this.originX + 84 - regionWidth / 2, this.originY + 25, PartyData.regionNames[PartyData.commandRows[GameState2.stage][8]], 7368816);
									}
									else
									{
										Graphics.fillRectBlack(this.originX, this.originY, 168f, 27f, 0.6f);
										// Without a region entry, stages from 10 up show the
										// location name from column 7, and lower stages show the
										// region name indexed by GameState2.mode.
										if (GameState2.stage >= 10)
										{
											int nameWidth = (int)GameState2.paint.measureText(PartyData.locationNames[PartyData.commandRows[GameState2.stage][7]]);
											Graphics.drawShortText(this.originX + 84 - nameWidth / 2, this.originY + 2, PartyData.locationNames[PartyData.commandRows[GameState2.stage][7]], ((PartyData.commandRows[GameState2.stage][4] & 1) == 0) ? 16777215 : 16748608);
										}
										else
										{
											int regionWidth = (int)GameState2.paint.measureText(PartyData.regionNames[GameState2.mode]);
											Graphics.drawShortText(this.originX + 84 - regionWidth / 2, this.originY + 2, PartyData.regionNames[GameState2.mode], ((PartyData.commandRows[GameState2.stage][4] & 1) == 0) ? 16777215 : 16748608);
										}
									}
								}
							}
							break;
						}
						
						case 5:
							// Nothing is drawn on the script screen while flag 248 is set. The
							// gold strip appears only during fast-forward.
							if (!StageRenderer.isFlagSet(248))
							{
								if (GameState2.stage >= 0 && GameState2.stage <= 3 && GameState2.flags[36] != 0)
								{
									drawSelection();
								}
								else if (GameState2.stage >= 4 && GameState2.stage <= 5 && GameState2.flags[37] != 0)
								{
									drawSelection();
								}
								else
								{
									drawStageIcons();
								}
								if (ScriptRunner.fastForward)
								{
									Graphics.fillRectBlack(this.originX, this.originY + 120, 168f, 26f, 0.6f);
									Graphics.drawNumber(this.originX + 20, this.originY + 128, GameState2.timeLimit, 100, 18, 90);
									Graphics.drawText2(this.originX + 20 + 121, this.originY + 128, "G", 1, 90);
								}
							}
							break;
						
						case 6:
							// While the shop mode's last digit is 2 to 4 and phase is 2, the
							// selected unit card is shown, if there is one, and the gold is drawn
							// without its dark strip.
							if (ShopScreen.mode % 10 >= 2 && ShopScreen.mode % 10 <= 4 && ShopScreen.phase == 2)
							{
								if (ShopScreen.cursors[4] > 0)
								{
									Graphics.drawUnitCard(this.originX, this.originY, ShopScreen.cursors[4]);
								}
								Graphics.drawNumber(this.originX + 20, this.originY + 128, GameState2.timeLimit, 100, 18, 90);
								Graphics.drawText2(this.originX + 20 + 121, this.originY + 128, "G", 1, 90);
							}
							else
							{
								Graphics.fillRectBlack(this.originX, this.originY + 120, 168f, 26f, 0.6f);
								Graphics.drawNumber(this.originX + 20, this.originY + 128, GameState2.timeLimit, 100, 18, 90);
								Graphics.drawText2(this.originX + 20 + 121, this.originY + 128, "G", 1, 90);
							}
							break;
						
						case 21:
							switch (BattleController.screenState)
							{
								case 10:
									GameState2.players[BattleController.activeSlot].drawDetail(this.originX, this.originY, true, GameState2.players[BattleController.activeSlot].weaponType);
									break;
								
								case 11:
									if (BattleController.menuData[3] == 0)
									{
										// Shows the lowest-numbered of the 16 battle units whose
										// bit is set in menuData[1], and only when menuData[3] is
										// 0.
										for (int i = 0; i < 16; i++)
										{
											if ((BattleController.menuData[1] & 1 << i) != 0)
											{
												BattleController.battleUnits[i].drawDetail(this.originX, this.originY, false, 0);
												break;
											}
										}
									}
									break;
								
								case 13:
									GameState2.players[BattleController.menuData[2]].drawDetail(this.originX, this.originY, true, GameState2.players[BattleController.menuData[2]].weaponType);
									break;
								
								case 100:
									Graphics.drawPanelFrame(this.originX - 5, this.originY - 5, 178f, 156f, 0, 1f);
									Graphics.drawShortText(this.originX + 8, this.originY + 9, "獲得", 16777215);
									Graphics.drawNumber(this.originX + 20, this.originY + 34, BattleEvents.totalExpGain, 0, 8, 94);
									Graphics.drawText2(this.originX + 144, this.originY + 34, "G", 1, 94);
									Graphics.drawShortText(this.originX + 8, this.originY + 54, "所持", 12648447);
									Graphics.drawNumber(this.originX + 20, this.originY + 79, GameState2.timeLimit, 100, 18, 94);
									Graphics.drawText2(this.originX + 144, this.originY + 79, "G", 1, 94);
									Graphics.drawShortText(this.originX + 8, this.originY + 99, "合計", 16777088);
									// The result panel shows three rows: the amount gained, the
									// amount held, and their sum.
									Graphics.drawNumber(this.originX + 20, this.originY + 124, GameState2.timeLimit + BattleEvents.totalExpGain, 100, 18, 94);
									Graphics.drawText2(this.originX + 144, this.originY + 124, "G", 1, 94);
									break;
								
								case 102:
								case 103:
									Graphics.drawPanelFrame(this.originX - 5, this.originY - 5, 178f, 156f, 9, 1f);
									// Shows the active player's class, the level from
									// BattleEvents.baseStats, and below it the player's current
									// level.
									Graphics.drawSmallIcon(this.originX + 17, this.originY + 24, GameState2.players[BattleController.activeSlot].classId);
									GameState2.players[BattleController.activeSlot].drawName(this.originX + 45, this.originY + 22, GameState2.players[BattleController.activeSlot].classId + 7);
									Graphics.drawText2(this.originX + 17, this.originY + 70, "LEVEL", 1, 100);
									Graphics.drawText2(this.originX + 103, this.originY + 70, StageRenderer.padThree(BattleEvents.baseStats.level), 5, 100);
									Graphics.drawText2(this.originX + 119, this.originY + 90, "d", 4, 100);
									Graphics.drawText2(this.originX + 103, this.originY + 110, StageRenderer.padThree(GameState2.players[BattleController.activeSlot].level), 0, 100);
									break;
							}
							break;
					}
				}
				// Left edge of the bottom status line for the current mode: 165, 206 or 234 units.
				if (GameState2.screenMode == 1)
				{
					xx = 206;
				}
				else if (GameState2.screenMode == 2)
				{
					xx = 234;
				}
				else
				{
					xx = 165;
				}
				// keyState describes the bottom status line. Entry 0 is its kind, 1 the bar
				// progress, 2 an index or counter, 3 a color or stock count, and 4 a fade counter.
				// With no kind set, the only message is a low-battery warning on the field screen,
				// shown when the level is below 20 and the battery state is not 1. Its alpha is
				// 175 plus 40 times alphas[3].
				if (GameState2.keyState[0] <= 0)
				{
					if (SystemStatus.batteryLevel < 20 && SystemStatus.batteryState != 1 && GameState2.selectedIndex == 3)
					{
						Graphics.textAlpha = (int)(GameState2.alphas[3] * 40f) + 175;
						Graphics.drawShortText(xx, 440, "【充電不足】電池残量にご注意下さい！", 16736352);
						Graphics.textAlpha = 255;
					}
				}
				else
				{
					int statusX = 0;
					int type = 0;
					switch (GameState2.keyState[0])
					{
						case 1:
							xx = 165;
							statusX = 250;
							if (GameState2.screenMode == 1)
							{
								xx = 206;
								statusX = 290;
							}
							else if (GameState2.screenMode == 2)
							{
								xx = 234;
								statusX = 317;
							}
							this.statusText = "SYSTEM LOADING";
							Graphics.setTintRgb(0.4f, 0.75f, 0.82f);
							type = 4;
							// After the bar reaches 100, keyState[2] is advanced by alignOffset
							// and capped at 64. The fade of the bar further down is computed from
							// that value.
							if (GameState2.keyState[1] >= 100)
							{
								GameState2.keyState[2] = GameState2.alignOffset(GameState2.keyState[2]);
								if (GameState2.keyState[2] >= 64)
								{
									type = 4;
									GameState2.keyState[2] = 64;
								}
							}
							break;
						
						case 2:
							Graphics.textAlpha = (int)(GameState2.alphas[3] * 40f) + 175;
							Graphics.drawShortText(xx, 440, PartyData.messageStrings[GameState2.keyState[2]], GameState2.keyState[3]);
							Graphics.textAlpha = 255;
							break;
						
						case 3:
						{
							if (GameState2.keyState[2] > 0)
							{
								// Low byte of column 1 is the item's icon and the next byte is a
								// second icon index. A low byte of 0 draws three icons. The first
								// is 77 when column 15 is 30, 78 when it is 31 and 79 otherwise;
								// the second is column 21 plus 48; the third is that second byte
								// plus 21. Any other low byte draws a single icon at that value
								// plus 28.
								int icon = GameTextData.intGrid[GameState2.keyState[2]][1] & 255;
								int wIcon = (GameTextData.intGrid[GameState2.keyState[2]][1] & 65280) >> 8;
								if (icon == 0)
								{
									int n = 2;
									if (GameTextData.intGrid[GameState2.keyState[2]][15] == 30)
									{
										n = 0;
									}
									else if (GameTextData.intGrid[GameState2.keyState[2]][15] == 31)
									{
										n = 1;
									}
									n += 77;
									Graphics.drawSmallIcon(xx, 441, n);
									n = GameTextData.intGrid[GameState2.keyState[2]][21];
									Graphics.drawSmallIcon(xx + 25, 441, n + 48);
									n = wIcon + 21;
									Graphics.drawSmallIcon(xx + 50, 441, n);
									Graphics.drawShortText(xx + 76, 440, GameTextData.names[GameState2.keyState[2] + 500], 16777215);
								}
								else
								{
									icon += 28;
									Graphics.drawSmallIcon(xx, 441, icon);
									Graphics.drawShortText(xx + 26, 440, GameTextData.names[GameState2.keyState[2] + 500], 16777215);
								}
								Graphics.drawText2(xx + 337, 446, "*", 1, 100);
								// The owned count comes from GameState2.messages at the same
								// index.
								Graphics.drawNumber(xx + 358, 446, GameState2.messages[GameState2.keyState[2]], 0, 2, 100);
							}
							else
							{
								Graphics.drawSmallIcon(xx, 441, 20);
								Graphics.drawShortText(xx + 28, 440, "現在の装備を外します", 15782096);
							}
							break;
						}
						case 4:
							// Fades the message out. keyState[4] drops by alignOffset(0) each
							// frame and stops at 0, and text alpha is twice its value, capped at
							// 255; for example, 100 gives 200. At 0 all eight entries are cleared,
							// which ends the message.
							GameState2.keyState[4] -= GameState2.alignOffset(0);
							if (GameState2.keyState[4] < 0)
							{
								GameState2.keyState[4] = 0;
							}
							int alpha = GameState2.keyState[4] * 2;
							Graphics.textAlpha = (alpha > 255) ? 255 : alpha;
							Graphics.drawShortText(xx, 440, PartyData.messageStrings[GameState2.keyState[2]], GameState2.keyState[3]);
							Graphics.textAlpha = 255;
							if (GameState2.keyState[4] <= 0)
							{
								for (int i = 0; i < 8; i++)
								{
									GameState2.keyState[i] = 0;
								}
							}
							break;
						
						case 5:
							// Indexes from 1000 up refer to entries in messages and intGrid after
							// subtracting 1000. Smaller positive indexes refer to flags and
							// intTable. Either way the checks run in the same order: owned count
							// at 99 or more, then stock at 0 or less, then price in column 0
							// against timeLimit.
							if (GameState2.keyState[2] >= 1000)
							{
								int index = GameState2.keyState[2] - 1000;
								int snum = GameState2.messages[index];
								if (snum >= 99)
								{
									Graphics.drawShortText(xx + 20, 440, "これ以上購入出来ません", 16748688);
								}
								else
								{
									if (GameState2.keyState[3] <= 0)
									{
										Graphics.drawShortText(xx + 60, 440, "この商品は在庫がありません", 16744576);
										// This break leaves the kind-5 case early, so no owned
										// count is drawn when stock is out.
										break;
									}
									if (GameTextData.intGrid[index][0] > GameState2.timeLimit)
									{
										Graphics.drawShortText(xx + 20, 440, "所持金が不足しています", 16748688);
									}
									else
									{
										Graphics.drawShortText(xx + 238, 440, "所有数", 16777215);
										Graphics.drawShortText(xx + 8, 440, "在庫：", 16777104);
										if (GameState2.keyState[3] == 99)
										{
											Graphics.drawShortText(xx + 70, 440, "潤沢", 16777215);
										}
										else
										{
											Graphics.drawText2(xx + 70, 446, "*", 1, 100);
											Graphics.drawNumber(xx + 96, 446, GameState2.keyState[3], 0, 2, 100);
										}
									}
								}
								Graphics.drawText2(xx + 324, 446, "*", 1, 100);
								// The owned count switches to style 2 once it reaches 99.
								Graphics.drawNumber(xx + 350, 446, snum, (snum >= 99) ? 2 : 0, 2, 100);
							}
							else if (GameState2.keyState[2] > 0)
							{
								int inum = GameState2.keyState[2];
								int snum = GameState2.flags[inum];
								if (snum >= 99)
								{
									Graphics.drawShortText(xx + 20, 440, "これ以上購入出来ません", 16748688);
								}
								else
								{
									if (GameState2.keyState[3] <= 0)
									{
										Graphics.drawShortText(xx + 60, 440, "この商品は在庫がありません", 16744576);
										break;
									}
									if (GameTextData.intTable[inum][0] <= GameState2.timeLimit)
									{
										Graphics.drawShortText(xx + 238, 440, "所有数", 16777215);
										Graphics.drawShortText(xx + 8, 440, "在庫：", 16777104);
										if (GameState2.keyState[3] == 99)
										{
											Graphics.drawShortText(xx + 70, 440, "潤沢", 16777215);
										}
										else
										{
											Graphics.drawText2(xx + 70, 446, "*", 1, 100);
											Graphics.drawNumber(xx + 96, 446, GameState2.keyState[3], 0, 2, 100);
										}
									}
									else
									{
										Graphics.drawShortText(xx + 20, 440, "所持金が不足しています", 16748688);
									}
								}
								Graphics.drawText2(xx + 324, 446, "*", 1, 100);
								Graphics.drawNumber(xx + 350, 446, snum, (snum >= 99) ? 2 : 0, 2, 100);
							}
							break;
						
						default:
							for (int i = 0; i < 8; i++)
							{
								GameState2.keyState[i] = 0;
							}
							break;
					}
					// The bar is five 387-unit-wide strips. Below 100 its width is
					// keyState[1]*387/100; for example, 50 gives 193. From 100 it is full width
					// and its alpha shrinks toward 0 as keyState[2] climbs to 64, at which point
					// entries 0 to 3 are reset and the bar ends.
					if (GameState2.keyState[1] > 0)
					{
						Graphics.setBlendMode(0);
						if (GameState2.keyState[1] >= 100)
						{
							Graphics.setAlpha((64 - GameState2.keyState[2]) / 88f);
							Graphics.fillRect(xx, 441f, 387f, 4f);
							Graphics.setAlpha((64 - GameState2.keyState[2]) / 72f);
							Graphics.fillRect(xx, 445f, 387f, 5f);
							Graphics.setAlpha((64 - GameState2.keyState[2]) / 64f);
							Graphics.fillRect(xx, 450f, 387f, 5f);
							Graphics.setAlpha((64 - GameState2.keyState[2]) / 72f);
							Graphics.fillRect(xx, 455f, 387f, 5f);
							Graphics.setAlpha((64 - GameState2.keyState[2]) / 88f);
							Graphics.fillRect(xx, 460f, 387f, 4f);
						}
						else if (GameState2.keyState[1] > 0)
						{
							Graphics.setAlpha(0.19f);
							Graphics.fillRect(xx, 441f, (float)(GameState2.keyState[1] * 387 / 100), 4f);
							Graphics.setAlpha(0.26f);
							Graphics.fillRect(xx, 445f, (float)(GameState2.keyState[1] * 387 / 100), 5f);
							Graphics.setAlpha(0.35f);
							Graphics.fillRect(xx, 450f, (float)(GameState2.keyState[1] * 387 / 100), 5f);
							Graphics.setAlpha(0.26f);
							Graphics.fillRect(xx, 455f, (float)(GameState2.keyState[1] * 387 / 100), 5f);
							Graphics.setAlpha(0.19f);
							Graphics.fillRect(xx, 460f, (float)(GameState2.keyState[1] * 387 / 100), 4f);
						}
						Graphics.drawText2(statusX, 446, this.statusText, type, 100);
						Graphics.setAlpha(255);
						// The label is drawn a second time at full alpha while keyState[2] is 30
						// or less.
						if (GameState2.keyState[2] <= 30)
						{
							Graphics.drawText2(statusX, 446, this.statusText, type, 100);
						}
						if (GameState2.keyState[2] >= 64)
						{
							GameState2.keyState[3] = (GameState2.keyState[2] = (GameState2.keyState[1] = (GameState2.keyState[0] = 0)));
						}
					}
					Graphics.setAlpha(255);
					Graphics.setTintRgb(1f, 1f, 1f);
					Graphics.setBlendMode(0);
				}
				// Queued draws are flushed only when no relayout is pending.
				Graphics.flushDrawQueue();
			}
			// letterbox bars above and below the 480-unit play area
			if (GameState2.settings[7] == 1 && GameState2.screenHeight > 480)
			{
				int bh = (GameState2.screenHeight - 480) / 2;
				switch (GameState2.screenMode)
				{
					case 0:
						Graphics.fillRectBlack(0f, (float)(bh * -1), 720f, (float)bh, 1f);
						Graphics.fillRectBlack(0f, 480f, 720f, (float)bh, 1f);
						break;
					case 1:
						Graphics.fillRectBlack(0f, (float)(bh * -1), 800f, (float)bh, 1f);
						Graphics.fillRectBlack(0f, 480f, 800f, (float)bh, 1f);
						break;
					case 2:
						Graphics.fillRectBlack(0f, (float)(bh * -1), 854f, (float)bh, 1f);
						Graphics.fillRectBlack(0f, 480f, 854f, (float)bh, 1f);
						break;
				}
			}
			gl.glDisable(GL10.GL_BLEND);
			// The frame counter also selects the frameTimes slot and decides when the frame rate
			// is recomputed.
			GameState2.dropCount++;
			StageRenderer.markTime();
		}
	}
	
	/**
	 * Relays out only for landscape sizes. A portrait size leaves the previous layout in place.
	 */
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		if (width > height)
		{
			if (GameState2.settings[7] == 0)
			{
				this.layoutScreen(gl, width, height);
			}
			else
			{
				this.layoutScreenWide(gl, width, height);
			}
		}
	}
	
	/**
	 * Runs before the first surface change, so the layout's texture loads find GL already set up.
	 * ready is true only when the GL version string contains "1.1". The "number" texture loads
	 * into slot 2, while slot 0 is filled by the layout.
	 */
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GameState2.glContext = gl;
		String str = gl.glGetString(GL10.GL_VERSION);
		GameState2.ready = false;
		if (str.contains("1.1"))
		{
			GameState2.ready = true;
		}
		Graphics.initGl(gl);
		Graphics.loadTextureFromResource("number", 2);
	}
}
