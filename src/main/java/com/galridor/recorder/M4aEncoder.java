/*
 * Encodes 16-bit PCM byte chunks to AAC with MediaCodec and writes the result into an MPEG-4
 * (.m4a) file through MediaMuxer. A caller assigns the public pendingBuffers queue and adds chunks
 * to it, and encode, usually run on an EncodingThread, takes them in FIFO order. Each outer pass
 * feeds queued chunks into codec input buffers, then drains codec output until the codec reports
 * INFO_TRY_AGAIN_LATER. When the output format arrives, the drain adds the single track and starts
 * the muxer; encoded samples are written after that. Setting stopRequested, or clearing
 * writingData, ends the encoding, and encode then stops and releases the muxer and codec.
 */
package com.galridor.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Process;

import com.galridor.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * AAC/ mp4 Encoding class
 */

public final class M4aEncoder {

    /**
     * Base name only; encode appends ".m4a", so "take1" with directory "/x" yields "/x/take1.m4a".
     */
    String fileName = "";

    /**
     * Read once after each output drain pass; when true, encode finalizes the file and returns
     * true.
     */
    boolean stopRequested = false;

    String directory;

    /**
     * When false, the next chunk taken from the queue is discarded and an empty input buffer
     * flagged end-of-stream is queued instead.
     */
    boolean writingData = true;

    /**
     * Must be assigned before encode runs, because its size is read with no null check; chunks are
     * removed while holding this encoder's monitor.
     */
    public Queue<byte[]> pendingBuffers;

    private int bitrate;

    int sampleRate;

    int channelCount;

    int audioChannel;

    /**
     * Computed for mono 16-bit PCM at sampleRate, whatever channelCount is.
     */
    int minBufferSize;

    /**
     * Constructor
     *
     * @param fileName     the name for the output file.
     * @param directory    the parent directory name.
     * @param bitrate      the bitRate at which the audio should be encoded expressed in bit/s.
     * @param sampleRate   sample rate expressed in Hz.
     * @param channelCount number of channels in the corresponding media track
     * @param audioChannel defines the method to open the audio source
     */
    public M4aEncoder(String fileName, String directory, int bitrate, int sampleRate, int channelCount, int audioChannel) {
        this.fileName = fileName;
        this.directory = directory;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioChannel = audioChannel;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
    }

