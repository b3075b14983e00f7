/*
 * Stores GameState2.settings (128 ints) and GameState2.phase in the app's default
 * SharedPreferences, tagged with format number 2. Every method needs GameState2.activity to be
 * set. save writes everything, saveLastSlot writes only the phase, and each commits synchronously.
 */
package jp.syvelor.android.game;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs {
    private static SharedPreferences prefs;

    public static void load() {
        prefs = PreferenceManager.getDefaultSharedPreferences(
                GameState2.activity.getApplicationContext());
        // A first run or a different version writes the current settings as defaults and returns,
        // so GameState2.phase is not read.
        if (prefs.getInt("sprefver", 0) != 2) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("sprefver", 2);
            editor.putInt("lastslot", 0);
            for (int i = 0; i < 128; i++) {
                // Keys come from StageRenderer.padThree, so load and save must keep using it to
                // find the same entries.
                editor.putInt(StageRenderer.padThree(i), GameState2.settings[i]);
            }
            editor.commit();
            return;
        }
        GameState2.phase = prefs.getInt("lastslot", 0);
        for (int i = 0; i < 128; i++) {
            // A missing key keeps the value already in settings.
            GameState2.settings[i] = prefs.getInt(StageRenderer.padThree(i), GameState2.settings[i]);
        }
    }

    public static void save() {
        prefs = PreferenceManager.getDefaultSharedPreferences(
                GameState2.activity.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sprefver", 2);
        editor.putInt("lastslot", GameState2.phase);
        for (int i = 0; i < 128; i++) {
            editor.putInt(StageRenderer.padThree(i), GameState2.settings[i]);
        }
        editor.commit();
    }

    /**
     * Cheaper than save when only the slot changed; every other key keeps its stored value.
     */
    public static void saveLastSlot() {
        prefs = PreferenceManager.getDefaultSharedPreferences(
                GameState2.activity.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastslot", GameState2.phase);
        editor.commit();
    }
}
