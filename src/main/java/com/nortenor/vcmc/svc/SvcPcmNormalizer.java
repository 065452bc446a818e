/*
 * Converts one 20 ms PCM frame at a supported rate, mono or stereo, into a 960-sample 48 kHz mono
 * frame. It averages stereo channels and interpolates linearly between neighbouring source frames.
 * Input that does not fit yields null rather than an exception.
 */
package com.nortenor.vcmc.svc;

final class SvcPcmNormalizer {
    private static final int OUTPUT_RATE = 48_000;
    private static final int OUTPUT_SAMPLES = OUTPUT_RATE / 50;

    private SvcPcmNormalizer() {
    }

    static short[] normalize(short[] input, int sampleRate, int channels) {
        // The length must be exactly one 20 ms frame; for example, 16 kHz stereo needs 16000/50*2
        // = 640 shorts, and any other length returns null.
        if (input == null || (channels != 1 && channels != 2)
                || !supportedRate(sampleRate)
                || input.length != sampleRate / 50 * channels) return null;
        // Input already in the output format is returned as the same array, not a copy.
        if (sampleRate == OUTPUT_RATE && channels == 1) return input;
        int frames = input.length / channels;
        short[] output = new short[OUTPUT_SAMPLES];
        for (int frame = 0; frame < output.length; frame++) {
            // At 16 kHz, output frame 5 maps to source 5*16000/48000 ≈ 1.667, so lower is 1, upper
            // is 2 and blend is about 0.667.
            double source = (double) frame * sampleRate / OUTPUT_RATE;
            int lower = (int) source;
            // The clamp stops the last output frames from reading past the final source frame.
            int upper = Math.min(lower + 1, frames - 1);
            double blend = source - lower;
            double left = sample(input, lower, channels);
            double right = sample(input, upper, channels);
            output[frame] = (short) Math.round(left + (right - left) * blend);
        }
        return output;
    }

    private static double sample(short[] input, int frame, int channels) {
        int offset = frame * channels;
        // Stereo samples are interleaved left then right and are averaged to mono.
        return channels == 1 ? input[offset]
                : (input[offset] + input[offset + 1]) / 2.0;
    }

    private static boolean supportedRate(int sampleRate) {
        return sampleRate == 8000 || sampleRate == 12_000 || sampleRate == 16_000
                || sampleRate == 24_000 || sampleRate == 44_100 || sampleRate == OUTPUT_RATE;
    }
}
