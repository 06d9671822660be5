package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.EditorRun.closeDialogs;
import static com.solderia.rippleeffectmaker.EditorRun.findText;
import static com.solderia.rippleeffectmaker.EditorRun.idle;
import static com.solderia.rippleeffectmaker.EditorRun.openEditor;
import static com.solderia.rippleeffectmaker.EditorRun.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ripple tool's export options as a free user gets them from the editor's share button. */
@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

    @After
    public void tearDown() {
        closeDialogs();
    }

    private static void assertOffer(LightxActivity activity, int title) {
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(title)));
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
}
