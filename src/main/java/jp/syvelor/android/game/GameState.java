/*
 * Plain mutable record of flags, counters, a score, a timer and small phase, mode and state codes.
 * After reset every boolean is false and every number is 0, as in a new instance.
 */
package jp.syvelor.android.game;

public final class GameState {
	
	
	public boolean finished;
	
	public boolean active;
	public boolean dirty;
	public int index;
	
	public int step;
	public int frame;
	
	public int hits;
	public int score;
	
	public int counter;
	
	public int timer;
	
	public byte phase;
	
	public short mode;
	public short state;
	
	/** Resets all fields. */
	public final void reset() {
		
		this.finished = false;
		
		this.active = false;
		this.dirty = false;
		this.index = 0;
		this.step = 0;
		this.frame = 0;
		this.hits = 0;
		this.score = 0;
		this.counter = 0;
		this.timer = 0;
		this.phase = 0;
		this.mode = 0;
		this.state = 0;
	}
}
