/*
 * Holds one sprite's frame texture plus a stepwise movement state. configure sets the sprite,
 * frame letter and countX/countY counters. restart or loadFrame builds a texture from the drawable
 * picked by sprite id and frame index. selectMode fixes how many advance calls one step takes, and
 * advance moves the counters and reports fractional progress. stop and reset release textures
 * numbered 100 or more: stop keeps the sprite setup, while reset clears it.
 */
package jp.syvelor.android.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import jp.syvelor.android.els3.Graphics;

public final class AnimationFrame {
	public int tickA;
	public int tickB;
	public int stateFlag;
	public int repeatCount;
	public int pauseTicks;
	public int textureId;
	public int subIndex;
	public int spriteId;
	public int elapsed;
	public int countX;
	public int countY;
	public long startTime;
	public long endTime;
	public byte playMode;
	public byte frameIndex;
	public float progressX;
	public float progressY;
	public int direction;
	public int animId;
	/**
	 * Number of advance calls per step. It is 0 until selectMode sets it.
	 */
	private int frameSpan;
	public int lastFrame;
	private int tickCounter;
	private int subX;
	private int offsetX;
	/**
	 * Indexed by frameIndex, so only indices 0 to 13 are valid. Any other index makes loadFrame
	 * throw.
	 */
	private static final String[] FRAME_SUFFIXES = new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n" };
	public boolean looping;
	
	public AnimationFrame() {
		this.tickA = 0;
		this.tickB = 0;
		this.stateFlag = 0;
		this.repeatCount = 0;
		this.pauseTicks = 0;
		this.textureId = 0;
		this.subIndex = 0;
		this.spriteId = 0;
		this.elapsed = 0;
		this.countX = 0;
		this.countY = 0;
		this.startTime = 0;
		this.endTime = 0;
		this.playMode = 0;
		this.frameIndex = 0;
		this.progressX = 0;
		this.progressY = 0;
		this.direction = 0;
		this.lastFrame = -1;
		this.looping = false;
	}
	
	/**
	 * Returns each public field to its constructor value. frameSpan and the partial-step counters
	 * are left for selectMode to clear.
	 */
	public final void reset() {
		if(this.textureId >= 100) {
			Graphics.releaseTexture(this.textureId);
		}
		this.tickA = 0;
		this.tickB = 0;
		this.stateFlag = 0;
		this.repeatCount = 0;
		this.pauseTicks = 0;
		this.textureId = 0;
		this.subIndex = 0;
		this.spriteId = 0;
		this.elapsed = 0;
		this.countX = 0;
		this.countY = 0;
		this.startTime = 0;
		this.endTime = 0;
		this.playMode = 0;
		this.frameIndex = 0;
		this.progressX = 0;
		this.progressY = 0;
		this.direction = 0;
		this.lastFrame = -1;
		this.looping = false;
	}
	/**
	 * The step length is read from FieldMover.stepSizes, indexed first by GameState2.settings[2]
	 * and then by mode.
	 */
	public final void selectMode(int mode) {
		this.subX = 0;
		this.offsetX = 0;
		this.tickCounter = 0;
		this.frameSpan = FieldMover.stepSizes[GameState2.settings[2]][mode];
	}
	/**
	 * byteSize1 is narrowed into frameIndex, byteSize2 goes to animId, intSize1 and intSize3 go to
	 * countX and countY, and intSize2 goes to direction. No texture loads until restart or
	 * loadFrame.
	 */
	public final void configure(int spriteId, int byteSize1, int byteSize2, int intSize3, int intSize1, int intSize2) {
		this.countY = intSize3;
		this.countX = intSize1;
		this.elapsed = 0;
		this.spriteId = spriteId;
		this.animId = byteSize2;
		this.direction = intSize2;
		this.subIndex = 0;
		this.frameIndex = (byte)byteSize1;
	}
	
	public final void configureWithCount(int spriteId, int byteSize1, int byteSize2, int intSize3, int intSize1, int intSize2, int intSize4) {
		this.countY = intSize3;
		this.countX = intSize1;
		this.elapsed = 0;
		this.spriteId = spriteId;
		this.animId = byteSize2;
		this.direction = intSize2;
		this.subIndex = intSize4;
		this.frameIndex = (byte)byteSize1;
	}
	
