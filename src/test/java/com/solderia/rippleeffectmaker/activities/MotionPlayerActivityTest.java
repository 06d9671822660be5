package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.login.LoginManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import stubserver.Accounts;

/** A post's motion clip as the feed opens it (PostFeedAdapter: "param" the clip, "param1" the post id). */
@RunWith(RobolectricTestRunner.class)
public class MotionPlayerActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void clip() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static MotionPlayerActivity play() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotionPlayerActivity.class)
                .putExtra("param", Uri.fromFile(new File("stubs/media/sample_clip.mp4").getAbsoluteFile()).toString())
                .putExtra("param1", "post-1");
        MotionPlayerActivity player = Robolectric.buildActivity(MotionPlayerActivity.class, intent).setup().get();
        ServerRule.await(() -> true);
        return player;
    }

    @Test
    public void freeViewersGetThePremiumBannerWhichOpensTheProPage() {
        MotionPlayerActivity player = play();
        LinearLayout banner = player.findViewById(R.id.llAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        View promo = banner.getChildAt(0);
        assertTrue(String.valueOf(((android.widget.TextView) promo.findViewById(R.id.text)).getText()).startsWith("Go Pro"));
        promo.performClick();
        Intent pro = shadowOf(player).getNextStartedActivity();
        assertEquals(LightxFragmentActivity.class.getName(), pro.getComponent().getClassName());
        assertEquals(R.id.ProPage, pro.getIntExtra("bundle_key_deeplink", 0));
        assertTrue(player.isFinishing());
    }

    @Test
    public void subscribersWatchWithoutBanner() {
        // a test's own purchase: a live subscription, this device linked at sign-in
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "N", "N");
        ServerRule.login("alice", "secret1");
        assertTrue(LoginManager.getInstance().isSyncEnabled());

        LinearLayout banner = play().findViewById(R.id.llAdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }
}
