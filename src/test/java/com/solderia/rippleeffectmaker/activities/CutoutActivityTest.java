package com.solderia.rippleeffectmaker.activities;

import static com.solderia.rippleeffectmaker.EditorRun.swipe;
import static com.solderia.rippleeffectmaker.view.EditorScreens.editor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.fragment;
import static com.solderia.rippleeffectmaker.view.EditorScreens.frame;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.nextRequest;
import static com.solderia.rippleeffectmaker.view.EditorScreens.openOnPhoto;
import static com.solderia.rippleeffectmaker.view.EditorScreens.photo;
import static com.solderia.rippleeffectmaker.view.EditorScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.view.EffectEditorView;
import com.solderia.rippleeffectmaker.view.stickers.blend.MaskBrushView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CutoutActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final float density = GLApplication.density;

    @After
    public void restore() {
        GLApplication.density = density;
    }

    /** The cut-out screen as the editor opens it: the search's photo in the app's slot, request 1020. */
    private static CutoutActivity openCutout(LightxActivity editor, Bitmap searched) {
        MainApplication.getInstance().setBitmap(searched);
        editor.onActivityResult(1021, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult request = nextRequest(editor);
        assertEquals(CutoutActivity.class.getName(), request.intent.getComponent().getClassName());
        CutoutActivity cutout = Robolectric.buildActivity(CutoutActivity.class, request.intent).setup().get();
        idle(300);
        return cutout;
    }

    private static boolean tutorialStarted(Activity activity) {
        boolean started = false;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started |= next.getComponent() != null && VideoPlayerActivity.class.getName().equals(next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void aBrushedCutOutComesBackToTheEditorAsALayer() {
        GLApplication.density = 4;
        LightxActivity editor = openOnPhoto(R.id.drawer_fx, photo(600, 400));
        ViewGroup strip = (ViewGroup) fragment(editor).getLayerContainer().getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cutout");
        ShadowActivity.IntentForResult search = nextRequest(editor);
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(R.id.create_cutout, search.intent.getIntExtra("FILTER_ID", -1));

        Bitmap object = photo(300, 300);
        object.eraseColor(0xffcc3300);
        CutoutActivity cutout = openCutout(editor, object);
        MaskBrushView brush = (MaskBrushView) ((ViewGroup) cutout.findViewById(R.id.overlap_frame)).getChildAt(0);
        swipe(brush, 0.35f, 0.5f, 0.65f, 0.5f);
        // the grab-cut runs on the brush's executor; its first result brings the brush tools
        ServerRule.await(() -> cutout.getBottomToolbar().getChildAt(0).getVisibility() == View.VISIBLE);

        cutout.findViewById(R.id.btnNext).performClick();
        ServerRule.await(() -> shadowOf(cutout).peekNextStartedActivityForResult() != null
                && CropActivity.class.getName().equals(shadowOf(cutout).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        // the crop screen keeps the whole cut-out
        Intent crop = nextRequest(cutout).intent;
        MainApplication.getInstance().setSecondBitmap(MainApplication.getInstance().getBitmap());
        shadowOf(cutout).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(cutout.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cutout).getResultCode());

        editor.onActivityResult(1020, Activity.RESULT_OK, shadowOf(cutout).getResultIntent());
        frame(editor);
        EffectEditorView effects = (EffectEditorView) editor(editor);
        assertEquals(1, effects.getLayerList().size());
        assertTrue(effects.getLayerList().get(0).bitmap != null);
    }

    @Test
    public void theTutorialPlaysOnTheFirstCutOutOnlyAndUndoRedoFollowTheBrush() {
        GLApplication.density = 4;
        LightxActivity editor = openOnPhoto(R.id.drawer_fx, photo(600, 400));
        CutoutActivity first = openCutout(editor, photo(300, 300));
        assertTrue(tutorialStarted(first));

        MaskBrushView brush = (MaskBrushView) ((ViewGroup) first.findViewById(R.id.overlap_frame)).getChildAt(0);
        View undo = first.findViewById(R.id.btnUndo);
        assertEquals(View.GONE, undo.getVisibility());
        swipe(brush, 0.35f, 0.5f, 0.65f, 0.5f);
        ServerRule.await(() -> undo.getVisibility() == View.VISIBLE);
        undo.performClick();
        ServerRule.await(() -> first.findViewById(R.id.btnRedo).getVisibility() == View.VISIBLE);

        CutoutActivity second = openCutout(editor, photo(300, 300));
        assertFalse(tutorialStarted(second));
        assertNotNull(second.findViewById(R.id.btnInfo));
    }
}
