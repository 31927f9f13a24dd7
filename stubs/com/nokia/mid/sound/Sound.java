// Plain stand-in for the phone's Nokia UI API, which no registry serves: a tone clip that makes
// no sound here. Stopping it reports SOUND_STOPPED to its listener. Only what GameMidlet uses.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Plays nothing, unlike the phone's Sound.
     */
    public void play(int loop) {
    }

    public void stop() {
        if (listener != null) {
            listener.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
