/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. A sound is a device,
 * so this plays nothing: it only keeps whether it plays and how many loops it was asked for.
 */
package com.nokia.mid.sound;

public class Sound {

    public final byte[] data;

    public boolean playing;

    /** The loops of the last play; 0 repeats until stopped. */
    public int loops;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
