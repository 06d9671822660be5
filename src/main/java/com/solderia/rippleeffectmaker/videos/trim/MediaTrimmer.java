/*
 * Trims, speeds up, loops and re-scores MP4 files with the isoparser library, and cuts audio clips
 * through SoundFile. Trimming runs through cropAndScale: createMovie loads the tracks,
 * findSyncTime can snap the cut points to sync samples, each track is cropped by sample index and
 * written to a temporary file, and that file is then reloaded with a scaled media timescale and
 * written again. muxAudioInto swaps the sound track for an external one, looped or cut to the
 * video's length, and repeatMovie joins copies of one file end to end. Errors go to
 * BaseApplication.onError, and several methods answer a failure by returning the input path.
 */
package com.solderia.rippleeffectmaker.videos.trim;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.CencMp4TrackImplImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Path;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.StoryzRangeSeekbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MediaTrimmer {

    /**
     * begin and end are in milliseconds, and timeScale is a multiplier for each track's media
     * timescale. Any failure in the trim is rethrown unchecked rather than caught here.
     */
    public static String trimMedia(@NonNull File input, long begin, long end, float timeScale, boolean exactCut) {
        return cropAndScale(input, begin, end, timeScale, exactCut);
    }

    public static String replaceAudioFromUri(@NonNull File video, Uri uri, boolean removeAudio) {
        // A null uri, or removeAudio set to true, returns the input path unchanged with nothing
        // written.
        if (!(uri == null || removeAudio)) {
            try {
                // The uri is first resolved to a file path, because the muxer opens both inputs by
                // path.
                return muxAudioInto(video.getAbsolutePath(), com.solderia.rippleeffectmaker.util.FileUtils.getPath(BaseApplication.getInstance(), uri));
            } catch (Exception e) {
                BaseApplication.getInstance().onError(e);
                e.printStackTrace();
                return video.getAbsolutePath();
            }
        }
        return video.getAbsolutePath();
    }

    /**
     * startTime and endTime are milliseconds. The result is the path of the clip, the marker
     * "Error:Format" when SoundFile cannot decode the source, "Error:SDCard" on one exception
     * path, or null otherwise.
     */
    static String cutAudioClip(int sampleRate, Uri uri, long startTime, long endTime) {
        String path = "";
        try {
            path = com.solderia.rippleeffectmaker.util.FileUtils.getPath(BaseApplication.getInstance(), uri);
            SoundFile soundFile = SoundFile.create(sampleRate, path, new SoundFile.ProgressCallback() {
                @Override
                public boolean reportProgress(double v) {
                    return true;
                }
            }, startTime, endTime);
            // A null SoundFile means the source could not be read as audio, so no output file is
            // created.
            if (soundFile == null) {
                AnalyticsManager.getInstance().trackEvent("StorageFailure", uri != null ? uri.toString() : "NULL", " " + path);
                return "Error:Format";
            }
            File trimmedFile = AppUtils.createTempFileWithSuffix(true, "");
            try {
                // SoundFile expects seconds, so 1500 ms becomes 1.5.
                soundFile.writeFile(trimmedFile, startTime / 1000.0, endTime / 1000.0);
                return trimmedFile.getAbsolutePath();
            } catch (Exception e) {
                // The partly written file is removed before the fallback, so a failed attempt
                // leaves no file behind.
                if (trimmedFile.exists()) {
                    trimmedFile.delete();
                }
                BaseApplication.getInstance().onError(e);
                File wavFile = AppUtils.createTempFileWithSuffix(true, ".wav");
                try {
                    // Fallback: the same range is written again as a WAV file.
                    soundFile.writeWavFile(wavFile, startTime / 1000.0, endTime / 1000.0);
                    return wavFile.getAbsolutePath();
                } catch (Exception e2) {
                    if (wavFile.exists()) {
                        wavFile.delete();
                    }
                    e2.printStackTrace();
                    BaseApplication.getInstance().onError(e2);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseApplication.getInstance().onError(e);
            if (!TextUtils.isEmpty(path) && path.startsWith("")) {
                AnalyticsManager.getInstance().trackEvent("StorageFailure", uri != null ? uri.toString() : "NULL", " " + path);
                return "Error:SDCard";

            }
        }
        // Reached when both writes failed, or when an exception did not take the early return
        // above. Both cases log a storage failure and return null.
        AnalyticsManager.getInstance().trackEvent("StorageFailure", uri != null ? uri.toString() : "NULL", " " + path);

        return null;
    }

    /**
     * Returns the path of a new MP4 holding the video's first non-sound track plus the audio track
     * fitted to the video's duration. On an IOException it returns videoSrc.
     */
    static String muxAudioInto(String videoSrc, String audioSrc) {
        try {
            MovieCreator movieCreator = new MovieCreator();
            Movie mainMovie = movieCreator.build(videoSrc);
            List<Track> arrayList = new ArrayList<>();
            // Sound tracks are dropped here, so the result carries only the new audio.
            for (Track next : mainMovie.getTracks()) {
                if (!"soun".equals(next.getHandler())) {
                    arrayList.add(next);
                }
            }
            // The movie is emptied so that only the tracks chosen below are written.
            mainMovie.setTracks(new LinkedList<Track>());
            IsoFile videoFile = new IsoFile(videoSrc);
            // Movie-header duration divided by its timescale gives seconds. For example, 300000
            // units at a timescale of 30000 gives 10 s.
            double duration = (double) videoFile.getMovieBox().getMovieHeaderBox().getDuration();
            long timescale = videoFile.getMovieBox().getMovieHeaderBox().getTimescale();
            double videoDuration = duration / (double) timescale;
            IsoFile audioFile = new IsoFile(audioSrc);
            duration = (double) audioFile.getMovieBox().getMovieHeaderBox().getDuration();
            timescale = audioFile.getMovieBox().getMovieHeaderBox().getTimescale();
            double audioDuration = duration / (double) timescale;
            movieCreator = new MovieCreator();
            // Only the first track of the audio file is used.
            Track track = movieCreator.build(audioSrc).getTracks().get(0);
            if (audioDuration < videoDuration) {
                // audio is shorter: repeat it and cut the last copy to fill the video
                double ratio = videoDuration / audioDuration;
                // Example: 10 s of video and 4 s of audio give a ratio of 2.5. That means two full
                // copies plus a crop of the first half of the samples, so 500 of 1000, all joined
                // in one AppendTrack.
                int repeats = (int) Math.floor(ratio);
                double remainder = ratio - repeats;
                Track[] trackArr = new Track[repeats + 1];
                for (int i = 0; i < repeats; i++) {
                    trackArr[i] = track;
                }
                // The cut is made by sample count, treating every audio sample as equal in
                // duration.
                int size = (int) (track.getSamples().size() * remainder);
                trackArr[repeats] = new CroppedTrack(track, 0L, size);
                arrayList.add(new AppendTrack(trackArr));
            } else if (audioDuration > videoDuration) {
                // audio is longer: cut it to the video length
                double ratio = audioDuration / videoDuration;
                // Example: 15 s of audio under 10 s of video gives a ratio of 1.5, so 1500 samples
                // are cut to the first 1000.
                int size = (int) (track.getSamples().size() / ratio);
                arrayList.add(new CroppedTrack(track, 0L, size));
            } else {
                arrayList.add(track);
            }
            // Index 0 is the first kept non-sound track. The last element is the fitted audio,
            // because it was added after all the kept tracks.
            mainMovie.addTrack(arrayList.get(0));
            mainMovie.addTrack(arrayList.get(arrayList.size() - 1));
            File createTempVideoFile = AppUtils.createTempVideoFile(false);
            Container container = new DefaultMp4Builder().build(mainMovie);

            FileOutputStream fileOutputStream = new FileOutputStream(createTempVideoFile);
            BufferedChannel bufferedChannel = new BufferedChannel(fileOutputStream);
            container.writeContainer(bufferedChannel);
            bufferedChannel.close();
            fileOutputStream.close();
            return createTempVideoFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            BaseApplication.getInstance().onError(e);
            return videoSrc;
        }

    }

    /**
     * Builds a Movie from every track box in the source. A timescaleMultiplier of zero or less
     * keeps the original timing.
     */
    public static Movie createMovie(DataSource dataSource, float timescaleMultiplier) throws IOException {
        IsoFile isoFile;
        try {
            isoFile = new IsoFile(dataSource);
        } catch (Exception e) {
            // sneakyThrow lets the checked or unchecked parse error leave a method that declares
            // only IOException.
            throw sneakyThrow(e);
        }
        Movie movie = new Movie();
        Iterator it = isoFile.getMovieBox().getBoxes(TrackBox.class).iterator();
        while (it.hasNext()) {
            TrackBox trackBox = (TrackBox) it.next();
            SchemeTypeBox schemeTypeBox = (SchemeTypeBox) Path.getPath(trackBox, "mdia/minf/stbl/stsd/enc./sinf/schm");
            // Tracks protected with the cenc or cbc1 scheme skip timescale scaling and are wrapped
            // in CencMp4TrackImplImpl.
            if (schemeTypeBox == null || (!schemeTypeBox.getSchemeType().equals("cenc") && !schemeTypeBox.getSchemeType().equals("cbc1"))) {


                if (timescaleMultiplier > 0) {
                    long timescale = trackBox.getMediaBox().getMediaHeaderBox().getTimescale();
                    // Sample deltas stay the same, so a larger timescale shortens each sample in
                    // seconds. A timescale of 30000 times 2 gives 60000, which halves the duration
                    // and doubles the playback speed.
                    trackBox.getMediaBox().getMediaHeaderBox().setTimescale((long) (((float) timescale) * timescaleMultiplier));
                }
                // The track name is the data source's string followed by the track id in brackets.
                movie.addTrack(new Mp4TrackImpl(dataSource.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
            } else {
                movie.addTrack(new CencMp4TrackImplImpl(dataSource.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
            }
        }
        // The movie header's matrix is copied so that rotation survives the rebuild.
        movie.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());
        return movie;
    }

    private static String cropAndScale(@NonNull File input, long begin, long end, float timeScale, boolean exactCut) {

        Movie originalMovie = null;
        try {
            // A multiplier of -1 loads the tracks unscaled for the crop pass.
            originalMovie = createMovie(new FileDataSourceViaHeapImpl(input.getAbsolutePath()), -1);
            List<Track> tracks = originalMovie.getTracks();
            originalMovie.setTracks(new LinkedList<Track>());

            double biggestStart = begin / 1000.0;
            double smallestEnd = end / 1000.0;
            // Without an exact cut, the start moves down to a sync sample and the end moves up to
            // one. The tracks are visited in order, and each track with sync samples adjusts the
            // values left by the previous one.
            if (!exactCut) {
                for (Track track : tracks) {
                    if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                        biggestStart = findSyncTime(track, biggestStart, false);
                        smallestEnd = findSyncTime(track, smallestEnd, true);
                    }
                }
            }
            // If snapping collapses the range to zero length, the requested times are restored.
            if (biggestStart == smallestEnd) {
                biggestStart = begin / 1000.0;
                smallestEnd = end / 1000.0;
            }
            Iterator<Track> it = tracks.iterator();

            double prev;
            while (it.hasNext()) {
                Track track = it.next();
                long currentSample = 0;
                prev = 0;
                double lastTime = -1;
                long startSample = -1;
                long endSample = -1;
                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];
                    // startSample ends up as the last sample whose start time is at or before
                    // biggestStart. The prev > lastTime test skips samples that start at the same
                    // time as the one before, so a run of zero-length samples keeps its first
                    // sample.
                    if (prev > lastTime && prev <= biggestStart) {
                        startSample = currentSample;
                    }
                    // Example: with a timescale of 1000 and every delta 500, the start times are
                    // 0, 0.5, 1.0, 1.5, 2.0. A range of 1.0 to 2.0 s gives startSample 2 and
                    // endSample 4, so the crop keeps samples 2 and 3, because the end index is
                    // exclusive.
                    if (prev > lastTime && prev <= smallestEnd) {
                        endSample = currentSample;
                    }
                    lastTime = prev;
                    prev += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
                try {

                    originalMovie.addTrack(new AppendTrack(new CroppedTrack(track, startSample, endSample)));
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.getInstance().onError(e);
                }
            }
            //construct temporary output file
            File croppeFile = AppUtils.createTempVideoFile(true);
            if (!croppeFile.exists()) {
                croppeFile.createNewFile();
            }

            Container container = chunkedByTrack().build(originalMovie);
            FileOutputStream fileOutputStream = new FileOutputStream(croppeFile);
            FileChannel fc = fileOutputStream.getChannel();
            container.writeContainer(fc);
            fc.close();
            fileOutputStream.close();

            //construct temporary output file
            File scaledFile = AppUtils.createTempVideoFile(false);
            if (!scaledFile.exists()) {
                scaledFile.createNewFile();
            }
            // Second pass: the cropped file is reloaded with the requested multiplier, so the
            // scaling acts only on the trimmed samples.
            originalMovie = createMovie(new FileDataSourceViaHeapImpl(croppeFile.getAbsolutePath()), timeScale);

            container = chunkedByTrack().build(originalMovie);
            fileOutputStream = new FileOutputStream(scaledFile);
            fc = fileOutputStream.getChannel();
            container.writeContainer(fc);
            fc.close();
            fileOutputStream.close();
            // The intermediate crop is deleted only after the scaled file has been written.
            croppeFile.delete();

            return scaledFile.getAbsolutePath();

        } catch (Throwable th) {
            // Every failure, checked or not, leaves the method unchecked, so callers get an
            // exception instead of a path.
            throw sneakyThrow(th);
        }
    }

    /** isoparser's builder starts chunks at key frames and loses the frames before the first one, where an exact cut starts. */
    private static DefaultMp4Builder chunkedByTrack() {
        DefaultMp4Builder builder = new DefaultMp4Builder();
        // The fragmenter gives each track a single fragment that starts at sample 1, since sample
        // numbers are 1-based. Each track is therefore one chunk, whatever its sync samples are.
        builder.setFragmenter(track -> new long[]{1});
        return builder;
    }

    /**
     * Returns a sync sample's start time in seconds. Rounding down gives the last sync time at or
     * before targetStart, and rounding up gives the first one strictly after it. For example, with
     * sync times 0, 2 and 4 and a target of 2, rounding down gives 2 and rounding up gives 4. A
     * target past every sync sample returns the last sync time.
     */
    private static double findSyncTime(@NonNull Track track, double targetStart, boolean roundUp) {
        double previous = 0;
        double[] syncSamplesTimes = new double[track.getSyncSamples().length];
        double currentTime = 0;
        long currentSample = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];
            // Sync sample numbers are 1-based and sorted, so a binary search on currentSample + 1
            // both tests membership and gives the slot for that sync sample's time.
            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                syncSamplesTimes[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;
        }
        for (double time : syncSamplesTimes) {
            if (time <= targetStart) {
                previous = time;
            } else if (roundUp) {
                return time;
            } else {
                // A target before the first sync time returns 0, the initial value of previous.
                return previous;
            }
        }
        return syncSamplesTimes[syncSamplesTimes.length - 1];
    }

    /**
     * Example: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05". Hours are shown only when
     * there is at least one.
     */
    public static String formatDuration(int milliseconds) {
        int seconds = (milliseconds / 1000) % 60;
        int minutes = ((milliseconds / 1000) / 60) % 60;
        int hours = (milliseconds / 1000) / 3600;
        Formatter formatter = new Formatter();
        return hours > 0 ? formatter.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)).toString() : formatter.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)).toString();
    }

    /**
     * Returns the path of a new file that plays the input until times in a row. It returns the
     * input path when until is 1 or less, when there is no video track, or when building or
     * writing fails.
     */
    public static String repeatMovie(String path, int until) {
        if (until == 1) {
            return path;
        }
        List<Movie> movies = new ArrayList<>();
        for (int i = 0; i < until; i++) {
            try {
                // A copy that fails to load is skipped, so the output can hold fewer repeats than
                // requested.
                movies.add(MovieCreator.build(path));
            } catch (IOException e) {
                e.printStackTrace();
                BaseApplication.getInstance().onError(e);
            }
        }
        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();

        for (Movie movie : movies) {
            for (Track track : movie.getTracks()) {
                // Only tracks with a "soun" or "vide" handler are carried over. Tracks of any
                // other type are dropped.
                if (track.getHandler().equals("soun")) {
                    audioTracks.add(track);
                }
                if (track.getHandler().equals("vide")) {
                    videoTracks.add(track);
                }
            }
        }
        Movie result = null;
        try {
            // The file is loaded once more and its tracks are cleared, so that its movie-level
            // settings are reused for the joined tracks.
            result = MovieCreator.build(path);
            result.setTracks(new ArrayList<Track>());
        } catch (IOException e) {
            e.printStackTrace();
            BaseApplication.getInstance().onError(e);
            return path;
        }


        if (!videoTracks.isEmpty()) {
            try {

                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                if (!audioTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                Container out = new DefaultMp4Builder().build(result);
                File f = AppUtils.createTempVideoFile(true);
                FileChannel fc = new FileOutputStream(f).getChannel();
                out.writeContainer(fc);
                fc.close();

                path = f.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();

                BaseApplication.getInstance().onError(e);
            }
        }
        return path;
    }


    public interface ProgressListener {
        /**
         * progress and totalSize come paired with a float ratio between them.
         */
        void onProgress(int progress, int totalSize, float ratio);
    }

    public interface TrimCallback {
        void onTrimStart();

        void onComplete(Uri mediaUri);

        void onCancel();

        void onError(final String message);
    }

    public interface RangeSeekListener {

        void onReset();

        void onSeekStart(StoryzRangeSeekbar seekBar, int thumb, float value, float minStartValue);

        void onStartChanged(StoryzRangeSeekbar seekBar, int thumb, float value, float minStartValue);

        void onEndChanged(StoryzRangeSeekbar seekBar, int thumb, float value, float minStartValue);

        void onSeekStop(StoryzRangeSeekbar seekBar, int thumb, float value, float minStartValue);
    }


    /**
     * The unchecked cast to T disappears through erasure, so the original throwable is rethrown as
     * it is without being wrapped. The RuntimeException return type lets callers write throw
     * sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
