package com.solderia.rippleeffectmaker.videos.trim;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The part of an audio file between two times, as interleaved 16-bit samples at a chosen sample
 * rate, for cutting a clip. A 16-bit PCM WAV is read directly; other formats are decoded with
 * MediaExtractor and MediaCodec. writeFile encodes to AAC in an MP4 file; writeWavFile writes WAV.
 * Times passed to the writers are seconds of the source file.
 */
public class SoundFile {

    public interface ProgressCallback {
        /** @return false to stop reading */
        boolean reportProgress(double fractionComplete);
    }

    private final int sampleRate;
    private final int channels;
    private final short[] samples;
    private final double offsetSeconds;

    private SoundFile(int sampleRate, int channels, short[] samples, double offsetSeconds) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.samples = samples;
        this.offsetSeconds = offsetSeconds;
    }

    /**
     * Reads startMs..endMs of the file, resampled to sampleRate.
     *
     * @return null when the file holds no audio this device can decode
     */
    public static SoundFile create(int sampleRate, String path, ProgressCallback progress, long startMs, long endMs)
            throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile sound = readWav(file, startMs, endMs, progress);
        if (sound == null) {
            sound = decode(path, startMs, endMs, progress);
        }
        return sound == null ? null : sound.resample(sampleRate);
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    /** @return null unless the file is a 16-bit PCM WAV */
    private static SoundFile readWav(File file, long startMs, long endMs, ProgressCallback progress) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            readIntLE(in);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            int rate = 0, channels = 0, bits = 0, format = 0;
            while (true) {
                in.readFully(id);
                String chunk = new String(id, "US-ASCII");
                int size = readIntLE(in);
                if (chunk.equals("fmt ")) {
                    format = Short.reverseBytes(in.readShort());
                    channels = Short.reverseBytes(in.readShort());
                    rate = readIntLE(in);
                    in.skipBytes(6);
                    bits = Short.reverseBytes(in.readShort());
                    in.skipBytes(size - 16 + (size & 1));
                } else if (chunk.equals("data")) {
                    if (format != 1 || bits != 16 || channels < 1 || rate < 1) {
                        return null;
                    }
                    long frames = (size & 0xffffffffL) / (2 * channels);
                    long first = Math.min(frames, startMs * rate / 1000);
                    long last = Math.min(frames, Math.max(first, endMs * rate / 1000));
                    in.skipBytes((int) (first * 2 * channels));
                    short[] samples = new short[(int) ((last - first) * channels)];
                    for (int i = 0; i < samples.length; i++) {
                        samples[i] = Short.reverseBytes(in.readShort());
                        if (i % (rate * channels) == 0 && !progress.reportProgress((double) i / samples.length)) {
                            break;
                        }
                    }
                    return new SoundFile(rate, channels, samples, first / (double) rate);
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } catch (EOFException e) {
            return null;
        }
    }

    /** @return null when the file has no decodable audio track */
    private static SoundFile decode(String path, long startMs, long endMs, ProgressCallback progress) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) {
                return null;
            }
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long startUs = startMs * 1000, endUs = endMs * 1000;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        long time = extractor.getSampleTime();
                        if (size < 0 || time > endUs || !progress.reportProgress((time - startUs) / (double) (endUs - startUs))) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = decoder.getOutputFormat();
                    rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(out);
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    // drop what precedes startMs in the first decoded frames
                    int skip = (int) Math.max(0, (startUs - info.presentationTimeUs) * rate / 1000000) * 2 * channels;
                    if (skip < chunk.length && info.presentationTimeUs <= endUs) {
                        pcm.write(chunk, skip, chunk.length - skip);
                    }
                    decoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            long maxFrames = (endUs - startUs) * rate / 1000000;
            short[] samples = new short[(int) Math.min(pcm.size() / 2, maxFrames * channels)];
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            return new SoundFile(rate, channels, samples, startMs / 1000.0);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /** Linear interpolation to another rate; rate <= 0 keeps the file's own. */
    private SoundFile resample(int rate) {
        if (rate <= 0 || rate == sampleRate) {
            return this;
        }
        int frames = samples.length / channels;
        int outFrames = (int) ((long) frames * rate / sampleRate);
        short[] out = new short[outFrames * channels];
        for (int i = 0; i < outFrames; i++) {
            double pos = (double) i * sampleRate / rate;
            int a = (int) pos;
            int b = Math.min(a + 1, frames - 1);
            double t = pos - a;
            for (int c = 0; c < channels; c++) {
                out[i * channels + c] = (short) Math.round(samples[a * channels + c] * (1 - t) + samples[b * channels + c] * t);
            }
        }
        return new SoundFile(rate, channels, out, offsetSeconds);
    }

    /** First and end frame index of startS..endS within the samples held. */
    private int[] frameRange(double startS, double endS) throws IOException {
        int frames = samples.length / channels;
        int first = (int) Math.max(0, Math.min(frames, Math.round((startS - offsetSeconds) * sampleRate)));
        int end = (int) Math.max(0, Math.min(frames, Math.round((endS - offsetSeconds) * sampleRate)));
        if (end <= first) {
            throw new IOException("empty range " + startS + ".." + endS);
        }
        return new int[]{first, end};
    }

    public void writeFile(File outputFile, double startS, double endS) throws IOException {
        writeAac(outputFile, frameRange(startS, endS));
    }

    public void writeWavFile(File outputFile, double startS, double endS) throws IOException {
        int[] range = frameRange(startS, endS);
        int frames = range[1] - range[0];
        ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.asShortBuffer().put(samples, range[0] * channels, frames * channels);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            // the header's own size fields describe a 44-byte header
            out.write(WavHeader.buildHeader(sampleRate, channels, frames), 0, 44);
            out.write(data.array());
        }
    }

    private void writeAac(File outputFile, int[] range) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            encoder.release();
            throw e;
        }
        boolean muxing = false;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int next = range[0] * channels, end = range[1] * channels;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = encoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(in);
                        buffer.order(ByteOrder.nativeOrder());
                        int count = Math.min(end - next, buffer.remaining() / 2);
                        long timeUs = (long) (next / channels - range[0]) * 1000000 / sampleRate;
                        buffer.asShortBuffer().put(samples, next, count);
                        next += count;
                        inputDone = next >= end;
                        encoder.queueInputBuffer(in, 0, count * 2, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (out >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxing) {
                        muxer.writeSampleData(track, encoder.getOutputBuffer(out), info);
                    }
                    encoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            encoder.release();
            if (muxing) {
                muxer.stop();
            }
            muxer.release();
        }
    }
}
