package com.selvara.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

/**
 * Sounds of the scan screens: the help clips (raw resources) and the success beep.
 */
public class LoadingHelper {
    private final Context context;
    private MediaPlayer clipPlayer;
    private boolean soundEnabled = true;

    public LoadingHelper(Context context) {
        this.context = context;
    }

    /**
     * Plays a help clip in place of the one playing; nothing while sound is off or for id 0.
     */
    public void playSound(Integer resId) {
        if (!soundEnabled || resId == null || resId <= 0) {
            return;
        }
        stopClip();
        clipPlayer = MediaPlayer.create(context, resId);
        if (clipPlayer != null) {
            clipPlayer.setOnCompletionListener(MediaPlayer::release);
            clipPlayer.start();
        }
    }

    public void enableSound() {
        soundEnabled = true;
    }

    /**
     * Stops the clip playing and keeps further clips off until enableSound.
     */
    public void stopSound() {
        soundEnabled = false;
        stopClip();
    }

    public void playSuccessSound() {
        if (soundEnabled) {
            beep();
        }
    }

    /**
     * The success beep whatever the sound setting (USB camera screen).
     */
    public void notifySuccess() {
        beep();
    }

    public void dismiss() {
        stopClip();
    }

    private void stopClip() {
        if (clipPlayer != null) {
            try {
                clipPlayer.stop();
                clipPlayer.release();
            } catch (IllegalStateException e) {
                // already released when it completed
            }
            clipPlayer = null;
        }
    }

    private void beep() {
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 200);
        MainHandler.getHandler().postDelayed(tone::release, 300);
    }
}
