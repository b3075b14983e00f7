/*
 * Plays background music through one MediaPlayer slot and sound effects through a pool of 28
 * preloaded players, all held in static state shared across the app. Volume settings are kept as
 * indices into volumeTable and turned into a 0.0 to 1.0 gain only when a player is configured.
 * Each BGM play call releases any loaded track, creates a new player from the raw resource named
 * "z" plus the track number, then sets volume, looping and position before starting. A successful
 * start sets currentBgm, and most play variants also record the track in GameState2.hitFlags.
 * loadSe must run before playSe can make a sound, and releaseSe undoes it; while GameState2.muted
 * is set, both are skipped.
 */
package jp.syvelor.android.els3;

import android.media.MediaPlayer;
import android.os.Build;
import jp.syvelor.android.game.GameState2;
import jp.syvelor.android.game.StageRenderer;

public final class SoundPlayer
{

    /**
     * Only index 0 is used; it is replaced on every loadBgm and released in stopBgm.
     */
    private static MediaPlayer bgmPlayers[] = new MediaPlayer[2];       // BGM player instances
    /**
     * Slot i holds the effect for seIds[i], so this length must match seIds.
     */
    private static MediaPlayer sePlayers[] = new MediaPlayer[28];       // SE player instances (28-slot pool)
    /**
     * Set by loadBgm even when creation fails, so the next play call still runs stopBgm.
     */
    private static boolean bgmLoaded = false;                           // Whether a BGM track is currently loaded
    /**
     * -1 means nothing is playing; it is set only after start() returns, and it gates pause,
     * resume and position queries.
     */
    public  static int currentBgm = -1;                                 // Number of the currently loaded BGM track
    public  static boolean bgmPlaying = false;                          // Whether BGM is loaded and started
    public  static boolean bgmPaused = false;                           // Whether BGM is paused
    /**
     * Each entry must be 0 to 7. Other values throw ArrayIndexOutOfBoundsException at the
     * volumeTable lookup, which sits outside the try blocks.
     */
    private static int volumeLevels[] = new int[2];               // Volume levels: [0]=BGM, [1]=SE (index into volumeTable)
    public  static boolean seLoaded = false;

    /**
     * Percent values divided by 100f to get MediaPlayer gain, e.g. index 4 gives 50 and a gain of
     * 0.5f.
     */
    public static final int[] volumeTable = {
        0, 8, 21, 39, 50, 66, 83, 100
    };

    /**
     * An effect id maps both to its pool slot (its position here) and to the resource name "se"
     * plus StageRenderer.padThree of the id.
     */
    public static byte[] seIds = {
        1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 20, 21, 22, 23,
        24, 25, 26, 27, 28, 29, 30,
        31, 100, 101, 102, 103, 104, 105
    };

    // Track number table
    public static final int[] trackTable = {
        26, 13, 12, 10, 27, 11, 18,
        44, 37, 14, 34, 17, 28, 39,
        35, 19, 16, 21, 40, 38, 41,
        42, 22, 25, 33, 30, 45, 23,
        47, 20, 29, 46, 15, 48, 32,
        31, 43, 54, 24, 53, 51, 50,
        52, 49, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99
    };

