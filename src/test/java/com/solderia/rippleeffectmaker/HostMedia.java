package com.solderia.rippleeffectmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.google.common.io.ByteStreams;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;
import com.googlecode.mp4parser.util.Matrix;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

/**
 * Host (not the app): the device's link between surfaces and codecs, which Robolectric lacks
 * (robolectric.properties shadows=). An encoder's input Surface takes each EGL swap on it as a
 * frame (stamped by eglPresentationTimeANDROID; GL draws nothing here, so the frame is blank) and
 * signalEndOfInputStream ends its input; a decoder rendering a buffer to a SurfaceTexture's
 * Surface raises its frame-available event; MP4 files are read (Extractor, Retriever) and written
 * (Muxer) by their boxes as a device's extractor, retriever and muxer do. The codecs are Robolectric's ShadowMediaCodec;
 * the host's "video/avc" encoder deflates each frame (each a key frame), its decoder passes samples
 * on; the AAC decoder gives each access unit's length of silence (the host has no AAC decoding),
 * the AAC encoder is Robolectric's, which passes its input on.
 */
public final class HostMedia {
    private static final Map<Surface, MediaCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EGLSurface, MediaCodec> windows = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EGLSurface, Long> presentationNs = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicLong handles = new AtomicLong(1000);
    private static final Map<String, WeakReference<SurfaceTexture>> textures = Collections.synchronizedMap(new HashMap<>());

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

