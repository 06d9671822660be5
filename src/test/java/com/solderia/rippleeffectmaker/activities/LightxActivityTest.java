package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.view.BlendFilterView;
import com.solderia.rippleeffectmaker.view.EffectEditorView;
import com.solderia.rippleeffectmaker.view.ImageToolView;
import com.solderia.rippleeffectmaker.view.OverlayVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LightxActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theEditorOpensOnTheCroppedPhotoWithTheChosenTool() throws Exception {
        Object[][] tools = {{R.id.drawer_ripple, ImageToolView.class}, {R.id.drawer_fx, EffectEditorView.class},
                {R.id.drawer_motion, BlendFilterView.class}, {R.id.drawer_overlay, OverlayVideoView.class}};
        for (Object[] tool : tools) {
            // as the picker hands a crop result on (SearchActivity's request 1022)
            Bitmap cropped = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            MainApplication.getInstance().setSecondBitmap(cropped);
            MainApplication.getInstance().setBitmap(cropped);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxActivity.class)
                    .putExtras(RippleEditFragment.createArguments(null, (Integer) tool[0]));
            LightxActivity editor = Robolectric.buildActivity(LightxActivity.class, intent).setup().get();
            RippleEditFragment fragment = (RippleEditFragment) editor.getCurrentFragment();
            // the effects tool on a device without fast GL first sets up its encoder on the GL thread
            for (int i = 0; i < 100 && !((Class<?>) tool[1]).isInstance(fragment.getActiveEditor()); i++) {
                Start.drawFrames(editor.getWindow().getDecorView(), 1);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertEquals(tool[1], fragment.getActiveEditor() == null ? null : fragment.getActiveEditor().getClass());
            assertFalse(editor.isFinishing());
        }
    }
}
