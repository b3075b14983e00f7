/*
 * Hosts the game as an Android activity. onCreate fills GameState2's static fields (the activity,
 * resources, a missing-permission bitmask, a 0–2 install count, a device id and the worker),
 * attaches a GameView with a GameRenderer, and starts the EventThread last. Key callbacks fold
 * hardware keys into button bits of GameState2.touchY, a mask of held buttons, and record newly
 * pressed codes in pendingEvent. onPause and onResume pause and resume the worker and sound
 * together, and onDestroy tears down in order and ends the process.
 */
package jp.syvelor.android.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.SoundPlayer;

public class AJ0015 extends Activity {
	
	private GameRenderer renderer;
	/**
	 * Also published as GameState2.module, started at the end of onCreate, paused and resumed with
	 * the activity, and stopped in onDestroy.
	 */
	private EventThread worker;
	
	String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwlzlrCM12h8/K6ro4TPrKnBX/ipM2yBQeNwToLmd+fMI89PTv+lU+BZdZyKyrgHeAQ/u7W9vEKSEjeLrSV+eKTP6RHmeiRaTDoK55n0JiUVrYiznO6XyW7cuhMvXyEPGWVr+Z3rhVjikKOehzHIuzCfcff1n1EeGfxQZjSpcbzPjEu8pR0uY9hiNibtlBnXvydUsq+wXNiKdTeLgNwI/wRXsx9I9MKYxDvN0TFGhXeUu3tRley1htbzV6vp9T5rxY5OUYEBlryVIe2ZDtt/pnIaYd+bJ66dQaiK9gRfrhfr2o18nT273VWeBi2dGze0z/f3NduFjQN/ssrYa0G8z4QIDAQAB";
	
	// placeholder salt; replace with the app's own values
	private static final byte[] licenseSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Sees key-downs before onKeyDown. A Back down is consumed here, so onKeyDown never gets a
	 * real Back: it records a pending Back, sets paused and sets held bit 32. The Back key-up is
	 * not intercepted, so onKeyUp still clears bit 32. Power and camera downs are swallowed, and
	 * everything else goes to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int code = event.getAction();
		int keyCode;
		
