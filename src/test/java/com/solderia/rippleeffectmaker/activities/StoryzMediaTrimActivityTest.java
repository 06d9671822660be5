package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.view.StoryzRangeSeekbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The trim screen as the app opens it. Test media (src/test/resources/trim, made with ffmpeg):
 * long.mp4 is 10 s of 32x32 H.264 at 10 fps, a key frame every 0.5 s, with 8 kHz AAC; tall.mp4 is
 * 3 s of 288x512 H.264; clip.wav is MediaTrimmerTest's. The picker also stands for the editors:
 * an AppBaseActivity, whose openVideoTrim and pickAudio they call.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryzMediaTrimActivityTest {
    private File gallery;

    @Before
    public void setUp() throws Exception {
        gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
        gallery.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        MediaProvider.setFolder(new File(System.getProperty("stub.media.dir", "stubs/media")));
    }

    private File copy(String name) throws Exception {
        File file = new File(gallery, name);
        try (InputStream in = getClass().getResourceAsStream("/trim/" + name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Runs the main looper while worker threads (metadata, export) finish. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Picks the gallery's first video in the picker's video tab (effects editor); returns the trim request it starts. */
    private static ShadowActivity.IntentForResult pickVideo(SearchActivity search) throws Exception {
        search.findViewById(R.id.action_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = search.findViewById(R.id.fragmentLayout).findViewById(R.id.recyclerView);
        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult trim = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(StoryzMediaTrimActivity.class.getName(), trim.intent.getComponent().getClassName());
        return trim;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static StoryzMediaTrimActivity open(Intent intent) throws Exception {
        final StoryzMediaTrimActivity trim = Robolectric.buildActivity(StoryzMediaTrimActivity.class, intent).setup().get();
        // ready once the player has the clip's length
        waitFor(() -> text(trim, R.id.textTimeEnd).matches("00:0[1-9]s"));
        return trim;
    }

    /** Seconds of the output's track with the given handler, and that track's time scale. */
    private static double[] track(String path, String handler) throws Exception {
        try (IsoFile out = new IsoFile(path)) {
            for (TrackBox t : out.getMovieBox().getBoxes(TrackBox.class)) {
                if (handler.equals(t.getMediaBox().getHandlerBox().getHandlerType())) {
                    MediaHeaderBox mdhd = t.getMediaBox().getMediaHeaderBox();
                    return new double[]{(double) mdhd.getDuration() / mdhd.getTimescale(), mdhd.getTimescale()};
                }
            }
        }
        return null;
    }

    @Test
    public void videoPickedInThePickerIsTrimmedAndReturnedWithItsSpeed() throws Exception {
        copy("long.mp4");
        SearchActivity search = picker(R.id.drawer_fx);
        ShadowActivity.IntentForResult request = pickVideo(search);
        StoryzMediaTrimActivity trim = open(request.intent);

        // a free user's window of at most 8 s, centred in the 10 s clip
        assertEquals("00:01s", text(trim, R.id.textTimeStart));
        assertEquals("00:09s", text(trim, R.id.textTimeEnd));

        // taps on the preview play it, then pause it; the speed slider leaves it paused
        View preview = trim.findViewById(R.id.video_loader), play = trim.findViewById(R.id.icon_video_play);
        for (int tap = 0; tap < 2; tap++) {
            drag(preview, preview.getWidth() / 2f, preview.getWidth() / 2f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertEquals(View.VISIBLE, play.getVisibility());
        View slider = trim.findViewById(R.id.normalSlider);
        drag(slider, slider.getWidth() / 2f, slider.getWidth());
        assertEquals("the paused preview stays paused", View.VISIBLE, play.getVisibility());
        trim.findViewById(R.id.btnTick).performClick();
        waitFor(trim::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        Intent result = shadowOf(trim).getResultIntent();
        assertEquals(2f, result.getFloatExtra("param", 0), 0.001);
        // 1 s..9 s, widened to the key frames (every 0.5 s), played twice as fast
        double[] video = track(result.getData().getPath(), "vide");
        assertEquals(2 * 10240, video[1], 0);
        assertEquals(8.5 / 2, video[0], 0.001);

        // the picker hands the trimmed clip to the effects editor
        shadowOf(search).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(LightxActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(result.getData(), editor.getParcelableExtra("video_url_key"));
    }

    /** x of a value (percent) on the range bar's line, which spans the bar minus half a thumb at each end. */
    private static float at(StoryzRangeSeekbar bar, float percent) {
        float half = bar.getLeftSeekBar().getThumbSize() / 2f;
        return half + (bar.getWidth() - 2 * half) * percent / 100f;
    }

    /** The trim screen as an editor opens it for an upload (AppBaseActivity.openVideoTrim). */
    private StoryzMediaTrimActivity openForUpload(String name) throws Exception {
        String path = copy(name).getAbsolutePath();
        SearchActivity host = picker(-1);
        host.openVideoTrim(path, null);
        return open(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aLongerRangeIsCutToTheFreeLimitAndPremiumIsOffered() throws Exception {
        StoryzMediaTrimActivity trim = openForUpload("long.mp4");
        StoryzRangeSeekbar bar = trim.findViewById(R.id.rangeSeekBar);

        // the start pulled from 1 s to 0 s makes 9 s: the end comes back to 8 s
        drag(bar, at(bar, 10), at(bar, 0));
        assertEquals("00:00s", text(trim, R.id.textTimeStart));
        assertEquals("00:08s", text(trim, R.id.textTimeEnd));

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent proPage = shadowOf(trim).getNextStartedActivity();
        assertEquals(LightxFragmentActivity.class.getName(), proPage.getComponent().getClassName());
        assertEquals(R.id.ProPage, proPage.getIntExtra("bundle_key_deeplink", 0));
        assertTrue(trim.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trim).getResultCode());
    }

    @Test
    public void aSelectionUnderOneSecondIsWidenedToOne() throws Exception {
        StoryzMediaTrimActivity trim = openForUpload("long.mp4");
        StoryzRangeSeekbar bar = trim.findViewById(R.id.rangeSeekBar);
        drag(bar, at(bar, 10), at(bar, 40));
        drag(bar, at(bar, 90), at(bar, 46));
        assertEquals("00:04s", text(trim, R.id.textTimeStart));

        trim.findViewById(R.id.btnTick).performClick();
        waitFor(trim::isFinishing);

        // 4 s..4.6 s becomes 4 s..5 s, cut at the nearest frames (0.1 s) for an upload
        double[] video = track(shadowOf(trim).getResultIntent().getData().getPath(), "vide");
        assertEquals(1.0, video[0], 0.101);
    }

    @Test
    public void aFreeTrimTallerThan480IsReencodedAndHandedBack() throws Exception {
        copy("tall.mp4");
        SearchActivity search = picker(R.id.drawer_fx);
        StoryzMediaTrimActivity trim = open(pickVideo(search).intent);

        trim.findViewById(R.id.btnTick).performClick();
        waitFor(trim::isFinishing);

        // re-encoded at its own 288x512, already under 480 wide
        try (IsoFile out = new IsoFile(shadowOf(trim).getResultIntent().getData().getPath())) {
            TrackHeaderBox video = out.getMovieBox().getBoxes(TrackBox.class).get(0).getTrackHeaderBox();
            assertEquals(288, (int) video.getWidth());
            assertEquals(512, (int) video.getHeight());
        }
    }

    @Test
    public void anAudioClipPickedForAnEditorIsCutAndHandedBack() throws Exception {
        SearchActivity editor = picker(-1);
        final Uri[] picked = new Uri[1];
        editor.pickAudio(new Callbacks.ImageLoadListener() {
            @Override
            public void onUriNameFailed(Uri uri, String name) {
                picked[0] = uri;
            }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        Uri wav = Uri.fromFile(copy("clip.wav"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor, wav), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(wav));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        StoryzMediaTrimActivity trim = open(request.intent);

        StoryzRangeSeekbar bar = trim.findViewById(R.id.rangeSeekBar);
        drag(bar, at(bar, 0), at(bar, 25));
        trim.findViewById(R.id.btnTick).performClick();
        waitFor(trim::isFinishing);
        shadowOf(editor).receiveResult(request.intent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());

        // the editor gets 0.25 s..1 s of the clip as 44.1 kHz AAC in an MP4 (to within one 1024-sample frame)
        assertNotNull(picked[0]);
        double[] audio = track(picked[0].getPath(), "soun");
        assertEquals(44100, audio[1], 0);
        assertEquals(0.75, audio[0], 1024.0 / 44100);
    }

    private SearchActivity picker(int filterId) throws Exception {
        MediaProvider.setFolder(gallery);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Start.describeGalleryVideos(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("FILTER_ID", filterId)).setup().get();
    }
}