        /**
         * Each access unit in gives its 1024 frames of 16-bit samples, per channel of the configured
         * format, as silence; one for each codec, which keeps its own channel count.
         */
        private static CodecConfig aacDecoder() {
            int[] channels = {1};
            return new CodecConfig(1 << 13, 1 << 14, new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    if (in.hasRemaining()) out.put(new byte[1024 * 2 * channels[0]]);
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    channels[0] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            });
        }

        /** The host's encoders are listed again for each codec (Robolectric clears them after a test). */
        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            addEncoder("video/avc", AVC);
            addDecoder("video/avc", AVC_DECODER);
            addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, aacDecoder());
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

        /** A swap on an encoder's surface queues the frame (the size of a YUV 4:2:0 picture), a whole picture: a key frame. */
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
            codec.queueInputBuffer(index, 0, size, ns == null ? 0 : ns / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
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

    /** The turn (0, 90, 180, 270) of a track's matrix, as a device reads a clip's rotation. */
    public static int rotation(Matrix matrix) {
        return matrix.equals(Matrix.ROTATE_90) ? 90 : matrix.equals(Matrix.ROTATE_180) ? 180 : matrix.equals(Matrix.ROTATE_270) ? 270 : 0;
    }

    /**
     * The device's MediaExtractor: an MP4 file (by path, or by uri through the app's ContentResolver)
     * read by its boxes: its AVC and AAC tracks, their formats, and the selected track's samples in
     * decode order, timed by their durations (the host's decoders give frames out in the order they
     * take them, so composition offsets are left out).
     */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private final List<Track> tracks = new ArrayList<>();
        private Track selected;
        private List<Sample> samples = Collections.emptyList();
        private long[] timesUs;
        private int next;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            try (InputStream in = new FileInputStream(path)) {
                read(in);
            }
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                setDataSource(uri.getPath());
                return;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                read(in);
            }
        }

        /** As a device's extractor, it takes only a file that starts as an MP4 does (its ftyp box). */
        private void read(InputStream in) throws IOException {
            byte[] file = ByteStreams.toByteArray(in);
            if (file.length < 8 || !new String(file, 4, 4, "US-ASCII").equals("ftyp")) throw new IOException("not an MP4 file");
            for (Track track : MovieCreator.build(new MemoryDataSourceImpl(file)).getTracks()) {
                String type = track.getSampleDescriptionBox().getSampleEntry().getType();
                if (type.equals(VisualSampleEntry.TYPE3) || type.equals(AudioSampleEntry.TYPE3)) tracks.add(track);
            }
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            Track track = tracks.get(index);
            MediaFormat format;
            if (track.getSampleDescriptionBox().getSampleEntry() instanceof AudioSampleEntry) {
                AudioSampleEntry audio = (AudioSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, (int) audio.getSampleRate(), audio.getChannelCount());
            } else {
                VisualSampleEntry video = (VisualSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
                format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, video.getWidth(), video.getHeight());
                format.setInteger("rotation-degrees", rotation(track.getTrackMetaData().getMatrix()));
            }
            format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1000000 / track.getTrackMetaData().getTimescale());
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = tracks.get(index);
            samples = selected.getSamples();
            timesUs = new long[samples.size()];
            long[] durations = selected.getSampleDurations();
            long time = 0;
            for (int i = 0; i < timesUs.length; i++) {
                timesUs[i] = time * 1000000 / selected.getTrackMetaData().getTimescale();
                time += durations[i];
            }
            next = 0;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return next < samples.size() ? tracks.indexOf(selected) : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (next >= samples.size()) return -1;
            ByteBuffer sample = samples.get(next).asByteBuffer();
            int size = sample.remaining();
            buffer.clear().position(offset);
            buffer.put(sample).flip().position(offset);
            return size;
        }

        @Implementation
        protected boolean advance() {
            return ++next < samples.size();
        }

        @Implementation
        protected long getSampleTime() {
            return next < samples.size() ? timesUs[next] : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return next < samples.size() && sync(next) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** To the last sync sample at or before timeUs (the first sample if none). */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            next = 0;
            for (int i = 0; i < samples.size(); i++) if (sync(i) && timesUs[i] <= timeUs) next = i;
        }

        private boolean sync(int index) {
            return selected.getSyncSamples() == null || Arrays.binarySearch(selected.getSyncSamples(), index + 1) >= 0;
        }
    }

    /**
     * The device's MediaMetadataRetriever for an MP4 file the app opens, read through the host's
     * Extractor: duration, size and rotation of its video track, and at any time a frame of the
     * picture's size (turned by the rotation), blank as the host's decoder gives frames.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private MediaFormat video;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            read(extractor -> extractor.setDataSource(path));
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            super.setDataSource(context, uri);
            read(extractor -> extractor.setDataSource(context, uri, null));
        }

        private interface Source {
            void open(MediaExtractor extractor) throws IOException;
        }

        /** The video track's format of the file the source opens; none when it is no MP4 file. */
        private void read(Source source) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                source.open(extractor);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) video = extractor.getTrackFormat(i);
                }
            } catch (IOException e) {
                video = null;
            } finally {
                extractor.release();
            }
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            if (video == null) return super.extractMetadata(key);
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(video.getLong(MediaFormat.KEY_DURATION) / 1000);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return String.valueOf(video.getInteger("rotation-degrees"));
                default:
                    return super.extractMetadata(key);
            }
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (video == null) return super.getFrameAtTime(timeUs, option);
            boolean turned = video.getInteger("rotation-degrees") % 180 != 0;
            int width = video.getInteger(MediaFormat.KEY_WIDTH), height = video.getInteger(MediaFormat.KEY_HEIGHT);
            return Bitmap.createBitmap(turned ? height : width, turned ? width : height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The device's MP4 writer behind MediaMuxer: when it stops, the tracks (formats) and samples the
     * app handed it are written as an MP4 file (isoparser writes the container): AVC video at a
     * 90 kHz timescale turned by the orientation hint, its key frames as sync samples; AAC audio at
     * its sample rate. A sample lasts until the next one's time, the last as long as the one before.
     * Robolectric's muxer opens the file and numbers the tracks.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, List<Muxed>> files = new ConcurrentHashMap<>();
        private static final Map<Long, Integer> orientations = new ConcurrentHashMap<>();

        @Implementation
        protected static void nativeSetOrientationHint(long handle, int degrees) {
            orientations.put(handle, degrees);
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            Map<String, Object> format = new HashMap<>();
            for (int i = 0; i < keys.length; i++) format.put(keys[i], values[i]);
            files.computeIfAbsent(handle, h -> new ArrayList<>()).add(new Muxed(format));
            return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            ByteBuffer data = ByteBuffer.allocate(size);
            data.put((ByteBuffer) buffer.duplicate().position(offset).limit(offset + size)).flip();
            files.get(handle).get(track).add(data, timeUs, (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            Movie movie = new Movie();
            Integer degrees = orientations.remove(handle);
            for (Muxed track : files.remove(handle)) {
                if (degrees != null && track.getHandler().equals("vide")) {
                    track.getTrackMetaData().setMatrix(degrees == 90 ? Matrix.ROTATE_90 : degrees == 180 ? Matrix.ROTATE_180 : degrees == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
                }
                movie.addTrack(track);
            }
            FileOutputStream out = ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream", ReflectionHelpers.ClassParameter.from(long.class, handle));
            try {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMuxer.nativeStop(handle);
        }
    }

    /** One track the muxer writes: its format, samples, times and key frames. */
    private static final class Muxed extends AbstractTrack {
        private final boolean video;
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox description = new SampleDescriptionBox();
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> timesUs = new ArrayList<>();
        private final List<Long> keyFrames = new ArrayList<>();

        Muxed(Map<String, Object> format) {
            super("muxed");
            video = String.valueOf(format.get(MediaFormat.KEY_MIME)).startsWith("video/");
            if (video) {
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                entry.setDataReferenceIndex(1);
                entry.setWidth((Integer) format.get(MediaFormat.KEY_WIDTH));
                entry.setHeight((Integer) format.get(MediaFormat.KEY_HEIGHT));
                meta.setWidth(entry.getWidth());
                meta.setHeight(entry.getHeight());
                meta.setTimescale(90000);
                description.addBox(entry);
            } else {
                int rate = (Integer) format.get(MediaFormat.KEY_SAMPLE_RATE), channels = (Integer) format.get(MediaFormat.KEY_CHANNEL_COUNT);
                AudioSampleEntry entry = new AudioSampleEntry(AudioSampleEntry.TYPE3);
                entry.setDataReferenceIndex(1);
                entry.setSampleRate(rate);
                entry.setChannelCount(channels);
                entry.setSampleSize(16);
                // the AAC decoder's configuration: low complexity, the rate's index (15: the rate itself follows), channels
                AudioSpecificConfig config = new AudioSpecificConfig();
                config.setOriginalAudioObjectType(2);
                config.setSamplingFrequencyIndex(15);
                for (Map.Entry<Integer, Integer> index : AudioSpecificConfig.samplingFrequencyIndexMap.entrySet()) {
                    if (index.getValue() == rate) config.setSamplingFrequencyIndex(index.getKey());
                }
                config.setSamplingFrequency(rate);
                config.setChannelConfiguration(channels);
                DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
                decoder.setObjectTypeIndication(0x40);
                decoder.setStreamType(5);
                decoder.setAudioSpecificInfo(config);
                SLConfigDescriptor sl = new SLConfigDescriptor();
                sl.setPredefined(2);
                ESDescriptor es = new ESDescriptor();
                es.setDecoderConfigDescriptor(decoder);
                es.setSlConfigDescriptor(sl);
                ESDescriptorBox esds = new ESDescriptorBox();
                esds.setEsDescriptor(es);
                entry.addBox(esds);
                meta.setTimescale(rate);
                description.addBox(entry);
            }
        }

        void add(ByteBuffer data, long timeUs, boolean keyFrame) {
            samples.add(new SampleImpl(data));
            timesUs.add(timeUs);
            if (keyFrame) keyFrames.add((long) samples.size());
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[samples.size()];
            for (int i = 0; i + 1 < durations.length; i++) {
                durations[i] = timesUs.get(i + 1) * meta.getTimescale() / 1000000 - timesUs.get(i) * meta.getTimescale() / 1000000;
            }
            if (durations.length > 1) durations[durations.length - 1] = durations[durations.length - 2];
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            if (!video) return null;
            long[] sync = new long[keyFrames.size()];
            for (int i = 0; i < sync.length; i++) sync[i] = keyFrames.get(i);
            return sync;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return video ? "vide" : "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
