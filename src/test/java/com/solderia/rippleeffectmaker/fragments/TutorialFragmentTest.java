package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Social;

/** Profile tab -> settings -> Video tutorials. */
@RunWith(RobolectricTestRunner.class)
public class TutorialFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theTutorialsListWithFeedAdsForAFreeAccount() {
        server.accounts().addUser("alice", null, null, "secret1");
        for (int i = 1; i <= 5; i++) Social.current.addTutorial("v" + i, "Tutorial " + i, null);
        ServerRule.login("alice", "secret1");

        StoryzActivity hub = Community.storyz();
        Community.profileTab(hub).getView().findViewById(R.id.btnSettings).performClick();
        LightxFragmentActivity settings = Community.next(hub, LightxFragmentActivity.class);
        Community.tap(EditorScreens.text(settings.getWindow().getDecorView(), "Video tutorials"));
        LightxFragmentActivity page = Community.next(settings, LightxFragmentActivity.class);
        ServerRule.await(() -> Community.fragment(page, TutorialFragment.class) != null
                && Community.count(Community.fragment(page, TutorialFragment.class).getView()) > 0);

        View list = Community.fragment(page, TutorialFragment.class).getView();
        assertEquals("five tutorials and two ads", 7, Community.count(list));
        int tutorial = 1;
        for (int i = 0; i < 7; i++) {
            if (Community.type(list, i) != 0) continue;
            assertNotNull(EditorScreens.text(Community.row(list, i), "Tutorial " + tutorial++));
        }
        assertEquals(6, tutorial);
        // the ads' places come from the ad configuration: after the 3rd post, then 5 posts on (here: the end)
        assertEquals(4, Community.type(list, 3));
        assertEquals(7, Community.type(list, 6));

        // a tap on a tutorial asks for its own video
        for (int i : new int[]{0, 1}) {
            Community.tap(Community.row(list, i));
            android.content.Intent watch = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
            assertEquals("http://www.youtube.com/watch?v=v" + (i + 1), watch.getStringExtra("param"));
            assertEquals("Tutorial " + (i + 1), watch.getStringExtra("param1"));
        }
    }
}
