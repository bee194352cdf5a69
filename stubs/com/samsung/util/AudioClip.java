/*
 * Stand-in for the Samsung phone's sound device (com.samsung.util.AudioClip), so the game runs
 * on MicroEmulator. It keeps the clip's bytes and whether it is playing; it makes no sound.
 */
package com.samsung.util;

public class AudioClip {

    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
