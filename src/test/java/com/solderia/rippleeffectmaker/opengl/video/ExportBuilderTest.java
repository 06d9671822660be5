package com.solderia.rippleeffectmaker.opengl.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ExportBuilderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Exports the source at 320x240 with its audio; true when it completed, false after onError. */
    private static boolean export(String source, File out, AtomicReference<Exception> error) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean completed = new AtomicBoolean();
        new ExportBuilder(source, out.getAbsolutePath())
                .setRenderer(new VideoFrameProcessor())
                .setSize(320, 240)
                .setIncludeAudio(true)
                .setListener(new ExportBuilder.ExportListener() {
                    @Override
                    public void onProgress(double progress) {
                    }

                    @Override
                    public void onComplete() {
                        completed.set(true);
                        done.countDown();
                    }

                    @Override
                    public void onError(Exception e) {
                        error.set(e);
                        done.countDown();
                    }
                }).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return completed.get();
    }

    /** The export is an MP4 of the source's frames at the asked size, with the source's audio samples. */
    @Test
    public void anExportIsAnMp4WithTheFramesAndTheSourcesAudio() throws Exception {
        File out = new File(folder.getRoot(), "out.mp4");
        assertTrue(export(new File("src/test/resources/trim/clip.mp4").getAbsolutePath(), out, new AtomicReference<>()));

        // clip.mp4 (MediaTrimmerTest's): 20 frames in 2 s; of its 17 AAC frames (128 ms each, 8 kHz) the 16 that start within them
        Movie movie = MovieCreator.build(out.getAbsolutePath());
        Track video = movie.getTracks().get(0), audio = movie.getTracks().get(1);
        assertEquals("vide", video.getHandler());
        assertEquals(20, video.getSamples().size());
        assertEquals(320, (int) video.getTrackMetaData().getWidth());
        assertEquals("soun", audio.getHandler());
        assertEquals(16, audio.getSamples().size());
        assertEquals(8000, audio.getTrackMetaData().getTimescale());
    }

    /** A source that cannot be read ends in onError, never onComplete, and leaves no output file. */
    @Test
    public void unreadableSourceReportsAnErrorAndLeavesNoFile() throws Exception {
        File out = new File(folder.getRoot(), "out.mp4");
        AtomicReference<Exception> error = new AtomicReference<>();
        assertFalse(export(new File(folder.getRoot(), "missing.mp4").getAbsolutePath(), out, error));
        assertNotNull(error.get());
        assertFalse(out.exists());
    }
}
