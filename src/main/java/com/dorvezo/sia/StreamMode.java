package com.dorvezo.sia;

/** How podcast episodes play; read with {@link PodcastPreferences#getStreamMode}. */
public enum StreamMode {
	/** Episodes play from their URL while they load. */
	STREAM
}