    /**
     * Inner class, so run calls encode on the enclosing encoder and its shared fields; background
     * priority keeps it behind foreground work.
     */
    public final class EncodingThread extends Thread {
        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            encode();
        }
    }


    /**
     * The actual encoding is done here
     *
     * @return boolean flag true if encoding is successful
     */
    public boolean encode() {

        // File or codec setup failures surface as FileNotFoundException or IOException, and encode
        // returns false for both.
        try {

            File audioFile;

            File folder = new File(directory);

            if (!folder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                folder.mkdir();
            }

            audioFile = new File(folder.getPath(), fileName + ".m4a");

            // An existing file of the same name is deleted before the muxer opens the path.
            if (audioFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                audioFile.delete();
            }

            Logger.info("outputFileName", audioFile.toString());

            MediaMuxer mux = new MediaMuxer(audioFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // Each chunk is copied whole into one codec input buffer, so a chunk must fit that
            // buffer's capacity.
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // These arrays are indexed by the buffer indices that dequeueInputBuffer and
            // dequeueOutputBuffer return.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers(); // Note: Array of buffers
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

            long presentationTimeUs;


            // Replaced by the value from addTrack once the output format is known; every
            // writeSampleData call uses it.
            int trackIndex = 0;
            int totalBytes = 0;
            boolean muxerStarted = false;

            Logger.info("m4a settings", " Bitrate: " + bitrate + "  Sample rate: " + sampleRate
                    + "  Audio Channel: " + audioChannel + "  Channel count: " + channelCount
                    + "  output filename: " + audioFile.toString());

            Logger.info("m4a codec settings", "Codec name:  " + codec.getCodecInfo().getName()
                    + "  is encoder?  " + codec.getCodecInfo().isEncoder());
            // Starts at 1 µs and is recomputed after each chunk from the total bytes fed so far.
            presentationTimeUs = 1;

            while (true) {
                // Starting at 0 lets the feed loop run while the queue is non-empty; it stops on
                // INFO_TRY_AGAIN_LATER or an empty queue.
                int inBuffIndex = 0;

                // Feed queued input while the codec accepts it.
                while (inBuffIndex != MediaCodec.INFO_TRY_AGAIN_LATER && pendingBuffers.size() > 0) {
                    try {
                        // Waits up to 5000 µs (5 ms) for a free input buffer.
                        inBuffIndex = codec.dequeueInputBuffer(5000);
                        if (inBuffIndex >= 0) {

                            ByteBuffer destBuff = codecInputBuffers[inBuffIndex];
                            destBuff.clear();

                            Logger.debug("Queue Size, Loop", pendingBuffers.size() + "");
                            Logger.debug("DestBuffer Limit", destBuff.limit() + "");

                            byte[] receivedBuffer;

                            synchronized (this) {
                                receivedBuffer = pendingBuffers.remove();
                            }

                            int bufferLength = receivedBuffer.length;
                            // The limit is narrowed to the chunk length before the copy, so put
                            // writes exactly bufferLength bytes.
                            destBuff.limit(bufferLength);


                            if (!writingData) {
                                codec.queueInputBuffer(inBuffIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                totalBytes += bufferLength;

                                destBuff.put(receivedBuffer, 0, bufferLength);
                                codec.queueInputBuffer(
                                        inBuffIndex,
                                        0, /* offset */
                                        bufferLength, /* amount of data */
                                        presentationTimeUs,
                                        0); /* no flag */
                                // Two bytes per 16-bit sample per channel; e.g. 88200 bytes, mono,
                                // 44100 Hz gives 44100 frames, so 1000000 × 44100 / 44100 =
                                // 1000000 µs. The frame count uses integer division first.
                                presentationTimeUs = 1000000L * (totalBytes / (2 * channelCount)) / sampleRate;
                            }
                        }
                    } catch (NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }

                // Check if any output available.
                int outBuffIndex = 0;
                // Drains until the codec has nothing ready within 5 ms.
                while (outBuffIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {

                    outBuffIndex = codec.dequeueOutputBuffer(outBuffInfo, 5000);
                    if (outBuffIndex >= 0) {
                        Logger.debug("Loop2", " Write Data Available");
                        ByteBuffer encodedData = codecOutputBuffers[outBuffIndex];
                        // Position and limit bound the buffer to the valid bytes the codec
                        // reported.
                        encodedData.position(outBuffInfo.offset);
                        encodedData.limit(outBuffInfo.offset + outBuffInfo.size);


                        Logger.debug("Loop2: Q: " + pendingBuffers.size(), " outBuffInfo.offset: " + outBuffInfo.offset
                                + "  outBuffInfo.size: " + outBuffInfo.size + "  Pres Time: " + outBuffInfo.presentationTimeUs);

                        // Codec-specific config data is released without being written; the muxer
                        // takes the format from INFO_OUTPUT_FORMAT_CHANGED instead.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 &&
                                outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outBuffIndex, false);
                            Logger.debug("Loop2 Config", "buffer flag codec Config");
                        } else {
                            Logger.info("Loop2 mux writing: ", pendingBuffers.size() + "");
                            mux.writeSampleData(trackIndex, encodedData, outBuffInfo);
                            encodedData.clear();
                            codec.releaseOutputBuffer(outBuffIndex, false);
                            Logger.info("Loop2 mux writing: ", "Release output buffer");
                        }
                    } else if (outBuffIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        Logger.error("Save Mp4", "Loop2 Output format changed - " + format);
                        // Only one track is added, and start follows it at once, as MediaMuxer
                        // requires every addTrack to come before start.
                        trackIndex = mux.addTrack(format);
                        mux.start();
                        muxerStarted = true;
                    } else if (outBuffIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.error("Save Mp4", "Loop2 Output buffers changed during encode!");
                    } else if (outBuffIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Logger.error("Save Mp4", "Loop2 INFO_TRY_AGAIN_LATER");
                    } else {
                        Logger.error("Save Mp4", "Loop2 Unknown return code from dequeueOutputBuffer - " + outBuffIndex);
                    }
                }
                // Exits after one drain pass once stopRequested is set, so chunks still queued are
                // not encoded. A muxer that never got its format was never started, so it is only
                // released.
                if (outBuffInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM || stopRequested) {
                    if (muxerStarted) {
                        mux.stop();
                    }
                    mux.release();
                    codec.stop();
                    codec.release();
                    Logger.debug("Save Mp4", "Compression done ...");
                    // Returns true on this path whether or not any audio reached the file.
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error("Save Mp4", "File not found!");
            return false;
        } catch (IOException io_e) {
            io_e.printStackTrace();
            Logger.error("Save Mp4", "IO exception!");
            return false;
        }
    }
}
