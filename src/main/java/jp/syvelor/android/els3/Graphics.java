package jp.syvelor.android.els3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.syvelor.android.game.BattleController;
import jp.syvelor.android.game.Character;
import jp.syvelor.android.game.CombatUnit;
import jp.syvelor.android.game.GameSceneController;
import jp.syvelor.android.game.GameState2;
import jp.syvelor.android.game.GameTextData;
import jp.syvelor.android.game.IntRect;
import jp.syvelor.android.game.SaveManager;
import jp.syvelor.android.game.ScriptRunner;
import jp.syvelor.android.game.ShopScreen;
import jp.syvelor.android.game.StageRenderer;
import jp.syvelor.android.game.SystemStatus;

public final class Graphics {
	/**
	 * GL context stored by initGl; every draw method calls through it, so nothing here may be used
	 * before initGl has run.
	 */
	private static GL10 gl;
	/**
	 * Camera position in whole tiles: cameraX is the column and cameraY the row at the centre of
	 * the view, and the map and sprite routines place everything relative to them.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Fractional camera scroll in tiles. It is multiplied by the tile size and subtracted from
	 * every tile and sprite position, and the map passes move their starting tile by one once it
	 * passes ±0.5.
	 */
	public static float cameraOffsetX;
	public static float cameraOffsetY;
	/**
	 * Tiles drawn on each side of the camera tile, and the grid width that follows from it,
	 * viewSize = 2 * viewRadius + 1; setTileSize derives both.
	 */
	private static int viewRadius;
	private static int viewSize;
	/**
	 * Alpha from 0 to 255 that is copied into each queued label; 0 makes drawLabelSlot queue
	 * nothing, and clearCaches resets it to 255.
	 */
	public static int textAlpha;
	/**
	 * Page shown by drawUnitStatusPanel: 0 lists the numeric values and 1 the nibble-coded ones,
	 * and the arrow of the active page is drawn in glyph row 5.
	 */
	public static int tabIndex;
	/**
	 * When true, drawTextureRegion and drawTextureRectDirect switch the bound texture to
	 * GL_NEAREST magnification for one draw and then back to GL_LINEAR. The gpuWorkaround branches
	 * set it true around a single call and false afterwards, which also clears any value a caller
	 * had set.
	 */
	public static boolean nearestFilter;
	/**
	 * Monospace Paint at size 21 that drawLabel uses to measure text and paint it onto the label
	 * canvases; initGl creates it.
	 */
	private static Paint textPaint;
	// Mali and emulator renderers draw through vertex arrays instead of glDrawTexfOES
	private static boolean gpuWorkaround;
	/**
	 * Last mode passed to setBlendMode.
	 */
	private static int blendMode;
	/**
	 * Normalised texture origin and extent of the most recent textured quad; every vertex-array
	 * texture draw recomputes them.
	 */
	public static float uvX;
	public static float uvY;
	public static float uvW;
	public static float uvH;
	/**
	 * Scratch float arrays keyed by length, one per length and shared by all callers, so the next
	 * request of the same size overwrites an array's contents.
	 */
	private static Hashtable vertexScratch = new Hashtable();
	private static Hashtable colorScratch = new Hashtable();
	private static Hashtable texCoordScratch = new Hashtable();
	/**
	 * Direct FloatBuffers keyed by float count. GL reads vertex, colour and texture data from
	 * these, not from the Java arrays.
	 */
	private static Hashtable vertexBuffers = new Hashtable();
	private static Hashtable colorBuffers = new Hashtable();
	private static Hashtable texCoordBuffers = new Hashtable();
	/**
	 * Window pixels per 1000 logical units. The blit route converts a logical x to pixels as
	 * unitScale * x / 1000 in integer maths, so unitScale 1500 turns logical 420 into 630 pixels.
	 */
	public static int unitScale;
	/**
	 * Scale from logical units to vertex-array coordinates; each vertex is its offsets plus zoom
	 * times the logical value.
	 */
	public static float zoom;
	/**
	 * Extra x offset in pixels, added to every glDrawTexfOES destination and to every queued label
	 * position.
	 */
	public static int mapBaseX;
	/**
	 * Extra x offset added to every vertex-array x coordinate, together with screenOffsetX.
	 */
	public static int screenBaseX;
	/**
	 * Window-pixel origin for glDrawTexfOES. A y becomes screenOriginY minus the scaled logical
	 * bottom edge, because that call measures y from the bottom of the window.
	 */
	public static int screenOriginX;
	public static int screenOriginY;
	/**
	 * Offsets added to vertex-array coordinates after zooming.
	 */
	public static int screenOffsetX;
	public static int screenOffsetY;
	/**
	 * Fill colours for drawPanelFrame, one row per style, chosen by the last two digits of the
	 * style code. The first RGB triple colours the top and bottom edges of the fill and the second
	 * its middle, so the index must stay below 14.
	 */
	private static final float frameTints[][] = {
		{0.19F,0.19F,0.19F,0.06F,0.06F,0.06F},
		{0.06F,0.06F,0.5F,0.0F,0.0F,0.1F},
		{0.28F,0.16F,0.08F,0.08F,0.05F,0.02F},
		{0.03F,0.3F,0.05F,0.0F,0.06F,0.0F},
		{0.3F,0.18F,0.52F,0.1F,0.04F,0.16F},
		{0.48F,0.24F,0.08F,0.14F,0.07F,0.02F},
		{0.54F,0.12F,0.12F,0.16F,0.07F,0.07F},
		{0.56F,0.32F,0.37F,0.14F,0.03F,0.09F},
		{0.18F,0.28F,0.76F,0.07F,0.12F,0.19F},
		{0.04F,0.04F,0.36F,0.0F,0.0F,0.08F},
		{0.2F,0.2F,0.2F,0.2F,0.2F,0.2F},
		{0.08F,0.12F,0.48F,0.08F,0.12F,0.48F},
		{0.02F,0.26F,0.05F,0.02F,0.26F,0.05F},
		{0.02F,0.14F,0.02F,0.02F,0.14F,0.02F}
	};
	/**
	 * Map background colours, indexed by bits 8 to 11 of the stage's commandRows entry after
	 * drawMapLayers clamps that value to 0..2.
	 */
	private static final float tintPalette[][] = {
		{0.00F, 0.00F, 0.00F},
		{0.172F, 0.247F, 0.176F},
		{0.369F, 0.600F, 0.635F},
		{0.133F, 0.105F, 0.181F}
	};
	/**
	 * Button layouts, eight rows per layout, selected by screenMode. Columns 0 to 3 hold
	 * logical x, y, width and height, and columns 5 and 6 the texel origin used by slots 0 to 5.
	 */
	public static final int spriteRects[][] = {
		{51, 263, 96, 36, 19, 304, 0},
		{51, 371, 96, 36, 20, 304, 37},
		{27, 287, 36, 96, 21, 304, 73},
		{135, 287, 36, 96, 22, 340, 73},
		{563, 364, 50, 50, 4, 304, 169},
		{646, 304, 50, 50, 23, 354, 169},
		{553, 83, 152, 76, 29, 152, 0},
		{553, 162, 152, 76, 47, 152, 0},
		{47, 263, 96, 36, 19, 304, 0},
		{47, 371, 96, 36, 20, 304, 37},
		{23, 287, 36, 96, 21, 304, 73},
		{131, 287, 36, 96, 22, 340, 73},
		{643, 365, 50, 50, 4, 304, 169},
		{726, 305, 50, 50, 23, 354, 169},
		{632, 84, 152, 76, 29, 152, 0},
		{632, 162, 152, 76, 47, 152, 0},
		{59, 263, 96, 36, 19, 304, 0},
		{59, 371, 96, 36, 20, 304, 37},
		{35, 287, 36, 96, 21, 304, 73},
		{143, 287, 36, 96, 22, 340, 73},
		{678, 364, 50, 50, 4, 304, 169},
		{773, 304, 50, 50, 23, 354, 169},
		{675, 84, 152, 76, 29, 152, 0},
		{675, 162, 152, 76, 47, 152, 0}
	};
	/**
	 * Shared crop rectangle for GL_TEXTURE_CROP_RECT_OES, holding u, v, width and height in
	 * texels. Callers put v on the bottom edge of the cell and give a negative height, so the cell
	 * is read upward and appears upright; a 16-texel cell whose top is at 64 uses v 80 and height
	 * -16.
	 */
	private static int[] cropRect = new int[4];
	/**
	 * Current alpha in 16.16 fixed point, where 65536 is opaque; the blit routes pass it to
	 * glColor4x.
	 */
	private static int alphaFixed = 65536;
	/**
	 * The same alpha as a float for vertex colours; both setAlpha overloads keep the two forms in
	 * step.
	 */
	private static float alpha = 1.0F;
	/**
	 * Caller's alpha, held while drawMapLayers fills the background opaque.
	 */
	private static float savedAlpha = 1.0F;
	/**
	 * Tint per channel in 16.16 fixed point for glColor4x blits; it has no effect on vertex-array
	 * draws.
	 */
	private static int[] tintFixed = {65536, 65536, 65536};
	/**
	 * Copy of tintFixed that drawMapLayers takes before its background fill.
	 */
	private static int[] savedTintFixed = {65536, 65536, 65536};
	/**
	 * Tint for vertex-array draws, where 1.0 means untinted; setTintRgb changes only this array,
	 * never tintFixed.
	 */
	private static float[] tintRgb = {1.0F, 1.0F, 1.0F};
	private static float[] savedTintRgb = {1.0F, 1.0F, 1.0F};
	/**
	 * Centre of the last rotated quad in vertex coordinates, the point that rotation and scaling
	 * happen about.
	 */
	private static float[] pivot = new float[2];
	/**
	 * GL texture name per slot, with -1 marking a slot freed by releaseTexture. Slots 100 to 319
	 * form the pool that createTexture and createTextureFromResource search, and lower slots are
	 * addressed directly by fixed numbers throughout this class.
	 */
	public static int []textureIds = new int[320];
	/**
	 * Pixel size of each slot's texture, used to turn texel coordinates into 0..1 texture
	 * coordinates; both are 0 after release.
	 */
	public static float []textureWidths = new float[320];
	public static float []textureHeights = new float[320];
	/**
	 * State of the eight on-screen buttons drawn by drawControlButtons. -1 hides a button, and for
	 * slots 6 and 7 the value also picks the frame.
	 */
	public static int[]slotStates = new int[8];
	/**
	 * Read by drawStatusGauges and drawHudIcons. It picks the colour band, and it is also the
	 * bar's width in both logical units and texels.
	 */
	public static int gaugeValue = 36;
	/**
	 * Status bits: 1 makes the third box pulse, and 2 and 4 make the second box pulse in two
	 * colour schemes with a blinking letter.
	 */
	public static int statusFlags = 0;
	/**
	 * Set by reloadAll and cleared by redrawFrame, which rebuilds textures only while this is
	 * true.
	 */
	public static boolean needsRefresh = false;
	/**
	 * Map layers as [row][column] grids of 128 by 128. floorTiles, shadowTiles, objectTiles,
	 * overlayTiles and wallTiles hold 32-texel cell indexes for the tile passes, and 0 draws
	 * nothing.
	 */
	public static short [][] floorTiles = new short[128][128];
	public static short [][] shadowTiles = new short[128][128];
	public static short [][] objectTiles = new short[128][128];
	public static byte [][] overlayTiles = new byte[128][128];
	public static byte [][] wallTiles = new byte[128][128];
	public static byte [][] decorTiles = new byte[128][128];
	/**
	 * Kind of each cell, plus six extra values per cell; the map passes read kinds 6, 12 and 13
	 * and cellData entries 1 and 3.
	 */
	public static byte [][] cellTypes = new byte[128][128];
	public static short [][][]cellData = new short[128][128][6];
	/**
	 * Tile size in logical units, set by setTileSize; sprites and map units are placed in
	 * multiples of it.
	 */
	public static int tileSize = 36;
	/**
	 * Tile size in window pixels, unitScale * tileSize / 1000, which is the step of the tile grid
	 * loops.
	 */
	private static int tilePixels = 36;
	/**
	 * Label cache rows of [in use, colour, outline]. Slots 0 to 39 are 128-wide cells, 40 to 61
	 * are 256-wide cells, and from 62 on each slot is a full-width row on the second canvas. Only
	 * clearCaches clears an entry.
	 */
	private static int labelCache[][] = new int[84][3];
	/**
	 * Text of each cached label, compared with equals on lookup.
	 */
	private static String labelKeys[] = new String[84];
	/**
	 * Pending label draws as [slot, window x, window y, unitScale, alpha, scale]. Slot -1 marks a
	 * free row, and flushDrawQueue frees each row after drawing it.
	 */
	private static int drawQueue[][] = new int[128][6];
	/**
	 * True once drawLabel has painted new text; it tells flushDrawQueue to upload both canvases
	 * again before drawing.
	 */
	private static boolean labelsDirty = false;
	private static final BitmapFactory.Options decodeOptions;

	static {
		// inScaled false keeps resources at their stored pixel size whatever the screen density,
		// so the texel coordinates used throughout match the bitmap; ARGB_8888 keeps the alpha
		// channel.
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScaled = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
	
	/**
	 * Wraps an array in a direct, native-order buffer, the form the GL pointer calls need. The
	 * position is rewound so that GL reads from the first float.
	 */
	private static FloatBuffer createFloatBuffer(float[] array)
	{
		ByteBuffer localByteBuffer = ByteBuffer.allocateDirect(4 * array.length);
		localByteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer localFloatBuffer = localByteBuffer.asFloatBuffer();
		localFloatBuffer.put(array);
		localFloatBuffer.position(0);
		return localFloatBuffer;
	}

	/**
	 * Returns the shared array for this length and creates it on first use; the int key is boxed
	 * for the Hashtable.
	 */
	private static float[] getVertexScratch (int paramInt) {
		float[] arrayOfFloat;
		if (vertexScratch.containsKey(paramInt)) {
			arrayOfFloat = (float[] )vertexScratch.get(paramInt);
			return arrayOfFloat;
		}
		arrayOfFloat = new float[paramInt];
		vertexScratch.put(paramInt, arrayOfFloat);
		return arrayOfFloat;
	}

	/**
	 * Same per-length scheme for colour arrays.
	 */
	private static float[] getColorScratch (int paramInt) {
		float[] arrayOfFloat;
		if (colorScratch.containsKey(paramInt)) {
			arrayOfFloat = (float[] )colorScratch.get(paramInt);
			return arrayOfFloat;
		}
		arrayOfFloat = new float[paramInt];
		colorScratch.put(paramInt, arrayOfFloat);
		return arrayOfFloat;
	}

	/**
	 * Returns the shared eight-float array that holds one quad's texture coordinates.
	 */
	private static float[] getTexCoordScratch() {
		float[] arrayOfFloat;
		if (texCoordScratch.containsKey(8)) {
			arrayOfFloat = (float [] )texCoordScratch.get(8);
			return arrayOfFloat;
		}
		arrayOfFloat = new float[8];
		texCoordScratch.put(8, arrayOfFloat);
		return arrayOfFloat;
	}

	/**
	 * Takes alpha from 0 to 255. 255 or more becomes exactly opaque and anything lower is divided
	 * by 256, so 128 gives 32768 and 0.5, while 254 gives about 0.992.
	 */
	public static final void setAlpha(int alphaVal) {
		alphaFixed = (alphaVal >= 255) ? 65536
				: alphaVal * 256;
		alpha = (alphaVal >= 255) ? 1.0F
				: alphaVal / 256.0F;
	}

	/**
	 * Takes alpha as a float, with 1.0 opaque; 0.5 becomes 32768 in fixed point.
	 */
	public static final void setAlpha(float alphaVal) {
		alpha = alphaVal;
		alphaFixed = (int)(65536.0F * alphaVal);
	}

	/**
	 * Sets the tint used by vertex-array draws only.
	 */
	public static final void setTintRgb(float r, float g, float b) {
		tintRgb[0] = r;
		tintRgb[1] = g;
		tintRgb[2] = b;
	}

	/**
	 * Sets the glColor4x tint in 16.16 fixed point, so 32768 halves a channel; only blit draws see
	 * it.
	 */
	public static final void setTintFixed(int r, int g, int b) {
		tintFixed[0] = r;
		tintFixed[1] = g;
		tintFixed[2] = b;
	}

	/**
	 * Mode 1 adds the source colour weighted by its alpha. Mode 2 computes src * (1 - dst) + dst,
	 * a screen-style blend. Every other value gives ordinary alpha blending. The GL state
	 * persists, so callers switch back to 0 afterwards.
	 */
	public static final void setBlendMode(int mode) {
		blendMode = mode;

		switch (mode) {
		case 1:
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			break;

		case 2:
			gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE);
			break;

		default:
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			break;
		}
	}

