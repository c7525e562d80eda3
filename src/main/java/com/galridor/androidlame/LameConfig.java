package com.galridor.androidlame;

/**
 * Settings that {@link AndroidLame} sets up its encoder from.
 */
public final class LameConfig {

    /**
     * Channel modes, numbered as LAME numbers its modes.
     */
    public static final class Mode {
        public static final int STEREO = 0;
        public static final int MONO = 3;
        /**
         * Not set: LAME picks the mode from the channel count and the bitrate.
         */
        public static final int DEFAULT = 4;
    }

    /**
     * Sample rate of the PCM handed to encode, in Hz.
     */
    public int inSampleRate;

    /**
     * Sample rate of the MP3 stream, in Hz.
     */
    public int outSampleRate;

    /**
     * One of {@link Mode}.
     */
    public int mode = Mode.DEFAULT;

    /**
     * Constant bitrate of the MP3 stream in kbit/s (the stored bitrate divided by 1000).
     */
    public int bitrate;

    /**
     * The recorder's encoding mode, from which it picks {@link #mode}.
     */
    public int encodingMode;

    /**
     * Stored gain level, 0..6, where 3 leaves the level unchanged.
     */
    public int gain = 3;
}
