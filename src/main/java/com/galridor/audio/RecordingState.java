/*
 * Mutable state shared by AudioRecorder's static methods and its capture thread. recording is
 * volatile because that thread polls it.
 */
package com.galridor.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;

public final class RecordingState {
    AudioRecord audioRecord = null;
    AudioEffect noiseSuppressor;
    AudioEffect echoCanceler;
    int bufferSize;
    Thread recordingThread;
    Context context;
    Thread processingThread = null;
    int sampleRate;
    public volatile boolean recording = false;
    public boolean paused = false;
}
