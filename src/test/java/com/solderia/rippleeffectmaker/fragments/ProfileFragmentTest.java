package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.ManageDevicesActivity;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Accounts;
import stubserver.Social;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private static String followers(View profile) {
        return ((TextView) Community.row(profile, 0).findViewById(R.id.tvFollowers)).getText().toString();
    }

    @Test
    public void anotherUsersFollowerCountFollowsAFollowAndAnUnfollow() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        Accounts.Account bob = server.accounts().addUser("bob", null, null, "secret2");
        Social.current.addPost(bob, "RIPPLE", "bob's first");
        ServerRule.login("alice", "secret1");

        StoryzActivity activity = Community.storyz();
        activity.findViewById(R.id.action_search).performClick();
        ServerRule.await(() -> Community.fragment(activity, UserSearchFragment.class) != null
                && EditorScreens.text(Community.fragment(activity, UserSearchFragment.class).getView(), "bob") != null);
        Community.tap(EditorScreens.text(Community.fragment(activity, UserSearchFragment.class).getView(), "bob"));
        ServerRule.await(() -> Community.fragment(activity, ProfileFragment.class) != null
                && Community.count(Community.fragment(activity, ProfileFragment.class).getView()) == 2);
        View profile = Community.fragment(activity, ProfileFragment.class).getView();
        assertEquals("0", followers(profile));

        Community.row(profile, 0).findViewById(R.id.tvFollow).performClick();
        ServerRule.await(() -> Social.current.status(alice.systemRefKey, bob.systemRefKey) == 2);
        ServerRule.await(() -> "1".equals(followers(profile)));

        Community.row(profile, 0).findViewById(R.id.tvFollow).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        ServerRule.await(() -> "0".equals(followers(profile)));
        assertEquals(0, Social.current.status(alice.systemRefKey, bob.systemRefKey));
    }

    private static android.app.Activity manageDevices(boolean subscribed, Class<? extends android.app.Activity> expected) {
        Accounts.Account alice = ServerRule.server().accounts.addUser("alice", null, null, "secret1");
        if (subscribed) ServerRule.server().accounts.setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "Y", "Y");
        ServerRule.login("alice", "secret1");
        StoryzActivity activity = Community.storyz();
        Community.profileTab(activity).getView().findViewById(R.id.btnMoreOptions).performClick();
        Community.tap(EditorScreens.text(Community.top(), "Manage devices"));
        return Community.next(activity, expected);
    }

    @Test
    public void manageDevicesIsForSubscribersOthersGetThePlans() {
        LightxFragmentActivity plans = (LightxFragmentActivity) manageDevices(false, LightxFragmentActivity.class);
        assertEquals(R.id.ProPage, plans.getIntent().getIntExtra("bundle_key_deeplink", 0));
    }

    @Test
    public void aSubscriberManagesDevices() {
        manageDevices(true, ManageDevicesActivity.class);
    }
}
