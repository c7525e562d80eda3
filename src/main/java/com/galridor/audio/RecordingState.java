package com.galridor.audio;

import android.content.Context;
import android.media.AudioRecord;

/**
 * Capture state shared between AudioRecorder's static methods and its processing thread;
 * AudioRecorder keeps exactly one.
 */
public final class RecordingState {
    AudioRecord audioRecord = null;
    int bufferSize;
    Thread recordingThread;
    Context context;
    Thread processingThread = null;
    int sampleRate;
    public boolean recording = false;
    public boolean paused = false;
}
