package com.solderia.rippleeffectmaker;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

/**
 * Host (not the app): the device's link between surfaces and codecs, which Robolectric lacks
 * (robolectric.properties shadows=). An encoder's input Surface takes each EGL swap on it as a
 * frame (stamped by eglPresentationTimeANDROID; GL draws nothing here, so the frame is blank) and
 * signalEndOfInputStream ends its input; a decoder rendering a buffer to a SurfaceTexture's
 * Surface raises its frame-available event; a clip described with its samples is read sample by
 * sample (bytes, time, sync flag) as a device's extractor reads it. The codecs are Robolectric's
 * ShadowMediaCodec; the host's "video/avc" encoder deflates each frame, its decoder passes samples on.
 */
public final class HostMedia {
    private static final Map<Surface, MediaCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EGLSurface, MediaCodec> windows = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EGLSurface, Long> presentationNs = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicLong handles = new AtomicLong(1000);
    private static final Map<String, WeakReference<SurfaceTexture>> textures = Collections.synchronizedMap(new HashMap<>());
    private static final Map<DataSource, Samples> clips = Collections.synchronizedMap(new HashMap<>());

    private HostMedia() {
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        private static final CodecConfig AVC = new CodecConfig(1 << 22, 1 << 16, (in, out) -> {
            if (!in.hasRemaining()) return;
            byte[] raw = new byte[in.remaining()];
            in.get(raw);
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            byte[] packed = new byte[out.remaining()];
            out.put(packed, 0, deflater.deflate(packed));
            deflater.end();
        });
        private static final CodecConfig AVC_DECODER = new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));

        @RealObject
        private MediaCodec codec;
        private Surface output;

        /** The host's encoders are listed again for each codec (Robolectric clears them after a test). */
        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            addEncoder("video/avc", AVC);
            addDecoder("video/avc", AVC_DECODER);
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation(minSdk = 27)
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            inputSurfaces.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            int index = codec.dequeueInputBuffer(100000);
            if (index >= 0) codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            // a Surface made on a SurfaceTexture is named after it (Surface.mName)
            WeakReference<SurfaceTexture> texture = render && output != null ? textures.get(ReflectionHelpers.<String>getField(output, "mName")) : null;
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ReflectionHelpers.ClassParameter.from(WeakReference.class, texture));
            }
        }
    }

    /** Each SurfaceTexture as its native side knows it (the reference its frame events are posted with). */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        @RealObject
        private SurfaceTexture texture;

        @Implementation
        protected void nativeInit(boolean detached, int name, boolean singleBuffer, WeakReference<SurfaceTexture> self) {
            textures.put(texture.toString(), self);
        }
    }

    @Implements(android.opengl.EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                    ReflectionHelpers.ClassParameter.from(long.class, handles.incrementAndGet()));
            MediaCodec codec = inputSurfaces.get(window);
            if (codec != null) windows.put(surface, codec);
            return surface;
        }

        /** A swap on an encoder's surface queues the frame (the size of a YUV 4:2:0 picture). */
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec codec = windows.get(surface);
            if (codec == null) return true;
            int index = codec.dequeueInputBuffer(100000);
            if (index < 0) return true;
            MediaFormat format = codec.getInputFormat();
            ByteBuffer buffer = codec.getInputBuffer(index);
            int size = Math.min(buffer.capacity(), format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2);
            buffer.clear();
            buffer.put(new byte[size]);
            Long ns = presentationNs.get(surface);
            codec.queueInputBuffer(index, 0, size, ns == null ? 0 : ns / 1000, 0);
            return true;
        }
    }

    @Implements(android.opengl.EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            presentationNs.put(surface, nsecs);
            return true;
        }
    }

    /** One track's samples in decode order: bytes, time (us), sync. */
    public static final class Samples {
        final byte[][] data;
        final long[] timesUs;
        final boolean[] sync;

        public Samples(byte[][] data, long[] timesUs, boolean[] sync) {
            this.data = data;
            this.timesUs = timesUs;
            this.sync = sync;
        }
    }

    /**
     * The first video track's samples of an MP4 file in decode order, timed by their durations (the host's
     * decoder gives frames out in the order it takes them, so composition offsets are left out).
     */
    public static Samples videoSamples(String path) throws java.io.IOException {
        for (com.googlecode.mp4parser.authoring.Track track : com.googlecode.mp4parser.authoring.container.mp4.MovieCreator.build(path).getTracks()) {
            if (!"vide".equals(track.getHandler())) continue;
            java.util.List<com.googlecode.mp4parser.authoring.Sample> list = track.getSamples();
            long[] durations = track.getSampleDurations(), syncs = track.getSyncSamples();
            Samples samples = new Samples(new byte[list.size()][], new long[list.size()], new boolean[list.size()]);
            long time = 0;
            for (int i = 0; i < list.size(); i++) {
                ByteBuffer bytes = list.get(i).asByteBuffer();
                samples.data[i] = new byte[bytes.remaining()];
                bytes.get(samples.data[i]);
                samples.timesUs[i] = time * 1000000 / track.getTrackMetaData().getTimescale();
                samples.sync[i] = syncs == null;
                time += durations[i];
            }
            for (int i = 0; syncs != null && i < syncs.length; i++) samples.sync[(int) syncs[i] - 1] = true;
            track.close();
            return samples;
        }
        return new Samples(new byte[0][], new long[0], new boolean[0]);
    }

    /** The clip's track (format and samples) for MediaExtractor, under this data source. */
    public static void addTrack(DataSource source, MediaFormat format, Samples samples) {
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        clips.put(source, samples);
    }

    /** A clip the app bundles (res/raw), as MediaExtractor reads it through its android.resource uri. */
    public static void describeRaw(Context context, int id, String file) throws java.io.IOException {
        com.googlecode.mp4parser.authoring.Track track = com.googlecode.mp4parser.authoring.container.mp4.MovieCreator.build(file).getTracks().get(0);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", (int) track.getTrackMetaData().getWidth(), (int) track.getTrackMetaData().getHeight());
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1000000 / track.getTrackMetaData().getTimescale());
        track.close();
        addTrack(DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + id)), format, videoSamples(file));
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private Samples clip;
        private int next;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            clip = clips.get(DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
            clip = clips.get(DataSource.toDataSource(context, uri, headers));
            super.setDataSource(context, uri, headers);
        }

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (clip == null) return super.readSampleData(buffer, offset);
            if (next >= clip.data.length) return -1;
            buffer.clear().position(offset);
            buffer.put(clip.data[next]).flip().position(offset);
            return clip.data[next].length;
        }

        @Implementation
        @Override
        protected boolean advance() {
            if (clip == null) return super.advance();
            return ++next < clip.data.length;
        }

        @Implementation
        protected long getSampleTime() {
            if (clip == null) return 0;
            return next < clip.data.length ? clip.timesUs[next] : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return clip != null && next < clip.data.length && clip.sync[next] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** To the last sync sample at or before timeUs (the first sample if none). */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            if (clip == null) return;
            next = 0;
            for (int i = 0; i < clip.data.length; i++) if (clip.sync[i] && clip.timesUs[i] <= timeUs) next = i;
        }
    }
}