	/**
	 * Stores the screen transform; setTileSize reads unitScale, so this call has to come first.
	 */
	public static final void setScreenParams(int unitScaleValue, float zoomValue, int originX, int originY, int offsetX, int offsetY) {
		unitScale = unitScaleValue;
		zoom = zoomValue;
		screenOriginX = originX;
		screenOriginY = originY;
		screenOffsetX = offsetX;
		screenOffsetY = offsetY;
	}

	/**
	 * Finds the smallest radius whose grid covers the 420-unit view plus one spare tile for
	 * scrolling. With unitScale 1000 and size 36, viewPixels is 420 and tilePixels 36; radius 5
	 * gives 11 * 36 = 396, which is under 456, and radius 6 gives 468, so viewRadius is 6 and
	 * viewSize is 13. unitScale * size must be at least 1000, otherwise tilePixels is 0 and the
	 * loop does not end.
	 */
	public static final void setTileSize(int size) {
		int viewPixels = unitScale * 420 / 1000;
		tileSize = size;
		tilePixels = unitScale * size / 1000;
		viewRadius = 0;
		while ((viewRadius * 2 + 1) * tilePixels < tilePixels + viewPixels) {
			viewRadius++;
		}
		viewSize = viewRadius * 2 + 1;
	}

	/**
	 * Returns the cached buffer for this length, refilled from the array and rewound, or makes one
	 * and caches it. The buffer's capacity equals the length, so the put always fits.
	 */
	private static FloatBuffer getVertexBuffer(float[] vertices) {
		FloatBuffer buffer;
		if (vertexBuffers.containsKey(vertices.length)) {
			buffer = (FloatBuffer)vertexBuffers.get(vertices.length);
			buffer.clear();
			buffer.put(vertices);
			buffer.position(0);
		}
		else {
			buffer = createFloatBuffer(vertices);
			vertexBuffers.put(vertices.length, buffer);
		}
		return buffer;
	}

	/**
	 * Same reuse scheme as getVertexBuffer, for colour data.
	 */
	private static FloatBuffer getColorBuffer(float[] colors) {
		FloatBuffer buffer;
		if (colorBuffers.containsKey(colors.length)) {
			buffer = (FloatBuffer)colorBuffers.get(colors.length);
			buffer.clear();
			buffer.put(colors);
			buffer.position(0);
		}
		else {
			buffer = createFloatBuffer(colors);
			colorBuffers.put(colors.length, buffer);
		}
		return buffer;
	}

	/**
	 * Same reuse scheme as getVertexBuffer, for texture coordinates.
	 */
	private static FloatBuffer getTexCoordBuffer(float[] texCoords) {
		FloatBuffer buffer;
		if (texCoordBuffers.containsKey(texCoords.length)) {
			buffer = (FloatBuffer)texCoordBuffers.get(texCoords.length);
			buffer.clear();
			buffer.put(texCoords);
			buffer.position(0);
		}
		else {
			buffer = createFloatBuffer(texCoords);
			texCoordBuffers.put(texCoords.length, buffer);
		}
		return buffer;
	}

	/**
	 * Draws a solid rectangle in the current tint and float alpha. The two corners at y + height
	 * come first and the two at y second, which is the order a four-vertex triangle strip needs to
	 * cover the rectangle with two triangles.
	 */
	public static final void fillRect(float x, float y, float width, float height) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		int i = 0;
		float x1;
		float y1;
		float x2;
		float y2;
		// x1 and x2 are computed once and reused for the second pair of corners.
		x1 = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = x1;
		y1 = screenOffsetY + (height + y) * zoom;
		vertices[i++] = y1;
		x2 = screenBaseX + screenOffsetX + (width + x) * zoom;
		vertices[i++] = x2;
		vertices[i++] = y2 = screenOffsetY + (height + y) * zoom;
		vertices[i++] = x1;
		vertices[i++] = screenOffsetY + zoom * y;
		vertices[i++] = x2;
		vertices[i++] = screenOffsetY + zoom * y;
		i = 0;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		// The vertex and colour arrays are disabled after the draw so the next draw does not read
		// these pointers.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Same quad as fillRect, but pure black with the given alpha; the tint and the shared alpha
	 * are ignored.
	 */
	public static final void fillRectBlack(float x, float y, float w, float h, float alpha) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		int i = 0;
		float x1;
		float y1;
		float x2;
		float y2;
		x1 = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = x1;
		y1 = screenOffsetY + (h + y) * zoom;
		vertices[i++] = y1;
		x2 = screenBaseX + screenOffsetX + (w + x) * zoom;
		vertices[i++] = x2;
		vertices[i++] = y2 = screenOffsetY + (h + y) * zoom;
		vertices[i++] = x1;
		vertices[i++] = screenOffsetY + zoom * y;
		vertices[i++] = x2;
		vertices[i++] = screenOffsetY + zoom * y;
		i = 0;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = alpha;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = alpha;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = alpha;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = 0.0F;
		colors[i++] = alpha;
		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Draws a rectangle as three rows of two vertices, a six-vertex strip of four triangles. The
	 * rows at y + h and at y take the first colour and the row at y + h / 2 takes the second, so
	 * the colour blends from both edges toward the middle; with h = 40 the middle row sits at y +
	 * 20.
	 */
	public static final void drawSplitRect(float x, float y, float w, float h, float c1r, float c1g, float c1b, float c2r, float c2g, float c2b) {
		float[] vertices = getVertexScratch(12);
		float[] colors = getColorScratch(24);
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + (h + y) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (w + x) * zoom;
		vertices[i++] = screenOffsetY + (h + y) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + (h / 2.0F + y) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (w + x) * zoom;
		vertices[i++] = screenOffsetY + (h / 2.0F + y) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + zoom * y;
		vertices[i++] = screenBaseX + screenOffsetX + (w + x) * zoom;
		vertices[i++] = screenOffsetY + zoom * y;

		i = 0;
		colors[i++] = c1r;
		colors[i++] = c1g;
		colors[i++] = c1b;
		colors[i++] = alpha;
		colors[i++] = c1r;
		colors[i++] = c1g;
		colors[i++] = c1b;
		colors[i++] = alpha;

		colors[i++] = c2r;
		colors[i++] = c2g;
		colors[i++] = c2b;
		colors[i++] = alpha;
		colors[i++] = c2r;
		colors[i++] = c2g;
		colors[i++] = c2b;
		colors[i++] = alpha;

		colors[i++] = c1r;
		colors[i++] = c1g;
		colors[i++] = c1b;
		colors[i++] = alpha;
		colors[i++] = c1r;
		colors[i++] = c1g;
		colors[i++] = c1b;
		colors[i++] = alpha;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 6);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Two-colour vertical gradient: the second colour sits on the row at y + h and the first on
	 * the row at y.
	 */
	public static final void drawGradientRect(float x, float y, float w, float h, float c1r, float c1g, float c1b, float c2r, float c2g, float c2b) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + (h + y) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (w + x) * zoom;
		vertices[i++] = screenOffsetY + (h + y) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + zoom * y;
		vertices[i++] = screenBaseX + screenOffsetX + (w + x) * zoom;
		vertices[i++] = screenOffsetY + zoom * y;

		i = 0;
		colors[i++] = c2r;
		colors[i++] = c2g;
		colors[i++] = c2b;
		colors[i++] = alpha;
		colors[i++] = c2r;
		colors[i++] = c2g;
		colors[i++] = c2b;
		colors[i++] = alpha;

		colors[i++] = c1r;
		colors[i++] = c1g;
		colors[i++] = c1b;
		colors[i++] = alpha;
		colors[i++] = c1r;
		colors[i++] = c1g;
		colors[i++] = c1b;
		colors[i++] = alpha;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Covers the 420 by 420 logical view with white at alpha a; the tint and the shared alpha are
	 * ignored.
	 */
	public static final void drawWhiteOverlay(float a) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		int i = 0;
		vertices[i++] = screenBaseX + screenOffsetX + zoom * 0.0F;
		vertices[i++] = screenOffsetY + zoom * 420.0F;
		vertices[i++] = screenBaseX + screenOffsetX + zoom * 420.0F;
		vertices[i++] = screenOffsetY + zoom * 420.0F;
		vertices[i++] = screenBaseX + screenOffsetX + zoom * 0.0F;
		vertices[i++] = screenOffsetY + zoom * 0.0F;
		vertices[i++] = screenBaseX + screenOffsetX + zoom * 420.0F;
		vertices[i++] = screenOffsetY + zoom * 0.0F;
		i = 0;
		float white = 1.0F;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = a;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = a;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = a;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = white;
		colors[i++] = a;
		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Draws a 21 by 23 cell from texture slot 8 at texel (u, v). Vertices 0 and 2 form the left
	 * edge and take leftAlpha, and 1 and 3 form the right edge with rightAlpha, so the cell fades
	 * horizontally between the two values.
	 */
	public static final void drawSmallSpriteFaded(float x, float y, float u, float v, float leftAlpha, float rightAlpha) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		float[] texCoords = getTexCoordScratch();
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + (23.0F + y) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (21.0F + x) * zoom;
		vertices[i++] = screenOffsetY + (23.0F + y) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * x;
		vertices[i++] = screenOffsetY + zoom * y;
		vertices[i++] = screenBaseX + screenOffsetX + (21.0F + x) * zoom;
		vertices[i++] = screenOffsetY + zoom * y;

		colors[0] = colors[4] = colors[8] = colors[12] = tintRgb[0];
		colors[1] = colors[5] = colors[9] = colors[13] = tintRgb[1];
		colors[2] = colors[6] = colors[10] = colors[14] = tintRgb[2];
		colors[3] = colors[11] = leftAlpha;
		colors[7] = colors[15] = rightAlpha;

		// Texel values are divided by the texture's size to get 0..1 coordinates; on a 512-wide
		// texture, u 42 gives uvX of about 0.082 and uvW = 21 / 512, about 0.041.
		uvX = u / textureWidths[8];
		uvY = v / textureHeights[8];
		uvW = 21.0F / textureWidths[8];
		uvH = 23.0F / textureHeights[8];

