package com.solderia.rippleeffectmaker.opengl.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

    /** A source that cannot be read ends in onError, never onComplete, and leaves no output file. */
    @Test
    public void unreadableSourceReportsAnErrorAndLeavesNoFile() throws Exception {
        File out = new File(folder.getRoot(), "out.mp4");
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        final AtomicBoolean completed = new AtomicBoolean();
        new ExportBuilder(new File(folder.getRoot(), "missing.mp4").getAbsolutePath(), out.getAbsolutePath())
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
        assertNotNull(error.get());
        assertFalse(completed.get());
        assertFalse(out.exists());
    }
}
