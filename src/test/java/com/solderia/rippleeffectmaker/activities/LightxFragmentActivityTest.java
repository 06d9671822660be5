package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.fragments.ConsentFragment;
import com.solderia.rippleeffectmaker.fragments.DraftsFragment;
import com.solderia.rippleeffectmaker.fragments.NotificationSettingsFragment;
import com.solderia.rippleeffectmaker.fragments.ProfileFragment;
import com.solderia.rippleeffectmaker.fragments.SearchFragment2;
import com.solderia.rippleeffectmaker.fragments.SettingsFragment;
import com.solderia.rippleeffectmaker.fragments.SocialSearchFragment;
import com.solderia.rippleeffectmaker.fragments.SubscriptionListFragment;
import com.solderia.rippleeffectmaker.fragments.SuggestedUsersFragment;
import com.solderia.rippleeffectmaker.fragments.TutorialFragment;
import com.solderia.rippleeffectmaker.login.passwordreset.PasswordResetFragment;
import com.chrome.tabs.WebPageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LightxFragmentActivityTest {
    @Rule public ServerRule server = new ServerRule();

    /** (The full-screen story page, which needs a post, is FullPageStoryFragmentTest's.) */
    @Test
    public void eachPageIdAttachesItsPage() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // signed in, as settings and the profile open these pages
        server.accounts().addUser("alice", "alice@mail.example", null, "secret1");
        ServerRule.login("alice", "secret1");
        Object[][] pages = {{R.id.ProPage, SubscriptionListFragment.class}, {R.id.NotifSettings, NotificationSettingsFragment.class},
                {R.id.ProfilePage, ProfileFragment.class}, {R.id.TimelinePage, SuggestedUsersFragment.class},
                {R.id.SearchPage, SocialSearchFragment.class}, {R.id.PasswordFragment, PasswordResetFragment.class},
                {R.id.DraftPage, DraftsFragment.class}, {R.id.SettingsPage, SettingsFragment.class},
                {R.id.WalkThrough, OnboardFragment.class}, {R.id.ConsentPage, ConsentFragment.class},
                {R.id.TutorialPage, TutorialFragment.class}, {R.id.WebPage, WebPageFragment.class},
                {R.id.SelectVideo, SearchFragment2.class}};
        for (Object[] page : pages) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxFragmentActivity.class)
                    .putExtra("bundle_key_deeplink", (Integer) page[0]).putExtra("bundle_key_deeplink_extraparam1", "https://app.example/help");
            LightxFragmentActivity host = Robolectric.buildActivity(LightxFragmentActivity.class, intent).setup().get();
            ServerRule.await(() -> true);
            assertEquals(page[1], host.getCurrentFragment().getClass());
            assertEquals(page[1], host.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    /** Settings -> Assist -> Walkthrough: Watch tutorial opens the video tutorials, Close leaves the walkthrough. */
    @Test
    public void theWalkthroughFromSettingsOpensTheTutorialsAndIsLeftByClose() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        LightxFragmentActivity host = Robolectric.buildActivity(LightxFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LightxFragmentActivity.class).putExtra("bundle_key_deeplink", R.id.WalkThrough)).setup().get();

        host.findViewById(R.id.txtWatchTutorial).performClick();
        Intent tutorials = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(LightxFragmentActivity.class.getName(), tutorials.getComponent().getClassName());
        assertEquals(R.id.TutorialPage, tutorials.getIntExtra("bundle_key_deeplink", 0));

        host.findViewById(R.id.txtClose).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        org.junit.Assert.assertTrue(host.isFinishing());
    }
}
