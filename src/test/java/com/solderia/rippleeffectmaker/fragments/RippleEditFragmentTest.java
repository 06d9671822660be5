package com.solderia.rippleeffectmaker.fragments;

import static com.solderia.rippleeffectmaker.EditorRun.closeDialogs;
import static com.solderia.rippleeffectmaker.EditorRun.openEditor;
import static com.solderia.rippleeffectmaker.EditorRun.swipe;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.SearchActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.view.EditorScreens;
import com.solderia.rippleeffectmaker.view.ImageToolView;
import com.solderia.rippleeffectmaker.view.customviews.SpeedBottomSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ripple tool in its editor screen (LightxActivity + RippleEditFragment + ImageToolView/RippleEditorView). */
@RunWith(RobolectricTestRunner.class)
public class RippleEditFragmentTest {

    @After
    public void tearDown() {
        closeDialogs();
    }

    private static int iconOf(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void motionArrowsAreDrawnErasedUndoneRedoneAndPlayed() {
        LightxActivity activity = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        RippleEditFragment fragment = (RippleEditFragment) activity.getCurrentFragment();
        ImageToolView editor = (ImageToolView) fragment.getActiveEditor();
        View overlay = editor.getOverlappingView();
        View undo = activity.findViewById(R.id.btnUndo), redo = activity.findViewById(R.id.btnRedo);
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(View.GONE, redo.getVisibility());

        swipe(overlay, 0.2f, 0.5f, 0.8f, 0.5f);
        assertTrue(editor.hasSelection());
        assertFalse(editor.isSaved());
        assertEquals(View.VISIBLE, undo.getVisibility());

        undo.performClick();
        assertFalse(editor.hasSelection());
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(View.VISIBLE, redo.getVisibility());
        redo.performClick();
        assertTrue(editor.hasSelection());

        View play = activity.findViewById(R.id.btnPlay);
        play.performClick();
        assertEquals(R.drawable.ic_pause_24px, iconOf(play));
        play.performClick();
        assertEquals(R.drawable.ic_play_24px, iconOf(play));

        // erase mode: a finger over the arrows removes them, as one more undoable step
        activity.findViewById(R.id.btnErase).performClick();
        swipe(overlay, 0.2f, 0.5f, 0.8f, 0.5f);
        assertFalse(editor.hasSelection());
        undo.performClick();
        assertTrue(editor.hasSelection());
    }

    @Test
    public void theSpeedSheetHoldsAFreeUserAtSevenAndOffersPro() {
        LightxActivity activity = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        RippleEditFragment fragment = (RippleEditFragment) activity.getCurrentFragment();
        activity.findViewById(R.id.btnTimer).performClick();
        idle(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof SpeedBottomSheet && sheet.isShowing());

        View seekBar = sheet.findViewById(R.id.seekBar);
        swipe(seekBar, 0.6f, 0.5f, 0.2f, 0.5f);
        assertTrue(fragment.getVideoSpeed() < 7);
        swipe(seekBar, 0.2f, 0.5f, 0.95f, 0.5f);
        idle(0);
        assertEquals(7, fragment.getVideoSpeed());
        assertEquals(7f, ((com.solderia.rippleeffectmaker.view.customviews.LockedSeekBar) seekBar).getCurrentValue(), 0f);
        assertNotNull("the pro offer", EditorScreens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.want_faster_video_speed)));
    }

    @Test
    public void backBeforeAnyEditorIsOpenLeavesTheScreen() {
        MainApplication.getInstance().setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        MainApplication.getInstance().setSecondBitmap(MainApplication.getInstance().getBitmap());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxActivity.class)
                .putExtras(RippleEditFragment.createArguments(null, R.id.drawer_ripple));
        LightxActivity activity = Robolectric.buildActivity(LightxActivity.class, intent).setup().get();
        // the editor is created 100 ms after the photo is shown: back goes to the activity, which pops the screen
        activity.onBackPressed();
        idle(300);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDraftSavedOnLeavingTheEditorIsListedInThePickerAndReopensTheEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LightxActivity editor = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        swipe(((RippleEditFragment) editor.getCurrentFragment()).getActiveEditor().getOverlappingView(), 0.2f, 0.5f, 0.8f, 0.5f);
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ServerRule.await(editor::isFinishing);

        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("FILTER_ID", R.id.drawer_ripple);
        SearchActivity picker = Robolectric.buildActivity(SearchActivity.class, pick).setup().get();
        picker.findViewById(R.id.action_drafts).performClick();
        ServerRule.await(() -> picker.findViewById(R.id.imgPost) != null);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.lastEditedValue).getVisibility());

        list.getChildAt(0).performClick();
        ServerRule.await(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent reopen = shadowOf(picker).getNextStartedActivity();
        assertEquals(LightxActivity.class.getName(), reopen.getComponent().getClassName());
        assertNotNull(reopen.getSerializableExtra("POST"));
        assertTrue(picker.isFinishing());

        LightxActivity reopened = Robolectric.buildActivity(LightxActivity.class, reopen).setup().get();
        idle(500);
        ImageToolView tool = (ImageToolView) ((RippleEditFragment) reopened.getCurrentFragment()).getActiveEditor();
        assertTrue("the draft's arrows are back on the photo", tool.hasSelection());
        assertTrue(tool.isSaved());
    }
}
