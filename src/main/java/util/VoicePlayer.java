package util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * 语音提示: plays the voice hint clips res/raw/voice_hint_N (N 2 to 13 Chinese, 22 to 33 English).
 */
public class VoicePlayer {
    public final SoundPool soundPool;
    public final SparseIntArray sounds = new SparseIntArray();
    public float volume = 1f;

    public VoicePlayer(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
        for (int hint = 2; hint <= 33; hint = hint == 13 ? 22 : hint + 1) {
            sounds.put(hint, soundPool.load(context, ResourceUtil.getResId(context, "raw", "voice_hint_" + hint), 1));
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Plays the hint over any hint still playing; an unknown hint plays nothing. */
    public void playHint(int hint) {
        int sound = sounds.get(hint);
        if (sound != 0) {
            soundPool.autoPause();
            soundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }

    public void release() {
        soundPool.release();
    }
}
