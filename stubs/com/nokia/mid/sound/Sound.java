/*
 * Stand-in for the phone's speaker (Nokia UI API, which no package registry serves): it takes the
 * sound data and settings the game hands it and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void release() {
    }
}
