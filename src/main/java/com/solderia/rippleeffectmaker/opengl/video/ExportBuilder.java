package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.egl.EglCore;
import com.solderia.rippleeffectmaker.opengl.egl.EglWindowSurface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Re-encodes one or more source videos into one H.264 MP4: each source is decoded into an
 * external texture, a Renderer draws the output frame from them into the encoder's EGL surface,
 * and the first source drives the timing (the others loop under it). Without a Renderer the first
 * source is copied as it is, cut and sped up by a VideoEditConfig. The first source's audio is
 * kept when asked for (not when the speed changes). The work runs on its own thread; the
 * listener is called there.
 */
public class ExportBuilder {

    public interface ExportListener {
        /** 0..1 */
        void onProgress(double progress);

        void onComplete();

        void onError(Exception e);
    }

    /** Draws one output frame; called on the export thread with the encoder surface current. */
    public interface Renderer {
        void onSetup(int width, int height);

        /**
         * textures: one GL_TEXTURE_EXTERNAL_OES texture per source, in source order, holding its
         * current frame; texMatrices: their SurfaceTexture transforms; timeUs: output time.
         */
        void onDraw(int[] textures, float[][] texMatrices, long timeUs);

        void onRelease();
    }

    private final ArrayList<String> sources;
    private final String outputPath;
    private Renderer renderer;
    private int bitrate = 4000000;
    private boolean includeAudio;
    private int width;
    private int height;
    private VideoEditConfig config;
    private ExportListener listener;

    public ExportBuilder(String source, String outputPath) {
        this(new ArrayList<String>(), outputPath);
        sources.add(source);
    }

    public ExportBuilder(ArrayList<String> sources, String outputPath) {
        this.sources = new ArrayList<>(sources);
        this.outputPath = outputPath;
    }

    public ExportBuilder setRenderer(Renderer renderer) {
        this.renderer = renderer;
        return this;
    }

    public ExportBuilder setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public ExportBuilder setIncludeAudio(boolean includeAudio) {
        this.includeAudio = includeAudio;
        return this;
    }

    public ExportBuilder setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ExportBuilder setConfig(VideoEditConfig config) {
        this.config = config;
        return this;
    }

