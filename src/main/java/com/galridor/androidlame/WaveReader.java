package com.galridor.androidlame;

import java.io.IOException;

/**
 * A class to read input from a wave file.
 */
public final class WaveReader {

    /**
     * Non-static inner class, so each instance needs an enclosing WaveReader.
     */
    @SuppressWarnings("ucd")
    public class InvalidWaveException extends IOException{
    }
}
