/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves. The speaker is a device:
 * this keeps the tone data and whether the sound is playing, with no audio out.
 */
package com.nokia.mid.sound;

public class Sound {
    byte[] data;
    int type;
    public boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Loop is ignored and playing stays true until stop(), where a real Sound plays the tone and
     * ends.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
