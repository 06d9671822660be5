package com.solderia.rippleeffectmaker.opengl.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through an input Surface, written to an MP4 with MediaMuxer. Frames are
 * drawn into getInputSurface() (by EGL), and drainEncoder moves the encoded output into the file.
 * An audio track can be added before the first drain and filled with writeAudioSample.
 */
public class VideoEncoderCore {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final Surface inputSurface;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat audioFormat;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;

    public VideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        try {
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            encoder.release();
            inputSurface.release();
            throw e;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Must be called before the first drain, because the muxer starts with its tracks fixed. */
    public void setAudioFormat(MediaFormat format) {
        audioFormat = format;
    }

    public void setOrientationHint(int degrees) {
        muxer.setOrientationHint(degrees);
    }

    public boolean isMuxerStarted() {
        return muxerStarted;
    }

    public void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxerStarted && audioTrack >= 0) muxer.writeSampleData(audioTrack, data, info);
    }

    /**
     * Moves all pending output into the muxer. With endOfStream the input is closed first and the
     * call returns only once the encoder has delivered its last buffer.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) encoder.signalEndOfInputStream();
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) throw new RuntimeException("encoder format changed twice");
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) audioTrack = muxer.addTrack(audioFormat);
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config travels in the track format given to addTrack.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && data != null) {
                    if (!muxerStarted) throw new RuntimeException("muxer has not started");
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrack, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    public void release() {
        try {
            encoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        encoder.release();
        try {
            if (muxerStarted) muxer.stop();
        } finally {
            muxer.release();
            muxerStarted = false;
        }
    }
}
