package com.galridor.recorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sound amplifying Class
 */
public final class Amplifier {
    int sample;

    final int maxValue = 65535;

    byte[] outputBytes;

    ByteBuffer inputBuffer = null;

    ByteBuffer outputBuffer = null;

    public Amplifier() {
    }

    /**
     * Increases the Volume of the sound.
     * @param inputSignal   the byte array input.
     * @param level         Amplification level.
     * @return array of bytes representing the amplified input signal.
     */
    public byte[] amplify(byte[] inputSignal, int level) {
        // Input is 16-bit little-endian PCM. With an odd length, the last getShort throws.
        inputBuffer = ByteBuffer.wrap(inputSignal).order(ByteOrder.LITTLE_ENDIAN);
        outputBuffer = ByteBuffer.allocate(inputSignal.length).order(ByteOrder.LITTLE_ENDIAN);

        while (inputBuffer.hasRemaining()) {
            if (level != 0) {
                // Level maps to a multiplier: 1 → -3, 2 → -2, 3 → 1, 4 → 2, 5 → 3. Negative
                // factors also invert the waveform.
                int factor = level - 3;
                if (factor >= 0) {
                    factor = factor + 1;
                } else {
                    factor -= 1;
                }
                // Amplify sample
                sample = inputBuffer.getShort() * factor;
                // check for clipping
                if (sample >= +32767)
                    sample = +32767;
                else if (sample <= -32768)
                    sample = -32768;
            } else {
                //write the data as is
                sample = inputBuffer.getShort();
            }
            // Clamped in int before the cast, so overflow saturates instead of wrapping.
            outputBuffer.putShort((short) sample);
        }
        outputBytes = outputBuffer.array();
        return outputBytes;
    }
}