	public final void restart() {
		this.elapsed = 1;
		this.loadFrame();
		this.tickA = 0;
		this.tickB = 0;
		this.stateFlag = 0;
		this.startTime = 0;
		this.endTime = 0;
	}
	
	/**
	 * The parameter shadows the field. Directions 1 and 2 move offsetX down or up, and 3 and 4
	 * move subX down or up. Once a counter reaches frameSpan in size, countX or countY changes by
	 * one, the counters reset and true is returned. With frameSpan 4, advance(2) gives progressX
	 * 0.25, 0.5 and 0.75, then countX++ and true. An argument of 0 returns true at once.
	 */
	public final boolean advance(int direction) {
		boolean finished = false;
		this.tickCounter++;
		
		switch(direction) {
		case 1:
			this.direction = 1;
			offsetX--;
			if(offsetX <= -frameSpan) {
				tickCounter =0;
				offsetX = 0;
				subX = 0;
				direction = 0;
				countX--;
			}
			break;
		case 2:
			this.direction = 0;
			offsetX++;
			if(offsetX >= frameSpan) {
				tickCounter =0;
				offsetX = 0;
				subX = 0;
				direction = 0;
				countX++;
			}
			break;
		case 3:
			this.direction = 2;
			subX--;
			if(subX <= -frameSpan) {
				tickCounter =0;
				offsetX = 0;
				subX = 0;
				direction = 0;
				countY--;
			}
			break;
		case 4:
			this.direction = 3;
			subX++;
			if(subX >= frameSpan) {
				tickCounter =0;
				offsetX = 0;
				subX = 0;
				direction = 0;
				countY++;
			}
			break;
		}
		progressY = (float)subX / (float)frameSpan;
		progressX = (float)offsetX / (float)frameSpan;
		if(direction == 0) {
			progressX = 0;
			progressY = 0;
			finished = true;
		}
		
		return finished;
	}
	
	/**
	 * Keeps spriteId, frameIndex, the counters and direction, so restart can reload the same
	 * frame.
	 */
	public final void stop() {
		this.elapsed = 0;
		this.repeatCount = 0;
		this.pauseTicks = 0;
		this.tickA = 0;
		this.tickB = 0;
		this.stateFlag = 0;
		this.startTime = 0;
		this.endTime = 0;
		this.lastFrame = -1;
		if(this.textureId >= 100) {
			Graphics.releaseTexture(this.textureId);
		}
		this.textureId = 0;
	}
	
	/**
	 * Only mode 0 acts: it sets stateFlag to 1 and stamps endTime. Other modes are ignored.
	 */
	public final void onEvent(int mode) {
		switch(mode) {
		case 0:
			this.stateFlag = 1;
			this.endTime = GameState2.now();
			break;
		}
	}
	
	/**
	 * The name is "w", then the sprite id through StageRenderer.padThree, then the frame letter.
	 * The decoded image is drawn at the top-left of a cleared, transparent 256x64 bitmap, and both
	 * bitmaps are recycled right after createTexture. looping holds only for sprite 59 frames 1
	 * and 2 and sprite 5 frame 2.
	 */
	public final void loadFrame() {
		if(textureId >= 100) {
			Graphics.releaseTexture(textureId);
		}
		textureId = 0;
		int e = GameState2.resources.getIdentifier("w"+StageRenderer.padThree(spriteId)+FRAME_SUFFIXES[frameIndex], "drawable", GameState2.packageName);
		Bitmap b1 = BitmapFactory.decodeResource(GameState2.resources, e);
		e = 256;
		Bitmap b = Bitmap.createBitmap(e, 64, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas( b );
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		c.drawBitmap(b1, 0, 0, GameState2.paint);
		textureId = Graphics.createTexture(b);
		b1.recycle();
		b.recycle();
		looping = false;
		if(spriteId==59 && frameIndex == 1) {
			looping = true;
		}
		if(spriteId==59 && frameIndex == 2) {
			looping = true;
		}
		if(spriteId==5 && frameIndex == 2) {
			looping = true;
		}
		
	}
}
