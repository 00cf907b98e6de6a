/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. It
 * keeps the calls GameCanvas makes and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}
}
