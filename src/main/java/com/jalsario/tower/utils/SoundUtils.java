/*
 * Plays short effects through one shared SoundPool and background music through one MediaPlayer,
 * each gated by an on/off switch stored in Prefs. initSounds loads every GameSounds entry and
 * keeps its pool id in soundIds; each play method reloads with the application context when a
 * lookup misses. The looping run sound's stream id lives in tRexRunId, where 0 means no loop, and
 * playRunTrex, stopRunTrex and playJumpTrex read and reset it so only one loop runs. Music
 * alternates between two tracks: each completion releases the player and creates the next one with
 * the counter raised by one.
 */
package com.jalsario.tower.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.jalsario.tower.App;
import com.jalsario.tower.R;

import java.util.EnumMap;

public class SoundUtils {

    /**
     * The pool mixes at most two streams at once.
     */
    private static final int MAX_STREAMS = 2;
    private static final float VOLUME = 0.6f;
    /**
     * SoundPool.play returns 0 on failure, so a failed start leaves this at 0 as well.
     */
    private static int tRexRunId;

    private static EnumMap<GameSounds, Integer> soundIds = new EnumMap<>(GameSounds.class);

    private static SoundPool soundPool;

    private static MediaPlayer mediaPlayer;

    /**
     * Each call builds a new pool and overwrites every id in soundIds. Loading is asynchronous, so
     * a play right after this may be silent.
     */
    public static void initSounds(Context context) {
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        for (GameSounds gameSound : GameSounds.values()) {
            soundIds.put(gameSound, soundPool.load(context, gameSound.resId, 1));
        }
    }

    public static boolean isMusicEnabled() {
        return Prefs.isMusicEnabled();
    }

    /**
     * The setting is saved first, because playBackgroundMusic reads it back and would return
     * without playing otherwise.
     */
    public static void setMusicEnabled(boolean enabled) {
        Prefs.setMusicEnabled(enabled);
        if (enabled) {
            playBackgroundMusic(0);
        } else {
            stopBackgroundMusic();
        }
    }

    public static boolean isSoundEnabled() {
        return Prefs.isSoundEnabled();
    }

    public static void setSoundEnabled(boolean isEnabled) {
        Prefs.setSoundEnabled(isEnabled);
    }

    public static void playSound(GameSounds sound) {
        if (!isSoundEnabled()) {
            return;
        }
        Integer soundId = soundIds.get(sound);
        // A missing id means initSounds has not run, so it runs with the application context and
        // the lookup is retried.
        if (soundId == null) {
            initSounds(App.get());
            soundId = soundIds.get(sound);
        }
        if (soundId != null) {
            // Both channels play at 0.6 volume, with priority 1, no loop (0) and normal rate 1.0.
            soundPool.play(soundId, VOLUME, VOLUME, 1, 0, 1f);
        }
    }

    public static void playRunTrex() {
        // The zero check keeps a second run loop from starting while one is already playing.
        if (isSoundEnabled() && tRexRunId == 0) {
            Integer runTrexSoundId = soundIds.get(GameSounds.T_REX_RUN);
            if (runTrexSoundId == null) {
                initSounds(App.get());
                runTrexSoundId = soundIds.get(GameSounds.T_REX_RUN);
            }
            if (runTrexSoundId != null) {
                // loops until stopped
                SoundUtils.tRexRunId = soundPool.play(runTrexSoundId, VOLUME, VOLUME, 1, -1, 1f);
            }
        }
    }

    public static void stopRunTrex() {
        // A loop started before the sound was turned off is stopped all the same.
        if (tRexRunId != 0) {
            soundPool.stop(tRexRunId);
            tRexRunId = 0;
        }
    }

    public static void playJumpTrex() {
        if (!isSoundEnabled()) {
            return;
        }
        Integer jumpTrexSoundId = soundIds.get(GameSounds.T_REX_JUMP);
        if (jumpTrexSoundId == null) {
            initSounds(App.get());
            jumpTrexSoundId = soundIds.get(GameSounds.T_REX_JUMP);
        }
        // The run loop is stopped before the jump plays, so the two never overlap, and the run
        // sound needs another playRunTrex call afterwards.
        if (tRexRunId != 0) {
            soundPool.stop(tRexRunId);
            tRexRunId = 0;
        }
        if (jumpTrexSoundId != null) {
            soundPool.play(jumpTrexSoundId, VOLUME, VOLUME, 1, 0, 1f);
        }
    }

    /**
     * counter picks the track: even plays tower_background and odd plays tower_background_2, so 0,
     * 1, 2 plays first, second, first. When a player already exists, the call does nothing, so
     * tracks never layer.
     */
    public static void playBackgroundMusic(int counter) {
        if (!isMusicEnabled()) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(App.get(), counter % 2 == 0 ? R.raw.tower_background : R.raw.tower_background_2);
            // MediaPlayer.create returns null when it fails, and the music then stays off until
            // the next call.
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing first sets mediaPlayer to null; without that, the null check would
                    // skip creating the next track.
                    stopBackgroundMusic();
                    playBackgroundMusic(counter + 1);
                }
            });
            mediaPlayer.start();
        }
    }

    public static void stopBackgroundMusic() {
        if (mediaPlayer == null) {
            return;
        }
        // stop is called only while playing, but the player is always released and dropped.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public enum GameSounds {
        NEW_TOP_SCORE(R.raw.windialog),
        GAME_OVER(R.raw.gameover),
        T_REX_JUMP(R.raw.trex_jump),
        T_REX_RUN(R.raw.trex_run),
        MAKE_7_ROTATE(R.raw.make7_rotate),
        MAKE_7_PUT(R.raw.make7_put),
        MAKE_7_MERGE_1(R.raw.merge_1),
        MAKE_7_MERGE_2(R.raw.merge_2),
        DROPDOM_CRUSH(R.raw.dropdom_crush),
        DROPDOM_CRUSH_BONUS(R.raw.dropdom_crush_bonus),
        DROPDOM_RAINBOW(R.raw.dropdom_rainbow_element),
        NUMBERS_DROP(R.raw.numbers_drop),
        RINGS_PUT(R.raw.rings_put),
        RINGS_MATCH(R.raw.rings_match),
        JEWELS_POP(R.raw.jewels_pop),
        JEWELS_DONE_STROKE(R.raw.jewels_donestroke),
        JEWELS_DONE_TASK(R.raw.jewels_donetask),
        JEWELS_DONE_ICE(R.raw.jewels_ice_smash),
        JEWELS_BONUS_ELEMENT(R.raw.jewels_bonuselement),
        HUMMER(R.raw.woodknock),
        LIGHTNING(R.raw.lightning),
        TREX_ROCK_CRUSH(R.raw.trex_rock_crush);

        /**
         * Raw resource id that initSounds hands to SoundPool.load.
         */
        int resId;

        GameSounds(int resId) {
            this.resId = resId;
        }
    }
}