    // Display titles for each track
    public static final String[] trackTitles = {
        "\u30d0\u30ca\u30f3\u738b\u56fd",
        "\u61a9\u3044\u306e\u6545\u90f7",
        "\u30e1\u30a4\u30f3\u30c6\u30fc\u30de",
        "Underground",
        "\u610f\u5fd7\u306e\u80ce\u52d5",
        "\u6226\u95d8 Part.I",
        "\u6226\u95d8 Part.II",
        "\u6226\u95d8 Part.III",
        "mimic panic!",
        "\u7737\u5c5e\u795e\u3068\u306e\u6b7b\u95d8",
        "\u6700\u7d42\u6c7a\u6226",
        "\u9ec4\u660f\u306e\u523b",
        "TOWER Part.I",
        "TOWER Part.II",
        "\u30b5\u30de\u30e6\u9b54\u6e58\u6bbf",
        "\u5927\u90fd\u5e02\u306e\u8cd1\u308f\u3044",
        "Villages",
        "synthesis",
        "\u30bb\u30d3\u738b\u57ce",
        "Snowly Cave",
        "Black Marketeer",
        "Ghost Castle",
        "\u30dc\u30eb\u30b4\u6559\u56fd",
        "Prominence",
        "\u7737\u65cf\u795e\u306e\u9ec4\u660f",
        "\u5927\u6d77\u539f\u3092\u5f80\u304f",
        "\u53e4\u4ee3\u907a\u8de1",
        "\u30d4\u30e9\u30df\u30c3\u30c9",
        "\u6642\u7a7a\u3092\u9055\u3048\u3057\u8005",
        "\u795e\u306b\u9075\u3044\u3057\u8005",
        "Wallhal Devildom",
        "Wallhal City",
        "Deep Dungeons",
        "Moliendo Cafe",
        "\u5929\u79e4\u5bae\uff5eCastle\uff5e",
        "\u30a8\u30eb\u30b9\u306e\u5929\u79e4",
        "Extra Dungeons",
        "Curtain Call",
        "Eternal Life",
        "Bonus Track I",
        "Bonus Track II",
        "Bonus Track III",
        "Bonus Track IV",
        "Eternal Life(Vo)",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d",
        "\u6700\u5927\u516b\u6587\u5b57\u4e4b\u66f2\u540d"
    };

    // Preloads all SE audio resources into the MediaPlayer pool
    public static void loadSe()
    {
        // Returning when already loaded keeps repeated calls from creating duplicate players.
        if(GameState2.muted || seLoaded)
            return;

        // Each slot has its own try, so a missing resource leaves only that slot null while the
        // rest still load.
        for(int id = 0; id < sePlayers.length; id++) {
            try {
                int rawIdx = GameState2.resources.getIdentifier("se" + StageRenderer.padThree(seIds[id]),
                        "raw", GameState2.packageName);
                sePlayers[id] = MediaPlayer.create(GameState2.context, rawIdx);
            } catch(Exception ignored) {
            }
        }
        // Set even if some slots failed, so no retry happens until releaseSe clears it.
        seLoaded = true;
    }

    // Start BGM looping playback at the current volume setting
    // Stop any existing BGM, load the specified track, and start looping
    public static void playBgm(int trackId)
    {
        // Read before stopping the old track; e.g. index 7 gives 100, a gain of 1.0f.
        int vol = volumeTable[volumeLevels[0]];
        // Releasing first frees the old player before loadBgm overwrites slot 0.
        if(bgmLoaded)
            stopBgm();

        loadBgm(trackId);

        try {
            bgmPlayers[0].setVolume(vol / 100.0f, vol / 100.0f);
            bgmPlayers[0].setLooping(true);
            bgmPlayers[0].seekTo(0);
            bgmPlayers[0].start();
            currentBgm = trackId;
            bgmPlaying = true;
            bgmPaused = false;
        } catch(Exception e) {
            // If creation returned null, setVolume throws NullPointerException and lands here;
            // bgmLoaded stays true.
            currentBgm = -1;
            bgmPlaying = false;
        }

        // Only a track that actually started is recorded.
        if(currentBgm != -1)
            recordTrack(trackId);
    }

    // Start looping BGM playback from a specific position at zero volume
    public static void playBgmFrom(int trackId, int seekPosition)
    {
        if(bgmLoaded)
            stopBgm();

        loadBgm(trackId);

        try {
            // Stays silent until a later setBgmVolumeScaled or applyBgmVolume call raises the
            // gain.
            bgmPlayers[0].setVolume(0.0f, 0.0f);
            bgmPlayers[0].setLooping(true);
            // Position is in milliseconds, the same unit getBgmPosition returns.
            bgmPlayers[0].seekTo(seekPosition);
            bgmPlayers[0].start();
            currentBgm = trackId;
            bgmPlaying = true;
            bgmPaused = false;
        } catch(Exception e) {
            currentBgm = -1;
            bgmPlaying = false;
        }

        if(currentBgm != -1)
            recordTrack(trackId);
    }

