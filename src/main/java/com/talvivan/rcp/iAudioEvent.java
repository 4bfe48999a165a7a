package com.talvivan.rcp;

/**
 * Headset (audio jack) transport events.
 */
public interface iAudioEvent {
	void onAudioInitialized();
	void onPlugged(boolean plugged);
}
