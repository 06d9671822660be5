package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.view.EditorScreens.answer;
import static com.solderia.rippleeffectmaker.view.EditorScreens.editor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.fragment;
import static com.solderia.rippleeffectmaker.view.EditorScreens.frame;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.openOnPhoto;
import static com.solderia.rippleeffectmaker.view.EditorScreens.photo;
import static com.solderia.rippleeffectmaker.view.EditorScreens.tap;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static com.solderia.rippleeffectmaker.view.EditorScreens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.EditorRun;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.opengl.GPUImage;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BlendFilterViewTest {
    @Rule
    public ServerRule server = new ServerRule();

    private LightxActivity activity;
    private BlendFilterView editor;
    private final long down = SystemClock.uptimeMillis();

    @Before
    public void openTheMotionEditorAndPickAVideo() throws Exception {
        activity = openOnPhoto(R.id.drawer_motion, photo(600, 400));
        editor = (BlendFilterView) editor(activity);
        String clip = new File("stubs/media/sample_clip.mp4").getAbsolutePath();
        Start.describeVideo(activity, clip);
        tap(window(activity), "Add video");
        Intent pick = answer(activity, Uri.parse("file:" + clip));
        assertEquals("video/*", pick.getType());
        frame(activity);
        idle(600);
    }

    private void touch(int action, float... xy) {
        MotionEvent event = EditorRun.pointers(down, SystemClock.uptimeMillis(), action, xy);
        editor.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void pinch(float cx, float cy, float fromSpan, float toSpan) {
        touch(MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - fromSpan / 2, cy, cx + fromSpan / 2, cy);
        for (int i = 1; i <= 10; i++) {
            float span = fromSpan + (toSpan - fromSpan) * i / 10;
            touch(MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - toSpan / 2, cy, cx + toSpan / 2, cy);
        touch(MotionEvent.ACTION_UP, cx - toSpan / 2, cy);
    }

    private int color(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void thePickedVideoPlaysUnderThePhotoWithTheMotionTools() {
        assertNull(text(window(activity), "Add video"));
        for (String tab : new String[]{"Brush", "Blend", "Adjust", "Sound"}) assertNotNull(tab, text(window(activity), tab));
        View play = activity.findViewById(R.id.btnPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        idle(100);
        assertEquals(R.drawable.ic_pause_24px, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_play_24px, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aBrushStrokeCanBeUndoneAndRedone() {
        int selected = ContextCompat.getColor(activity, R.color.icon_bg_selected);
        int unselected = ContextCompat.getColor(activity, R.color.icon_bg_unselected);
        tap(window(activity), "Brush");
        drag(editor.getWidth() * 0.3f, editor.getHeight() * 0.5f, editor.getWidth() * 0.7f, editor.getHeight() * 0.5f);
        assertEquals(selected, color(R.id.btnUndo));
        assertEquals(unselected, color(R.id.btnRedo));

        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(unselected, color(R.id.btnUndo));
        assertEquals(selected, color(R.id.btnRedo));

        activity.findViewById(R.id.btnRedo).performClick();
        assertEquals(selected, color(R.id.btnUndo));
        assertEquals(unselected, color(R.id.btnRedo));
    }

    @Test
    public void zoomingAfterAPanKeepsTheOffsetOnItsOwnAxis() {
        GPUImage gl = ((VideoGPUImageView) activity.findViewById(R.id.gpuimage)).getGPUImage();
        tap(window(activity), "Zoom");
        float cx = editor.getWidth() / 2f, cy = editor.getHeight() / 2f;
        pinch(cx, cy, 60, 150);
        // a sideways pan, then a further pinch
        drag(cx, cy, cx + 40, cy);
        float panned = gl.getOffsetX();
        assertNotEquals(0, panned, 1e-4);
        assertEquals(0, gl.getOffsetY(), 1e-4);
        pinch(cx, cy, 100, 120);
        assertEquals(panned, gl.getOffsetX(), 1e-4);
        assertEquals(0, gl.getOffsetY(), 1e-4);
    }

    @Test
    public void manualBrushesGetTheRadiusSliderAndMagicOnesTheEdgeStrengthSlider() {
        View slider = fragment(activity).getAltToolbar();
        tap(window(activity), "Brush");
        assertNotNull(text(slider, activity.getString(R.string.string_collage_radius)));
        tap(window(activity), "Magic brush");
        assertNotNull(text(slider, activity.getString(R.string.string_strength)));
        tap(window(activity), "Erase");
        assertNotNull(text(slider, activity.getString(R.string.string_collage_radius)));
        assertNull(text(slider, activity.getString(R.string.string_strength)));
    }
}
