package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.EventsFragment;
import com.solderia.rippleeffectmaker.fragments.ProfileFragment;
import com.solderia.rippleeffectmaker.fragments.StoryzHomeFragment;
import com.solderia.rippleeffectmaker.fragments.UserSearchFragment;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.view.EditOptionsSheet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubserver.Accounts;
import stubserver.Shell;
import stubserver.Social;

/** The social home as the app opens it (the editor's redirect, or a link). */
@RunWith(RobolectricTestRunner.class)
public class StoryzActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void clips() {
        // the walkthrough's and login's background clips play as 1 s of video
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static StoryzActivity open(Intent intent) {
        StoryzActivity home = Robolectric.buildActivity(StoryzActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ServerRule.await(() -> true);
        return home;
    }

    private static Intent redirect() {
        return new Intent(RuntimeEnvironment.getApplication(), StoryzActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void theFirstStartWalksThroughOnboardingThenShowsTheTabs() {
        StoryzActivity home = open(redirect());
        assertEquals(OnboardFragment.class, home.getCurrentFragment().getClass());
        assertEquals(View.GONE, home.findViewById(R.id.bottom_navigation).getVisibility());

        ViewPager pages = home.findViewById(R.id.viewPager);
        TextView next = home.findViewById(R.id.txtNext);
        for (int page = 1; page < pages.getAdapter().getCount(); page++) {
            next.performClick();
            assertEquals(page, pages.getCurrentItem());
        }
        assertEquals(home.getString(R.string.string_close), next.getText().toString());
        next.performClick();
        // signed out: the login screen opens over the home, which shows its tabs behind it
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(home.getCurrentFragment() instanceof StoryzHomeFragment);
        assertEquals(1, MainApplication.sessionCounter);

        Object[][] tabs = {{R.id.action_search, UserSearchFragment.class}, {R.id.action_comp, EventsFragment.class},
                {R.id.action_profile, ProfileFragment.class}, {R.id.action_home, StoryzHomeFragment.class}};
        for (Object[] tab : tabs) {
            home.findViewById((Integer) tab[0]).performClick();
            ServerRule.await(() -> true);
            assertEquals(tab[1], home.getCurrentFragment().getClass());
        }
        home.findViewById(R.id.action_edit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof EditOptionsSheet);
        ShadowDialog.getLatestDialog().findViewById(R.id.motionClickableView).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(R.id.drawer_motion, picker.getIntExtra("FILTER_ID", -1));
    }

    @Test
    public void aLinkOpensItsPageOnceOnboardingIsDone() {
        MainApplication.sessionCounter = 1;
        StoryzActivity home = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/events"))
                .setClass(RuntimeEnvironment.getApplication(), StoryzActivity.class));
        assertTrue(home.getCurrentFragment() instanceof EventsFragment);
        assertTrue(((android.support.design.widget.BottomNavigationView) home.findViewById(R.id.bottom_navigation))
                .getMenu().findItem(R.id.action_comp).isChecked());

        // a link naming no page opens as a web page
        StoryzActivity other = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/about"))
                .setClass(RuntimeEnvironment.getApplication(), StoryzActivity.class));
        Intent page = shadowOf(other).getNextStartedActivity();
        assertEquals(LightxFragmentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(R.id.WebPage, page.getIntExtra("bundle_key_deeplink", 0));
        assertEquals("https://app.example/about", page.getStringExtra("bundle_key_deeplink_extraparam1"));
        assertTrue(other.getCurrentFragment() instanceof StoryzHomeFragment);
    }

    /** The badge view_notification_badge puts on the profile tab. */
    private static View badge(StoryzActivity home) {
        ViewGroup tab = home.findViewById(R.id.action_profile);
        return tab.getChildAt(tab.getChildCount() - 1);
    }

    @Test
    public void theProfileTabShowsABadgeForUnseenNotifications() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().addUser("bob", null, null, "secret2");
        Social.Post post = Social.current.addPost(alice, "RIPPLE", "harbour lights");
        ServerRule.login("bob", "secret2");
        final boolean[] liked = {false};
        LightxCommunity.likePost(post.postId, 1, r -> liked[0] = true, e -> liked[0] = true);
        ServerRule.await(() -> liked[0]);

        MainApplication.sessionCounter = 1;
        StoryzActivity signedOut = open(redirect());
        assertEquals("signed out: no badge", View.GONE, badge(signedOut).getVisibility());

        ServerRule.login("alice", "secret1");
        StoryzActivity home = open(redirect());
        ServerRule.await(() -> badge(home).getVisibility() == View.VISIBLE);
        assertEquals(1, MainApplication.getInstance().getSelectedIndex());
    }

    @Test
    public void theConsentDialogShowsWhenThePolicyChanged() {
        MainApplication.sessionCounter = 1;
        StoryzActivity first = open(redirect());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("nothing accepted yet", dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Shell.current.policyTimestamp, AppSettings.getLong(first, "privacy_policy_timestamp", 0L));

        open(redirect());
        assertSame("same policy: no new dialog", dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());

        Shell.current.policyTimestamp += 1000;
        StoryzActivity later = open(redirect());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(AppSettings.getBoolean(later, "eu_consent_accepted", true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getBoolean(later, "eu_consent_accepted", false));
        assertEquals(Shell.current.policyTimestamp, AppSettings.getLong(later, "privacy_policy_timestamp", 0L));
    }
}
