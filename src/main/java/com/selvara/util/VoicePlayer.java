/*
 * Plays one voice file at a time from app storage through a shared static MediaPlayer; playVoice,
 * pause and stopAll are synchronized on the class. init must run first to get the AudioManager, or
 * playback starts without requesting audio focus, and release gives that focus back. playVoice
 * stops and frees any current player before it starts the next one.
 */
package com.selvara.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Plays the downloaded result voices (filesDir/Constants.MUSIC_DIR_PATCH/name), one at a time.
 */
public class VoicePlayer {
    private static final String TAG = "VoicePlayer";
    private static MediaPlayer player;
    private static AudioManager audioManager;

    public static void init(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stops what is playing and plays the named file; onDone runs when it ends or fails.
     */
    public static synchronized void playVoice(Context context, String name, MediaPlayer.OnCompletionListener onDone) {
        stopAll();
        File file = new File(context.getFilesDir(), Constants.MUSIC_DIR_PATCH + "/" + name);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnCompletionListener(onDone);
            mediaPlayer.prepare();
            if (audioManager != null) {
                // Transient focus asks other apps to pause for a while rather than stop for good.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            mediaPlayer.start();
            // Stored only after start succeeds, so a file that fails leaves player null for
            // stopAll.
            player = mediaPlayer;
        } catch (IOException | IllegalStateException e) {
            RLog.e(TAG, "playVoice " + name + ": " + e.getMessage());
            mediaPlayer.release();
            if (onDone != null) {
                // onDone still runs on failure and receives the already released player, so
                // callers can move on.
                onDone.onCompletion(mediaPlayer);
            }
        }
    }

    public static synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Releases the audio focus taken for playback.
     */
    public static void release(Context context) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    public static synchronized void stopAll() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
