package com.galridor.recorder;

import android.os.Process;

import com.galridor.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Appends raw PCM chunks from pendingBuffers to a file, then writes a 44-byte little-endian
 * RIFF/WAVE header at its start.
 */
public final class WavWriter {

    public Queue<byte[]> pendingBuffers;

    RandomAccessFile randomFile;

    volatile boolean stopRequested = false;

    private File file;

    private int sampleRate;

    int channels;

    /**
     * constructor
     *
     * @param outputFile    Output file
     * @param sampleRate    sample rate expressed in Hz.
     * @param channelCounts number of channels in the corresponding media track
     */
    public WavWriter(File outputFile, int sampleRate, int channelCounts) {
        this.file = outputFile;
        this.sampleRate = sampleRate;
        this.channels = channelCounts;
    }

    /**
     * Writes Wav files
     *
     * @return boolean flag
     */
    public boolean writeWavFile() {

        Logger.debug("WAV Sample Rate", "" + sampleRate);

        FileOutputStream fos = null;
        try {
            // Append mode keeps whatever the file already holds. The first 44 bytes are kept for
            // the header.
            fos = new FileOutputStream(this.file, true);
            fos.write(new byte[44]);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Polls without waiting. Chunks still queued when stopRequested is set are written before
        // the loop ends.
        while (!stopRequested || pendingBuffers.size() > 0) {
            if (pendingBuffers.size() > 0) {
                try {

                    // Producers must lock this same writer when adding to the queue.
                    synchronized (this) {
                        fos.write(pendingBuffers.remove());
                    }

                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Logger.debug("Wav Queue Size", "" + pendingBuffers.size());
            }
        }

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            randomFile = new RandomAccessFile(this.file, "rw");
            long longSampleRate = sampleRate;
            long totalAudioLen;
            long totalDataLen;
            int channels = this.channels;

            final int PCMEncodingBitRate = 16;

            // Bytes per second: 44100 Hz × 1 channel × 16 bits / 8 = 88200.
            long byteRate = sampleRate * channels * PCMEncodingBitRate / 8;

            // Bytes per frame: 2 for mono, 4 for stereo.
            int blockAlign = channels * PCMEncodingBitRate / 8;
            totalAudioLen = (int) file.length() - 44;
            // RIFF size field: data length plus the 36 header bytes that follow the field.
            totalDataLen = totalAudioLen + 36;

            int header_length = 44;

            @SuppressWarnings("UnnecessaryLocalVariable")
            byte[] header = {
                    // RIFF/WAVE header
                    'R', 'I', 'F', 'F',

                    (byte) (totalDataLen & 0xff),
                    (byte) ((totalDataLen >> 8) & 0xff), (byte) ((totalDataLen >> 16) & 0xff), (byte) ((totalDataLen >> 24) & 0xff),

                    'W', 'A', 'V', 'E',

                    // `fmt ` chunk
                    'f', 'm', 't', ' ',

                    16,
                    0, 0, 0, //16 for PCM. This is the size of the
                    //rest of the Subchunk which follows this number.
                    1, 0,
                    //Audio format (1 is PCM integer, 3 is IEEE 754 float)
                    (byte) channels, 0,
                    (byte) (longSampleRate & 0xff), (byte) ((longSampleRate >> 8) & 0xff), (byte) ((longSampleRate >> 16) & 0xff), (byte) ((longSampleRate >> 24) & 0xff),
                    (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff), (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff),
                    (byte) (blockAlign), 0,
                    PCMEncodingBitRate, 0,

                    // `data` chunk
                    'd', 'a', 't', 'a',

                    (byte) (totalAudioLen & 0xffL), (byte) ((totalAudioLen >> 8) & 0xffL), (byte) ((totalAudioLen >> 16) & 0xffL), (byte) ((totalAudioLen >> 24) & 0xffL),
            };


            // The header replaces the 44 bytes kept for it at the start; nothing is shifted.
            randomFile.seek(0); // to the beginning
            randomFile.write(header, 0, header_length);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes randomFile whether or not the header write succeeded.
            try {
                randomFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Thread that writes the Wav file
     */
    public final class WriterThread extends Thread {
        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            writeWavFile();
        }
    }

}
