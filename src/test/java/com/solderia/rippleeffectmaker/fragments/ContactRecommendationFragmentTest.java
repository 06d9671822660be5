package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.login.ContactSyncService;
import com.solderia.rippleeffectmaker.login.ContactSyncServiceTest;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubserver.Accounts;
import stubserver.Shell;
import stubserver.Social;

/** The search tab's syncing row: friends from the phone book, or from Facebook when the server offers it. */
@RunWith(RobolectricTestRunner.class)
public class ContactRecommendationFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private Accounts.Account alice, bob;

    @Before
    public void setUp() {
        alice = server.accounts().addUser("alice", null, null, "secret1");
        bob = server.accounts().addUser("bob", "bob@mail.example", null, "secret2");
        server.accounts().addUser("carol", null, "15550002222", "secret3");
        server.accounts().addUser("dave", "dave@mail.example", null, "secret4");
        ServerRule.login("alice", "secret1");
        // a fresh install: no answers cached from an earlier run (the app caches its configuration for an hour)
        BaseApplication.getInstance().getRequestQueue().getCache().clear();
    }

    private static View searchTab(StoryzActivity activity) {
        activity.findViewById(R.id.action_search).performClick();
        ServerRule.await(() -> Community.fragment(activity, UserSearchFragment.class) != null
                && Community.count(Community.fragment(activity, UserSearchFragment.class).getView()) > 3);
        return Community.fragment(activity, UserSearchFragment.class).getView();
    }

    @Test
    public void phoneBookContactsWithAccountsAreRecommendedAndFollowed() {
        Robolectric.setupContentProvider(ContactSyncServiceTest.PhoneBook.class, ContactsContract.AUTHORITY);
        StoryzActivity activity = Community.storyz();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Community.tap(searchTab(activity).findViewById(R.id.contactClickView));

        ServerRule.await(() -> Community.fragment(activity, ContactRecommendationFragment.class) != null);
        // the sync service starts as Android starts it
        Intent service;
        do service = shadowOf(activity.getApplication()).getNextStartedService();
        while (!ContactSyncService.class.getName().equals(service.getComponent() == null ? null : service.getComponent().getClassName()));
        Robolectric.buildIntentService(ContactSyncService.class, service).handleIntent();
        View list = Community.fragment(activity, ContactRecommendationFragment.class).getView();
        ServerRule.await(() -> Community.count(list) == 2);
        View bobRow = Community.row(list, 0);
        assertNotNull(EditorScreens.text(bobRow, "bob"));
        assertNotNull(EditorScreens.text(Community.row(list, 1), "carol"));

        bobRow.findViewById(R.id.tvButton).performClick();
        // once the app has the answer, a followed account's row has no button
        ServerRule.await(() -> Community.row(list, 0).findViewById(R.id.tvButton).getVisibility() == View.GONE);
        assertEquals(2, Social.current.status(alice.systemRefKey, bob.systemRefKey));
    }

    @Test
    public void facebookRowWhenTheServerOffersItAndAFailedSignInBacksOut() {
        Shell.current.fbFriendPermission = true;
        StoryzActivity activity = Community.storyz();
        // the app's configuration (which offers Facebook friends) is in
        ServerRule.await(() -> AppSettings.getBoolean(activity, "FB_SYNC_ENABLED", false));
        View row = searchTab(activity).findViewById(R.id.fbSyncLayout);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        ServerRule.await(() -> Community.fragment(activity, ContactRecommendationFragment.class) != null);
        // Facebook's sign-in screen opens; nobody signs in there (the user leaves it), so the list goes back
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ServerRule.await(() -> Community.fragment(activity, ContactRecommendationFragment.class) == null);
        assertNull(Community.fragment(activity, ContactRecommendationFragment.class));
    }
}
