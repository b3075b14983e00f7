/*
 * Rectangle held by integer edges. The float constructor truncates toward zero, so 2.9 becomes 2
 * and -2.9 becomes -2.
 */
package jp.syvelor.android.game;

public final class IntRect {
	
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public IntRect(int x1, int y1, int x2, int y2) {
		this.left = x1;
		this.top = y1;
		this.right = x2;
		this.bottom = y2;
	}
	
	public IntRect(float x1, float y1, float x2, float y2) {
		this.left = (int)x1;
		this.top = (int)y1;
		this.right = (int)x2;
		this.bottom = (int)y2;
	}
}