    public ExportBuilder setListener(ExportListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    export();
                } catch (Exception e) {
                    new File(outputPath).delete();
                    if (listener != null) listener.onError(e);
                    return;
                }
                if (listener != null) listener.onComplete();
            }
        }, "ExportBuilder").start();
    }

    private void export() throws Exception {
        if (sources.isEmpty()) throw new IllegalArgumentException("no source video");
        HandlerThread frameThread = new HandlerThread("ExportFrames");
        frameThread.start();
        ArrayList<Source> inputs = new ArrayList<>();
        EglCore eglCore = null;
        EglWindowSurface window = null;
        VideoEncoderCore encoder = null;
        MediaExtractor audio = null;
        Renderer drawer = renderer != null ? renderer : new PassThrough();
        boolean drawerReady = false;
        try {
            for (String path : sources) inputs.add(new Source(path));
            Source base = inputs.get(0);
            long startUs = config != null ? config.getStartTime() * 1000L : 0;
            long endUs = base.durationUs;
            if (config != null && config.getEndTime() > 0) endUs = Math.min(endUs, config.getEndTime() * 1000L);
            float speed = config != null && config.getSpeed() > 0 ? config.getSpeed() : 1f;
            // A copied video keeps its frames as stored and is turned by the orientation hint.
            int rotation = renderer == null ? (config != null ? config.getRotation() : base.rotation) : 0;
            int outW = width > 0 ? width : config != null && config.getWidth() > 0 ? config.getWidth() : base.width;
            int outH = height > 0 ? height : config != null && config.getHeight() > 0 ? config.getHeight() : base.height;
            if (renderer == null && (width > 0 || config != null) && rotation % 180 != 0) {
                int w = outW;
                outW = outH;
                outH = w;
            }
            outW &= ~1;
            outH &= ~1;
            encoder = new VideoEncoderCore(outW, outH, bitrate, new File(outputPath));
            if (rotation != 0) encoder.setOrientationHint(rotation);
            if (includeAudio && speed == 1f) {
                audio = openAudio(base.path);
                if (audio != null) encoder.setAudioFormat(audio.getTrackFormat(audio.getSampleTrackIndex()));
            }
            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            window = new EglWindowSurface(eglCore, encoder.getInputSurface(), true);
            window.makeCurrent();
            Handler frameHandler = new Handler(frameThread.getLooper());
            for (Source source : inputs) source.startDecoder(frameHandler);
            drawer.onSetup(outW, outH);
            drawerReady = true;

            int[] textures = new int[inputs.size()];
            float[][] matrices = new float[inputs.size()][];
            base.extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (base.nextFrame()) {
                long timeUs = base.frameTimeUs;
                if (timeUs < startUs) continue;
                if (timeUs > endUs) break;
                for (int i = 1; i < inputs.size(); i++) inputs.get(i).advanceTo(timeUs - startUs);
                for (int i = 0; i < inputs.size(); i++) {
                    textures[i] = inputs.get(i).texture;
                    matrices[i] = inputs.get(i).matrix;
                }
                long outUs = (long) ((timeUs - startUs) / speed);
                GLES20.glViewport(0, 0, outW, outH);
                drawer.onDraw(textures, matrices, outUs);
                window.setPresentationTime(outUs * 1000L);
                window.swapBuffers();
                encoder.drainEncoder(false);
                if (listener != null && endUs > startUs) {
                    listener.onProgress(Math.min(1.0, (double) (timeUs - startUs) / (endUs - startUs)));
                }
            }
            encoder.drainEncoder(true);
            if (!encoder.isMuxerStarted()) throw new IOException("no frame was encoded");
            if (audio != null) copyAudio(audio, encoder, startUs, endUs);
        } finally {
            if (drawerReady) drawer.onRelease();
            for (Source source : inputs) source.release();
            if (audio != null) audio.release();
            try {
                if (encoder != null) encoder.release();
            } finally {
                if (window != null) window.release();
                if (eglCore != null) eglCore.release();
                frameThread.quitSafely();
            }
        }
    }

    private static void setDataSource(MediaExtractor extractor, String path) throws IOException {
        // the gallery's file: uris have no "//" (MediaRepository); an extractor takes only a bare path as a path
        if (path.contains("://") || path.startsWith("file:")) {
            extractor.setDataSource(GLApplication.getInstance(), Uri.parse(path), null);
        } else {
            extractor.setDataSource(path);
        }
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    private static MediaExtractor openAudio(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        setDataSource(extractor, path);
        int track = selectTrack(extractor, "audio/");
        if (track < 0) {
            extractor.release();
            return null;
        }
        extractor.selectTrack(track);
        return extractor;
    }

    /** Copies the compressed audio samples of the exported range, shifted to start at 0. */
    private static void copyAudio(MediaExtractor audio, VideoEncoderCore encoder, long startUs, long endUs) {
        MediaFormat format = audio.getTrackFormat(audio.getSampleTrackIndex());
        int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 18;
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        audio.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while (true) {
            int size = audio.readSampleData(buffer, 0);
            long timeUs = audio.getSampleTime();
            if (size < 0 || timeUs > endUs) break;
            if (timeUs >= startUs) {
                boolean sync = (audio.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                info.set(0, size, timeUs - startUs, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                encoder.writeAudioSample(buffer, info);
            }
            audio.advance();
        }
    }

    /** One decoded source: its extractor, decoder and the external texture its frames land in. */
    private static final class Source implements SurfaceTexture.OnFrameAvailableListener {
        private static final long TIMEOUT_US = 10000;
        final String path;
        final MediaExtractor extractor = new MediaExtractor();
        final MediaFormat format;
        final long durationUs;
        final int width;
        final int height;
        final int rotation;
        final float[] matrix = new float[16];
        int texture = GlHelper.NO_TEXTURE;
        long frameTimeUs = -1;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private MediaCodec decoder;
        private SurfaceTexture surfaceTexture;
        private Surface surface;
        private boolean inputDone;
        private boolean outputDone;
        private boolean frameAvailable;
        private long loopOffsetUs;

        Source(String path) throws IOException {
            this.path = path;
            try {
                setDataSource(extractor, path);
                int track = selectTrack(extractor, "video/");
                if (track < 0) throw new IOException("no video track in " + path);
                extractor.selectTrack(track);
                format = extractor.getTrackFormat(track);
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
                durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
            } catch (IOException | RuntimeException e) {
                extractor.release();
                throw e;
            }
        }

        /** Needs the GL context current: the texture is made here. */
        void startDecoder(Handler frameHandler) throws IOException {
            texture = GlHelper.createExternalTexture();
            surfaceTexture = new SurfaceTexture(texture);
            surfaceTexture.setOnFrameAvailableListener(this, frameHandler);
            surface = new Surface(surfaceTexture);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, surface, null, 0);
            decoder.start();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            synchronized (this) {
                frameAvailable = true;
                notifyAll();
            }
        }

        /** Decodes the next frame into the texture; false at the end of the source. */
        boolean nextFrame() throws InterruptedException {
            while (!outputDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out < 0) continue;
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                boolean render = info.size > 0;
                decoder.releaseOutputBuffer(out, render);
                if (render) {
                    awaitFrame();
                    frameTimeUs = info.presentationTimeUs + loopOffsetUs;
                    return true;
                }
            }
            return false;
        }

        /** Decodes up to the frame shown at timeUs; a source that ends starts over (a loop). */
        void advanceTo(long timeUs) throws InterruptedException {
            while (frameTimeUs < timeUs) {
                if (!nextFrame()) {
                    if (durationUs <= 0 || frameTimeUs < 0) return;
                    loopOffsetUs += durationUs;
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    decoder.flush();
                    inputDone = false;
                    outputDone = false;
                }
            }
        }

        private void awaitFrame() throws InterruptedException {
            synchronized (this) {
                long deadline = System.currentTimeMillis() + 2500;
                while (!frameAvailable) {
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) throw new RuntimeException("decoded frame never arrived");
                    wait(wait);
                }
                frameAvailable = false;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(matrix);
        }

        void release() {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder.release();
            }
            if (surface != null) surface.release();
            if (surfaceTexture != null) surfaceTexture.release();
            if (texture != GlHelper.NO_TEXTURE) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            extractor.release();
        }
    }

    /**
     * Draws the first source's frame over the whole output. The app's own minimal external-texture
     * copy program (the hidden shader table has no such entry).
     */
    public static class PassThrough implements Renderer {
        private static final String VERTEX_SHADER = "uniform mat4 texMatrix;\n"
                + "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n"
                + "}\n";
        private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform samplerExternalOES inputImageTexture;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                + "}\n";
        protected static final FloatBuffer QUAD = GlHelper.floats(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
        protected static final FloatBuffer QUAD_TEXTURE = GlHelper.floats(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
        protected int outputWidth;
        protected int outputHeight;
        private int program;
        private int positionAttrib;
        private int texCoordAttrib;
        private int texMatrixUniform;
        private int textureUniform;

        @Override
        public void onSetup(int width, int height) {
            outputWidth = width;
            outputHeight = height;
            program = GlHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionAttrib = GLES20.glGetAttribLocation(program, "position");
            texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            texMatrixUniform = GLES20.glGetUniformLocation(program, "texMatrix");
            textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        }

        @Override
        public void onDraw(int[] textures, float[][] texMatrices, long timeUs) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (textures == null || textures.length == 0) return;
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glUniform1i(textureUniform, 0);
            GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, texMatrices[0], 0);
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, QUAD);
            GLES20.glEnableVertexAttribArray(positionAttrib);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, QUAD_TEXTURE);
            GLES20.glEnableVertexAttribArray(texCoordAttrib);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionAttrib);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }

        @Override
        public void onRelease() {
            if (program != 0) GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
