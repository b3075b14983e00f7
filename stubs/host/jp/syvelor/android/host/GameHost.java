/*
 * The host that starts the game on this machine, as a device would: Robolectric runs the
 * Activity AJ0015 (the program's own classes), GlThreadStandIn gives its renderer the frames,
 * AudioStandIn stands in for the audio device. It plays an input file of keys, touches, waits and
 * lifecycle steps (see sample.play beside it), prints each scene change (GameState2.selectedIndex)
 * and each message the game shows, and writes the screen layers (GameState2.layerBitmaps) as PNG
 * files under target/screens/. When the game quits, AJ0015.onDestroy ends the JVM.
 * Started by the README's command: mvn -q -Pplay test -Dplay.input=FILE
 */
package jp.syvelor.android.host;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import jp.syvelor.android.game.AJ0015;
import jp.syvelor.android.game.EventThread;
import jp.syvelor.android.game.GameState2;
import jp.syvelor.android.game.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {
	/** Key names of the input file; a number is taken as a key code. */
	static final Map<String, Integer> KEYS = Map.of("up", 19, "down", 20, "left", 21, "right", 22, "ok", 23,
			"back", 4, "a", 29, "s", 47, "menu", 82);

	ActivityController<AJ0015> controller;
	int scene = Integer.MIN_VALUE;
	String message = "";

	@Test
	public void play() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play.input", "stubs/host/sample.play")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
			case "wait":
				frames(Integer.parseInt(w[1]));
				break;
			case "key":
				key(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 3);
				break;
			case "touch":
				touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 3);
				break;
			case "pause":
				pause();
				break;
			case "resume":
				resume();
				break;
			case "shot":
				writeLayers();
				break;
			default:
				throw new IllegalArgumentException("unknown input line: " + line);
			}
		}
		writeLayers();
	}

	/**
	 * Creates, starts and resumes the Activity with the host's stand-ins in place. Like a device,
	 * the host holds the package's signing certificate (one of its own) and an external storage
	 * with 1 GiB free.
	 */
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("00") };
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
		AudioStandIn.install(app, R.raw.class);
		controller = Robolectric.buildActivity(AJ0015.class).setup();
		frames(1);
	}

	/** Runs frames at a device's 60 a second, letting the UI thread run its posted work. */
	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			GlThreadStandIn.frames(1);
			ShadowLooper.idleMainLooper();
			report();
			Thread.sleep(16);
		}
	}

	/** Presses a key, holds it for the given frames and releases it. */
	public void key(String name, int hold) throws Exception {
		int code = KEYS.containsKey(name) ? KEYS.get(name) : Integer.parseInt(name);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(hold);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(1);
	}

	/** Touches the screen at (x, y) in screen pixels for the given frames. */
	public void touch(int x, int y, int hold) throws Exception {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		long down = SystemClock.uptimeMillis();
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(hold);
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		frames(1);
	}

	/** The Activity goes to the background; its surface is lost with it. */
	public void pause() {
		controller.pause();
		GlThreadStandIn.surfaceLost();
	}

	public void resume() throws Exception {
		controller.resume();
		frames(1);
	}

	/** The Activity is paused, stopped and destroyed, as when the system ends it. */
	public void destroy() {
		controller.pause().stop().destroy();
	}

	/** The process ends: the worker thread stops with it. */
	public void stop() throws InterruptedException {
		EventThread worker = GameState2.module;
		worker.stopLoop();
		worker.join(2000);
	}

	void report() throws Exception {
		if (GameState2.selectedIndex != scene) {
			scene = GameState2.selectedIndex;
			System.out.println("scene " + scene);
		}
		if (GameState2.module != null) {
			Field text = EventThread.class.getDeclaredField("text");
			text.setAccessible(true);
			String shown = ((String) text.get(GameState2.module)).split("~")[0];
			if (!shown.isEmpty() && !shown.equals(message)) {
				System.out.println("message: " + shown);
			}
			message = shown;
		}
	}

	/** Writes each screen layer as target/screens/layerN.png. */
	public static void writeLayers() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < GameState2.layerBitmaps.length; i++) {
			Bitmap layer = GameState2.layerBitmaps[i];
			if (layer != null) {
				try (FileOutputStream out = new FileOutputStream(new File(dir, "layer" + i + ".png"))) {
					layer.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}
}
