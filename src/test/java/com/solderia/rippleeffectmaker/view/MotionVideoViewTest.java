package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.view.EditorScreens.awaitSaveShare;
import static com.solderia.rippleeffectmaker.view.EditorScreens.chooseStoreOverlay;
import static com.solderia.rippleeffectmaker.view.EditorScreens.editor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.fragment;
import static com.solderia.rippleeffectmaker.view.EditorScreens.frame;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.openOnVideo;
import static com.solderia.rippleeffectmaker.view.EditorScreens.save;
import static com.solderia.rippleeffectmaker.view.EditorScreens.tap;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static com.solderia.rippleeffectmaker.view.EditorScreens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MotionVideoViewTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Uri clip;

    @Before
    public void describeTheClip() throws Exception {
        String path = new File("stubs/media/sample_clip.mp4").getAbsolutePath();
        Start.describeVideo(RuntimeEnvironment.getApplication(), path);
        clip = Uri.parse("file:" + path);
    }

    private static void waitForLayers(LightxActivity activity) {
        frame(activity);
        idle(300);
    }

    @Test
    public void aTrimmedClipOpensTheVideoEditorForMotionAndForOverlay() {
        for (int tool : new int[]{R.id.drawer_motion, R.id.drawer_overlay}) {
            LightxActivity activity = openOnVideo(tool, clip);
            assertTrue(editor(activity) instanceof MotionVideoView);
            waitForLayers(activity);
            assertEquals(View.VISIBLE, fragment(activity).getLayerContainer().getVisibility());
            for (String tab : new String[]{"Layers", "Eraser", "Animation", "Sound"}) assertNotNull(tab, text(window(activity), tab));
            assertTrue(!activity.isFinishing());
        }
    }

    /** The layer strip's "+", Overlay, and the store's answer for a downloaded overlay (the clip again). */
    private MotionVideoView addStoreOverlay(LightxActivity activity) throws Exception {
        MotionVideoView editor = (MotionVideoView) editor(activity);
        waitForLayers(activity);
        ViewGroup strip = (ViewGroup) fragment(activity).getLayerContainer().getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet.getWindow().getDecorView(), "Overlay");

        chooseStoreOverlay(activity, clip);
        return editor;
    }

    @Test
    public void anOverlayChosenInTheStoreBecomesAVideoLayer() throws Exception {
        MotionVideoView editor = addStoreOverlay(openOnVideo(R.id.drawer_motion, clip));
        assertEquals(1, editor.getLayerList().size());
        MultiTextureFilter.VideoItem layer = (MultiTextureFilter.VideoItem) editor.getLayerList().get(0);
        assertTrue(layer.isVideo());
        assertTrue(layer.effectHolder instanceof Stickers);
        assertNotNull(layer.mediaPlayer);
    }

    @Test
    public void anExportIsEncodedFromTheClipAndItsOverlayAndOpensTheSaveShareScreen() throws Exception {
        LightxActivity activity = openOnVideo(R.id.drawer_motion, clip);
        addStoreOverlay(activity);
        // the exporter decodes both clips on its own thread
        save(activity);
        Intent saveShare = awaitSaveShare(activity);
        assertTrue(new File(saveShare.getStringExtra("param")).length() > 0);
        assertEquals(1, saveShare.getIntExtra("param2", 0));
    }
}
