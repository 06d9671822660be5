package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.EditorRun.closeDialogs;
import static com.solderia.rippleeffectmaker.EditorRun.openEditor;
import static com.solderia.rippleeffectmaker.EditorRun.swipe;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.VideoView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

/** The ripple tool's export options as a free user gets them from the editor's share button. */
@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

    @After
    public void tearDown() {
        closeDialogs();
    }

    private static void assertOffer(LightxActivity activity, int title) {
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(title)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aFreeUserIsHeldAtThreeRepetitionsTheDefaultResolutionAndStandardGifs() {
        LightxActivity activity = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888));
        swipe(((RippleEditFragment) activity.getCurrentFragment()).getActiveEditor().getOverlappingView(), 0.2f, 0.5f, 0.8f, 0.5f);
        activity.findViewById(R.id.btnShare).performClick();
        idle(0);
        Dialog export = ShadowDialog.getLatestDialog();
        assertTrue(export instanceof ExportDialog);
        TextView repetition = export.findViewById(R.id.tvRepetition), resolution = export.findViewById(R.id.tvResolution);
        String defaultResolution = resolution.getText().toString();

        swipe(export.findViewById(R.id.repetitionSeekBar), 0.1f, 0.5f, 0.95f, 0.5f);
        assertEquals("Repetition (3X)", repetition.getText().toString());
        assertOffer(activity, R.string.want_more_repetitions);

        swipe(export.findViewById(R.id.resolutionSeekBar), 0.3f, 0.5f, 0.95f, 0.5f);
        assertEquals(defaultResolution, resolution.getText().toString());
        assertOffer(activity, R.string.want_better_resolution);
        swipe(export.findViewById(R.id.resolutionSeekBar), 0.3f, 0.5f, 0.05f, 0.5f);
        assertTrue("lower resolutions stay free", !defaultResolution.equals(resolution.getText().toString()));

        ((RadioButton) export.findViewById(R.id.btnRadioGif)).setChecked(true);
        ((RadioButton) export.findViewById(R.id.radioButtonHigh)).setChecked(true);
        assertTrue(((RadioButton) export.findViewById(R.id.radioButtonStandard)).isChecked());
        assertOffer(activity, R.string.gif_better_quality);
    }

    /**
     * Save in the export options as a free user; a video export's frames are the preview's (the dialog's GL view
     * draws each, as its GL thread would). Returns the save/share screen the editor opens.
     */
    private static Intent export(int kind) throws Exception {
        LightxActivity activity = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        swipe(((RippleEditFragment) activity.getCurrentFragment()).getActiveEditor().getOverlappingView(), 0.2f, 0.5f, 0.8f, 0.5f);
        activity.findViewById(R.id.btnShare).performClick();
        idle(0);
        Dialog export = ShadowDialog.getLatestDialog();
        ((RadioButton) export.findViewById(kind)).setChecked(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        export.findViewById(R.id.btnSave).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            if (export.isShowing()) Start.drawFrames(export.getWindow().getDecorView(), 1);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Intent saveShare = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveShareActivity.class.getName(), saveShare.getComponent().getClassName());
        return saveShare;
    }

    @Test
    public void aGifExportIsRenderedAndOpensTheSaveShareScreen() throws Exception {
        Intent saveShare = export(R.id.btnRadioGif);
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(saveShare.getStringExtra("param"))) {
            assertEquals(6, in.read(head));
        }
        assertEquals("GIF89a", new String(head, "US-ASCII"));
        assertTrue(Robolectric.buildActivity(SaveShareActivity.class, saveShare).setup().get().findViewById(R.id.imgGif).isShown());
    }

    @Test
    public void aVideoExportIsEncodedFromThePreviewAndOpensTheSaveShareScreen() throws Exception {
        Intent saveShare = export(R.id.btnRadioVideo);
        File video = new File(saveShare.getStringExtra("param"));
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        // one loop is encoded; the screen repeats it the free user's 3 times
        assertEquals(3, saveShare.getIntExtra("param2", 0));
        VideoView player = Robolectric.buildActivity(SaveShareActivity.class, saveShare).setup().get().findViewById(R.id.simpleExoPlayerView);
        assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoURIString());
    }
}
