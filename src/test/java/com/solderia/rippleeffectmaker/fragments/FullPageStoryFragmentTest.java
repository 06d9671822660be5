package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.time.Duration;

import stubserver.Accounts;
import stubserver.Social;

/** A ripple story tapped in the feed plays full page (LightxFragmentActivity, R.id.FullScreenStory). */
@RunWith(RobolectricTestRunner.class)
public class FullPageStoryFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    /** alice (signed in, with the given purchase if any) taps bob's story of the day on the home tab. */
    private View openStory(boolean subscribed) {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        if (subscribed) server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "Y", "Y");
        Accounts.Account bob = server.accounts().addUser("bob", null, null, "secret2");
        Social.Post post = Social.current.addPost(bob, "RIPPLE", "tide");
        post.contentUrl = ServerRule.server().storeFile("photo.png", Community.png(Color.BLUE));
        post.subContentUrl = ServerRule.server().storeFile("mask.png", Community.png(Color.WHITE));
        ServerRule.login("alice", "secret1");

        StoryzActivity home = Community.storyz();
        View feed = Community.fragment(home, HomeFragment.class).getView();
        ServerRule.await(() -> EditorScreens.text(Community.row(feed, 0), "tide") != null);
        View overlay = Community.row(feed, 0).findViewById(R.id.dummyView);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no second tap follows
        ServerRule.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LightxFragmentActivity.class.getName(), intent.getComponent().getClassName());

        LightxFragmentActivity story = Robolectric.buildActivity(LightxFragmentActivity.class, intent).setup().get();
        ServerRule.await(() -> Community.fragment(story, FullPageStoryFragment.class) != null);
        return Community.fragment(story, FullPageStoryFragment.class).getView();
    }

    @Test
    public void aTappedStoryOpensFullPageAndItsLikeIsCounted() {
        View story = openStory(false);
        TextView likes = story.findViewById(R.id.tvLike);
        assertEquals("like", likes.getText().toString());
        assertNotNull("a free user sees the Go Pro banner", EditorScreens.text(story.findViewById(R.id.llAdView), "Go Pro: no ads, all effects"));

        story.findViewById(R.id.imgLike).performClick();
        assertEquals("1 like", likes.getText().toString());
        Social.Post post = Social.current.posts.values().iterator().next();
        ServerRule.await(() -> post.likes.size() == 1);
    }

    @Test
    public void aSubscriberSeesNoGoProBanner() {
        ViewGroup banner = openStory(true).findViewById(R.id.llAdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }
}
