/*
 * Plays a raw sound resource in one of two ways. playSoundByMedia builds a MediaPlayer per call
 * and frees it when playback completes or loading fails. playSound builds a one-stream SoundPool
 * and releases the pool from the previous call, held in lastSoundPool. It then loads the resource
 * and plays it once loading finishes, so a new call cuts off a sound still playing from the last
 * one.
 */
package com.pelsavel.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;

public class SoundUtils {

    /**
     * The pool of the last playSound call, released by the next one.
     */
    private static SoundPool lastSoundPool;

    private static final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Each call makes its own player, so it is released once it has played.
            mediaPlayer.release();
        }
    };

    public static void playSoundByMedia(Context context, int resId) {
        try {
            // A new player is made on every call; beepListener releases it.
            MediaPlayer player = new MediaPlayer();

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(beepListener);

            try {
                final AssetFileDescriptor file = context.getResources().openRawResourceFd(resId);
                player.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(),
                        file.getLength());
                // The descriptor is closed right after setDataSource hands it to the player.
                file.close();
                player.setVolume(0.5f, 0.5f);
                player.prepare();
                player.start();
            } catch (IOException e) {
                // No playback started, so the completion listener will not release this player.
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playSound(Context context, int resId) {
        SoundPool soundPool;

        // API 21 and later configure the pool through builders with the music stream; older levels
        // use the constructor with the system stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);

            AudioAttributes.Builder attributes = new AudioAttributes.Builder();
            attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);

            builder.setAudioAttributes(attributes.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        }

        if (lastSoundPool != null) {
            lastSoundPool.release();
        }
        lastSoundPool = soundPool;
        soundPool.load(context, resId, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays sample ID 1 at full left and right volume, priority 0, no loop, normal
                // rate.
                soundPool.play(1, 1, 1, 0, 0, 1);
            }
        });
    }
}