    // Start BGM playback with explicit looping flag
    public static void playBgmLooping(int trackId, boolean loop)
    {
        // Same flow as playBgm except that looping follows the flag and the track is not passed to
        // recordTrack.
        int vol = volumeTable[volumeLevels[0]];
        if(bgmLoaded)
            stopBgm();

        loadBgm(trackId);

        try {
            bgmPlayers[0].setVolume(vol / 100.0f, vol / 100.0f);
            bgmPlayers[0].setLooping(loop);
            bgmPlayers[0].seekTo(0);
            bgmPlayers[0].start();
            currentBgm = trackId;
            bgmPlaying = true;
            bgmPaused = false;
        } catch(Exception e) {
            currentBgm = -1;
            bgmPlaying = false;
        }
    }

    // Release all preloaded SE resources
    public static void releaseSe()
    {
        // Nothing to release when muted or never loaded.
        if(GameState2.muted || !seLoaded)
            return;

        // Cleared before the loop; a slot whose pause or release throws keeps its reference.
        seLoaded = false;
        for(int i = 0; i < sePlayers.length; i++) {
            try {
                sePlayers[i].pause();
                sePlayers[i].release();
                sePlayers[i] = null;
            } catch(Exception ignored) {
            }
        }
    }

    // Play BGM once (non-looping)
    public static void playBgmOnce(int trackId)
    {
        int vol = volumeTable[volumeLevels[0]];
        if(bgmLoaded)
            stopBgm();

        loadBgm(trackId);

        try {
            bgmPlayers[0].setVolume(vol / 100.0f, vol / 100.0f);
            bgmPlayers[0].setLooping(false);
            bgmPlayers[0].seekTo(0);
            bgmPlayers[0].start();
            currentBgm = trackId;
            // bgmPlaying stays false, so pauseBgm, resumeBgm and getBgmPosition treat a one-shot
            // track as not playing.
            bgmPlaying = false;
            bgmPaused = false;
        } catch(Exception e) {
            currentBgm = -1;
            bgmPlaying = false;
        }

        if(currentBgm != -1)
            recordTrack(trackId);
    }

    // Set volume level indices: [0] = BGM volume, [1] = SE volume (index into volumeTable)
    public static void setVolumeLevels(int bgmVol, int seVol)
    {
        // Only stored; a player already running keeps its volume until the next play or
        // applyBgmVolume.
        volumeLevels[0] = bgmVol;
        volumeLevels[1] = seVol;
    }

    // Pause currently playing BGM (preserves playback position)
    public static void pauseBgm()
    {
        // bgmPaused is set before pause(), so it stays true even if pause() throws.
        if(currentBgm != -1 && bgmPlaying) {
            try {
                bgmPaused = true;
                bgmPlayers[0].pause();
            } catch(Exception ignored) {
            }
        }
    }

    // Play a one-shot sound effect at the current SE volume setting
    public static void playSe(int seId)
    {
        if(GameState2.muted)
            return;

        // Index 0 maps to 0, which silences effects entirely.
        int vol = volumeTable[volumeLevels[1]];
        if(vol == 0 || !seLoaded)
            return;

        // Find the slot index for this SE ID
        int slotIndex = -1;
        // Linear search of the id table; e.g. playSe(100) matches slot 22.
        for(int i = 0; i < seIds.length; i++) {
            if(seIds[i] == seId) {
                slotIndex = i;
                break;
            }
        }

        // Ids not in seIds are ignored.
        if(slotIndex == -1)
            return;

        try {
            sePlayers[slotIndex].setVolume(vol / 100.0f, vol / 100.0f);
            sePlayers[slotIndex].setLooping(false);
            // Rewinding restarts an effect that is still sounding instead of layering a second
            // copy.
            sePlayers[slotIndex].seekTo(0);
            sePlayers[slotIndex].start();
        } catch(Exception e) {
        }
    }

