package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theToolsTutorialClipPlaysAndTheFullTutorialOpensItsWatchPage() {
        // the ripple tool's first opening shows its tutorial
        Bitmap photo = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        MainApplication.getInstance().setSecondBitmap(photo);
        MainApplication.getInstance().setBitmap(photo);
        LightxActivity editor = Robolectric.buildActivity(LightxActivity.class, new Intent(RuntimeEnvironment.getApplication(), LightxActivity.class)
                .putExtras(RippleEditFragment.createArguments(null, R.id.drawer_ripple))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent tutorial = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), tutorial.getComponent().getClassName());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, tutorial).setup().get();
        ShadowVideoView clip = shadowOf((VideoView) player.findViewById(R.id.videoSurface));
        assertEquals("android.resource://" + player.getPackageName() + "/" + R.raw.ripple_tutorial, clip.getVideoPath());
        assertEquals(ShadowVideoView.START, clip.getPrevVideoState());
        assertEquals(player.getString(R.string.string_ripple), ((TextView) player.findViewById(R.id.title)).getText().toString());

        player.findViewById(R.id.btnFullTutorial).performClick();
        Intent watch = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("http://www.youtube.com/watch?v=T9amb5EMxOk", watch.getDataString());

        player.findViewById(R.id.btnCancel).performClick();
        assertTrue(player.isFinishing());
    }
}
