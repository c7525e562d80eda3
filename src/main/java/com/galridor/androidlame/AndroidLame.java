package com.galridor.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * MP3 encoder over jump3r's LAME. The constructor sets up the encoder that the static
 * encode, flush and close calls work on; one recording encodes at a time.
 */
public final class AndroidLame {

    private static Lame lame;
    private static LameGlobalFlags flags;
    private static int[] leftSamples = new int[0];
    private static int[] rightSamples = new int[0];

    public AndroidLame(LameConfig config) {
        // Modules wired as jump3r's own LameEncoder wires them.
        Lame newLame = new Lame();
        GetAudio getAudio = new GetAudio();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        Parse parse = new Parse();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();

        newLame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(newLame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, newLame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(newLame, bitStream, version);
        getAudio.setModules(parse, mpgLib);
        parse.setModules(version, id3Tag, presets);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        LameGlobalFlags newFlags = newLame.lame_init();
        // The recorder hands the same samples as left and right; mono encodes one of them.
        newFlags.num_channels = config.mode == LameConfig.Mode.MONO ? 1 : 2;
        newFlags.in_samplerate = config.inSampleRate;
        if (config.outSampleRate > 0) {
            newFlags.out_samplerate = config.outSampleRate;
        }
        newFlags.mode = MPEGMode.values()[config.mode];
        // Constant bitrate, in kbit/s.
        newFlags.VBR = VbrMode.vbr_off;
        newFlags.brate = config.bitrate;
        newFlags.quality = 5;
        // Gain 3 is unity; above it the level is multiplied by 2, 3, 4, below it divided.
        newFlags.scale = config.gain >= 3 ? config.gain - 2 : 1f / (4 - config.gain);
        // The file is written as it is encoded, so no tag frame is left to fill in afterwards.
        newFlags.bWriteVbrTag = false;
        id3Tag.id3tag_init(newFlags);
        newFlags.write_id3tag_automatic = false;
        if (newLame.lame_init_params(newFlags) < 0) {
            throw new IllegalArgumentException("LAME refused the parameters");
        }
        lame = newLame;
        flags = newFlags;
    }

    /**
     * Encodes the first samples of left and right (16-bit PCM).
     *
     * @return the number of MP3 bytes written to mp3buf, or a negative LAME error.
     */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (leftSamples.length < samples) {
            leftSamples = new int[samples];
            rightSamples = new int[samples];
        }
        // LAME's int input is full-scale 32 bit.
        for (int i = 0; i < samples; i++) {
            leftSamples[i] = left[i] << 16;
            rightSamples[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, leftSamples, rightSamples, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes the frames the encoder still holds.
     *
     * @return the number of MP3 bytes written to mp3buf.
     */
    public static int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    /**
     * Releases the encoder.
     */
    public static void close() {
        lame.lame_close(flags);
        lame = null;
        flags = null;
    }
}