    // Resume BGM playback if paused
    public static void resumeBgm()
    {
        // Resumes only after a pauseBgm on a track started by playBgm, playBgmFrom or
        // playBgmLooping.
        if(currentBgm != -1 && bgmPlaying && bgmPaused) {
            bgmPaused = false;
            try {
                bgmPlayers[0].start();
            } catch(Exception ignored) {
            }
        }
    }

    // Apply a new BGM volume level and refresh the player's volume immediately
    public static void applyBgmVolume(int newVolumeIndex)
    {
        // Stored before the try, so the new level applies to later plays even when no player
        // exists.
        volumeLevels[0] = newVolumeIndex;
        int vol = volumeTable[volumeLevels[0]];
        try {
            // Restarting only when it was playing keeps a paused track paused after the change.
            boolean wasPlaying = bgmPlayers[0].isPlaying();
            bgmPlayers[0].pause();
            bgmPlayers[0].setVolume(vol / 100.0f, vol / 100.0f);
            if(wasPlaying)
                bgmPlayers[0].start();
        } catch(Exception ignored) {
        }
    }

    // Returns current playback position in ms
    public static int getBgmPosition()
    {
        // Returns 0 when nothing is playing, including one-shot tracks, whose bgmPlaying is false.
        if(currentBgm == -1 || !bgmPlaying)
            return 0;

        try {
            return bgmPlayers[0].getCurrentPosition();
        } catch(Exception e) {
            return 0;
        }
    }

    // Set BGM volume as a percentage (0-100) of the current volume table value
    public static void setBgmVolumeScaled(int percentage)
    {
        // Integer arithmetic truncates: index 5 gives 66, and 50 percent of that gives 33, a gain
        // of 0.33f.
        int vol = volumeTable[volumeLevels[0]] * percentage / 100;
        try {
            bgmPlayers[0].setVolume(vol / 100.0f, vol / 100.0f);
        } catch(Exception ignored) {
        }
    }

    // Stop BGM playback and release the MediaPlayer resource
    public static void stopBgm()
    {
        try {
            // Below API 19 the player is paused before release; newer versions release directly.
            if(Build.VERSION.SDK_INT < 19)
                bgmPlayers[0].pause();
            bgmPlayers[0].release();
            // Nulled so that later calls on slot 0 throw and are caught until loadBgm creates a
            // new player.
            bgmPlayers[0] = null;
        } catch(Exception ignored) {
        }
        // Reset even if release threw; bgmPlaying is left as is, but currentBgm of -1 already
        // blocks pause, resume and position queries.
        bgmLoaded = false;
        bgmPaused = false;
        currentBgm = -1;
    }

    // Records a track number into the hitFlags array if not already present
    public static void recordTrack(int resourceId)
    {
        // Scans the first 64 entries and stops at the first match or the first 0, which marks a
        // free entry; if none is free the track is not stored.
        for(int i = 0; i < 64; i++) {
            if(GameState2.hitFlags[i] == resourceId)
                return;
            if(GameState2.hitFlags[i] == 0) {
                // Stored as a byte, to match the byte entries compared against above.
                GameState2.hitFlags[i] = (byte)resourceId;
                return;
            }
        }
    }

    // Load a BGM resource into the primary player instance
    private static void loadBgm(int trackId)
    {
        try {
            // The track number is used directly in the name, e.g. track 26 loads raw resource
            // "z26".
            int rawIdx = GameState2.resources.getIdentifier("z" + trackId, "raw", GameState2.packageName);
            bgmPlayers[0] = MediaPlayer.create(GameState2.context, rawIdx);
        } catch(Exception ignored) {
        }
        // Marks the slot for release even when creation failed.
        bgmLoaded = true;
    }
}
