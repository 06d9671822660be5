package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.EditorRun.closeDialogs;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.application.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The save/share screen the editors open with their export (extras as RippleEditorView.onExportDone puts them). */
@RunWith(RobolectricTestRunner.class)
public class SaveShareActivityTest {
    private File gallery;

    @Before
    public void setUp() {
        // as on a device, the public Pictures folder lies inside external storage (FileProvider's "external" root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoMotion");
    }

    @After
    public void tearDown() {
        closeDialogs();
    }

    /** With the repeat count and the music (a path, or null) an editor hands on. */
    private static Activity open(File media, int repeats, String music) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveShareActivity.class)
                .putExtra("param", media.getAbsolutePath()).putExtra("WIDTH", 320).putExtra("HEIGHT", 240)
                .putExtra("param1", music).putExtra("param2", repeats);
        Activity activity = Robolectric.buildActivity(SaveShareActivity.class, intent).setup().get();
        idle(300);
        return activity;
    }

    @Test
    public void aGifIsSavedToTheGalleryWithARatingPromptAndSharedThroughTheFileProvider() throws Exception {
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'});
        }
        Activity activity = open(gif, 1, null);

        activity.findViewById(R.id.viewSave).performClick();
        ServerRule.await(() -> activity.getString(R.string.gif_saved).equals(ShadowToast.getTextOfLatestToast()));
        String[] saved = gallery.list();
        assertEquals(1, saved.length);
        assertEquals(gif.length(), new File(gallery, saved[0]).length());
        boolean rating = false;
        for (Dialog shown : ShadowDialog.getShownDialogs()) rating |= shown instanceof RateAppDialog && shown.isShowing();
        assertTrue("asks for a rating after a save " + ShadowDialog.getShownDialogs(), rating);

        activity.findViewById(R.id.viewShare).performClick();
        ServerRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/gif", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(BaseApplication.getInstance().getFileProviderAuthority(), stream.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The duration in seconds and time scale of the file's track with the given handler ("vide", "soun"). */
    private static double[] track(IsoFile file, String handler) {
        for (TrackBox t : file.getMovieBox().getBoxes(TrackBox.class)) {
            MediaHeaderBox mdhd = t.getMediaBox().getMediaHeaderBox();
            if (handler.equals(t.getMediaBox().getHandlerBox().getHandlerType())) return new double[]{(double) mdhd.getDuration() / mdhd.getTimescale(), mdhd.getTimescale()};
        }
        throw new AssertionError("no " + handler + " track");
    }

    @Test
    public void aFreeUsersVideoKeepsItsWatermarkAndIsSavedAsAnMp4RepeatedWithItsMusic() throws Exception {
        File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.mp4");
        Files.copy(new File("stubs/media/sample_clip.mp4").toPath(), mp4.toPath());
        Activity activity = open(mp4, 2, new File("src/test/resources/trim/song.m4a").getAbsolutePath());
        // the player reports the clip prepared (VideoView plays nothing here)
        VideoView video = activity.findViewById(R.id.simpleExoPlayerView);
        assertEquals(Uri.parse(mp4.getAbsolutePath()).toString(), shadowOf(video).getVideoURIString());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // no rewarded ad is ever loaded by the stand-in, so there is no way to lose the watermark
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgWatermark).getVisibility());
        assertFalse(activity.findViewById(R.id.btnWatchVideo).getVisibility() == View.VISIBLE);

        // the watermark is burnt in by re-encoding (ExportBuilder), then the video is repeated and takes the music
        activity.findViewById(R.id.viewSave).performClick();
        ServerRule.await(() -> activity.getString(R.string.video_saved).equals(ShadowToast.getTextOfLatestToast()));
        String[] saved = gallery.list();
        assertEquals(1, saved.length);
        try (IsoFile file = new IsoFile(new File(gallery, saved[0]).getAbsolutePath())) {
            // the 3 s clip twice, at the exported size, with the 16 kHz song filling it
            assertEquals(6.0, track(file, "vide")[0], 0.1);
            assertEquals(320, (int) Path.<TrackHeaderBox>getPath(file, "moov/trak/tkhd").getWidth());
            assertEquals(16000, track(file, "soun")[1], 0);
            assertEquals(6.0, track(file, "soun")[0], 1024.0 / 16000);
        }
    }

    @Test
    public void aFailedWatermarkExportHidesTheProgress() throws Exception {
        // a video file that holds no video (a broken export)
        File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.mp4");
        Files.write(mp4.toPath(), new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        Activity activity = open(mp4, 1, null);

        activity.findViewById(R.id.viewSave).performClick();
        ServerRule.await(() -> BaseApplication.getInstance().pending);
        idle(100);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("the progress is gone", shown instanceof LoadingDialog && shown.isShowing());
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(EditorScreens.text(error.getWindow().getDecorView(), activity.getString(R.string.generic_error)));
        assertTrue(gallery.list() == null || gallery.list().length == 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
