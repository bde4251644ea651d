/*
 * Plays the default ringtone on the ring stream and, after each play that finishes, plays it again
 * one volume step louder until the stream maximum is reached. When the ringtone cannot be loaded
 * or started, it falls back to a bundled audio asset. Callers use ready() to capture the current
 * and maximum ring volume and pick a starting level, then start() to apply that level and play.
 * stop() puts the captured level back and rebuilds any player that was halted mid-play. The
 * completion listeners share mVolumeNow and mVolumeMax with start(), which is how the volume
 * climbs between plays.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class RingUtil implements IConstants {

    /**
     * Player for the system default ringtone, prepared by initMedia() and rebuilt by stop() when
     * it is halted mid-play.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Player for the bundled asset, prepared when the ringtone player cannot be set up, or built
     * on demand when its start throws.
     */
    private MediaPlayer mMediaDefultPlayer;

    int mVolume = 0;//初期運転中の音量

    int mVolumeMax = 0;//音量の最大値

    /**
     * Level applied by start(); after ready() it is at least half of mVolumeMax, and it grows by
     * one after each finished play.
     */
    int mVolumeNow;
    // set by ready(), so that stop() puts back a level that was really captured
    private boolean mVolumeSaved = false;
    private Context mContext;

    public RingUtil(Context context) {
        mContext = context;

        initMedia();
    }

    public void ready() {
        // The maximum has to be read first because getVolume() derives the starting level from it.
        getMAXVolume();

        getVolume();
        mVolumeSaved = true;
    }

    public void start() {

        if (null != mMediaPlayer) {
            setVolume(mVolumeNow);

            try {
                mMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();

                // 着信音が再生できない場合は既定の音源で再生する
                startDeluft();
            }
        }
    }

    private void startDeluft() {
        // The fallback player is built lazily here when initMedia() did not already build it.
        if (null == mMediaDefultPlayer) {
            initDefaultMedia();
        }

        try {
            mMediaDefultPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Restores the level captured by ready(), also when the last play has already finished.
        if (mVolumeSaved) {
            setVolume(mVolume);
            mVolumeSaved = false;
        }

        // Only a player caught mid-play is released and replaced, so the next start() finds a
        // freshly prepared one.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;

            initMedia();
        }

        if (mMediaDefultPlayer != null && mMediaDefultPlayer.isPlaying()) {
            mMediaDefultPlayer.stop();
            mMediaDefultPlayer.release();
            mMediaDefultPlayer = null;

            initDefaultMedia();
        }
    }

    private void getMAXVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        Log.w("LenovoBluetooth", "VolumeMax is " + mVolumeMax);
        CommonUtil.writeLogToFile("VolumeMax is " + mVolumeMax);
    }

    private void getVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        // Example: with a maximum of 7 and a current level of 2, 7 / 2 is 3 in integer division,
        // so playback starts at 3; a current level of 5 is kept as is.
        if (mVolume < (mVolumeMax / 2)) {
            mVolumeNow = mVolumeMax / 2;
        } else {
            mVolumeNow = mVolume;
        }

        // In silent mode the saved level becomes -1, so stop() calls setVolume(-1) and puts the
        // ringer back into silent mode; mVolumeNow was already computed from the real level.
        boolean honorsilentmode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        if (honorsilentmode) {
            Log.w("log", "SILENT "+ mVolume);
            mVolume = -1;
        }

        Log.w("LenovoBluetooth", "volume is " + mVolume);
        CommonUtil.writeLogToFile("volume is " + mVolume);
    }

    public void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // 音量的调整需要注意手机当前的情况静音模式：AudioManager.RINGER_MODE_SILENT
        if (volume >= 0) {
            // Non-negative levels are written straight to the ring stream; the flag drops any
            // sound or vibration queued for the volume change.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, volume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            // A negative level, as saved by getVolume() in silent mode, switches the ringer to
            // silent instead of setting a stream volume.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    private void initMedia() {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mContext, soundUri);
            // 着信音ストリームで再生する
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.w("LenovoBluetooth", "finish play " + mVolumeNow);
                    CommonUtil.writeLogToFile("finish play " + mVolumeNow);

                    // Each finished play raises the level by one and replays; starting at 3 with a
                    // maximum of 7, the ringtone plays at 3, 4, 5, 6 and 7 and then stops.
                    if (mVolumeNow < mVolumeMax) {
                        mVolumeNow++;
                        start();
                    }
                }
            });
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();

            // If any setup step throws, the asset player is prepared so start() has something to
            // fall back to.
            initDefaultMedia();
        }


    }

    private void initDefaultMedia() {
        try {
            AssetFileDescriptor desc = mContext.getAssets().openFd("water.mp3");
            mMediaDefultPlayer = new MediaPlayer();
            mMediaDefultPlayer.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
            desc.close();
            mMediaDefultPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaDefultPlayer.setLooping(false);
            mMediaDefultPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    // Same climb as the ringtone player, but start() goes through the ringtone
                    // player again and only reaches this player if that start throws.
                    if (mVolumeNow < mVolumeMax) {
                        mVolumeNow++;
                        start();
                    }

                }
            });
            mMediaDefultPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True while either of the two players is playing.
     */
    public boolean isPlayting() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying())
                || (mMediaDefultPlayer != null && mMediaDefultPlayer.isPlaying());
    }

}