		if(code==KeyEvent.ACTION_DOWN) {
			keyCode = event.getKeyCode();
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				GameState2.pendingEvent = KeyEvent.KEYCODE_BACK;
				GameState2.paused = true;
				GameState2.touchY |= 32;
				return true;
			case KeyEvent.KEYCODE_POWER: // ignored key
			case KeyEvent.KEYCODE_CAMERA:
				return true;
			}
		}
		
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// Paired with unregisterReceiver in onDestroy.
			registerReceiver(SystemStatus.batteryReceiver, ifilter);
			
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Must come before setContentView further down, because Android throws if a window
			// feature is requested after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		{
			// SystemStatus.refresh, AnimationFrame.loadFrame and NameEditDialog read these
			// statics, so they are set before anything else is built.
			GameState2.activity = this;
			GameState2.context = this;
			GameState2.resources = getResources();
			GameState2.packageName = getPackageName();
			
			worker = new EventThread();
			GameState2.module = worker;
			
			GameState2.sfxName = android.os.Build.MANUFACTURER;
			GameState2.resPrefix = android.os.Build.MODEL;
		}
		{
			// panelCount becomes a bitmask of missing permissions: 1 for INTERNET, 2 for
			// WRITE_EXTERNAL_STORAGE and 4 for ACCESS_NETWORK_STATE. Lacking the first and last
			// gives 5, and 0 means all three are granted.
			GameState2.panelCount = 0;
			PackageManager pm = getApplicationContext().getPackageManager();
			if(pm.checkPermission("android.permission.INTERNET", GameState2.packageName)!=PackageManager.PERMISSION_GRANTED) {
				GameState2.panelCount |= 1;
			}
			if(pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", GameState2.packageName)!=PackageManager.PERMISSION_GRANTED) {
				GameState2.panelCount |= 2;
			}
			if(pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", GameState2.packageName)!=PackageManager.PERMISSION_GRANTED) {
				GameState2.panelCount |= 4;
			}
			
			try {
				PackageInfo pi;
				// Compares the char form of each signing certificate with a fixed string, and
				// isLegalPackage ends true if any one matches.
				pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				boolean isLegalPackage = false;
				for(int i=0;i<pi.signatures.length;i++) {
					String rawText = pi.signatures[i].toCharsString();
					if("3082020930820172a00302010202044bcde9c0300d06092a864886f70d01010505003049310b3009060355040613023831310e300c06035504081305546f6b796f311230100603550407130948616368696f756a69311630140603550403130d415a4f4f5a41204d6f62696c65301e170d3130303432303137353230305a170d3430303431323137353230305a3049310b3009060355040613023831310e300c06035504081305546f6b796f311230100603550407130948616368696f756a69311630140603550403130d415a4f4f5a41204d6f62696c6530819f300d06092a864886f70d010101050003818d0030818902818100ca0dbbbacc6c70e5f9d49943d44007bd7370a23991a9779d6d281b59a40a9f435b56eb37883506ae628c4a6d858c832699b721bb268339f1126ac874a05bf72bd1aa86ebd4b84b532260c4d75428d56a267220fd1855aa3ced751b90d392651ec1d8be3ec70306252181a60e14f12ac9b75faa2b94e5e947ff3e5d99785efe130203010001300d06092a864886f70d010105050003818100ab63ba2814aec4b7d34ad5f6eefb6c3c6a5d63f26964a72503f3eaf6fc498164b4144f7a13500244c3e8cd97618bdc4c0b3948c011090174f1bf4f0683adbfb52db56f307e38cbd93e931bbd315fd4c5665a7fa2a5c8430fb8999c6208e042c8ef001089645dc5362d4e64f68ddd83cf0c17adcaf270f9af7eb55d5976d0daa6".equals(rawText)) {
						isLegalPackage = true;
					}
				}
				// the signature check is disabled: flag 16 is never set
				if(false && !isLegalPackage) {
					GameState2.panelCount |= 16;
				}
			} catch(PackageManager.NameNotFoundException nnfEx) {
				// If the lookup fails, the trace is printed and panelCount keeps only its
				// permission bits.
				nnfEx.printStackTrace();
			}
			
		}
		{
			// pendingTime counts two independent checks, so it ends between 0 and 2. It gains 1 if
			// the named package is installed, because getApplicationInfo throws otherwise, and 1
			// if the info file exists on external storage. Package absent but file present gives
			// 1.
			GameState2.pendingTime = 0;
			try {
				getApplicationContext().getPackageManager().getApplicationInfo("jp.syvelor.android.els2", 0);
				GameState2.pendingTime ++;
			} catch(PackageManager.NameNotFoundException nnfEx) {
				GameState2.pendingTime = 0;
			}
			String filePath = Environment.getExternalStorageDirectory()+"/SYVELOR/ELS2.info";
			File f = new File(filePath);
			if(f.exists()) {
				GameState2.pendingTime ++;
			}
		}
		{
			GameState2.resetGame();
			
			renderer = new GameRenderer();
			
			GameView view = new GameView(this);
			view.setRenderer(renderer);
			
			setContentView(view);
		}
		{
			GameState2.stateHolder = new StatusListener();
			
			// Once stored, the id is the same on every launch. It goes with licenseSalt and the
			// package name into the object chain built here, and onDestroy later calls a() on that
			// chain.
			String deviceId = DeviceUuid.getUuid(this);
			GameState2.gameView = new a.a.a.a.a.i(this, new a.a.a.a.a.t(this, new a.a.a.a.a.a_2(licenseSalt, this.getPackageName(), deviceId)), publicKey);
		}
		{
			// Started only after every GameState2 field above is assigned and the view is set.
			worker.start();
		}
	}
	/**
	 * Teardown order: sound is stopped and released, the worker is paused and its loop stopped,
	 * the battery receiver is unregistered, and then gameView.a() and updateWindows run.
	 * System.exit ends the process, so the static state in GameState2 and SystemStatus starts
	 * fresh on the next launch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		
		System.gc();
		SoundPlayer.stopBgm();
		SoundPlayer.releaseSe();
		
		worker.pauseUpdates();
		worker.stopLoop();
		
		unregisterReceiver(SystemStatus.batteryReceiver);
		
		GameState2.gameView.a();
		GameState2.updateWindows();
		
		worker = null;
		
		System.gc();
		System.exit(0);
	}
	/**
	 * Folds alternate keys onto the game's buttons, then picks that button's bit: right Alt, right
	 * Shift and Delete act as Back, D as R1, X as S, Space and Enter as D-pad centre, and Y as A.
	 * Every key-down sets paused, even when it maps to no bit.
	 */
	@Override
	public boolean onKeyDown(int pressedKeyCode, KeyEvent event) {
		int keyCode = pressedKeyCode;
		switch(keyCode) {
		case KeyEvent.KEYCODE_ALT_RIGHT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_DEL:
			keyCode = KeyEvent.KEYCODE_BACK;
			break;
		case KeyEvent.KEYCODE_D:
			keyCode = KeyEvent.KEYCODE_BUTTON_R1;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			keyCode = KeyEvent.KEYCODE_S;
			break;
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_ENTER:
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			keyCode = KeyEvent.KEYCODE_A;
			break;
		}
		
		// Example: D becomes R1 with mask 2048. If bit 2048 was clear, pendingEvent becomes R1,
		// while a repeat during the hold finds the bit set and leaves pendingEvent alone. An
		// unmapped key keeps mask 0, so the test always passes and pendingEvent takes its raw code
		// on every press.
		int bitMask = 0;
		GameState2.paused = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BUTTON_R1:
			bitMask = 2048;
			break;
		case KeyEvent.KEYCODE_S:
			bitMask = 128;
			break;
		case KeyEvent.KEYCODE_A:
			bitMask = 64;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			bitMask = 1024;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			bitMask = 4;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			bitMask = 8;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			bitMask = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			bitMask = 2;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			bitMask = 16;
			break;
		case KeyEvent.KEYCODE_MENU:
			bitMask = 4096;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			bitMask = 512;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			bitMask = 256;
			break;
		case KeyEvent.KEYCODE_BACK:
			bitMask = 32;
			break;
		}
		// ignore the key events if caused by key repeat
		if( (GameState2.touchY & bitMask)==0 ) {
			GameState2.pendingEvent = keyCode; // remember the button code
		}
		GameState2.touchY |= bitMask;
		
		// The original code, not the remapped one, is passed on.
		return super.onKeyDown(pressedKeyCode, event);
	}

	/**
	 * Uses the same folding as onKeyDown, with Back included, and clears the released button's
	 * bit. paused is lifted only once touchY reaches 0, and releasing an unmapped key clears
	 * nothing. Unlike onKeyDown, super here receives the folded code.
	 */
	@Override
	public boolean onKeyUp(int releasedKeyCode, KeyEvent event) {
		int keyCode = releasedKeyCode;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ALT_RIGHT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_DEL:
			keyCode = KeyEvent.KEYCODE_BACK;
			break;
		case KeyEvent.KEYCODE_D:
			keyCode = KeyEvent.KEYCODE_BUTTON_R1;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			keyCode = KeyEvent.KEYCODE_S;
			break;
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_ENTER:
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			keyCode = KeyEvent.KEYCODE_A;
			break;
		}
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_BUTTON_R1:
			GameState2.touchY &= (~2048);
			break;
		case KeyEvent.KEYCODE_S:
			GameState2.touchY &= (~128);
			break;
		case KeyEvent.KEYCODE_A:
			GameState2.touchY &= (~64);
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			GameState2.touchY &= (~1024);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			GameState2.touchY &= (~4);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			GameState2.touchY &= (~8);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			GameState2.touchY &= (~1);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			GameState2.touchY &= (~2);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			GameState2.touchY &= (~16);
			break;
		case KeyEvent.KEYCODE_MENU:
			GameState2.touchY &= (~4096);
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			GameState2.touchY &= (~512);
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			GameState2.touchY &= (~256);
			break;
		case KeyEvent.KEYCODE_BACK:
			GameState2.touchY &= (~32);
			break;
		}
		
		if(GameState2.touchY==0) {
			GameState2.paused = false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Each step here has a counterpart in onResume: sound effects released here are loaded again
	 * there, and the BGM and worker are resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		Graphics.reloadAll();
		
		worker.pauseUpdates();
		SoundPlayer.pauseBgm();
		SoundPlayer.releaseSe();
		
		System.gc();
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	/**
	 * redraw and finished are set only after the worker and sound are running again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		worker.resumeUpdates();
		SoundPlayer.resumeBgm();
		SoundPlayer.loadSe();
		
		GameState2.redraw = true;
		GameState2.finished = true;
	}
	@Override
	public void onStop() {
		super.onStop();
	}
}
