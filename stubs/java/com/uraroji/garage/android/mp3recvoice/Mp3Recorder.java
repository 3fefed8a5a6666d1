/*
 * Plain stand-in, written for this project, for the Mp3Recorder class of the microphone + MP3
 * encoder library (com.uraroji.garage.android.mp3recvoice), which is not available here. The app
 * only calls the static stop() (RecorderActivity222) to make sure no MP3 capture is left running;
 * nothing in the app starts one (audio is recorded by Recorder through MediaRecorder), so there is
 * never a capture to stop and stop() returns at once. It is safe to call any number of times.
 */
package com.uraroji.garage.android.mp3recvoice;

public class Mp3Recorder {

    private Mp3Recorder() {
    }

    /**
     * Stops the MP3 capture if one is running; nothing to do otherwise.
     */
    public static void stop() {
    }
}