		i = 0;
		// The vertex at y + 23 samples the cell's last texel row and the vertex at y its first, so
		// texture rows run the same way as logical y.
		texCoords[i++] = uvX;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX;
		texCoords[i++] = uvY;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		FloatBuffer texCoordBuf = getTexCoordBuffer(texCoords);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[8]);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Builds the four corners as points at radius from the centre, with sin for x and cos for y,
	 * so angle 0 puts them at (±0.707r, ±0.707r), a square of side about 1.414r. The corners are
	 * then stretched by scaleX and scaleY, moved to (x, y) and mapped to the screen like any other
	 * quad. The texel rectangle on slot 11 uses left and top as its origin and right and bottom as
	 * its width and height.
	 */
	public static final void drawRotatedEffect(float x, float y, float radius, float angle, float scaleX, float scaleY, IntRect source) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		float[] texCoords = getTexCoordScratch();

		// corners of a square rotated by the given angle in degrees
		vertices[0] = (float) (Math.sin((135.0F + angle) / 180.0F * 3.141592653589793) * radius);
		vertices[1] = (float) (Math.cos((135.0F + angle) / 180.0F * 3.141592653589793) * radius);
		vertices[2] = (float) (Math.sin((angle - 135.0F) / 180.0F * 3.141592653589793) * radius);
		vertices[3] = (float) (Math.cos((angle - 135.0F) / 180.0F * 3.141592653589793) * radius);
		vertices[4] = (float) (Math.sin((45.0F + angle) / 180.0F * 3.141592653589793) * radius);
		vertices[5] = (float) (Math.cos((45.0F + angle) / 180.0F * 3.141592653589793) * radius);
		vertices[6] = (float) (Math.sin((angle - 45.0F) / 180.0F * 3.141592653589793) * radius);
		vertices[7] = (float) (Math.cos((angle - 45.0F) / 180.0F * 3.141592653589793) * radius);
		// Scaling is done around the centre before the move, so the square stays centred on (x,
		// y).
		for (int i = 0; i < 8; i++) {
			if (i % 2 == 0) {
				vertices[i] = vertices[i] * scaleX + x;
			} else {
				vertices[i] = vertices[i] * scaleY + y;
			}
		}
		// Logical to vertex coordinates, the same mapping every quad uses.
		for (int i = 0; i < 8; i += 2) {
			vertices[i] = screenBaseX + screenOffsetX + vertices[i] * zoom;
			vertices[i + 1] = screenOffsetY + vertices[i + 1] * zoom;
		}

		int i = 0;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;

		uvX = source.left / textureWidths[11];
		uvY = source.top / textureHeights[11];
		uvW = source.right / textureWidths[11];
		uvH = source.bottom / textureHeights[11];

		i = 0;
		texCoords[i++] = uvX;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX;
		texCoords[i++] = uvY;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		FloatBuffer texCoordBuf = getTexCoordBuffer(texCoords);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[11]);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Draws a rectangle of logical size srcW by srcH at (srcX, srcY) from a texel region of the
	 * same size at (u, v), so one texel covers one logical unit. On a 512-wide texture, u 480 and
	 * srcW 32 give uvX 0.9375 and uvW 0.0625.
	 */
	public static final void drawTextureRegion(int textureSlot, float srcX, float srcY, float srcW, float srcH, float u, float v) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		float[] texCoords = getTexCoordScratch();
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * srcX;
		vertices[i++] = screenOffsetY + (srcH + srcY) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (srcW + srcX) * zoom;
		vertices[i++] = screenOffsetY + (srcH + srcY) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * srcX;
		vertices[i++] = screenOffsetY + zoom * srcY;
		vertices[i++] = screenBaseX + screenOffsetX + (srcW + srcX) * zoom;
		vertices[i++] = screenOffsetY + zoom * srcY;

		i = 0;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;

		uvX = u / textureWidths[textureSlot];
		uvY = v / textureHeights[textureSlot];
		uvW = srcW / textureWidths[textureSlot];
		uvH = srcH / textureHeights[textureSlot];

		i = 0;
		texCoords[i++] = uvX;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX;
		texCoords[i++] = uvY;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		FloatBuffer texCoordBuf = getTexCoordBuffer(texCoords);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureSlot]);

		// Afterwards GL_LINEAR is restored, the filter every upload in this class sets.
		if (nearestFilter) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		}

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		if (nearestFilter) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Same quad as drawTextureRegion, then rotated by angle degrees and scaled uniformly about its
	 * own centre.
	 */
	public static final void drawTextureRegionRotated(int textureSlot, float srcX, float srcY, float srcW, float srcH, float u, float v, float angle, float scale) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		float[] texCoords = getTexCoordScratch();
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * srcX;
		vertices[i++] = screenOffsetY + (srcH + srcY) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (srcW + srcX) * zoom;
		vertices[i++] = screenOffsetY + (srcH + srcY) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * srcX;
		vertices[i++] = screenOffsetY + zoom * srcY;
		vertices[i++] = screenBaseX + screenOffsetX + (srcW + srcX) * zoom;
		vertices[i++] = screenOffsetY + zoom * srcY;

		i = 0;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;

		uvX = u / textureWidths[textureSlot];
		uvY = v / textureHeights[textureSlot];
		uvW = srcW / textureWidths[textureSlot];
		uvH = srcH / textureHeights[textureSlot];

		i = 0;
		texCoords[i++] = uvX;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX;
		texCoords[i++] = uvY;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		FloatBuffer texCoordBuf = getTexCoordBuffer(texCoords);
		// pivot is the quad's centre: vertices 0 and 2 hold the left and right x, and 5 and 3 hold
		// the y at srcY and at srcY + srcH.
		pivot[0] = vertices[0] + (vertices[2] - vertices[0]) / 2.0F;
		pivot[1] = vertices[5] + (vertices[3] - vertices[5]) / 2.0F;
		// Translating to the pivot, rotating and scaling, then translating back makes the
		// transform act about the centre; the push and pop keep it out of later draws.
		gl.glPushMatrix();
		gl.glTranslatef(pivot[0], pivot[1], 0.0F);
		gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
		gl.glScalef(scale, scale, 1.0F);
		gl.glTranslatef(-pivot[0], -pivot[1], 0.0F);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureSlot]);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}

	/**
	 * Like drawTextureRegionRotated, but with separate x and y scales.
	 */
	public static final void drawTextureRegionScaled(int textureSlot, float srcX, float srcY, float srcW, float srcH, float u, float v, float angle, float scaleX, float scaleY) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		float[] texCoords = getTexCoordScratch();
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * srcX;
		vertices[i++] = screenOffsetY + (srcH + srcY) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (srcW + srcX) * zoom;
		vertices[i++] = screenOffsetY + (srcH + srcY) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + zoom * srcX;
		vertices[i++] = screenOffsetY + zoom * srcY;
		vertices[i++] = screenBaseX + screenOffsetX + (srcW + srcX) * zoom;
		vertices[i++] = screenOffsetY + zoom * srcY;

		i = 0;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;

		uvX = u / textureWidths[textureSlot];
		uvY = v / textureHeights[textureSlot];
		uvW = srcW / textureWidths[textureSlot];
		uvH = srcH / textureHeights[textureSlot];

		i = 0;
		texCoords[i++] = uvX;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX;
		texCoords[i++] = uvY;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		FloatBuffer texCoordBuf = getTexCoordBuffer(texCoords);
		pivot[0] = vertices[0] + (vertices[2] - vertices[0]) / 2.0F;
		pivot[1] = vertices[5] + (vertices[3] - vertices[5]) / 2.0F;
		gl.glPushMatrix();
		gl.glTranslatef(pivot[0], pivot[1], 0.0F);
		gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
		gl.glScalef(scaleX, scaleY, 1.0F);
		gl.glTranslatef(-pivot[0], -pivot[1], 0.0F);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureSlot]);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}

	/**
	 * Blits a texel region at (u, v) of size srcW by srcH into the logical rectangle at (srcX,
	 * srcY). With gpuWorkaround set it draws the same region through the vertex route with nearest
	 * filtering. Otherwise it crops the texture and calls glDrawTexfOES in window pixels, using
	 * tintFixed and alphaFixed, and it leaves the texture's magnification filter at GL_NEAREST.
	 */
	public static final void drawTextureRegionAt(int textureSlot, int srcX, int srcY, int srcW, int srcH, int u, int v) {
		if (gpuWorkaround) {
			nearestFilter = true;
			drawTextureRegion(textureSlot, srcX, srcY, srcW, srcH, u, v);
			nearestFilter = false;
		} else {
			gl.glPushMatrix();
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureSlot]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
			// The crop starts at the region's bottom texel row with a negative height so the image
			// comes out upright; v 0 with srcH 16 becomes v 16 and height -16.
			cropRect[0] = u;
			cropRect[1] = v + srcH;
			cropRect[2] = srcW;
			cropRect[3] = -srcH;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + unitScale * srcX / 1000, screenOriginY - (srcY + srcH) * unitScale / 1000, 0.0F, unitScale * srcW / 1000, unitScale * srcH / 1000);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();
		}
	}

	/**
	 * Stretches a texel rectangle, given in destination as left, top, width in right and height in
	 * bottom, over a logical screen rectangle given in source with the same fields. Like
	 * drawTextureRegionAt, it uses the vertex route when gpuWorkaround is set and a cropped
	 * glDrawTexfOES otherwise, and the texel and screen sizes may differ.
	 */
	public static final void drawTextureRect(int textureSlot, IntRect source, IntRect destination) {
		if (gpuWorkaround) {
			nearestFilter = true;
			drawTextureRectDirect(textureSlot, source, destination);
			nearestFilter = false;
		} else {
			gl.glPushMatrix();
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureSlot]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
			cropRect[0] = destination.left;
			cropRect[1] = destination.top + destination.bottom;
			cropRect[2] = destination.right;
			cropRect[3] = -destination.bottom;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + source.left * unitScale / 1000, screenOriginY - (source.top + source.bottom) * unitScale / 1000, 0.0F, source.right * unitScale / 1000, source.bottom * unitScale / 1000);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();
		}
	}

	/**
	 * Vertex-array form of drawTextureRect with the same roles: source is the logical screen
	 * rectangle, destination the texel rectangle, and right and bottom act as width and height.
	 * The texels are stretched to fit, as in drawAuraRing, where 128 texels cover more than 500
	 * logical units.
	 */
	public static final void drawTextureRectDirect(int textureSlot, IntRect source, IntRect destination) {
		float[] vertices = getVertexScratch(8);
		float[] colors = getColorScratch(16);
		float[] texCoords = getTexCoordScratch();
		int i = 0;

		vertices[i++] = screenBaseX + screenOffsetX + source.left * zoom;
		vertices[i++] = screenOffsetY + (source.top + source.bottom) * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (source.left + source.right) * zoom;
		vertices[i++] = screenOffsetY + (source.top + source.bottom) * zoom;

		vertices[i++] = screenBaseX + screenOffsetX + source.left * zoom;
		vertices[i++] = screenOffsetY + source.top * zoom;
		vertices[i++] = screenBaseX + screenOffsetX + (source.left + source.right) * zoom;
		vertices[i++] = screenOffsetY + source.top * zoom;

		i = 0;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;
		colors[i++] = tintRgb[0];
		colors[i++] = tintRgb[1];
		colors[i++] = tintRgb[2];
		colors[i++] = alpha;

		uvX = destination.left / textureWidths[textureSlot];
		uvY = destination.top / textureHeights[textureSlot];
		uvW = destination.right / textureWidths[textureSlot];
		uvH = destination.bottom / textureHeights[textureSlot];

		i = 0;
		texCoords[i++] = uvX;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY + uvH;

		texCoords[i++] = uvX;
		texCoords[i++] = uvY;

		texCoords[i++] = uvX + uvW;
		texCoords[i++] = uvY;

		FloatBuffer vertexBuf = getVertexBuffer(vertices);
		FloatBuffer colorBuf = getColorBuffer(colors);
		FloatBuffer texCoordBuf = getTexCoordBuffer(texCoords);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureSlot]);

		if (nearestFilter) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		}

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		if (nearestFilter) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Draws the eight on-screen buttons from texture slot 1. Slots 0 to 5 use their fixed texel
	 * origin. For slots 6 and 7 the state picks the frame: 0 to 11 step down column 0 by the
	 * button height, 12 to 99 step down column 304 by 152 starting at 304, 100 to 111 step down
	 * column 152, and 112 and up step down column 304 starting at 380. State 13 therefore reads v
	 * 456.
	 */
	public static final void drawControlButtons() {
		// Each layout is eight rows and the table holds three, so screenMode must be 0, 1 or 2.
		int base = GameState2.screenMode * 8;
		for (int i = 0; i < 8; i++) {
			if (i >= 6) {
				if (slotStates[i] >= 100) {
					if (slotStates[i] < 112) {
						drawTextureRegionAt(1, spriteRects[i + base][0], spriteRects[i + base][1], spriteRects[i + base][2], spriteRects[i + base][3], 152,
								(slotStates[i] - 100) * spriteRects[i + base][3]);
					} else {
						drawTextureRegionAt(1, spriteRects[i + base][0], spriteRects[i + base][1], spriteRects[i + base][2], spriteRects[i + base][3], 304,
								(slotStates[i] - 112) * 152 + 304 + 76);
					}
				} else if (slotStates[i] != -1) {
					if (slotStates[i] < 12) {
						drawTextureRegionAt(1, spriteRects[i + base][0], spriteRects[i + base][1], spriteRects[i + base][2], spriteRects[i + base][3], 0,
								spriteRects[i + base][3] * slotStates[i]);
					} else {
						drawTextureRegionAt(1, spriteRects[i + base][0], spriteRects[i + base][1], spriteRects[i + base][2], spriteRects[i + base][3], 304,
								(slotStates[i] - 12) * 152 + 304);
					}
				}
			} else if (slotStates[i] != -1) {
				drawTextureRegionAt(1, spriteRects[i + base][0], spriteRects[i + base][1], spriteRects[i + base][2], spriteRects[i + base][3],
						spriteRects[i + base][5], spriteRects[i + base][6]);
			}
		}
		// When resPrefix equals one particular value and texture slot 3 holds a name above 0,
		// icons 46 and 47 are added 22 units left of and 28 units below buttons 6 and 7.
		if (GameState2.resPrefix.equals("SO-01D") && textureIds[3] > 0) {
			drawSmallIcon(spriteRects[base + 6][0] - 22, spriteRects[base + 6][1] + 28, 46);
			drawSmallIcon(spriteRects[base + 7][0] - 22, spriteRects[base + 7][1] + 28, 47);
		}
	}

	/**
	 * Draws map sprites and party members in tile-row order with glDrawTexfOES. A list entry is
	 * 1000 plus a sprite index, 100 for the single leader when lastKey is not 0, or
	 * otherwise a player slot. The list holds 64 entries, so visible sprites plus party members
	 * must fit.
	 */
	public static final void drawUnitSprites(int flags) {
		// Entries are [id, tile row]. All rows start at -1, and only the first count entries are
		// sorted and drawn.
		int[][] list = new int[64][2];

		if (gpuWorkaround) {
			// With GL_REPLACE texels are drawn as they are, so the glColor tint and alpha have no
			// effect. GL_MODULATE is restored at the end.
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		}

		gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Every frame is 48 texels tall and read upward from the v set for each sprite; width and
		// u are set per entry.
		cropRect[3] = -48;

		for (int i = 0; i < 64; ++i) {
			list[i][0] = -1;
			list[i][1] = 0;
		}

		// Small sprites are drawn tileSize - 4 wide and 1.5 times as high, which keeps the 32 by
		// 48 frame shape, and large ones tileSize wide. The base offsets place the camera tile's
		// sprite and shift it by half the size difference so it stays centred: with tileSize 36,
		// small sprites are 32 by 48 units at base (194, 226) and large ones 36 by 54 at (192,
		// 228).
		int smallWidth = (tileSize - 4) * unitScale / 1000;
		int smallHeight = (tileSize - 4) * 48 / 32 * unitScale / 1000;
		int smallBaseX = 194 - (tileSize - 4 - 32) / 2;
		int smallBaseY = (tileSize - 4 - 32) / 2 + 226;
		int largeWidth = tileSize * unitScale / 1000;
		int largeHeight = tileSize * 48 / 32 * unitScale / 1000;
		int largeBaseX = 194 - (tileSize - 32) / 2;
		int largeBaseY = (tileSize - 32) / 2 + 226;
		int count = 0;

		// A sprite is listed when it is active, on the current stage, within six tiles of the
		// camera horizontally (countY), and from six tiles above to seven below it vertically
		// (countX).
		for (int i = 0; i < 192; ++i) {
			if (GameState2.sprites[i].elapsed > 0 && GameState2.sprites[i].animId == GameState2.stage && GameState2.sprites[i].countY >= cameraX - 6 && GameState2.sprites[i].countY <= cameraX + 6 && GameState2.sprites[i].countX >= cameraY - 6 && GameState2.sprites[i].countX <= cameraY + 7) {
				list[count][0] = i + 1000;
				list[count][1] = GameState2.sprites[i].countX;
				++count;
			}
		}

		// With lastKey 0 every active party slot is added, the last one first; otherwise only the
		// leader is added, under code 100.
		if (GameState2.lastKey == 0) {
			for (int i = GameState2.activeCount - 1; i >= 0; --i) {
				list[count][0] = GameState2.activeSlots[i];
				list[count][1] = GameState2.players[GameState2.activeSlots[i]].gridY;
				++count;
			}
		} else {
			list[count][0] = 100;
			list[count][1] = GameState2.players[0].gridY;
			++count;
		}

		// sort by tile row so lower entries are drawn on top
		for (int x = 0; x < count - 1; ++x) {
			for (int y = x + 1; y < count; ++y) {
				// The swap uses strict greater-than, yet equal rows can still change order: rows
				// 2, 2 and 1 come out as 1 followed by the two row-2 entries in reverse order.
				if (list[x][1] > list[y][1]) {
					int id = list[x][0];
					int row = list[x][1];
					list[x][0] = list[y][0];
					list[x][1] = list[y][1];
					list[y][0] = id;
					list[y][1] = row;
				}
			}
		}

		for (int i = 0; i < count; ++i) {
			if (list[i][0] >= 1000) {
				int index = list[i][0] - 1000;
				// Each sprite binds its own texture, so the filter is set again after every bind.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[GameState2.sprites[index].textureId]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				// The position is the tile offset from the camera times tileSize, plus the
				// sprite's in-tile movement minus the camera scroll. With tileSize 36, countY one
				// column right of cameraX, progressY 0.5 and no scroll, a small sprite lands at
				// 194 + 36 + 18 = 248.
				int left = (GameState2.sprites[index].looping ? largeBaseX : smallBaseX) + (GameState2.sprites[index].countY - cameraX) * tileSize;
				int drawX = (int)((GameState2.sprites[index].progressY - cameraOffsetX) * tileSize) + left;
				int top = (GameState2.sprites[index].looping ? largeBaseY : smallBaseY) + (GameState2.sprites[index].countX - cameraY) * tileSize;
				int drawY = (int)((GameState2.sprites[index].progressX - cameraOffsetY) * tileSize) + top;
				cropRect[2] = 32;
				// Sprites in state 1 fade out additively, always on the first frame of their
				// direction, and are stopped once fully faded.
				if (GameState2.sprites[index].stateFlag == 1) {
					cropRect[0] = GameState2.sprites[index].direction * 64;
					cropRect[1] = 48;
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
					setBlendMode(1);
					// Fade runs from 65536 to 0 over the 1000 ms after endTime; 250 ms in gives
					// 65536 - 16384 = 49152, which is 0.75.
					int fade = 65536 - (int)(GameState2.now() - GameState2.sprites[index].endTime) * 65536 / 1000;
					if (fade < 0) {
						fade = 0;
					}

					// The fade needs GL_MODULATE so that the glColor alpha takes effect; REPLACE
					// is restored straight after for the remaining blits.
					if (gpuWorkaround) {
						gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
					}

					gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], fade);
					((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - drawY * unitScale / 1000, 0.0F, GameState2.sprites[index].looping ? largeWidth : smallWidth, GameState2.sprites[index].looping ? largeHeight : smallHeight);
					setBlendMode(0);
					if (gpuWorkaround) {
						gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
					}

					// Blend mode and colour go back to the values the other sprites use.
					gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
					if (fade <= 0) {
						GameState2.sprites[index].stop();
					}
				} else {
					// subIndex 100 to 109 take u straight from cursorDir and ignore direction and
					// flags.
					if (GameState2.sprites[index].subIndex >= 100 && GameState2.sprites[index].subIndex <= 109) {
						cropRect[0] = GameState2.cursorDir;
					} else {
						// Each direction spans 64 texels, which is two 32-wide frames. cursorX
						// times flags picks the frame, and flags 0 keeps every unit on its first
						// frame.
						cropRect[0] = GameState2.sprites[index].direction * 64 + GameState2.cursorX * flags;
					}

					cropRect[1] = 48;
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
					((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - drawY * unitScale / 1000, 0.0F, GameState2.sprites[index].looping ? largeWidth : smallWidth, GameState2.sprites[index].looping ? largeHeight : smallHeight);
				}
			} else if (list[i][0] == 100) {
				cropRect[2] = 32;
				if (!GameState2.players[0].hidden) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[14]);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
					cropRect[0] = GameState2.players[0].gridZ * 64 + GameState2.cursorX * flags;
					cropRect[1] = 48;
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
					int left = (GameState2.players[0].gridX - cameraX) * tileSize + smallBaseX;
					int drawX = (int)((GameState2.players[0].moveOffsetX - cameraOffsetX) * tileSize) + left;
					int top = (GameState2.players[0].gridY - cameraY) * tileSize + smallBaseY;
					int drawY = (int)((GameState2.players[0].moveOffsetY - cameraOffsetY) * tileSize) + top;
					((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - drawY * unitScale / 1000, 0.0F, smallWidth, smallHeight);
				}
			} else {
				// A party member takes its texture from frameTexture and its direction from gridZ,
				// and it is placed the same way as the leader, at the small size.
				int slot = list[i][0];
				cropRect[2] = 32;
				if (!GameState2.players[slot].hidden) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[GameState2.players[slot].frameTexture]);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
					cropRect[0] = GameState2.players[slot].gridZ * 64 + GameState2.cursorX * flags;
					cropRect[1] = 48;
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
					int left = (GameState2.players[slot].gridX - cameraX) * tileSize + smallBaseX;
					int drawX = (int)((GameState2.players[slot].moveOffsetX - cameraOffsetX) * tileSize) + left;
					int drawY = (GameState2.players[slot].gridY - cameraY) * tileSize + smallBaseY + (int)((GameState2.players[slot].moveOffsetY - cameraOffsetY) * tileSize);
					((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - drawY * unitScale / 1000, 0.0F, smallWidth, smallHeight);
				}
			}
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		}
	}

	/**
	 * Draws one 32 by 16 texel cell of texture 3, texel rows 64 to 79, under each visible map
	 * sprite and, when lastKey is 0, under each visible party member; nothing is drawn while
	 * settings[6] is 2. The cell is drawn untinted and opaque, tileSize - 4 wide and half that
	 * high. Its base is four units lower than in drawUnitSprites, and the visible window is eight
	 * tiles in every direction.
	 */
	public static final void drawMapUnits() {
		if (GameState2.settings[6] != 2) {
			cropRect[0] = 0;
			cropRect[1] = 80;
			cropRect[2] = 32;
			cropRect[3] = -16;
			if (gpuWorkaround) {
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			}

			gl.glColor4x(65536, 65536, 65536, 65536);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[3]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			int width = (tileSize - 4) * unitScale / 1000;
			int height = (tileSize - 4) * 16 / 32 * unitScale / 1000;
			int baseX = 194 - (tileSize - 4 - 32) / 2;
			int baseY = (tileSize - 4 - 32) / 2 + 230;

			for (int i = 0; i < 192; ++i) {
				if (GameState2.sprites[i].elapsed > 0 && GameState2.sprites[i].animId == GameState2.stage && GameState2.sprites[i].countY >= cameraX - 8 && GameState2.sprites[i].countY <= cameraX + 8 && GameState2.sprites[i].countX >= cameraY - 8 && GameState2.sprites[i].countX <= cameraY + 8) {
					int left = (GameState2.sprites[i].countY - cameraX) * tileSize + baseX;
					int drawX = (int)((GameState2.sprites[i].progressY - cameraOffsetX) * tileSize) + left;
					int top = (GameState2.sprites[i].countX - cameraY) * tileSize + baseY;
					int drawY = (int)((GameState2.sprites[i].progressX - cameraOffsetY) * tileSize) + top;
					((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - drawY * unitScale / 1000, 0.0F, width, height);
				}
			}

			if (GameState2.lastKey == 0) {
				for (int i = GameState2.activeCount - 1; i >= 0; --i) {
					byte slot = GameState2.activeSlots[i];
					if (!GameState2.players[slot].hidden) {
						int drawX = (GameState2.players[slot].gridX - cameraX) * tileSize + baseX + (int)((GameState2.players[slot].moveOffsetX - cameraOffsetX) * tileSize);
						int drawY = (GameState2.players[slot].gridY - cameraY) * tileSize + baseY + (int)((GameState2.players[slot].moveOffsetY - cameraOffsetY) * tileSize);
						((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - drawY * unitScale / 1000, 0.0F, width, height);
					}
				}
			}

			gl.glDisable(GL10.GL_TEXTURE_2D);
			if (gpuWorkaround) {
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			}
		}
	}

	/**
	 * Fills the view with the stage's background colour, then draws the tile layers around the
	 * camera. Floor tiles come from slot 10, wall tiles from slot 4 (only when layer is 0), object
	 * tiles from slot 11 and special cells from slot 3. Each pass walks the same viewSize by
	 * viewSize grid and skips rows and columns outside 0..127.
	 */
	public static final void drawMapLayers(int layer) {
		// Tint and alpha are saved because the background fill uses the palette colour fully
		// opaque, and the caller's state has to survive it.
		savedTintFixed[0] = tintFixed[0];
		savedTintFixed[1] = tintFixed[1];
		savedTintFixed[2] = tintFixed[2];
		savedTintRgb[0] = tintRgb[0];
		savedTintRgb[1] = tintRgb[1];
		savedTintRgb[2] = tintRgb[2];
		savedAlpha = alpha;
		// Bits 8 to 11 of the stage row give the palette index, and anything above 2 falls back to
		// 0.
		int stageTint = (PartyData.commandRows[GameState2.stage][4] & 0xf00) >> 8;
		if (stageTint > 2) {
			stageTint = 0;
		}

		if (stageTint < 0) {
			stageTint = 0;
		}

		tintRgb[0] = tintPalette[stageTint][0];
		tintRgb[1] = tintPalette[stageTint][1];
		tintRgb[2] = tintPalette[stageTint][2];
		alpha = 1.0F;
		alphaFixed = 255;
		// The fill reaches two units past each side of the 420-unit view.
		fillRect(-2.0F, -2.0F, 424.0F, 424.0F);
		tintFixed[0] = savedTintFixed[0];
		tintFixed[1] = savedTintFixed[1];
		tintFixed[2] = savedTintFixed[2];
		tintRgb[0] = savedTintRgb[0];
		tintRgb[1] = savedTintRgb[1];
		tintRgb[2] = savedTintRgb[2];
		alpha = savedAlpha;
		alphaFixed = (int)(alpha * 65536.0F);
		int startX = cameraX - viewRadius;
		int startY = cameraY - viewRadius;
		// Pixel offset of the first tile, shared by both axes: the view centre (unitScale * 210 /
		// 1000), minus half a tile, minus viewRadius tiles. With unitScale 1000, tilePixels 36 and
		// viewRadius 6 this is 210 - 18 - 216 = -24.
		int rowY = unitScale * 210 / 1000 - tilePixels / 2 - viewRadius * tilePixels;
		int colX;
		// The x origin is taken from rowY before rowY is adjusted for y, so this block must come
		// first. Scrolling moves the grid by offset * tilePixels, and beyond ±0.5 the start column
		// moves one tile while the pixel offset wraps by a tile, keeping the same position with
		// the grid still covering the view. Offset 0.75 gives colX = (36 - 27) - 24 = -15 at
		// startX + 1, which is the same place as -51 at startX.
		if (cameraOffsetX < -0.5F) {
			startX--;
			colX = rowY - (int)(tilePixels + tilePixels * cameraOffsetX);
		} else if (cameraOffsetX < 0.0F) {
			colX = rowY - (int)(tilePixels * cameraOffsetX);
		} else if (cameraOffsetX > 0.5F) {
			colX = (int)(tilePixels - tilePixels * cameraOffsetX) + rowY;
			startX++;
		} else if (cameraOffsetX > 0.0F) {
			colX = rowY - (int)(tilePixels * cameraOffsetX);
		} else {
			colX = rowY;
		}

		// The y origin follows the same rules, applied to rowY itself.
		if (cameraOffsetY < -0.5F) {
			rowY -= (int)(tilePixels + tilePixels * cameraOffsetY);
			startY--;
		} else if (cameraOffsetY < 0.0F) {
			rowY -= (int)(tilePixels * cameraOffsetY);
		} else if (cameraOffsetY > 0.5F) {
			rowY += (int)(tilePixels - tilePixels * cameraOffsetY);
			startY++;
		} else if (cameraOffsetY > 0.0F) {
			rowY -= (int)(tilePixels * cameraOffsetY);
		}

		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		}

		gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		cropRect[2] = 32;
		cropRect[3] = -32;
		int size = tilePixels;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[10]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		int y = rowY;
		int row = startY;
		// Floor pass: a tile value n reads the 32-texel cell at column n % 32 and row n / 32, with
		// v on the cell's bottom edge; value 70 gives u 192 and v 96, which covers texel rows 64
		// to 95.
		for (int i = 0; i < viewSize; i++) {
			if (row >= 0 && row <= 127) {
				int x = colX;
				int col = startX;
				for (int j = 0; j < viewSize; j++) {
					if (col >= 0 && col <= 127) {
						if (floorTiles[row][col] != 0) {
							cropRect[0] = floorTiles[row][col] % 32 * 32;
							cropRect[1] = floorTiles[row][col] / 32 * 32 + 32;
							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + y), 0.0F, size, size);
						}
					}
					col++;
					x += tilePixels;
				}
			}
			row++;
			y += tilePixels;
		}

		// The wall pass lays out 16 cells per texture row.
		if (layer == 0) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[4]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			y = rowY;
			row = startY;
			for (int i = 0; i < viewSize; i++) {
				if (row >= 0 && row <= 127) {
					int x = colX;
					int col = startX;
					for (int j = 0; j < viewSize; j++) {
						if (col >= 0 && col <= 127) {
							if (wallTiles[row][col] != 0) {
								cropRect[0] = wallTiles[row][col] % 16 * 32;
								cropRect[1] = wallTiles[row][col] / 16 * 32 + 32;
								((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
								((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + y), 0.0F, size, size);
							}
						}
						col++;
						x += tilePixels;
					}
				}
				row++;
				y += tilePixels;
			}
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[11]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		y = rowY;
		row = startY;
		for (int i = 0; i < viewSize; i++) {
			if (row >= 0 && row <= 127) {
				int x = colX;
				int col = startX;
				for (int j = 0; j < viewSize; j++) {
					if (col >= 0 && col <= 127) {
						// Object values 0 and 1 draw nothing.
						if (objectTiles[row][col] > 1) {
							// animated tiles alternate between two frames
							int frameOffset = layer == 0 ? objectTiles[row][col] >= 152 ? GameState2.dropCount % 40 / 20 * 32 : 0 : 0;
							// On layer 0, values of 152 and above move one cell to the right for
							// 20 of every 40 dropCount ticks; dropCount 25 gives 25 % 40 / 20 = 1,
							// a 32-texel shift.
							cropRect[0] = frameOffset + objectTiles[row][col] % 16 * 32;
							cropRect[1] = objectTiles[row][col] / 16 * 32 + 32;
							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + y), 0.0F, size, size);
						}
					}
					col++;
					x += tilePixels;
				}
			}
			row++;
			y += tilePixels;
		}

		// The special-cell pass on slot 3 reuses startY and rowY as its row cursor, since neither
		// is needed afterwards. Kind 6 takes its cell from cellData entry 3 as (d % 10) * 64 + (d
		// / 10) * 32 on texel rows 448 to 479, so d = 13 gives u 224. A cell under a kind-12 cell
		// draws a piece belonging to that cell, and kind 13 uses cursorDir + 256 on rows 224 to
		// 255.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[3]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		for (int i = 0; i < viewSize; i++) {
			if (startY >= 0 && startY <= 127) {
				int x = colX;
				int col = startX;
				for (int j = 0; j < viewSize; j++) {
					if (col >= 0 && col <= 127) {
						// The checks are exclusive and run in this order, so a kind-6 cell never
						// also shows a piece from a kind-12 cell above it.
						if (cellTypes[startY][col] == 6) {
							cropRect[0] = cellData[startY][col][3] % 10 * 64 + cellData[startY][col][3] / 10 * 32;
							cropRect[1] = 480;
							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + rowY), 0.0F, size, size);
						} else if (startY > 0 && cellTypes[startY - 1][col] == 12) {
							// The piece depends on entry 1 of the kind-12 cell: 4 selects (192,
							// 448), and other values pick column entry * 64 on texel rows 480 to
							// 511. drawMapShadows draws the piece for the cell itself, 32 texels
							// to the right.
							if (cellData[startY - 1][col][1] == 4) {
								cropRect[0] = 192;
								cropRect[1] = 448;
							} else {
								cropRect[0] = cellData[startY - 1][col][1] * 64;
								cropRect[1] = 512;
							}

							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + rowY), 0.0F, size, size);
						} else if (cellTypes[startY][col] == 13) {
							cropRect[0] = GameState2.cursorDir + 256;
							cropRect[1] = 256;
							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + rowY), 0.0F, size, size);
						}
					}
					col++;
					x += tilePixels;
				}
			}
			startY++;
			rowY += tilePixels;
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		}
	}

	/**
	 * Second group of tile layers on the same grid origin and scroll rules as drawMapLayers:
	 * kind-12 cells from slot 3, then overlay tiles from slot 11, then shadowTiles from slot 10.
	 */
	public static final void drawMapShadows(int layer) {
		// This origin calculation repeats the one in drawMapLayers exactly; the two must stay in
		// step for the layers to line up.
		int startX = cameraX - viewRadius;
		int startY = cameraY - viewRadius;
		int rowY = unitScale * 210 / 1000 - tilePixels / 2 - viewRadius * tilePixels;
		int colX;
		if (cameraOffsetX < -0.5F) {
			startX--;
			colX = rowY - (int)(tilePixels + tilePixels * cameraOffsetX);
		} else if (cameraOffsetX < 0.0F) {
			colX = rowY - (int)(tilePixels * cameraOffsetX);
		} else if (cameraOffsetX > 0.5F) {
			colX = (int)(tilePixels - tilePixels * cameraOffsetX) + rowY;
			startX++;
		} else if (cameraOffsetX > 0.0F) {
			colX = rowY - (int)(tilePixels * cameraOffsetX);
		} else {
			colX = rowY;
		}

		if (cameraOffsetY < -0.5F) {
			rowY -= (int)(tilePixels + tilePixels * cameraOffsetY);
			startY--;
		} else if (cameraOffsetY < 0.0F) {
			rowY -= (int)(tilePixels * cameraOffsetY);
		} else if (cameraOffsetY > 0.5F) {
			rowY += (int)(tilePixels - tilePixels * cameraOffsetY);
			startY++;
		} else if (cameraOffsetY > 0.0F) {
			rowY -= (int)(tilePixels * cameraOffsetY);
		}

		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		}

		gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		cropRect[2] = 32;
		cropRect[3] = -32;
		int size = tilePixels;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[3]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		int y = rowY;
		int row = startY;
		for (int i = 0; i < viewSize; i++) {
			if (row >= 0 && row <= 127) {
				int x = colX;
				int col = startX;
				for (int j = 0; j < viewSize; j++) {
					if (col >= 0 && col <= 127) {
						// A kind-12 cell draws its own piece here, 32 texels right of the piece
						// drawMapLayers draws in the cell below.
						if (cellTypes[row][col] == 12) {
							if (cellData[row][col][1] == 4) {
								cropRect[0] = 224;
								cropRect[1] = 448;
							} else {
								cropRect[0] = cellData[row][col][1] * 64 + 32;
								cropRect[1] = 512;
							}

							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + y), 0.0F, size, size);
						}
					}
					col++;
					x += tilePixels;
				}
			}
			row++;
			y += tilePixels;
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[11]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		y = rowY;
		row = startY;
		for (int i = 0; i < viewSize; i++) {
			if (row >= 0 && row <= 127) {
				int x = colX;
				int col = startX;
				for (int j = 0; j < viewSize; j++) {
					if (col >= 0 && col <= 127) {
						// Overlay values are offset by 160 into slot 11's grid of 16 cells per
						// row, so value 5 becomes 165, giving u 160 and v 352; on layer 0, values
						// of 88 and above alternate frames the same way object tiles do.
						if (overlayTiles[row][col] != 0) {
							int frameOffset = layer == 0 ? overlayTiles[row][col] >= 88 ? GameState2.dropCount % 40 / 20 * 32 : 0 : 0;
							cropRect[0] = frameOffset + (overlayTiles[row][col] + 160) % 16 * 32;
							cropRect[1] = (overlayTiles[row][col] + 160) / 16 * 32 + 32;
							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + y), 0.0F, size, size);
						}
					}
					col++;
					x += tilePixels;
				}
			}
			row++;
			y += tilePixels;
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[10]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		// The shadow pass reuses startY and rowY as its cursor and uses the floor layer's
		// 32-per-row layout.
		for (int i = 0; i < viewSize; i++) {
			if (startY >= 0 && startY <= 127) {
				int x = colX;
				int col = startX;
				for (int j = 0; j < viewSize; j++) {
					if (col >= 0 && col <= 127) {
						if (shadowTiles[startY][col] != 0) {
							cropRect[0] = shadowTiles[startY][col] % 32 * 32;
							cropRect[1] = shadowTiles[startY][col] / 32 * 32 + 32;
							((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
							((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + x, screenOriginY - (tilePixels + rowY), 0.0F, size, size);
						}
					}
					col++;
					x += tilePixels;
				}
			}
			startY++;
			rowY += tilePixels;
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		}
	}

	/**
	 * Deletes every GL texture the class tracks and drops all cached labels, then sets
	 * needsRefresh so that the next redrawFrame reloads what the current scene needs.
	 */
	public static void reloadAll() {
		EffectManager.releaseAll();

		// All 320 slots, fixed and pooled, end at -1 with zero size.
		for (int i = 0; i < 320; ++i) {
			releaseTexture(i);
		}

		clearCaches();
		// messageTexture is a slot index. If it is below 320 the loop above has already released
		// it, and releaseTexture then does nothing.
		if (ScriptRunner.messageTexture > 0) {
			releaseTexture(ScriptRunner.messageTexture);
		}

		// Scene 21 also gets its pending stage work flushed; it is the scene whose textures
		// redrawFrame rebuilds through StageRenderer.loadStage.
		if (GameState2.selectedIndex == 21) {
			StageRenderer.flushPending();
		}

		needsRefresh = true;
	}

	/**
	 * Rebuilds textures after reloadAll, once per needsRefresh. Order: the "number" resource into
	 * slot 2, the scene's resources, a fresh label cache, the per-scene textures chosen by
	 * selectedIndex, then every character, sprite and battle unit whose texture came from the
	 * pool. reloadAll freed those pool slots, so their texture fields are zeroed before the reload
	 * calls fetch them again.
	 */
	public static void redrawFrame()
	{
		if(needsRefresh)
		{
			needsRefresh = false;
			GameState2.dirty = true;
			loadTextureFromResource("number", 2);
			GameSceneController.loadResources();
			clearCaches();
			// The text layer bitmap is uploaded again into slot 8 only while module text is shown.
			if(GameState2.module.textShown)
				loadTexture(8, GameState2.layerBitmaps[2]);
			if(GameState2.selectedIndex == 1)
				loadTextureFromResource("title", 9);
			if(GameState2.selectedIndex == 10)
				SaveManager.updateBitmapId();
			if(GameState2.selectedIndex == 11)
				SaveManager.updateBitmapId();
			// Scene 21 loads slot 11 from a resource; every other scene calls
			// StageRenderer.buildTileCache instead.
			if(GameState2.selectedIndex == 21)
				loadTextureFromResource("eff2", 11);
			else
				StageRenderer.buildTileCache();
			try
			{
				// Resets characters whose bodyTexture is a pool slot (100 or above) and puts their
				// three texture ids back to 0. An exception ends the loop silently, and later
				// characters keep their old values.
				for(int i = 0; i < 12; i++)
					if(GameState2.players[i].turnState >= 0 && GameState2.players[i].bodyTexture >= 100)
					{
						Character character = GameState2.players[i];
						character.labelTexture = character.bodyTexture = GameState2.players[i].frameTexture = 0;
						GameState2.players[i].loadTextures(1);
					}

			}
			catch(Exception e) { }
			try
			{
				// Active sprites that hold a pool texture get textureId 0 and reload their frame;
				// as in the loop above, an exception ends this loop silently.
				for(int i = 0; i < 160; i++)
					if(GameState2.sprites[i].elapsed > 0 && GameState2.sprites[i].textureId >= 100)
					{
						GameState2.sprites[i].textureId = 0;
						GameState2.sprites[i].loadFrame();
					}

			}
			catch(Exception e) { }
			if(GameState2.selectedIndex == 21)
			{
				// Battle units with pool textures are reset the same way, and the stage is then
				// reloaded from the stored parameters.
				for(int i = 0; i < 16; i++)
					if(BattleController.battleUnits[i].presence >= 0 && BattleController.battleUnits[i].bodyTexture >= 100)
					{
						CombatUnit combatUnit = BattleController.battleUnits[i];
						combatUnit.labelTexture = combatUnit.bodyTexture = BattleController.battleUnits[i].frameTexture = 0;
						BattleController.battleUnits[i].loadTextures(0);
					}

				StageRenderer.loadStage(BattleController.stageParams[0], BattleController.stageParams[1], BattleController.stageParams[2]);
			}
			// The message texture is rebuilt when one was in use.
			if(ScriptRunner.messageTexture > 0)
				ScriptRunner.loadMessage();
			// One shop state also needs slot 9 reloaded from a resource.
			if(GameState2.selectedIndex == 6 && ShopScreen.mode == 7 && ShopScreen.phase >= 20)
				loadTextureFromResource("ipod", 9);
		}
	}

	/**
	 * Draws rings from texture slot 15 around the 420-unit view, chosen by bits 4 to 7 of the
	 * stage's commandRows entry. Each ring quad is square and centred on the view, reaching radius
	 * units past every side plus grow, which pulses with alphas[2] unless mode is 1. Type 9 (0x90)
	 * draws two fixed rings from texel cell (0, 128), unless StageRenderer.isFlagSet(94) is true;
	 * any other non-zero type draws one ring whose radius grows with nextPiece.
	 */
	public static final void drawAuraRing(int mode) {
		if ((PartyData.commandRows[GameState2.stage][4] & 0xf0) == 144) {
			if (!StageRenderer.isFlagSet(94)) {
				setBlendMode(0);
				float grow;
				if (mode == 1) {
					grow = 0.0F;
				} else {
					grow = GameState2.alphas[2] * 4.0F;
				}

				// The first ring reaches 76 units beyond each side, so its quad is 422 + 152 units
				// wide plus 2 * grow.
				drawTextureRectDirect(15, new IntRect(-1.0F - grow - 76.0F, -1.0F - grow - 76.0F, grow * 2.0F + 422.0F + 152.0F,
						grow * 2.0F + 422.0F + 152.0F), new IntRect(0, 128, 128, 128));
				setBlendMode(0);
				float shrink;
				if (mode == 1) {
					shrink = 0.0F;
				} else {
					// Negating the pulse makes the second ring shrink while the first one grows.
					shrink = GameState2.alphas[2] * -4.0F;
				}

				drawTextureRectDirect(15, new IntRect(-1.0F - shrink - 84.0F, -1.0F - shrink - 84.0F, shrink * 2.0F + 422.0F + 168.0F,
						shrink * 2.0F + 422.0F + 168.0F), new IntRect(0, 128, 128, 128));
			}
		} else if ((PartyData.commandRows[GameState2.stage][4] & 0xf0) != 0) {
			int ringType = (PartyData.commandRows[GameState2.stage][4] & 0xf0) >> 4;
			float grow;
			if (mode == 1) {
				grow = 0.0F;
			} else {
				grow = GameState2.alphas[2] * 4.0F;
			}

			// The level is raised to at least 40 while any of the first four players has effect
			// 116.
			short level = GameState2.nextPiece;
			if ((GameState2.players[0].findEffect(116) >= 0 || GameState2.players[1].findEffect(116) >= 0 || GameState2.players[2].findEffect(116) >= 0 || GameState2.players[3].findEffect(116) >= 0) && level < 40) {
				level = 40;
			}

			// Stage 95 with flag 47 set forces ring type 3.
			if (GameState2.stage == 95 && StageRenderer.isFlagSet(47)) {
				ringType = 3;
			}

			// The radius grows linearly with level and is capped. Type 3 starts at 54 and gains
			// 0.42 per level up to 96. Type 2 starts at 4 and gains 0.92 up to 96. Other types
			// start at 4 and gain 84 / 333.3 per level up to 88. Level 50 gives 75 for type 3, 50
			// for type 2 and about 16.6 otherwise.
			float radius;
			if (ringType == 3) {
				radius = 54.0F + level * 42.0F / 100.0F;
				if (radius > 96.0F) {
					radius = 96.0F;
				}
			} else if (ringType == 2) {
				radius = 4.0F + level * 92.0F / 100.0F;
				if (radius > 96.0F) {
					radius = 96.0F;
				}
			} else {
				radius = 4.0F + level * 84.0F / 333.3F;
				if (radius > 88.0F) {
					radius = 88.0F;
				}
			}

			// A positive level uses the texel cell at (128, 0); at level 0 or below, type 1 uses
			// (0, 0) and every other type (128, 0).
			if (level > 0) {
				drawTextureRectDirect(15, new IntRect(-1.0F - grow - radius, -1.0F - grow - radius, grow * 2.0F + 422.0F + radius * 2.0F,
						grow * 2.0F + 422.0F + radius * 2.0F), new IntRect(128, 0, 128, 128));
			} else if (ringType == 1) {
				drawTextureRectDirect(15, new IntRect(-1.0F - grow - radius, -1.0F - grow - radius, grow * 2.0F + 422.0F + radius * 2.0F,
						grow * 2.0F + 422.0F + radius * 2.0F), new IntRect(0, 0, 128, 128));
			} else {
				drawTextureRectDirect(15, new IntRect(-1.0F - grow - radius, -1.0F - grow - radius, grow * 2.0F + 422.0F + radius * 2.0F,
						grow * 2.0F + 422.0F + radius * 2.0F), new IntRect(128, 0, 128, 128));
			}
		}
	}

	/**
	 * Draws the backgrounds of three 44 by 46 boxes at x 27, 77 and 127 as vertical gradients with
	 * the brighter colour on the top row. The first box's colour follows gaugeValue, the second
	 * follows free storage and status bits 2 and 4, and the third follows the network state and
	 * bit 1.
	 */
	public static final void drawStatusGauges() {
		setAlpha(255);
		setBlendMode(0);
		// gaugeValue 16 and up gives green, 7 to 15 amber and below 7 red.
		if (gaugeValue >= 16) {
			drawGradientRect(27.0F, 5.0F, 44.0F, 46.0F, 0.1F, 0.3F, 0.1F, 0.0F, 0.0F, 0.0F);
		} else if (gaugeValue >= 7) {
			drawGradientRect(27.0F, 5.0F, 44.0F, 46.0F, 0.25F, 0.18F, 0.04F, 0.1F, 0.05F, 0.0F);
		} else {
			drawGradientRect(27.0F, 5.0F, 44.0F, 46.0F, 0.55F, 0.05F, 0.05F, 0.1F, 0.0F, 0.0F);
		}
		// storageFreeMb of 2 or less gives red and under 20 amber; only above that do bits 2 and
		// then 4 apply, and otherwise the box is blue.
		if (SystemStatus.storageFreeMb <= 2) {
			drawGradientRect(77.0F, 5.0F, 44.0F, 46.0F, 0.65F, 0.05F, 0.05F, 0.1F, 0.0F, 0.0F);
		} else if (SystemStatus.storageFreeMb < 20) {
			drawGradientRect(77.0F, 5.0F, 44.0F, 46.0F, 0.25F, 0.18F, 0.04F, 0.1F, 0.05F, 0.0F);
		} else if ((statusFlags & 2) != 0) {
			float pulse;
			// Triangle wave over boardLeft % 40: it rises from 0 to 0.38 over the first 20 ticks
			// and falls from 0.4 to 0.02 over the next 20, so boardLeft 10 and 30 both give 0.2.
			if (GameState2.boardLeft % 40 < 20) {
				pulse = GameState2.boardLeft % 40 / 50.0F;
			} else {
				pulse = (40 - GameState2.boardLeft % 40) / 50.0F;
			}
			drawGradientRect(77.0F, 5.0F, 44.0F, 46.0F, 0.05F + pulse / 1.6F, 0.35F + pulse, 0.05F + pulse / 1.6F, 0.0F, pulse / 2.0F, 0.0F);
		} else if ((statusFlags & 4) != 0) {
			float pulse;
			if (GameState2.boardLeft % 40 < 20) {
				pulse = GameState2.boardLeft % 40 / 50.0F;
			} else {
				pulse = (40 - GameState2.boardLeft % 40) / 50.0F;
			}
			drawGradientRect(77.0F, 5.0F, 44.0F, 46.0F, 0.4F + pulse / 1.2F, 0.3F + pulse / 1.5F, 0.05F + pulse / 1.6F, pulse / 1.8F, pulse / 2.4F,
					0.0F);
		} else {
			drawGradientRect(77.0F, 5.0F, 44.0F, 46.0F, 0.05F, 0.15F, 0.45F, 0.0F, 0.0F, 0.0F);
		}
		if (SystemStatus.networkConnected) {
			if ((statusFlags & 1) != 0) {
				float pulse;
				// This pulse runs in the opposite phase: 0.38 at tick 0 falling to 0 at tick 19,
				// then 0 at tick 20 rising to 0.38 at tick 39.
				if (GameState2.boardLeft % 40 < 20) {
					pulse = (19 - GameState2.boardLeft % 40) / 50.0F;
				} else {
					pulse = (GameState2.boardLeft % 40 - 20) / 50.0F;
				}
				drawGradientRect(127.0F, 5.0F, 44.0F, 46.0F, 0.05F + pulse / 1.6F, 0.15F + pulse / 1.6F, 0.45F + pulse, 0.0F, pulse / 2.4F,
						pulse / 1.5F);
			} else {
				drawGradientRect(127.0F, 5.0F, 44.0F, 46.0F, 0.05F, 0.15F, 0.45F, 0.0F, 0.0F, 0.0F);
			}
		} else {
			// A disconnected network shows red.
			drawGradientRect(127.0F, 5.0F, 44.0F, 46.0F, 0.65F, 0.05F, 0.05F, 0.1F, 0.0F, 0.0F);
		}
	}

	/**
	 * Draws the foreground of the status boxes: a gauge bar from texture slot 0 and short
	 * bitmap-font codes over the second and third boxes.
	 */
	public static final void drawHudIcons() {
		setAlpha(255);
		setBlendMode(0);

		// The bar is gaugeValue units wide on screen and takes the same number of texels from
		// column 880, so the strip is shown up to that width rather than stretched; the texel row
		// steps by 24 at the thresholds 25, 16, 11 and 7.
		if (gaugeValue >= 25) {
			drawTextureRect(0, new IntRect(31, 22, gaugeValue, 24), new IntRect(880, 0, gaugeValue, 24));
		} else if (gaugeValue >= 16) {
			drawTextureRect(0, new IntRect(31, 22, gaugeValue, 24), new IntRect(880, 24, gaugeValue, 24));
		} else if (gaugeValue >= 11) {
			drawTextureRect(0, new IntRect(31, 22, gaugeValue, 24), new IntRect(880, 48, gaugeValue, 24));
		} else if (gaugeValue >= 7) {
			drawTextureRect(0, new IntRect(31, 22, gaugeValue, 24), new IntRect(880, 72, gaugeValue, 24));
		} else {
			drawTextureRect(0, new IntRect(31, 22, gaugeValue, 24), new IntRect(880, 96, gaugeValue, 24));
		}

		// The letters are drawn only while boardLeft % 40 is below 30, so they blink, on for 30
		// ticks out of every 40.
		if (SystemStatus.storageFreeMb <= 2) {
			drawText2(98, 39, "NG", 2, 66);
		} else if ((statusFlags & 2) != 0) {
			if (GameState2.boardLeft % 40 < 30) {
				drawText2(104, 39, "R", 3, 66);
			}
		} else if ((statusFlags & 4) != 0 && GameState2.boardLeft % 40 < 30) {
			drawText2(104, 39, "W", 1, 66);
		}

		if (!SystemStatus.networkConnected) {
			drawText2(148, 39, "NG", 2, 66);
		} else if ((statusFlags & 1) != 0 && GameState2.boardLeft % 40 < 30) {
			drawText2(154, 39, "!", 3, 66);
		}
	}

	/**
	 * Draws a framed panel: an inset split-colour fill and a 16-unit border from texture slot 3.
	 * The style code packs three fields: the thousands digit is a dim flag that halves the border
	 * tint, the hundreds digit picks a 48-texel frame set, and the last two digits pick the
	 * frameTints row. Style 308 gives frame u 144 with tint row 8, and 1205 gives a dimmed border
	 * at u 96 with row 5. Width and height should be at least 32 so that the stretched edges have
	 * non-negative size.
	 */
	public static final void drawPanelFrame(float x, float y, float width, float height, int style, float frameAlpha) {
		float previousAlpha = alpha;
		int dimmed = style / 1000;
		int tint = style % 1000;
		int frameU = tint / 100 * 48;
		// frameAlpha replaces the shared alpha only for the fill; the border blits use alphaFixed,
		// which this method leaves alone.
		alpha = frameAlpha;
		drawSplitRect(5.0F + x, 5.0F + y, width - 10.0F, height - 10.0F, frameTints[tint % 100][0], frameTints[tint % 100][1], frameTints[tint % 100][2], frameTints[tint % 100][3],
				frameTints[tint % 100][4], frameTints[tint % 100][5]);
		alpha = previousAlpha;
		if (dimmed == 1) {
			setTintFixed(32768, 32768, 32768);
		} else {
			setTintFixed(65536, 65536, 65536);
		}

		// Corners come from the frame set's 16-texel cells at u and u + 32 on rows 0 and 32; the
		// middle cells at u + 16 and row 16 are stretched along the edges.
		drawTextureRegionAt(3, (int) x, (int) y, 16, 16, frameU, 0);
		drawTextureRegionAt(3, (int) (width - 16.0F + x), (int) y, 16, 16, frameU + 32, 0);
		drawTextureRegionAt(3, (int) x, (int) (height - 16.0F + y), 16, 16, frameU, 32);
		drawTextureRegionAt(3, (int) (width - 16.0F + x), (int) (height - 16.0F + y), 16, 16, frameU + 32, 32);
		drawTextureRect(3, new IntRect(16.0F + x, y, width - 32.0F, 16.0F), new IntRect(frameU + 16, 0, 16, 16));
		drawTextureRect(3, new IntRect(16.0F + x, height - 16.0F + y, width - 32.0F, 16.0F), new IntRect(frameU + 16, 32, 16, 16));
		drawTextureRect(3, new IntRect(x, 16.0F + y, 16.0F, height - 32.0F), new IntRect(frameU, 16, 16, 16));
		drawTextureRect(3, new IntRect(width - 16.0F + x, 16.0F + y, 16.0F, height - 32.0F), new IntRect(frameU + 32, 16, 16, 16));
		// The border tint is left white, whatever the caller had set before.
		setTintFixed(65536, 65536, 65536);
	}

	/**
	 * Draws a 32-unit cursor from slot 11 centred on (x, y), then a pulsing copy drawn additively.
	 * The phase repeats every 400 units of GameState2.now(); over one cycle the copy's alpha rises
	 * from 0 toward 1 while its spread shrinks from 26 units to 0. At phase 40 alpha is 0.5 and
	 * spread 13, a square 58 units wide. Alpha and blend mode are reset to 1 and 0 at the end.
	 */
	public static final void drawSelectionCursor(int x, int y) {
		drawTextureRegion(11, x - 16, y - 16, 32.0F, 32.0F, 480.0F, 32.0F);
		int phase = (int)(GameState2.now() / 5L % 80L);
		setAlpha(phase / 80.0F);
		setBlendMode(1);
		int spread = 26 - phase / 3;
		drawTextureRectDirect(11, new IntRect(x - 16 - spread, y - 16 - spread, spread * 2 + 32, spread * 2 + 32), new IntRect(480, 32, 32, 32));
		setAlpha(1.0F);
		setBlendMode(0);
	}

	/**
	 * Draws a sign cell and then one digit from the number font in slot 2. The sign cells are the
	 * font's '-', '+' and '^' glyphs in the lower half of rows 2, 4 and 5. Only -9 to 9 map to a
	 * digit cell, since the digit's u is abs(value) * 16.
	 */
	public static final void drawSignedDigit(int x, int y, int value) {
		int row;
		if (value < 0) {
			drawTextureRegionAt(2, x, y, 16, 16, 80, 80);
			row = 2;
		} else if (value > 0) {
			drawTextureRegionAt(2, x, y, 16, 16, 144, 144);
			row = 4;
		} else {
			drawTextureRegionAt(2, x, y, 16, 16, 272, 176);
			row = 5;
		}
		drawTextureRegionAt(2, x + 16, y, 16, 16, Math.abs(value) * 16, row * 32);
	}

	/**
	 * Draws value in digits % 10 positions, each 16 * scale / 100 units wide, from slot 2. A tens
	 * digit in digits turns off leading-zero suppression, and adding 20 shows a plus for positive
	 * values; negatives always get a minus. With row at 100 or above, leading zeros use the dimmed
	 * row until the first non-zero digit or the last position. value must fit in the given number
	 * of places, otherwise the first digit exceeds 9.
	 */
	public static final void drawNumber(int x, int y, int value, int row, int digits, int scale) {
		int signMode = 0;
		if (gpuWorkaround) {
			int sign = 0;
			int dimmed;
			if (row >= 100) {
				dimmed = 1;
				row -= 100;
			} else {
				dimmed = 0;
			}
			int size = scale * 16 / 100;
			nearestFilter = true;
			if (digits > 20 && value > 0) {
				sign = 2;
				digits -= 20;
			} else if (digits > 20) {
				digits -= 20;
			}
			if (value < 0) {
				sign = 1;
				value *= -1;
			}
			// digits 3 with value 7 draws only the last digit; digits 13 draws 007; digits 23 also
			// draws a plus at position 1, just before the 7.
			int suppressZeros = digits / 10 == 0 ? 1 : 0;
			for (int i = 0; i < digits % 10; i++) {
				int divisor = 1;
				for (int j = 0; j < digits % 10 - i - 1; j++) {
					divisor *= 10;
				}
				int digit = value / divisor;
				value %= divisor;
				if (digit != 0 && dimmed == 1) {
					dimmed = 0;
				}
				if (i == digits % 10 - 1 && dimmed == 1) {
					dimmed = 0;
				}
				if (suppressZeros != 1 || digit != 0 || i == digits % 10 - 1) {
					// The vertex route reads 15 by 15 texels from the top half of the 32-texel row
					// and scales them to size.
					drawTextureRectDirect(2, new IntRect(i * size + x, y, size, size), new IntRect(digit * 16, dimmed == 1 ? 160 : row * 32, 15, 15));
					if (sign == 1) {
						sign = i + 10;
						suppressZeros = 0;
					} else if (sign == 2) {
						sign = i + 20;
						suppressZeros = 0;
					} else {
						suppressZeros = 0;
					}
				}
			}
			// the sign goes one position before the first digit drawn
			if (sign >= 20) {
				// Sign cells sit in the lower half of the row at u 144 and u 80, which are the
				// font's '+' and '-' glyphs.
				drawTextureRectDirect(2, new IntRect((sign - 21) * size + x, y - 1, size, size), new IntRect(144, row * 32 + 16, 15, 15));
			} else if (sign >= 10) {
				drawTextureRectDirect(2, new IntRect((sign - 11) * size + x, y - 1, size, size), new IntRect(80, row * 32 + 16, 15, 15));
			}
			nearestFilter = false;
			return;
		}
		int dimmed;
		if (row >= 100) {
			dimmed = 1;
			row -= 100;
		} else {
			dimmed = 0;
		}
		// Blit route: the same layout rules, with crop v placed on each cell's bottom edge.
		gl.glPushMatrix();
		gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[2]);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		int size = scale * 16 / 100;
		cropRect[2] = 16;
		cropRect[3] = -16;
		if (digits > 20 && value > 0) {
			signMode = 2;
			digits -= 20;
		} else if (digits > 20) {
			digits -= 20;
		}
		if (value < 0) {
			signMode = 1;
			value *= -1;
		}
		int suppressZeros = digits / 10 == 0 ? 1 : 0;
		for (int i = 0; i < digits % 10; i++) {
			int divisor = 1;
			for (int j = 0; j < digits % 10 - i - 1; j++) {
				divisor *= 10;
			}
			int digit = value / divisor;
			value %= divisor;
			if (digit != 0 && dimmed == 1) {
				dimmed = 0;
			}
			if (i == digits % 10 - 1 && dimmed == 1) {
				dimmed = 0;
			}
			if (suppressZeros != 1 || digit != 0 || i == digits % 10 - 1) {
				int drawX = x + i * size;
				cropRect[0] = digit * 16;
				// Dimmed zeros come from texel rows 160 to 175.
				cropRect[1] = dimmed == 1 ? 176 : row * 32 + 16;
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + drawX * unitScale / 1000, screenOriginY - (y + size) * unitScale / 1000, 0.0F, unitScale * size / 1000, unitScale * size / 1000);
				if (signMode == 1) {
					signMode = i + 10;
					suppressZeros = 0;
				} else if (signMode == 2) {
					signMode = i + 20;
					suppressZeros = 0;
				} else {
					suppressZeros = 0;
				}
			}
		}
		if (signMode >= 20) {
			cropRect[0] = 144;
			cropRect[1] = row * 32 + 32;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + ((signMode - 20 - 1) * size + x) * unitScale / 1000, screenOriginY - (y - 1 + size) * unitScale / 1000, 0.0F,
					unitScale * size / 1000, unitScale * size / 1000);
		} else if (signMode >= 10) {
			cropRect[0] = 80;
			cropRect[1] = row * 32 + 32;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + ((signMode - 10 - 1) * size + x) * unitScale / 1000, screenOriginY - (y - 1 + size) * unitScale / 1000, 0.0F,
					unitScale * size / 1000, unitScale * size / 1000);
		}
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		}
	}

	/**
	 * Stores the context and sets up the label Paint in opaque black (-16777216 is 0xFF000000);
	 * the renderer string decides gpuWorkaround each time this runs.
	 */
	public static void initGl(GL10 gl10) {
		gl = gl10;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(21.0F);
		textPaint.setColor(-16777216);
		textPaint.setTypeface(Typeface.MONOSPACE);
		String renderer = gl.glGetString(GL10.GL_RENDERER);
		gpuWorkaround = renderer.contains("Mali");
		if (!gpuWorkaround) {
			gpuWorkaround = renderer.contains("Android Emulator");
		}

		nearestFilter = false;
	}

	/**
	 * Uploads a bitmap into the first free pool slot from 100 to 319 and returns that slot, or -1
	 * when the pool is full. The bitmap is not recycled here. The texture gets linear filtering
	 * and is unbound afterwards, so later draws must bind it themselves.
	 */
	public static final int createTexture(Bitmap bitmap) {
		int slot = 100;

		int i;
		for (i = -1; slot < 320; ++slot) {
			if (textureIds[slot] == -1) {
				i = slot;
				break;
			}
		}

		if (i != -1) {
			int[] textureHandle = new int[1];
			textureWidths[i] = (float)bitmap.getWidth();
			textureHeights[i] = (float)bitmap.getHeight();
			gl.glGenTextures(1, textureHandle, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			textureIds[i] = textureHandle[0];
		}

		return i;
	}

	/**
	 * Decodes a drawable by name into the first free pool slot and returns the slot. It returns -1
	 * when the pool is full or decoding gives null. The bitmap is recycled after upload, so only
	 * the GL copy remains.
	 */
	public static final int createTextureFromResource(String name) {
		int result = -1;
		int slot = -1;
		for (int i = 100; i < 320; ++i) {
			if (textureIds[i] == -1) {
				slot = i;
				break;
			}
		}

		if (slot != -1) {
			int[] handle = new int[1];
			int resId = GameState2.resources.getIdentifier(name, "drawable",
					GameState2.packageName);
			Bitmap bitmap = BitmapFactory.decodeResource(GameState2.resources, resId, decodeOptions);
			if (bitmap != null) {
				textureWidths[slot] = bitmap.getWidth();
				textureHeights[slot] = bitmap.getHeight();
				gl.glGenTextures(1, handle, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, handle[0]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				bitmap.recycle();
				textureIds[slot] = handle[0];
				result = slot;
			}
		}

		return result;
	}

	/**
	 * Uploads a bitmap into a fixed slot after deleting any texture already there. The bitmap
	 * stays usable, which lets the label and text layers be redrawn and uploaded again.
	 */
	public static final void loadTexture(int slot, Bitmap bitmap) {
		if (textureIds[slot] != -1) {
			releaseTexture(slot);
		}
		int[] handle = new int[1];
		textureWidths[slot] = bitmap.getWidth();
		textureHeights[slot] = bitmap.getHeight();
		gl.glGenTextures(1, handle, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, handle[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		textureIds[slot] = handle[0];
	}

	/**
	 * Reloads a fixed slot from a drawable; when decoding gives null the slot is left free at -1.
	 */
	public static final void loadTextureFromResource(String name, int slot) {
		if (textureIds[slot] != -1) {
			releaseTexture(slot);
		}
		int[] handle = new int[1];
		int resId = GameState2.resources.getIdentifier(name, "drawable", GameState2.packageName);
		Bitmap bitmap = BitmapFactory.decodeResource(GameState2.resources, resId, decodeOptions);
		if (bitmap == null) {
			textureIds[slot] = -1;
		} else {
			textureWidths[slot] = bitmap.getWidth();
			textureHeights[slot] = bitmap.getHeight();
			gl.glGenTextures(1, handle, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, handle[0]);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			bitmap.recycle();
			textureIds[slot] = handle[0];
		}
	}

	/**
	 * Deletes the slot's texture and marks the slot free; calling it on a free slot does nothing.
	 */
	public static final void releaseTexture(int slot) {
		if (textureIds[slot] != -1) {
			int[] handle = new int[]{textureIds[slot]};
			gl.glDeleteTextures(1, handle, 0);
			textureIds[slot] = -1;
			textureWidths[slot] = 0.0F;
			textureHeights[slot] = 0.0F;
		}
	}

	/**
	 * Resets the label system: both canvases are cleared to transparent, textures 6 and 7 are
	 * deleted, every cached label is forgotten and the queue is emptied, so each label text is
	 * painted again on its next use.
	 */
	public static void clearCaches() {
		GameState2.layerCanvases[0].drawColor(0, PorterDuff.Mode.CLEAR);
		GameState2.layerCanvases[1].drawColor(0, PorterDuff.Mode.CLEAR);
		releaseTexture(6);
		releaseTexture(7);
		labelsDirty = false;
		textAlpha = 255;

		int i;
		for (i = 0; i < 84; ++i) {
			labelCache[i][0] = 0;
			labelKeys[i] = "";
		}

		for (i = 0; i < 128; ++i) {
			drawQueue[i][0] = -1;
		}

	}

	/**
	 * Queues one cached label and converts its position to window pixels now, with the current
	 * transform. y becomes the bottom edge of a label 24 * scale / 100 units tall. Nothing is
	 * queued when textAlpha is 0 or all 128 rows are taken.
	 */
	private static void drawLabelSlot(int slot, int x, int y, int scale) {
		if (textAlpha != 0) {
			for (int i = 0; i < 128; i++) {
				if (drawQueue[i][0] == -1) {
					drawQueue[i][0] = slot;
					drawQueue[i][1] = mapBaseX + screenOriginX + unitScale * x / 1000;
					drawQueue[i][2] = screenOriginY - (scale * 24 / 100 + y) * unitScale / 1000;
					drawQueue[i][3] = unitScale;
					drawQueue[i][4] = textAlpha;
					drawQueue[i][5] = scale;
					return;
				}
			}
		}
	}

	/**
	 * Draws and empties the label queue in two passes, so each label texture is bound once: slots
	 * below 62 from texture 6, then the wide slots from texture 7. Queued alpha from 0 to 255
	 * becomes value * 256 + 256 in fixed point, so 255 gives 65536 and 160 gives 41216, while 0
	 * stays 0.
	 */
	public static void flushDrawQueue() {
		if (labelsDirty) {
			labelsDirty = false;
			loadTexture(6, GameState2.layerBitmaps[0]);
			loadTexture(7, GameState2.layerBitmaps[1]);
		}

		gl.glPushMatrix();
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[6]);

		for (int i = 0; i < 128; ++i) {
			int slot = drawQueue[i][0];
			if (slot != -1 && slot < 62) {
				int alphaValue = drawQueue[i][4] == 0 ? 0 : drawQueue[i][4] * 256 + 256;

				if (gpuWorkaround) {
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
				}

				gl.glColor4x(65536, 65536, 65536, alphaValue);
				// The atlas cells match drawLabel. Slots 0 to 39 are four 128-wide cells per
				// 24-texel row. Slots 40 to 61 are two 256-wide cells per row, starting at row
				// 240. Slot 41 reads u 256 and v 264, which covers texel rows 240 to 263.
				if (slot < 40) {
					cropRect[0] = slot % 4 * 128;
					cropRect[1] = slot / 4 * 24 + 24;
					cropRect[2] = 128;
					cropRect[3] = -24;
				} else {
					cropRect[0] = slot % 2 * 256;
					slot -= 40;
					cropRect[1] = slot / 2 * 24 + 240 + 24;
					cropRect[2] = 256;
					cropRect[3] = -24;
				}

				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
				// Cell size is scaled by the queued scale percent and then by the unitScale stored
				// with the entry.
				int width = cropRect[2] * drawQueue[i][5] / 100;
				int height = drawQueue[i][5] * 24 / 100;
				((GL11Ext)gl).glDrawTexfOES(drawQueue[i][1], drawQueue[i][2], 0.0F, width * drawQueue[i][3] / 1000, height * drawQueue[i][3] / 1000);
				drawQueue[i][0] = -1;
				if (gpuWorkaround) {
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				}
			}
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[7]);

		for (int i = 0; i < 128; ++i) {
			int slot = drawQueue[i][0];
			if (slot != -1 && slot >= 62) {
				int alphaValue = drawQueue[i][4] == 0 ? 0 : drawQueue[i][4] * 256 + 256;

				if (gpuWorkaround) {
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
				}

				gl.glColor4x(65536, 65536, 65536, alphaValue);
				cropRect[0] = 0;
				slot -= 62;
				// Wide slots are full 420-texel rows on the second canvas; slot 62 + n starts at
				// texel row n * 24.
				cropRect[1] = slot * 24 + 24;
				cropRect[2] = 420;
				cropRect[3] = -24;
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
				int width = cropRect[2] * drawQueue[i][5] / 100;
				int height = drawQueue[i][5] * 24 / 100;
				((GL11Ext)gl).glDrawTexfOES(drawQueue[i][1], drawQueue[i][2], 0.0F, width * drawQueue[i][3] / 1000, height * drawQueue[i][3] / 1000);
				drawQueue[i][0] = -1;
				if (gpuWorkaround) {
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				}
			}
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}

	public static void drawLabel(int x, int y, String text,
			int color, int outline) {
		drawLabel(x, y, text, color, outline, 100);
	}

	/**
	 * Draws text through the label atlas. An exact match on text, colour and outline reuses its
	 * cell. Otherwise the measured width picks a size class: small under 127 pixels, medium under
	 * 255, wide above that. The first free cell of that class is painted and marked for upload.
	 * When the class is full, the text is neither painted nor queued until clearCaches frees the
	 * cells.
	 */
	public static void drawLabel(int x, int y, String text, int color, int outline, int scale) {
		for (int i = 0; i < 84; ++i) {
			if (labelCache[i][0] != 0 && text.equals(labelKeys[i]) && color == labelCache[i][1] && outline == labelCache[i][2]) {
				drawLabelSlot(i, x, y, scale);
				return;
			}
		}

		// A width of 200 picks the medium class, a 256-wide cell from slot 40 up.
		int textWidth = (int)textPaint.measureText(text);
		int sizeClass;
		if (textWidth < 127) {
			sizeClass = 0;
		} else if (textWidth < 255) {
			sizeClass = 1;
		} else {
			sizeClass = 2;
		}

		// pick a free cell in the label atlas sized for the text
		int slot = -1;
		int left = 0;
		int top = 0;
		int canvasIndex = 0;
		if (sizeClass == 0) {
			for (int i = 0; i < 40; ++i) {
				if (labelCache[i][0] == 0) {
					slot = i;
					left = i % 4 * 128;
					top = i / 4 * 24;
					break;
				}
			}
		}

		if (sizeClass == 1) {
			for (int i = 40; i < 62; ++i) {
				if (labelCache[i][0] == 0) {
					slot = i;
					left = i % 2 * 256;
					top = (i - 40) / 2 * 24 + 240;
					break;
				}
			}
		}

		if (sizeClass == 2) {
			for (int i = 62; i < 83; ++i) {
				if (labelCache[i][0] == 0) {
					slot = i;
					left = 0;
					top = (i - 62) * 24;
					canvasIndex = 1;
					break;
				}
			}
		}

		if (slot != -1) {
			labelCache[slot][0] = 1;
			labelCache[slot][1] = color;
			labelCache[slot][2] = outline;
			labelKeys[slot] = text;
			textPaint.setAlpha(255);
			labelsDirty = true;
			// With an outline colour, nine copies on a 3 by 3 pixel grid form a one-pixel border
			// around the text drawn at their centre. Colours are 24-bit RGB made opaque by OR-ing
			// in 0xFF000000.
			if (outline != 0) {
				textPaint.setColor(0xff000000 | outline);

				for (int i = 0; i < 9; ++i) {
					GameState2.layerCanvases[canvasIndex].drawText(text, i % 3 + left,
							top + 20 + i / 3,
							textPaint);
				}

				textPaint.setColor(0xff000000 | color);
				GameState2.layerCanvases[canvasIndex].drawText(text, left + 1,
						top + 21, textPaint);
			} else {
				// Without an outline, three black copies below and to the right of the text form a
				// drop shadow; the baseline sits 20 pixels into the 24-pixel cell.
				textPaint.setColor(-16777216);
				GameState2.layerCanvases[canvasIndex].drawText(text, left + 1,
						top + 20, textPaint);
				GameState2.layerCanvases[canvasIndex].drawText(text, left + 1,
						top + 21,
						textPaint);
				GameState2.layerCanvases[canvasIndex].drawText(text, left,
						top + 21,
						textPaint);
				textPaint.setColor(0xff000000 | color);
				GameState2.layerCanvases[canvasIndex].drawText(text, left,
						top + 20,
						textPaint);
			}

			drawLabelSlot(slot, x, y, scale);
		}

	}

	/**
	 * Label without an outline, so it gets the drop-shadow style, at scale 100.
	 */
	public static void drawShortText(int x, int y, String text, int color) {
		drawLabel(x, y, text, color, 0, 100);
	}

	/**
	 * Draws text with the bitmap font in slot 2 at half width: each glyph fills 8 by 16 logical
	 * units and the pen moves 8 units, or 4 after a period. It always blits with glDrawTexfOES,
	 * whatever gpuWorkaround says. Characters the font lacks, space among them, only move the pen
	 * 8 units.
	 */
	public static final void drawSmallText(int x, int y, String text, int row) {
		byte[] bytes = text.getBytes();
		gl.glPushMatrix();
		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		}

		gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[2]);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		cropRect[2] = 16;
		cropRect[3] = -16;

		for (int i = 0; i < text.length(); ++i) {
			int advance = 16;
			int glyph;
			// Digits map to glyphs 0 to 9 and capitals to 10 to 35, so 'M' is 22; the listed
			// punctuation, 'a', 'u' and 'd' take fixed glyphs from 36 to 56.
			if (bytes[i] >= 48 && bytes[i] <= 57) {
				glyph = bytes[i] - 48;
			} else if (bytes[i] >= 65 && bytes[i] <= 90) {
				glyph = bytes[i] - 55;
			} else if (bytes[i] == 47) {
				glyph = 36;
			} else if (bytes[i] == 45) {
				glyph = 37;
			} else if (bytes[i] == 63) {
				glyph = 38;
			} else if (bytes[i] == 126) {
				glyph = 39;
			} else if (bytes[i] == 42) {
				glyph = 40;
			} else if (bytes[i] == 43) {
				glyph = 41;
			} else if (bytes[i] == 60) {
				glyph = 42;
			} else if (bytes[i] == 62) {
				glyph = 43;
			} else if (bytes[i] == 46) {
				advance = 8;
				glyph = 44;
			} else if (bytes[i] == 37) {
				glyph = 45;
			} else if (bytes[i] == 40) {
				glyph = 46;
			} else if (bytes[i] == 41) {
				glyph = 47;
			} else if (bytes[i] == 58) {
				glyph = 48;
			} else if (bytes[i] == 94) {
				glyph = 49;
			} else if (bytes[i] == 33) {
				glyph = 50;
			} else if (bytes[i] == 97) {
				glyph = 53;
			} else if (bytes[i] == 117) {
				glyph = 55;
			} else {
				if (bytes[i] != 100) {
					x += 8;
					continue;
				}

				glyph = 56;
			}

			// Glyphs 0 to 31 sit in the top half of the 32-texel font row and 32 to 63 in the
			// lower half; '(' is glyph 46 and reads u 224 in the lower half.
			cropRect[0] = glyph % 32 * 16;
			cropRect[1] = glyph / 32 * 16 + row * 32 + 16;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + unitScale * x / 1000, screenOriginY - (y + 16) * unitScale / 1000, 0.0F, unitScale * 8 / 1000, unitScale * 16 / 1000);
			x += advance * 50 / 100;
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
		if (gpuWorkaround) {
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		}

	}

	/**
	 * Full-size text with a 12-unit space; returns the width drawn.
	 */
	public static final int drawText(int x, int y, String text, int row) {
		return drawText3(x, y, text, row, 100, 12);
	}

	public static final int drawText2(int x, int y, String text, int row, int scale) {
		return drawText3(x, y, text, row, scale, 12);
	}

	/**
	 * Draws text with the bitmap font in slot 2, each glyph a square of 16 * scale / 100 units,
	 * and returns the pen advance in logical units. The glyph mapping matches drawSmallText, plus
	 * 'z' as glyph 54. A character outside the font advances scale * spaceWidth / 100. "12" at
	 * scale 88 advances 14 per glyph and returns 28.
	 */
	public static final int drawText3(int x, int y, String text,
			int row, int scale, int spaceWidth) {
		byte[] bytes = text.getBytes();
		if (gpuWorkaround) {
			int size = scale * 16 / 100;
			nearestFilter = true;
			int penX = x;

			for (int i = 0; i < text.length(); ++i) {
				int advance = 16;
				int glyph;
				if (bytes[i] >= 48 && bytes[i] <= 57) {
					glyph = bytes[i] - 48;
				} else if (bytes[i] >= 65 && bytes[i] <= 90) {
					glyph = bytes[i] - 55;
				} else if (bytes[i] == 47) {
					glyph = 36;
				} else if (bytes[i] == 45) {
					glyph = 37;
				} else if (bytes[i] == 63) {
					glyph = 38;
				} else if (bytes[i] == 126) {
					glyph = 39;
				} else if (bytes[i] == 42) {
					glyph = 40;
				} else if (bytes[i] == 43) {
					glyph = 41;
				} else if (bytes[i] == 60) {
					glyph = 42;
				} else if (bytes[i] == 62) {
					glyph = 43;
				} else if (bytes[i] == 46) {
					advance = 8;
					glyph = 44;
				} else if (bytes[i] == 37) {
					glyph = 45;
				} else if (bytes[i] == 40) {
					glyph = 46;
				} else if (bytes[i] == 41) {
					glyph = 47;
				} else if (bytes[i] == 58) {
					glyph = 48;
				} else if (bytes[i] == 94) {
					glyph = 49;
				} else if (bytes[i] == 33) {
					glyph = 50;
				} else if (bytes[i] == 122) {
					glyph = 54;
				} else if (bytes[i] == 97) {
					glyph = 53;
				} else if (bytes[i] == 117) {
					glyph = 55;
				} else {
					if (bytes[i] != 100) {
						penX += scale * spaceWidth / 100;
						continue;
					}

					glyph = 56;
				}

				// The vertex route reads 15 by 15 texels from the glyph cell's top-left corner and
				// stretches them to size.
				drawTextureRectDirect(2, new IntRect(penX, y, size, size), new IntRect(glyph % 32 * 16, glyph / 32 * 16 + row * 32, 15, 15));
				penX += advance * scale / 100;
			}

			nearestFilter = false;
			return penX - x;
		} else {
			gl.glPushMatrix();
			gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[2]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			int size = scale * 16 / 100;
			cropRect[2] = 16;
			cropRect[3] = -16;
			int penX = x;

			for (int i = 0; i < text.length(); ++i) {
				int advance = 16;
				int glyph;
				if (bytes[i] >= 48 && bytes[i] <= 57) {
					glyph = bytes[i] - 48;
				} else if (bytes[i] >= 65 && bytes[i] <= 90) {
					glyph = bytes[i] - 55;
				} else if (bytes[i] == 47) {
					glyph = 36;
				} else if (bytes[i] == 45) {
					glyph = 37;
				} else if (bytes[i] == 63) {
					glyph = 38;
				} else if (bytes[i] == 126) {
					glyph = 39;
				} else if (bytes[i] == 42) {
					glyph = 40;
				} else if (bytes[i] == 43) {
					glyph = 41;
				} else if (bytes[i] == 60) {
					glyph = 42;
				} else if (bytes[i] == 62) {
					glyph = 43;
				} else if (bytes[i] == 46) {
					advance = 8;
					glyph = 44;
				} else if (bytes[i] == 37) {
					glyph = 45;
				} else if (bytes[i] == 40) {
					glyph = 46;
				} else if (bytes[i] == 41) {
					glyph = 47;
				} else if (bytes[i] == 58) {
					glyph = 48;
				} else if (bytes[i] == 94) {
					glyph = 49;
				} else if (bytes[i] == 33) {
					glyph = 50;
				} else if (bytes[i] == 122) {
					glyph = 54;
				} else if (bytes[i] == 97) {
					glyph = 53;
				} else if (bytes[i] == 117) {
					glyph = 55;
				} else {
					if (bytes[i] != 100) {
						penX += scale * spaceWidth / 100;
						continue;
					}

					glyph = 56;
				}

				cropRect[0] = glyph % 32 * 16;
				cropRect[1] = glyph / 32 * 16 + row * 32 + 16;
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + unitScale * penX / 1000, screenOriginY - (y + size) * unitScale / 1000, 0.0F, unitScale * size / 1000, unitScale * size / 1000);
				penX += advance * scale / 100;
			}

			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();
			return penX - x;
		}
	}

	/**
	 * Draws a 22-unit icon from slot 16, an atlas of 20 icons per row on a 24-texel pitch; index
	 * 46 reads u 144, v 48.
	 */
	public static final void drawSmallIcon(int x, int y, int index) {
		if (gpuWorkaround) {
			nearestFilter = true;
			drawTextureRectDirect(16, new IntRect(x, y, 22, 22), new IntRect(index % 20 * 24, index / 20 * 24, 22, 22));
			nearestFilter = false;
		} else {
			gl.glPushMatrix();
			gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[16]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			cropRect[0] = index % 20 * 24;
			cropRect[1] = index / 20 * 24 + 22;
			cropRect[2] = 22;
			cropRect[3] = -22;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + unitScale * x / 1000, screenOriginY - (y + 22) * unitScale / 1000, 0.0F, unitScale * 22 / 1000, unitScale * 22 / 1000);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();
		}

	}

	/**
	 * An itemId of 0 or below shows an element icon: -1 gives 20, 0 gives 21 and n gives 28 + n.
	 * Otherwise the low byte of intGrid[1] gives icon 28 + value, or, when it is 0, icon 21
	 * plus the high byte.
	 */
	public static final void drawElementIcon(int x, int y, int itemId, int element) {
		if (itemId <= 0) {
			if (element == -1) {
				drawSmallIcon(x, y, 20);
			} else if (element == 0) {
				drawSmallIcon(x, y, 21);
			} else {
				drawSmallIcon(x, y, 28 + element);
			}
		} else {
			int slot = GameTextData.intGrid[itemId][1] & 255;
			int weaponKind = (GameTextData.intGrid[itemId][1] & 0xFF00) >> 8;
			if (slot == 0) {
				drawSmallIcon(x, y, 21 + weaponKind);
			} else {
				drawSmallIcon(x, y, 28 + slot);
			}
		}

	}

	/**
	 * The low nibble of icon picks the cell: 0 animates through seven frames from u 192, one frame
	 * per 50 ms of the system clock; 1 uses u 360 and 2 uses u 384; any other value draws nothing.
	 * The high nibble picks the 24-texel row, so 0x21 reads (360, 48).
	 */
	public static final void drawModeIcon(int x, int y, int icon) {
		if (gpuWorkaround) {
			switch (icon & 15) {
			case 0:
				drawTextureRect(3, new IntRect(x, y, 24, 24), new IntRect((int)(System.currentTimeMillis() / 50L % 7L) * 24 + 192, ((icon & 240) >> 4) * 24, 23, 23));
				break;
			case 1:
				drawTextureRect(3, new IntRect(x, y, 24, 24), new IntRect(360, ((icon & 240) >> 4) * 24, 23, 23));
				break;
			case 2:
				drawTextureRect(3, new IntRect(x, y, 24, 24), new IntRect(384, ((icon & 240) >> 4) * 24, 23, 23));
				break;
			default:
				break;
			}
		} else {
			switch (icon & 15) {
			case 0:
				drawTextureRegionAt(3, x, y, 24, 24, (int)(System.currentTimeMillis() / 50L % 7L) * 24 + 192, ((icon & 240) >> 4) * 24);
				break;
			case 1:
				drawTextureRegionAt(3, x, y, 24, 24, 360, ((icon & 240) >> 4) * 24);
				break;
			case 2:
				drawTextureRegionAt(3, x, y, 24, 24, 384, ((icon & 240) >> 4) * 24);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Types 0 to 3 map to icons 36 to 39, 4 and 5 to 55 and 56, and anything else to 35, then the
	 * icon is drawn as in drawSmallIcon; type 5 reads u 384, v 48.
	 */
	public static final void drawCommandIcon(int x, int y, int commandType) {
		if (gpuWorkaround) {
			int glyph;
			if (commandType >= 0 && commandType <= 3) {
				glyph = commandType + 36;
			} else if (commandType >= 4 && commandType <= 5) {
				glyph = commandType + 51;
			} else {
				glyph = 35;
			}

			nearestFilter = true;
			drawTextureRectDirect(16, new IntRect(x, y, 22, 22), new IntRect(glyph % 20 * 24, glyph / 20 * 24, 22, 22));
			nearestFilter = false;
		} else {
			gl.glPushMatrix();
			gl.glColor4x(tintFixed[0], tintFixed[1], tintFixed[2], alphaFixed);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[16]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			int glyph;
			if (commandType >= 0 && commandType <= 3) {
				glyph = commandType + 36;
			} else if (commandType >= 4 && commandType <= 5) {
				glyph = commandType + 51;
			} else {
				glyph = 35;
			}

			cropRect[0] = glyph % 20 * 24;
			cropRect[1] = glyph / 20 * 24 + 22;
			cropRect[2] = 22;
			cropRect[3] = -22;
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			((GL11Ext)gl).glDrawTexfOES(mapBaseX + screenOriginX + unitScale * x / 1000, screenOriginY - (y + 22) * unitScale / 1000, 0.0F, unitScale * 22 / 1000, unitScale * 22 / 1000);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();
		}

	}

	/**
	 * Shows a signed value in the bitmap font at scale 88: positive values with '+' in row 4,
	 * negative values in row 2 with their own minus, and zero as '^0' in row 5, where '^' is the
	 * font's glyph 49.
	 */
	private static void levelTextAt(int x, int y, int v) {
		if (v > 0) {
			drawText2(x, y, "+" + v, 4, 88);
		} else if (v < 0) {
			drawText2(x, y, v + "", 2, 88);
		} else {
			drawText2(x, y, "^0", 5, 88);
		}

	}

	/**
	 * intGrid[13] packs four modifiers as nibbles stored plus 5, so a nibble of 7 shows +2 and
	 * 0 shows -5.
	 */
	public static final void drawUnitStatusPanel(int itemId) {
		int slot = GameTextData.intGrid[itemId][1] & 255;
		int weaponKind = (GameTextData.intGrid[itemId][1] & 0xFF00) >> 8;
		int[] modifiers = new int[]{((GameTextData.intGrid[itemId][13] & 0xF000) >> 12) - 5, ((GameTextData.intGrid[itemId][13] & 3840) >> 8) - 5, ((GameTextData.intGrid[itemId][13] & 240) >> 4) - 5, (GameTextData.intGrid[itemId][13] & 15) - 5};
		// Panel layout: a header band, four small boxes for the modifiers and a large body; the
		// style codes pick frame sets 3, 2 and 0, each with its own fill colours.
		drawPanelFrame(-2.0F, 244.0F, 424.0F, 65.0F, 308, 0.75F);
		drawPanelFrame(50.0F, 303.0F, 83.0F, 35.0F, 207, 0.5F);
		drawPanelFrame(130.0F, 303.0F, 83.0F, 35.0F, 208, 0.5F);
		drawPanelFrame(210.0F, 303.0F, 83.0F, 35.0F, 205, 0.5F);
		drawPanelFrame(290.0F, 303.0F, 83.0F, 35.0F, 204, 0.5F);
		drawPanelFrame(-2.0F, 332.0F, 424.0F, 90.0F, 0, 0.95F);
		// The arrow for the active page uses glyph row 5 and the other arrow row 1.
		drawText(20, 316, "<", tabIndex == 0 ? 5 : 1);
		drawText(388, 316, ">", tabIndex == 1 ? 5 : 1);
		// Slot-0 entries show three icons: the first picked by intGrid[15] (30 gives 77, 31 gives
		// 78, anything else 79), the second from intGrid[21] + 48 and the third from weaponKind +
		// 21. Other slots show one icon, 28 + slot, and their name uses a different colour pair.
		if (slot == 0 && GameTextData.intGrid[itemId][15] == 30) {
			drawSmallIcon(8, 253, 77);
			drawSmallIcon(33, 253, GameTextData.intGrid[itemId][21] + 48);
			drawSmallIcon(58, 253, weaponKind + 21);
			drawLabel(83, 251, GameTextData.names[itemId], 4210688, 15261856);
		} else if (slot == 0 && GameTextData.intGrid[itemId][15] == 31) {
			drawSmallIcon(8, 253, 78);
			drawSmallIcon(33, 253, GameTextData.intGrid[itemId][21] + 48);
			drawSmallIcon(58, 253, weaponKind + 21);
			drawLabel(83, 251, GameTextData.names[itemId], 4210688, 15261856);
		} else if (slot == 0) {
			drawSmallIcon(8, 253, 79);
			drawSmallIcon(33, 253, GameTextData.intGrid[itemId][21] + 48);
			drawSmallIcon(58, 253, weaponKind + 21);
			drawLabel(83, 251, GameTextData.names[itemId], 4210688, 15261856);
		} else {
			drawSmallIcon(8, 253, slot + 28);
			drawLabel(34, 251, GameTextData.names[itemId], 16448, 10543344);
		}

		// Bit n of intGrid[19] set shows icon n in full colour; a clear bit draws it in a dark
		// blue tint.
		for (int i = 0; i < 4; ++i) {
			if ((GameTextData.intGrid[itemId][19] & 1 << i) == 0) {
				setTintFixed(0, 0, 20480);
			} else {
				setTintFixed(65536, 65536, 65536);
			}

			drawSmallIcon(i * 25 + 310, 253, i);
		}

		setTintFixed(65536, 65536, 65536);
		// The entry's second text is stored 500 entries after its name.
		drawShortText(26, 278, GameTextData.names[itemId + 500], 13158600);
		drawLabel(311, 278, "\u91cd\u3055", 3675670, 13670480);
		// Value from intGrid[8], shown as three digits in glyph row 1 with leading zeros
		// suppressed.
		drawNumber(364, 286, GameTextData.intGrid[itemId][8], 1, 3, 88);

		// The four decoded modifiers, each under its own icon 16 to 19, spaced 80 units apart.
		for (int i = 0; i < 4; ++i) {
			drawSmallIcon(i * 80 + 62, 310, i + 16);
			levelTextAt(i * 80 + 88, 315, modifiers[i]);
		}

		switch (tabIndex) {
		case 0:
			drawShortText(9, 341, "\u653b\u6483:", 16777215);
			// statSign picks glyph row 5 for zero, 4 for positive and 2 for negative values.
			drawNumber(63, 348, GameTextData.intGrid[itemId][2], statSign(GameTextData.intGrid[itemId][2]), 3, 88);
			drawShortText(9, 365, "\u9632\u5fa1:", 16777215);
			drawNumber(63, 372, GameTextData.intGrid[itemId][3], statSign(GameTextData.intGrid[itemId][3]), 3, 88);
			drawShortText(9, 389, "\u77e5\u529b:", 16777215);
			drawNumber(63, 396, GameTextData.intGrid[itemId][4], statSign(GameTextData.intGrid[itemId][4]), 3, 88);
			drawShortText(150, 341, "\u9b54\u62b5:", 16777215);
			drawNumber(204, 348, GameTextData.intGrid[itemId][5], statSign(GameTextData.intGrid[itemId][5]), 3, 88);
			drawShortText(150, 365, "\u7d20\u65e9:", 16777215);
			drawNumber(204, 372, GameTextData.intGrid[itemId][6], statSign(GameTextData.intGrid[itemId][6]), 3, 88);
			drawShortText(150, 389, "\u5e78\u904b:", 16777215);
			drawNumber(204, 396, GameTextData.intGrid[itemId][7], statSign(GameTextData.intGrid[itemId][7]), 3, 88);
			// Slot 0 shows three more values and skips the two percentage lines below. weaponKind
			// 6 formats the first of them with mode 1 and appends a 'P'.
			if (slot == 0) {
				drawShortText(285, 341, "\u547d\u4e2d:", 16777215);
				if (weaponKind == 6) {
					drawText3(337, 348, StageRenderer.formatSigned(GameTextData.intGrid[itemId][9], 1), statSign(GameTextData.intGrid[itemId][9]), 88, 16);
					drawText3(402, 348, "P", 1, 88, 16);
				} else {
					drawText3(337, 348, StageRenderer.formatSigned(GameTextData.intGrid[itemId][9], 0), statSign(GameTextData.intGrid[itemId][9]), 88, 16);
				}

				drawShortText(285, 365, "\u4f1a\u5fc3:", 16777215);
				drawText3(337, 372, StageRenderer.formatPercent(GameTextData.intGrid[itemId][11]), statSign(GameTextData.intGrid[itemId][11]), 88, 16);
				drawShortText(285, 389, "\u5c04\u629c:", 16777215);
				drawText3(337, 396, StageRenderer.formatPercent(GameTextData.intGrid[itemId][12]), statSign(GameTextData.intGrid[itemId][12]), 88, 16);
				break;
			}
			drawShortText(285, 341, "\u7269\u907f:", 16777215);
			drawText3(337, 348, StageRenderer.formatPercent(GameTextData.intGrid[itemId][10]), statSign(GameTextData.intGrid[itemId][10]), 88, 16);
			drawShortText(285, 365, "\u9b54\u907f:", 16777215);
			drawText3(337, 372, StageRenderer.formatPercent(GameTextData.intGrid[itemId][20]), statSign(GameTextData.intGrid[itemId][20]), 88, 16);
			break;
		case 1:
			// Page 1 decodes seven nibbles of intGrid[14] and intGrid[18], each stored plus 5 like
			// the modifiers.
			drawShortText(19, 341, "\u731b\u6bd2:", 12124088);
			levelTextAt(74, 348, ((GameTextData.intGrid[itemId][14] & 0xF000) >> 12) - 5);
			drawShortText(160, 341, "\u96fb\u6483:", 16777136);
			levelTextAt(215, 348, ((GameTextData.intGrid[itemId][14] & 3840) >> 8) - 5);
			drawShortText(295, 341, "\u5c01\u5370:", 13684944);
			levelTextAt(348, 348, ((GameTextData.intGrid[itemId][14] & 240) >> 4) - 5);
			drawShortText(19, 365, "\u5730\u9707:", 16760976);
			levelTextAt(74, 372, (GameTextData.intGrid[itemId][14] & 15) - 5);
			drawShortText(160, 365, "\u5c04\u629c:", 12620031);
			levelTextAt(215, 372, ((GameTextData.intGrid[itemId][18] & 0xF000) >> 12) - 5);
			drawShortText(295, 365, "\u7832\u9283:", 12640496);
			levelTextAt(348, 372, ((GameTextData.intGrid[itemId][18] & 3840) >> 8) - 5);
			drawShortText(19, 389, "\u546a\u6bba:", 12620031);
			levelTextAt(74, 396, ((GameTextData.intGrid[itemId][18] & 240) >> 4) - 5);
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the item detail panel: an icon, name and description, three usage panels lit by bits
	 * 1, 2 and 4 of intTable[2], and a footer text chosen by its high nibble (0, 2 or anything
	 * else), drawn at reduced label alpha.
	 */
	public static final void drawItemDetail(int itemId) {
		int category = GameTextData.intTable[itemId][1];
		int usage = GameTextData.intTable[itemId][2] & 15;
		drawPanelFrame(20.0F, 281.0F, 380.0F, 65.0F, 0, 0.75F);
		drawPanelFrame(40.0F, 379.0F, 340.0F, 42.0F, 0, 0.85F);
		// Items 96 to 107 have their own icons, 61 to 72; all others use category + 40.
		if (itemId >= 96 && itemId <= 107) {
			drawSmallIcon(32, 290, itemId - 35);
		} else {
			drawSmallIcon(32, 290, category + 40);
		}

		drawLabel(58, 288, GameTextData.texts[itemId], category == 1 ? 4210688 : 16448, category == 1 ? 15261856 : 10543344);
		drawShortText(50, 315, GameTextData.texts[itemId + 250], 13158600);
		// An unset usage bit gives style 100, which is frame set 1 with tint row 0, and a grey
		// label without outline.
		drawPanelFrame(30.0F, 342.0F, 120.0F, 42.0F, (usage & 1) != 0 ? 301 : 100, 0.9F);
		drawLabel(56, 350, "\u79fb\u52d5\u4e2d", (usage & 1) != 0 ? 96 : 4210768, (usage & 1) != 0 ? 7389408 : 0);
		drawPanelFrame(150.0F, 342.0F, 120.0F, 42.0F, (usage & 2) != 0 ? 205 : 100, 0.9F);
		drawLabel(176, 350, "\u6226\u95d8\u4e2d", (usage & 2) != 0 ? 6291456 : 4210768, (usage & 2) != 0 ? 15765536 : 0);
		drawPanelFrame(270.0F, 342.0F, 120.0F, 42.0F, (usage & 4) != 0 ? 3 : 100, 0.9F);
		drawLabel(296, 350, "\u91e3\u308a\u990c", (usage & 4) != 0 ? 24576 : 4210768, (usage & 4) != 0 ? 7389296 : 0);
		// The footer is queued at alpha 160. textAlpha is then set back to 255, because
		// drawLabelSlot captures whatever value is current.
		textAlpha = 160;
		if ((GameTextData.intTable[itemId][2] & 240) >> 4 == 0) {
			drawShortText(82, 388, "\u4f7f\u7528\u3057\u3066\u3082\u7121\u304f\u306a\u308a\u307e\u305b\u3093", 9474256);
		} else if ((GameTextData.intTable[itemId][2] & 240) >> 4 == 2) {
			drawShortText(82, 388, "\u8abf\u5408\u306b\u4f7f\u3046\u969b\u306b\u6d88\u8cbb\u3057\u307e\u3059", 14708848);
		} else {
			drawShortText(82, 388, "\u4f7f\u7528\u3059\u308b\u3068\uff11\u3064\u6d88\u8cbb\u3057\u307e\u3059", 14708848);
		}

		textAlpha = 255;
	}

	/**
	 * Draws a card showing how the item affects each of the four party members. A member whose
	 * class bit in intGrid[19] is clear is drawn at half alpha with a '*'. Other members are drawn
	 * on their current animation frame. If a member lacks the item in its slot, a copy of their
	 * equipment with the item swapped in goes to pendingEquip, and refreshEquip runs. A label
	 * appears when weight then exceeds scoreB[5], and a 'u' or 'd' marker compares the recomputed
	 * stat with scoreB. An already equipped item shows 'E'.
	 */
	public static final void drawUnitCard(int x, int y, int itemId) {
		drawPanelFrame(x - 4, y - 4, 176.0F, 122.0F, 200, 0.8F);
		if (itemId > 0) {
			int slot = GameTextData.intGrid[itemId][1] & 255;

			for (int member = 0; member < 4; ++member) {
				if (GameState2.players[member].turnState >= 0) {
					if ((GameTextData.intGrid[itemId][19] & 1 << GameState2.players[member].classId) == 0) {
						// setAlpha(int) updates both alpha forms, so the blit route and the vertex
						// route both draw at half alpha.
						setAlpha(128);
						drawTextureRegionAt(GameState2.players[member].frameTexture, x + 8 + member * 40, y + 38, 32, 48, 0, 0);
						setAlpha(160);
						drawText2(x + 16 + member * 40, y + 54, "*", 2, 100);
						setAlpha(255);
					} else {
						drawTextureRegionAt(GameState2.players[member].frameTexture, x + 8 + member * 40, y + 38, 32, 48, GameState2.cursorX, 0);
						if (GameState2.players[member].slotAux[slot] != itemId) {
							// preview the stats with the item equipped
							for (int i = 0; i < 6; ++i) {
								GameState2.players[member].pendingEquip[i] = GameState2.players[member].slotAux[i];
							}

							// The item replaces only its own slot in the copied equipment.
							GameState2.players[member].pendingEquip[slot] = (short)itemId;
							GameState2.players[member].refreshEquip();
							if (GameState2.players[member].weight > GameState2.players[member].scoreB[5]) {
								drawLabel(x + 4 + member * 40, y + 88, "\u91cd\u8d85", 16752800, 8388608, 80);
							}

							// Slot 0 compares currentStats[0] with scoreB[0] under an "STR" tag;
							// other slots compare entry 1 under "DEF".
							if (slot == 0) {
								if (GameState2.players[member].currentStats[0] > GameState2.players[member].scoreB[0]) {
									drawText2(x + 16 + member * 40, y + 9, "u", 4, 100);
									drawText2(x + 12 + member * 40, y + 25, "STR", 4, 50);
								}

								if (GameState2.players[member].currentStats[0] < GameState2.players[member].scoreB[0]) {
									drawText2(x + 16 + member * 40, y + 9, "d", 2, 100);
									drawText2(x + 12 + member * 40, y + 25, "STR", 2, 50);
								}
							} else {
								if (GameState2.players[member].currentStats[1] > GameState2.players[member].scoreB[1]) {
									drawText2(x + 16 + member * 40, y + 9, "u", 4, 100);
									drawText2(x + 12 + member * 40, y + 25, "DEF", 4, 50);
								}

								if (GameState2.players[member].currentStats[1] < GameState2.players[member].scoreB[1]) {
									drawText2(x + 16 + member * 40, y + 9, "d", 2, 100);
									drawText2(x + 12 + member * 40, y + 25, "DEF", 2, 50);
								}
							}
						} else {
							drawText2(x + 16 + member * 40, y + 14, "E", 3, 100);
						}
					}
				}
			}

		}
	}

	/**
	 * Maps the sign of a value to its font row: 5 for zero, 4 for positive, 2 for negative, the
	 * same rows levelTextAt and drawSignedDigit use.
	 */
	private static int statSign(int v) {
		return v == 0 ? 5 : (v > 0 ? 4 : 2);
	}

}
