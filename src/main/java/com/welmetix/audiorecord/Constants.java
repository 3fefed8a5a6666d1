/*
 * Builds the audio-record directory path under external storage and defines the PCM, AAC and M4A
 * file suffixes.
 */
package com.welmetix.audiorecord;

import android.os.Environment;

public class Constants {

	public static String fish_saying_root = "/com.jallato.iemaker2";
	/**
	 * Set once, when the class loads, from the external storage directory at that time.
	 */
	public static String AUDIO_DIRECTORY = Environment
			.getExternalStorageDirectory() + fish_saying_root + "/audio_record";
	public final static String PCM_SUFFIX = ".pcm";
	public final static String AAC_SUFFIX = ".aac";
	public final static String M4A_SUFFIX = ".m4a";
	
	
}
