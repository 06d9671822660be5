package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.activities.SearchActivity;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.view.EditOptionsSheet;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Accounts;
import stubserver.Social;

/** The events tab: a competition's entries by rank, and posting a story to it. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionDetailFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private Social.Competition summer;

    @Before
    public void setUp() {
        Accounts.Account bob = server.accounts().addUser("bob", null, null, "secret2");
        server.accounts().addUser("alice", null, null, "secret1");
        summer = Social.current.addCompetition("Summer", "Make summer ripples", System.currentTimeMillis() + 3 * 86400000L);
        String[] captions = {"two likes", "no likes", "three likes", "one like"};
        int[] likes = {2, 0, 3, 1};
        for (int i = 0; i < captions.length; i++) {
            Social.Post p = Social.current.addPost(bob, "RIPPLE", captions[i]);
            p.competitionHash = summer.hash;
            for (int k = 0; k < likes[i]; k++) p.likes.put("fan" + k, (long) k);
        }
    }

    private static View detail(StoryzActivity activity) {
        activity.findViewById(R.id.action_comp).performClick();
        ServerRule.await(() -> Community.fragment(activity, EventsFragment.class) != null
                && Community.count(Community.fragment(activity, EventsFragment.class).getView()) == 1);
        View card = Community.row(Community.fragment(activity, EventsFragment.class).getView(), 0);
        assertNotNull(EditorScreens.text(card, "Summer"));
        assertNotNull(EditorScreens.text(card, "4 entries"));
        card.performClick();
        ServerRule.await(() -> Community.fragment(activity, CompetitionDetailFragment.class) != null
                && Community.count(Community.fragment(activity, CompetitionDetailFragment.class).getView()) > 1);
        return Community.fragment(activity, CompetitionDetailFragment.class).getView();
    }

    @Test
    public void entriesAreRankedByLikesWithMedalsForTheTopThree() {
        View list = detail(Community.storyz());
        assertNotNull(EditorScreens.text(Community.row(list, 0), "Make summer ripples"));
        String[] expected = {"three likes", "two likes", "one like", "no likes"};
        int rank = 0;
        for (int i = 1; i < Community.count(list); i++) {
            if (Community.type(list, i) >= 9) continue; // a feed ad of the free account
            View row = Community.row(list, i);
            assertNotNull(expected[rank], EditorScreens.text(row, expected[rank]));
            assertEquals(rank < 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.imgMedal).getVisibility());
            rank++;
        }
        assertEquals(4, rank);
    }

    @Test
    public void postingAStoryAsksForLoginThenOffersTheEditors() {
        StoryzActivity activity = Community.storyz();
        View header = Community.row(detail(activity), 0);
        header.findViewById(R.id.tvPostStory).performClick();

        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        ServerRule.login("alice", "secret1"); // on the login screen
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(EditOptionsSheet.class, sheet.getClass());
        assertEquals(summer.hash, MainApplication.getInstance().getCompetition().getCompetitionHash());
        sheet.findViewById(R.id.rippleClickableView).performClick();
        android.content.Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(R.id.drawer_ripple, search.getIntExtra("FILTER_ID", 0));
    }
}
