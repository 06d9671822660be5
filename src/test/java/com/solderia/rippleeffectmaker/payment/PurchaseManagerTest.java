package com.solderia.rippleeffectmaker.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Product;
import com.solderia.rippleeffectmaker.models.Products;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import stubserver.Accounts;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    @Rule public ServerRule server = new ServerRule();

    private Activity activity;
    private Accounts.Account alice;

    @Before
    public void setUp() throws Exception {
        PurchaseManager.instance = null;
        IabHelper.StandIn.reset();
        IabHelper.StandIn.offer(new SkuDetails(IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"pack_neon\",\"price\":\"$1.99\"}"));
        IabHelper.StandIn.offer(new SkuDetails(IabHelper.ITEM_TYPE_SUBS,
                "{\"productId\":\"pro_yearly\",\"price\":\"$19.99\",\"subscriptionPeriod\":\"P1Y\"}"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alice = server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
    }

    private int buy(String sku) {
        final int[] status = {Integer.MIN_VALUE};
        PurchaseManager.getInstance().launchPurchase(activity, s -> status[0] = s, sku);
        ServerRule.await(() -> status[0] != Integer.MIN_VALUE);
        return status[0];
    }

    @Test
    public void storePackIsPricedAndOwnedOnlyOncePaid() {
        final boolean[] fetched = {false};
        PurchaseManager.getInstance().fetchProducts(activity, new ArrayList<>(Collections.singletonList("pack_neon")), null, () -> fetched[0] = true);
        ServerRule.await(() -> fetched[0]);
        assertEquals("$1.99", PurchaseManager.getInstance().getPrice("pack_neon"));
        assertFalse(PurchaseManager.getInstance().hasEntitlement("pack_neon"));

        assertEquals("nobody pays by default", IabHelper.IABHELPER_USER_CANCELLED, buy("pack_neon"));
        assertFalse(PurchaseManager.getInstance().hasEntitlement("pack_neon"));

        IabHelper.StandIn.payNext("token-1");
        Store.current.confirmByPlay("token-1");
        assertEquals(0, buy("pack_neon"));
        assertTrue(PurchaseManager.getInstance().hasEntitlement("pack_neon"));
        assertTrue(Store.current.storePurchases.get(alice).contains("pack_neon"));
        assertFalse("a pack is no subscription", LoginManager.getInstance().isPremium());
    }

    @Test
    public void proPlanCountsOnlyWhenTheServerRecordsIt() {
        final Products[] plans = {null};
        PurchaseManager.getInstance().fetchProducts(activity, r -> plans[0] = (Products) r, e -> { }, r -> { });
        ServerRule.await(() -> plans[0] != null);
        Product yearly = null;
        for (Product p : plans[0].getProducts()) if ("pro_yearly".equals(p.getSkuId())) yearly = p;
        assertEquals(12, yearly.getSkuDetails().getDurationInMonths());
        assertEquals("$19.99", yearly.getSkuDetails().getPrice());
        assertNull("plans Play does not sell stay without details", plans[0].getProducts().get(0).getSkuDetails());

        IabHelper.StandIn.payNext("token-unverified");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_ERROR, buy("pro_yearly"));
        assertFalse(LoginManager.getInstance().isPremium());

        // the purchase stays on Play: restoring sends it again once the server can verify it
        Store.current.confirmByPlay("token-unverified");
        final int[] status = {Integer.MIN_VALUE};
        PurchaseManager.getInstance().restorePurchases(activity, s -> status[0] = s);
        ServerRule.await(() -> status[0] != Integer.MIN_VALUE);
        assertEquals(0, status[0]);
        assertTrue(LoginManager.getInstance().isSyncEnabled() && LoginManager.getInstance().isPremium());
        assertTrue("premium accounts have every pack", PurchaseManager.getInstance().hasEntitlement("pack_neon"));
    }

    @Test
    public void restoreWithNothingOwnedSaysSo() {
        final int[] status = {Integer.MIN_VALUE};
        PurchaseManager.getInstance().restorePurchases(activity, s -> status[0] = s);
        ServerRule.await(() -> status[0] != Integer.MIN_VALUE);
        assertEquals(PurchaseManager.RESULT_NOTHING_TO_RESTORE, status[0]);
        assertNotNull(LoginManager.getInstance().getUserInfo());
        assertFalse(LoginManager.getInstance().isPremium());
    }
}
