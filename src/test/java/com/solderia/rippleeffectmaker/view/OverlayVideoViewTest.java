package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.view.EditorScreens.chooseStoreOverlay;
import static com.solderia.rippleeffectmaker.view.EditorScreens.editor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.fragment;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.nextRequest;
import static com.solderia.rippleeffectmaker.view.EditorScreens.openOnPhoto;
import static com.solderia.rippleeffectmaker.view.EditorScreens.photo;
import static com.solderia.rippleeffectmaker.view.EditorScreens.tap;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static com.solderia.rippleeffectmaker.view.EditorScreens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.activities.LightxActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OverlayVideoViewTest {
    @Rule
    public ServerRule server = new ServerRule();

    private LightxActivity activity;
    private OverlayVideoView editor;
    private Uri clip;

    @Before
    public void openTheOverlayEditor() throws Exception {
        String path = new File("stubs/media/sample_clip.mp4").getAbsolutePath();
        activity = openOnPhoto(R.id.drawer_overlay, photo(600, 400));
        Start.describeVideo(activity, path);
        clip = Uri.parse("file:" + path);
        editor = (OverlayVideoView) editor(activity);
    }

    @Test
    public void theFirstOverlayComesFromTheStoreAndOpensTheOverlayTools() {
        tap(window(activity), "Add video");
        chooseStoreOverlay(activity, clip);

        assertEquals(1, editor.getLayerList().size());
        assertTrue(editor.getLayerList().get(0).isVideo());
        assertNull(text(window(activity), "Add video"));
        assertNotNull(text(window(activity), "Blend"));
    }

    @Test
    public void aFreeUserAddsASecondOverlayButIsOfferedProForAThird() {
        tap(window(activity), "Add video");
        chooseStoreOverlay(activity, clip);
        ViewGroup strip = (ViewGroup) fragment(activity).getLayerContainer().getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        chooseStoreOverlay(activity, clip);
        assertEquals(2, editor.getLayerList().size());

        strip = (ViewGroup) fragment(activity).getLayerContainer().getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        idle(100);
        assertNull(nextRequest(activity));
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.want_more_layer)));
    }
}
