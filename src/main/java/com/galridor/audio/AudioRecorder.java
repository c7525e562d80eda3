/*
 * Captures 16-bit PCM from the microphone on a background thread and sends each buffer to an
 * encoder queue and to a level-graph broadcast. Every method shares the single RecordingState held
 * in instance, which initInstance creates lazily. startRecording configures and starts
 * AudioRecord, attaches the optional noise and echo effects, then starts the capture loop. While
 * paused is true the loop keeps running but skips queueing and graph updates. stopRecording ends
 * the loop and releases the record. When the audio format setting is 4, the status queries ask
 * RecorderController instead of this state.
 */
package com.galridor.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.galridor.audiorecorder.R;
import com.galridor.recorder.Amplifier;
import com.galridor.recorder.M4aEncoder;
import com.galridor.recorder.RecorderController;
import com.galridor.recorder.WavWriter;
import com.galridor.util.Logger;
import com.galridor.util.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioRecorder {
    /**
     * State shared by every static method here. It stays null until initInstance runs and is kept
     * after a stop, so one object is reused across sessions.
     */
    public static RecordingState instance;

    public static void initInstance() {
        if (instance == null) {
            instance = new RecordingState();
        }
    }

    /**
     * With audio format 4 the answer comes from RecorderController. Any other format reads the
     * recording flag that startRecording sets and stopRecording clears.
     */
    public static boolean isRecording(Context context) {
        if (Settings.getAudioFormat(context) == 4) {
            return RecorderController.isRecording();
        }
        initInstance();
        return instance.recording;
    }

    /**
     * Splits like isRecording: format 4 asks RecorderController, otherwise it reads the paused
     * flag, which stopRecording resets to false.
     */
    public static boolean isPaused(Context context) {
        if (Settings.getAudioFormat(context) == 4) {
            return RecorderController.isPaused();
        }
        initInstance();
        return instance.paused;
    }

    public static void startRecording(final Context context, final int sampleRateInHz, final int channels) {
        initInstance();
        // The audio source preference is parsed but its value is not used
        Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.audio_source_key), context.getString(R.string.audio_source_default_mic)));
        boolean echoEnabled = Settings.isEchoCancelEnabled(context);
        final boolean suppressNoise = Settings.isNoiseCancelEnabled(context);
        int format = Settings.getAudioFormat(context);
        instance.context = context;
        instance.sampleRate = sampleRateInHz;
        final RecordingState recordingState = instance;
        if (format == 5) {
            // Format 5 sizes the read buffer for the requested channel mask. Every other format
            // sizes it as if mono, whatever channels holds.
            recordingState.bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channels, AudioFormat.ENCODING_PCM_16BIT);
        } else {
            recordingState.bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
        // The record's internal buffer is twice bufferSize, while each loop pass reads bufferSize
        // bytes, so the record can hold two reads' worth of data between passes.
        recordingState.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channels, AudioFormat.ENCODING_PCM_16BIT, recordingState.bufferSize * 2);
        Logger.debug("Record Sample Rate", String.valueOf(sampleRateInHz));
        Logger.debug("Record Min buffer", recordingState.bufferSize + "");
        recordingState.audioRecord.startRecording();
        // The flag must be true before the thread below starts, or its loop would exit at once.
        recordingState.recording = true;
        // Effects attach to the record's session id. create returns null where the device lacks
        // the effect, so enabling is guarded, but the Crashlytics key is set either way.
        if (suppressNoise) {
            recordingState.noiseSuppressor = NoiseSuppressor.create(recordingState.audioRecord.getAudioSessionId());
            if (recordingState.noiseSuppressor != null) recordingState.noiseSuppressor.setEnabled(true);
            Crashlytics.setString("NoiseSuppressor", "true");
        }
        if (echoEnabled) {
            recordingState.echoCanceler = AcousticEchoCanceler.create(recordingState.audioRecord.getAudioSessionId());
            if (recordingState.echoCanceler != null) recordingState.echoCanceler.setEnabled(true);
            Crashlytics.setString("echoCancel", "true");
        }
        instance.processingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] shortData;
                long sumOfSquares;
                Intent intent;
                Amplifier amplifier = new Amplifier();
                Logger.debug("gettingAudioData", AutomaticGainControl.isAvailable() + "");
                while (recordingState.recording) {
                    byte[] byteData = new byte[recordingState.bufferSize];
                    recordingState.audioRecord.read(byteData, 0, recordingState.bufferSize);
                    shortData = new short[(byteData.length / 2)];
                    // Bytes are decoded as little-endian 16-bit samples, so a 3,840-byte buffer
                    // yields 1,920 shorts. These samples feed only the level computation below.
                    ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortData);
                    // While paused the loop still reads, so the record keeps being drained, but
                    // the data is dropped: nothing is queued and no level is sent.
                    if (!recordingState.paused) {
                        // Gain is fetched from Settings for every buffer, so a change applies from
                        // the next read. The amplified result, not the raw bytes, is what gets
                        // queued.
                        byte[] dataToWrite = amplifier.amplify(byteData, Settings.getGain(recordingState.context));
                        Logger.verbose("adddata", "");
                        // Encoder type 1 queues to the M4A encoder and type 5 to the WAV writer,
                        // each add made while holding that object's monitor. Any other type drops
                        // the buffer.
                        int encoderType = RecorderController.encoderType;
                        if (encoderType == 1) {
                            M4aEncoder m4aEncoder = RecorderController.m4aEncoder;
                            synchronized (m4aEncoder) {
                                m4aEncoder.pendingBuffers.add(dataToWrite);
                            }
                            Logger.verbose("Loop adddata", "size: " + dataToWrite.length);
                        } else if (encoderType == 5) {
                            WavWriter wavWriter = RecorderController.wavWriter;
                            synchronized (wavWriter) {
                                wavWriter.pendingBuffers.add(dataToWrite);
                            }
                        }
                        // RMS amplitude of the buffer, capped for the level graph
                        int shortsReadCount = shortData.length;
                        sumOfSquares = 0;
                        for (short s : shortData) {
                            sumOfSquares += s * s;
                        }
                        // Example: samples 100, -100, 300, -300 give 200,000 / 4 = 50,000, whose
                        // root is 223. Each square fits an int even for -32768, and the sum is
                        // kept as a long.
                        int amplValue = (int) Math.sqrt(Math.abs(sumOfSquares / shortsReadCount));
                        if (amplValue > 1090) {
                            amplValue = 1090;
                        }
                        if (recordingState.context != null) {
                            intent = new Intent("SEND_BROADCAST_GRAPH");
                            intent.putExtra("SEND_BROADCAST_GRAPH_VALUE_KEY", amplValue);
                            // Sent through LocalBroadcastManager, so only receivers in this
                            // process get the level.
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(recordingState.context).sendBroadcast(intent);
                        } else {
                            Logger.debug("Context", "null");
                        }
                    }
                }
            }
        }, "AudioRecorder Thread");
        instance.processingThread.start();
    }

    public static void stopRecording() {
        initInstance();
        RecordingState recordingState = instance;
        // A null audioRecord means nothing is running, so a repeated stop does nothing. recording
        // is cleared before stop(), so the loop exits after its current pass, which is awaited
        // before the record and its effects are released.
        if (recordingState.audioRecord != null) {
            recordingState.recording = false;
            recordingState.paused = false;
            recordingState.audioRecord.stop();
            try {
                instance.processingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (instance.noiseSuppressor != null) instance.noiseSuppressor.release();
            if (instance.echoCanceler != null) instance.echoCanceler.release();
            instance.audioRecord.release();
            instance.audioRecord = null;
            instance.processingThread = null;
            instance.recordingThread = null;
        }
    }
}
