package com.solderia.rippleeffectmaker.videos.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Test media (src/test/resources/trim, made with ffmpeg): clip.mp4 is 2 s of 10 fps H.264 with a
 * key frame every 0.5 s (timescale 10240) and 8 kHz AAC; clip.wav is 1 s of 4 kHz mono 16-bit PCM
 * whose samples rise linearly from 0 to full scale.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTrimmerTest {

    private static File copy(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (InputStream in = MediaTrimmerTest.class.getResourceAsStream("/trim/" + name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** The media header of the track with the given handler ("vide", "soun"), or null. */
    private static MediaHeaderBox header(IsoFile file, String handler) {
        for (TrackBox track : file.getMovieBox().getBoxes(TrackBox.class)) {
            if (handler.equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                return track.getMediaBox().getMediaHeaderBox();
            }
        }
        return null;
    }

    private static double seconds(MediaHeaderBox header) {
        return (double) header.getDuration() / header.getTimescale();
    }

    @Test
    public void trimKeepsTheRangeAndPlaysItAtTheChosenSpeed() throws Exception {
        String result = MediaTrimmer.trimMedia(copy("clip.mp4"), 500, 1500, 2f, false);

        try (IsoFile out = new IsoFile(result)) {
            MediaHeaderBox video = header(out, "vide");
            // one second of the clip, played twice as fast: the timescale doubles
            assertEquals(2 * 10240, video.getTimescale());
            assertEquals(0.5, seconds(video), 0.001);
            assertEquals(0.5, (double) out.getMovieBox().getMovieHeaderBox().getDuration()
                    / out.getMovieBox().getMovieHeaderBox().getTimescale(), 0.02);
        }
    }

    @Test
    public void repeatPlaysTheClipThreeTimes() throws Exception {
        File clip = copy("clip.mp4");
        String result = MediaTrimmer.repeatMovie(clip.getAbsolutePath(), 3);

        try (IsoFile in = new IsoFile(clip.getAbsolutePath()); IsoFile out = new IsoFile(result)) {
            assertEquals(6.0, seconds(header(out, "vide")), 0.001);
            // the clip's sound is repeated with it
            assertEquals(3 * seconds(header(in, "soun")), seconds(header(out, "soun")), 0.001);
        }
    }

    @Test
    public void replacedAudioComesFromTheTrimmedWavRepeatedToTheVideo() throws Exception {
        File clip = copy("clip.mp4");
        // the audio trim screen's cut of the picked WAV, then the save's audio swap
        String song = MediaTrimmer.cutAudioClip(4000, Uri.fromFile(copy("clip.wav")), 0, 1000);
        String result = MediaTrimmer.replaceAudioFromUri(clip, Uri.fromFile(new File(song)), false);

        try (IsoFile out = new IsoFile(result)) {
            assertEquals(2.0, seconds(header(out, "vide")), 0.001);
            MediaHeaderBox audio = header(out, "soun");
            assertEquals(4000, audio.getTimescale());
            // the 1 s clip twice, to within one 1024-sample AAC frame
            assertEquals(2.0, seconds(audio), 1024.0 / 4000);
        }
    }

    @Test
    public void replacedAudioIsKeptWhenTheClipAlsoHasASubtitleTrack() throws Exception {
        // clip.mp4's video with a subtitle track (no sound) in place of its sound
        Movie movie = new Movie();
        for (Track track : MovieCreator.build(copy("clip.mp4").getAbsolutePath()).getTracks()) {
            if ("vide".equals(track.getHandler())) movie.addTrack(track);
        }
        TextTrackImpl subtitles = new TextTrackImpl();
        subtitles.getSubs().add(new TextTrackImpl.Line(0, 2000, "waves"));
        movie.addTrack(subtitles);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "subtitled.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }

        String result = MediaTrimmer.replaceAudioFromUri(clip, Uri.fromFile(copy("song.m4a")), false);

        try (IsoFile out = new IsoFile(result)) {
            assertNotNull(header(out, "vide"));
            assertNotNull(header(out, "soun"));
        }
    }

    @Test
    public void wavClipIsCutToTheRangeAsAacInMp4() throws Exception {
        String result = MediaTrimmer.cutAudioClip(4000, Uri.fromFile(copy("clip.wav")), 250, 750);

        try (IsoFile out = new IsoFile(result)) {
            MediaHeaderBox audio = header(out, "soun");
            assertEquals(4000, audio.getTimescale());
            assertEquals(0.5, seconds(audio), 1024.0 / 4000);
        }
    }

    @Test
    public void fileWithoutAudioGivesAnError() throws Exception {
        File notAudio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(notAudio)) {
            out.write("not a sound".getBytes("US-ASCII"));
        }

        String result = MediaTrimmer.cutAudioClip(4000, Uri.fromFile(notAudio), 0, 500);

        assertTrue(result, result.startsWith("Error"));
    }
}
