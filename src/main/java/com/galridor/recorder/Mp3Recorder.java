/*
 * Records microphone audio as 16-bit mono PCM and encodes it to MP3 with LAME into outputFile. A
 * caller sets the configuration fields and recording, then starts a RecordingThread; run sets up
 * AudioRecord, the output stream, the encoder and optional noise and echo effects. While recording
 * stays true it reads PCM, broadcasts a root-mean-square amplitude through LocalBroadcastManager,
 * and encodes and writes MP3 bytes unless paused. Once recording turns false, run flushes the
 * encoder, closes the stream, releases the recorder, effects and encoder, and clears recording.
 */
package com.galridor.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridor.androidlame.AndroidLame;
import com.galridor.androidlame.LameConfig;
import com.galridor.util.Logger;
import com.galridor.util.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Mp3Recorder {

    /**
     * Created anew on each run of RecordingThread.
     */
    AudioRecord audioRecord;
    AndroidLame lameEncoder;
    FileOutputStream outputStream;
    File outputFile;
    /**
     * Byte count from AudioRecord.getMinBufferSize; run passes it to read as the number of shorts
     * to read.
     */
    int minBufferSize;
    /**
     * Last read result; zero or a negative error code skips the amplitude and encode step.
     */
    int samplesRead = 0;

    int sampleRate;
    int channelCount;
    /**
     * Set by the caller as bit/s divided by 1000, e.g. 128000 becomes 128.
     */
    int bitrateKbps;
    int channelConfigSetting;
    /**
     * Mapped in run: 0 selects LAME stereo, 3 mono, anything else the default mode.
     */
    int encodingMode;

    boolean echoCancel;
    boolean noiseSuppress;
    Context context;

    /**
     * Recording flag for Mp3Recorder
     */
    public volatile boolean recording = false;

    /**
     * Pause flag for Mp3Recorder
     */
    public boolean paused = false;

    /**
     * constructor
     */
    public Mp3Recorder() {
    }

    /**
     * Thread that records audio and encodes it to mp3
     */
    public final class RecordingThread extends Thread {
        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, pcmEncoding,
                    minBufferSize * 2);

            // Five seconds' worth of 16-bit mono samples at the sample rate, e.g. 44100 Hz gives
            // 441000 shorts; each read fills only the start.
            short[] buffer = new short[sampleRate * (16 / 8) * 1 * 5];
            //7200 + (1.25 * buffer size)
            byte[] mp3bufferTemp = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];

            try {
                // Opened without append, so an existing file at outputFile is overwritten.
                outputStream = new FileOutputStream(outputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Without a file nothing can be recorded, so the microphone is given back.
                audioRecord.release();
                return;
            }

            // pick the LAME mode from the encoding mode
            int LAME_ENCODE_MODE = LameConfig.Mode.DEFAULT;
            if (encodingMode == 0) {
                LAME_ENCODE_MODE = LameConfig.Mode.STEREO;
            } else if (encodingMode == 3) {
                LAME_ENCODE_MODE = LameConfig.Mode.MONO;
            }

            LameConfig params = new LameConfig();
            params.inSampleRate = sampleRate;
            params.encodingMode = encodingMode;
            params.mode = LAME_ENCODE_MODE;
            params.bitrate = bitrateKbps;
            params.outSampleRate = sampleRate;
            // Input and output sample rates are equal, so LAME encodes without resampling.
            params.gain = Settings.getGain(context);

            lameEncoder = new AndroidLame(params);
            Logger.debug("LAME_VALUES", encodingMode + "   " + bitrateKbps + "   " + channelCount);

            // The effects below are created only after recording starts, on its audio session id,
            // and released with the recorder.
            audioRecord.startRecording();

            NoiseSuppressor noiseSuppressor = null;
            AcousticEchoCanceler echoCanceler = null;
            if (noiseSuppress)
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (echoCancel)
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (noiseSuppressor != null)
                noiseSuppressor.setEnabled(true);
            if (echoCanceler != null)
                echoCanceler.setEnabled(true);

            while (recording) {

                // Blocks until audio is available; returns the number of shorts read or an error
                // code.
                samplesRead = audioRecord.read(buffer, 0, minBufferSize);

                if (!paused && samplesRead > 0) {
                    long sumOfSquares = 0;
                    for (int aBuffer : buffer) {
                        sumOfSquares += aBuffer * aBuffer;
                    }

                    // Root mean square: samples 10, −10, 10, −10 give 400 / 4 = 100, so amplitude
                    // 10.
                    int amplitude = (int) Math.sqrt(Math.abs(sumOfSquares / samplesRead));
                    Logger.debug("Amplitude", String.valueOf(amplitude));
                    // The broadcast is sent only when a context was set.
                    if (context != null) {
                        Intent intent = new Intent("SEND_BROADCAST_GRAPH");
                        intent.putExtra("SEND_BROADCAST_GRAPH_VALUE_KEY", amplitude);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    // The same buffer is passed for left and right. Only the first samplesRead
                    // samples are encoded, and a positive result is the number of MP3 bytes
                    // produced.
                    int encResult = AndroidLame.encode(buffer, buffer, samplesRead, mp3bufferTemp);
                    if (encResult > 0) {
                        try {
                            outputStream.write(mp3bufferTemp, 0, encResult);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            // Writes the MP3 bytes LAME still holds after the last encode.
            int flushResult = AndroidLame.flush(mp3bufferTemp);
            if (flushResult > 0) {
                try {
                    outputStream.write(mp3bufferTemp, 0, flushResult);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            audioRecord.stop();
            audioRecord.release();
            if (noiseSuppressor != null)
                noiseSuppressor.release();
            if (echoCanceler != null)
                echoCanceler.release();
            AndroidLame.close();
            // Cleared only after cleanup, so isRecording reports true until resources are
            // released.
            recording = false;
        }
    }
}
