package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.activities.SettingsActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.IabHelper;
import com.solderia.rippleeffectmaker.view.LoadingDialog;
import com.solderia.rippleeffectmaker.view.ProPageBottomSheet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionListFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        Shop.freshProcess();
        Shop.offer(IabHelper.ITEM_TYPE_SUBS, "pro_monthly", "$2.99", "P1M");
        Shop.offer(IabHelper.ITEM_TYPE_SUBS, "pro_yearly", "$19.99", "P1Y");
        Shop.offer(IabHelper.ITEM_TYPE_INAPP, "pro_lifetime", "$39.99", "");
    }

    /** The pro page as an editor's upsell sheet opens it ("Go Pro"). */
    private static Activity openProPage() {
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        new ProPageBottomSheet(host).showProPageSheet(host, null, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGoPro).performClick();
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(LightxFragmentActivity.class, intent).setup().get();
        ServerRule.await(() -> page.findViewById(R.id.btnContinue).isShown());
        return page;
    }

    /** The title of the plan in row i, scrolled to as a user does. */
    private static String plan(Activity page, int i) {
        RecyclerView plans = page.findViewById(R.id.product_plan_pager);
        plans.scrollToPosition(i);
        ServerRule.await(() -> plans.findViewHolderForAdapterPosition(i) != null);
        return ((TextView) plans.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void plansShowPricesAndContinueBuysOnlyAfterLoginAndTheServerCheck() {
        server.accounts().addUser("alice", null, null, "secret1");
        Activity page = openProPage();
        assertEquals("1 month:  $2.99", plan(page, 0));
        assertEquals("12 months:  $19.99", plan(page, 1));
        assertEquals("Lifetime subscription:  $39.99", plan(page, 2));

        page.findViewById(R.id.btnContinue).performClick();
        ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        ServerRule.login("alice", "secret1");
        shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK, null);
        // the server says "not subscribed", Play is asked for the yearly plan and answers unpaid
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(page.isFinishing());
        assertFalse(LoginManager.getInstance().isPremium());
        assertFalse(server.accounts().find("USERNAME", "alice").devices.size() > 0);
    }

    @Test
    public void restoreLinkTellsAUserYetToSyncThatNothingIsOwned() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        // subscribed on another device: this one has yet to sync
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "N", "N");
        final boolean[] loaded = {false};
        LoginManager.getInstance().fetchUserDetail(info -> loaded[0] = true);
        ServerRule.await(() -> loaded[0]);
        assertTrue(LoginManager.getInstance().isPendingSync());

        Activity page = openProPage();
        TextView links = page.findViewById(R.id.tvRestoreButton);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        spans[2].onClick(links);
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(page.getString(R.string.PRODUCT_RESTORE_NO_PRODUCTS),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(LoginManager.getInstance().isPremium());
    }
}
