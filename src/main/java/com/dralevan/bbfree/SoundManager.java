/*
 * Plays the game's audio: one looping background track through a MediaPlayer and short effects
 * through a shared SoundPool. Effects are loaded once per raw resource id and cached. Each
 * successful play records its stream id so the bulk pause, resume and stop methods can walk the
 * started streams. Music and effects each check their own option flag in the shared registry
 * before starting. The constructor needs the registry's activity already set, because it asks it
 * for the audio service and preloads the effect set.
 */
package com.dralevan.bbfree;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class SoundManager extends BaseEntity {
    private static final int MAX_STREAMS = 8;
    private static final int MAX_SOUNDS = 64;
    public static final float MUSIC_VOLUME = 0.4f;
    public static final float SFX_VOLUME = 1.0f;

    private MediaPlayer mMediaPlayer = null;
    private final AudioManager mAudioManager;
    /**
     * Maps a raw resource id to its loaded pool sound, filled on first use so each resource is
     * loaded into the pool only once.
     */
    private final HashMap<Integer, Sound> mSounds;
    /**
     * Maps a stream id from play() to its sound; a stopped stream keeps its key with a null value,
     * which the null checks below treat as gone.
     */
    private final HashMap<Integer, Sound> mStreams;
    private final SoundPool mSoundPool;

    public SoundManager() {
        mAudioManager = (AudioManager) BaseEntity.sEntityRegistry.gameSceneActivity.getSystemService(Context.AUDIO_SERVICE);

        mSounds = new HashMap<Integer, Sound>(MAX_SOUNDS);
        mStreams = new HashMap<Integer, Sound>(MAX_STREAMS);
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

        BaseEntity.sEntityRegistry.soundManager = this;
        preloadSounds();
    }

    public void startBackMusic(int backMusicId) {
        // Releases any current player first, so at most one track exists and a disabled music
        // option still silences the old one.
        stopBackMusic();

        if (BaseEntity.sEntityRegistry.options.soundMusicEnable) {
            mMediaPlayer = MediaPlayer.create(BaseEntity.sEntityRegistry.gameSceneActivity, backMusicId);
            mMediaPlayer.start();
            mMediaPlayer.setLooping(true);
            // The player's volume is a 0..1 scalar of the stream's volume.
            mMediaPlayer.setVolume(MUSIC_VOLUME, MUSIC_VOLUME);
        }
    }

    public void stopBackMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void pauseBackMusic() {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    public void resumeBackMusic() {
        if (mMediaPlayer != null)
            mMediaPlayer.start();
    }

    public int startSound(int soundId) {
        return startSound(soundId, SFX_VOLUME, 1, 0, 1.0f);
    }

    /**
     * volume applies to both channels in the range 0..1, loop 0 plays once and -1 repeats forever,
     * and rate 1.0 is normal speed. Returns 0 when effects are off or the pool could not play,
     * otherwise the stream id for the ByStreamId methods.
     */
    public int startSound(int soundId, float volume, int priority, int loop, float rate) {
        int streamID = 0;
        if (BaseEntity.sEntityRegistry.options.soundSFXEnable) {
            Sound snd = getSoundByResourceId(soundId);

            streamID = mSoundPool.play(snd.soundId, volume, volume, priority, loop, rate);
            // play() returns 0 on failure, so only real streams are tracked.
            if (streamID != 0)
                mStreams.put(streamID, snd);
        }
        return streamID;
    }

    public void stopSoundByStreamId(int streamID) {
        Sound snd = mStreams.get(streamID);
        if (snd != null) {
            mSoundPool.stop(streamID);
            // Replacing the value of an existing key is not a structural change to the HashMap, so
            // stopSounds can call this while iterating the entry set.
            mStreams.put(streamID, null);
        }
    }

    public void pauseSoundByStreamId(int streamID) {
        Sound snd = mStreams.get(streamID);
        if (snd != null) {
            mSoundPool.pause(streamID);
        }
    }

    public void resumeSoundByStreamId(int streamID) {
        Sound snd = mStreams.get(streamID);
        if (snd != null) {
            mSoundPool.resume(streamID);
        }
    }

    public void pauseSounds() {
        Set<Entry<Integer, Sound>> sounds = mStreams.entrySet();
        for (Entry<Integer, Sound> kv : sounds) {
            pauseSoundByStreamId(kv.getKey());
        }
    }

    public void resumeSounds() {
        Set<Entry<Integer, Sound>> sounds = mStreams.entrySet();
        for (Entry<Integer, Sound> kv : sounds) {
            resumeSoundByStreamId(kv.getKey());
        }
    }

    public void stopSounds() {
        Set<Entry<Integer, Sound>> sounds = mStreams.entrySet();
        for (Entry<Integer, Sound> kv : sounds) {
            stopSoundByStreamId(kv.getKey());
        }
    }

    /**
     * Effects pause before the music, and resumeAll restarts them in the reverse order.
     */
    public void pauseAll() {
        pauseSounds();
        pauseBackMusic();
    }

    public void resumeAll() {
        resumeBackMusic();
        resumeSounds();
    }

    private Sound getSoundByResourceId(int sndResId) {
        Sound snd = mSounds.get(sndResId);
        if (snd == null) {
            // load() returns the pool's sound id while decoding continues in the background; the
            // constructor's preloading starts that work before the first play.
            snd = new Sound(mSoundPool.load(BaseEntity.sEntityRegistry.gameSceneActivity, sndResId, 1));
            mSounds.put(sndResId, snd);
        }
        return snd;
    }

    private void preloadSounds() {
        getSoundByResourceId(R.raw.sfx_menu);
        getSoundByResourceId(R.raw.sfx_mass_down);
        getSoundByResourceId(R.raw.sfx_mass_up);
        getSoundByResourceId(R.raw.sfx_reflect);
        getSoundByResourceId(R.raw.sfx_mission_start);
        getSoundByResourceId(R.raw.sfx_mission_fail);
        getSoundByResourceId(R.raw.sfx_mission_win);
    }

    private class Sound extends BaseEntity {
        public int soundId;

        public Sound(int id) {
            soundId = id;
        }
    }

}
