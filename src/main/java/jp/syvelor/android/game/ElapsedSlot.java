/*
 * Holds one slot's texture handle, animation counters and timing: setBitmap stores a texture,
 * reset releases a positive handle and zeroes every field, and elapsedMillis measures time since
 * startTime.
 */
package jp.syvelor.android.game;

import android.graphics.Bitmap;

import jp.syvelor.android.els3.Graphics;

public final class ElapsedSlot
{
	public int[] hitState;
	
	public int  alpha;

	public int  animation;
	public int  bitmapHandle;
	public int  count;
	public int  delay;
	public int  frame;
	public int  kind;
	public int  originX;

	public int  originY;
	public int  phase;
	public long startTime;
	public int  ticks;
	public int  timeOffset;
	public int  width;

	public ElapsedSlot()
	{
		bitmapHandle = 0;
		hitState = new int[8];
	}


	public final void reset()
	{
		// A handle of 0 means no texture, and reset sets it back to 0, so a second reset releases
		// nothing.
		if (bitmapHandle > 0)
		{
			Graphics.releaseTexture(bitmapHandle);
		}
		animation = 0;
		frame = 0;
		phase = 0;
		timeOffset = 0;
		alpha = 0;
		delay = 0;
		width = 0;
		originY = 0;
		originX = 0;
		count = 0;
		ticks = 0;
		kind = 0;
		bitmapHandle = 0;
		startTime = 0L;
		
		for (int i = 0; i < 8; i++)
		{
			hitState[i] = 0;
		}
	}


	public final void setBitmap(Bitmap bmp)
	{
		bitmapHandle = Graphics.createTexture(bmp);
	}

	public final int elapsedMillis()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - startTime;
		// Capped at 30 s before the int cast; e.g. 45000 ms elapsed with timeOffset 2000 returns
		// 28000.
		if (elapsed > 30000L)
		{
			elapsed = 30000L;
		}

		int sinceOffset = (int)elapsed - timeOffset;
		return sinceOffset;
	}
}
