/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves: a
 * device, so this one plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
