/*
 * Copies each battery broadcast's status, level and scale into SystemStatus, then derives
 * Graphics.gaugeValue from the level.
 */
package jp.syvelor.android.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import jp.syvelor.android.els3.Graphics;

final class BatteryReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals("android.intent.action.BATTERY_CHANGED")) {
			SystemStatus.batteryStatus = intent.getIntExtra("status", 0);
			SystemStatus.batteryLevel = intent.getIntExtra("level", 0);
			SystemStatus.batteryScale = intent.getIntExtra("scale", 0);
			// Any status code not listed leaves the previous batteryState.
			switch(SystemStatus.batteryStatus) {
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				SystemStatus.batteryState = 0;
				break;
			case BatteryManager.BATTERY_STATUS_CHARGING:
				SystemStatus.batteryState = 1;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				SystemStatus.batteryState = 2;
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				SystemStatus.batteryState = 3;
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				SystemStatus.batteryState = 4;
				break;
			}
			// The level is treated as a percentage without using scale. From 20 to 97 the gauge is
			// level*32/100 with a floor of 7, so 20 gives 6, raised to 7, and 50 gives 16. At 98
			// or above it is 36, and below 20 it steps through 6, 5, 4 and 3.
			if(SystemStatus.batteryLevel >= 98) {
				Graphics.gaugeValue = 36;
			} else if(SystemStatus.batteryLevel >= 20) {
				Graphics.gaugeValue = SystemStatus.batteryLevel * 32 / 100;
				if(Graphics.gaugeValue < 7) {
					Graphics.gaugeValue = 7;
				}
			} else if(SystemStatus.batteryLevel >= 15) {
				Graphics.gaugeValue = 6;
			} else if(SystemStatus.batteryLevel >= 10) {
				Graphics.gaugeValue = 5;
			} else if(SystemStatus.batteryLevel >= 6) {
				Graphics.gaugeValue = 4;
			} else {
				Graphics.gaugeValue = 3;
			}
			
		}
	}
}
