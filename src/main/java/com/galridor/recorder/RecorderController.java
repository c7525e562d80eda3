package com.galridor.recorder;

import android.content.Context;

import com.galridor.util.Logger;
import com.galridor.util.Settings;

import java.io.File;
import java.util.LinkedList;

/**
 * Facade for the recording logic, exposing start and stop methods along with state checks.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class RecorderController {
    /**
     * Shared static state allows one recording at a time; stopRecording acts on whichever instance
     * matches the stored encoderType.
     */
    public static Mp3Recorder mp3Recorder;

    public static M4aEncoder m4aEncoder;

    public static WavWriter wavWriter;

    /**
     * The thread writing the current WAV file; it puts the header on the file as it ends.
     */
    public static Thread wavWriterThread;

    public static int encoderType;

    /**
     * Creates {@code mp3Recorder} instance if it has not been initialized yet.
     */
    public static void ensureMp3Recorder() {
        if (mp3Recorder == null)
            mp3Recorder = new Mp3Recorder();
    }

    /**
     * Begins the recording process for an {@code AAC} or {@code WAV} file.
     *
     * @param filename      the name for the output file.
     * @param folder        the parent directory name.
     * @param bitRate       the bitRate at which the audio should be encoded expressed in bit/s.
     * @param context       the context.
     * @param sampleRate    the sample rate associated with the input data expressed in samples/s.
     * @param channelCounts number of channels in the corresponding media track.
     * @param audioChannel  method to open the audio source.
     */
    public static void startRecording(String filename, String folder, int bitRate, Context context, int sampleRate, int channelCounts, int audioChannel) {
        // Read from settings on every start. stopRecording branches on the value stored here.
        encoderType = Settings.getAudioFormat(context);

        // Only 1 (M4A) and 5 (WAV) start anything here. Format 4 is handled by startMp3Recording,
        // and 2, 3 and other values do nothing.
        switch (encoderType) {
            case 1:
                m4aEncoder = new M4aEncoder(filename,
                        folder,
                        bitRate,
                        sampleRate,
                        channelCounts,
                        audioChannel);
                // Flags and a fresh empty queue are set before the thread starts so its loop sees
                // them. Callers feed pendingBuffers themselves.
                m4aEncoder.stopRequested = false;
                m4aEncoder.writingData = true;
                m4aEncoder.pendingBuffers = new LinkedList<>();
                m4aEncoder.new EncodingThread().start();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                // mkdir creates only the last directory level, not missing parents.
                File folderFile = new File(folder);
                if (!folderFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    folderFile.mkdir();
                }
                File destinationFile = new File(folderFile.getPath(), filename + ".wav");
                wavWriter = new WavWriter(destinationFile, sampleRate, channelCounts);
                wavWriter.pendingBuffers = new LinkedList<>();
                wavWriterThread = wavWriter.new WriterThread();
                wavWriterThread.start();
                break;
            default:
                break;
        }
    }

    /**
     * Starts MP3 recording.
     *
     * @param fileName            name of the Target audioFile
     * @param folder              Target Folder Name
     * @param bitrate             bitrate in bit/s, divided by 1000 and passed to the LAME encoder.
     * @param context             the context.
     * @param channelCount        channel count of the audio
     * @param channelConfig       channel setting of the audio
     * @param encodingMode        LAME channel mode: 0 stereo, 3 mono
     * @param sampleRate          sample rate expressed in Hz.
     */
    public static void startMp3Recording(String fileName, String folder, int bitrate, Context context, int channelCount, int channelConfig, int encodingMode, int sampleRate) {
        encoderType = Settings.getAudioFormat(context);
        boolean noiseSuppressFlag = Settings.isNoiseCancelEnabled(context);
        boolean echoCancelFlag = Settings.isEchoCancelEnabled(context);

        // Does nothing unless the stored format is 4.
        if (encoderType == 4) {
            File folderFile = new File(folder);
            if (!folderFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                folderFile.mkdir();
            }
            File destFile = new File(folderFile.getPath(), fileName + ".mp3");
            ensureMp3Recorder();
            mp3Recorder.context = context;
            mp3Recorder.outputFile = destFile;
            mp3Recorder.channelCount = channelCount;
            // Integer division: 5000 becomes 5, and anything below 1000 becomes 0.
            mp3Recorder.bitrateKbps = bitrate / 1000;
            mp3Recorder.encodingMode = encodingMode;
            mp3Recorder.sampleRate = sampleRate;
            mp3Recorder.channelConfigSetting = channelConfig;
            mp3Recorder.echoCancel = echoCancelFlag;
            mp3Recorder.noiseSuppress = noiseSuppressFlag;
            // Set before the thread starts so its loop runs; stopRecording clears it.
            mp3Recorder.recording = true;
            mp3Recorder.paused = false;
            mp3Recorder.new RecordingThread().start();
        }
    }

    /**
     * Ends the recording process for any type of file.
     */
    public static void stopRecording() {
        switch (encoderType) {
            case 0:
                break;
            case 1:
                // Needs a prior startRecording with format 1; otherwise the field is null and this
                // throws.
                Logger.info("m4a encode", "stopping");
                m4aEncoder.stopRequested = true;
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                // Creates an idle recorder if none exists, so clearing the flag never hits null.
                RecorderController.ensureMp3Recorder();
                mp3Recorder.recording = false;
                break;
            case 5:
                wavWriter.stopRequested = true;
                break;
        }
    }

    /**
     * Checks if recording is in progress.
     *
     * @return boolean representing recording progress
     */
    public static boolean isRecording() {
        // Reports only the MP3 recorder's flag; the M4A and WAV paths never set it.
        ensureMp3Recorder();
        return mp3Recorder.recording;
    }

    /**
     * check if recording is paused.
     *
     * @return boolean flag representing pause flag.
     */
    public static boolean isPaused() {
        ensureMp3Recorder();
        return mp3Recorder.paused;
    }

}
