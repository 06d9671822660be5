package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.activities.ProductActivity;
import com.solderia.rippleeffectmaker.activities.SettingsActivity;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.IabHelper;
import com.solderia.rippleeffectmaker.view.EditorScreens;
import com.solderia.rippleeffectmaker.view.PurchaseDialog;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private Activity editor;
    private ShadowActivity.IntentForResult storeRequest;
    private final Object[] picked = new Object[3];

    @Before
    public void setUp() throws Exception {
        Shop.freshProcess();
        // an editor asks for a store item as the motion editor's add-layer button does
        editor = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SettingsActivity) editor).openProductSearch(new Callbacks.ImageLoadListener() {
            @Override
            public void onUriSticker(Uri uri, Stickers pack, int position) {
                picked[0] = uri;
                picked[1] = pack;
                picked[2] = position;
            }
        });
        storeRequest = shadowOf(editor).getNextStartedActivityForResult();
    }

    private ProductActivity openStore() {
        ProductActivity store = Robolectric.buildActivity(ProductActivity.class, storeRequest.intent).setup().get();
        ServerRule.await(() -> price(store, "Neon frames") != null && price(store, "Bubbles") != null);
        return store;
    }

    /** The price label of the pack's row. */
    private static View price(Activity store, String pack) {
        View header = EditorScreens.text(store.findViewById(R.id.recycleView), pack);
        return header == null ? null : ((View) header.getParent()).findViewById(R.id.tvPrice);
    }

    private static String label(Activity store, String pack) {
        return String.valueOf(((android.widget.TextView) price(store, pack)).getText());
    }

    @Test
    public void freePackDownloadsAndItsStickerGoesToTheEditorThatAsked() {
        ProductActivity store = openStore();
        assertEquals("Download", label(store, "Bubbles"));
        assertEquals("Buy", label(store, "Neon frames"));

        price(store, "Bubbles").performClick();
        ServerRule.await(() -> "Downloaded".equals(label(store, "Bubbles")));

        View header = EditorScreens.text(store.findViewById(R.id.recycleView), "Bubbles");
        RecyclerView stickers = ((View) header.getParent()).findViewById(R.id.horizontal_list_view);
        stickers.getChildAt(1).performClick();
        ServerRule.await(store::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());

        shadowOf(editor).receiveResult(storeRequest.intent, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        assertEquals("101", ((Stickers) picked[1]).getProductId());
        assertEquals(1, picked[2]);
        assertTrue(new File(((Uri) picked[0]).getPath()).length() > 0);
    }

    @Test
    public void paidPackAsksForLoginAndDownloadsOnlyOnceATestPays() throws Exception {
        server.accounts().addUser("alice", null, null, "secret1");
        Shop.offer(IabHelper.ITEM_TYPE_INAPP, "pack_neon", "$1.99", "");
        ProductActivity store = openStore();
        assertEquals("$1.99", label(store, "Neon frames"));

        price(store, "Neon frames").performClick();
        ShadowActivity.IntentForResult login = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // signed in, Play answers the unpaid purchase as cancelled: nothing is recorded or downloaded
        ServerRule.login("alice", "secret1");
        shadowOf(store).receiveResult(login.intent, Activity.RESULT_OK, null);
        ServerRule.await(() -> true);
        assertEquals("$1.99", label(store, "Neon frames"));
        assertTrue(Store.current.storePurchases.isEmpty());

        IabHelper.StandIn.payNext("token-neon");
        Store.current.confirmByPlay("token-neon");
        price(store, "Neon frames").performClick();
        ServerRule.await(() -> "Downloaded".equals(label(store, "Neon frames")));
        assertTrue(Store.current.storePurchases.values().iterator().next().contains("pack_neon"));
        assertFalse(LoginManager.getInstance().isPremium());
    }

    @Test
    public void introOfferPopsUpOnTheSecondStoreVisitOnly() throws Exception {
        Shop.offer(IabHelper.ITEM_TYPE_SUBS, "pro_yearly", "$19.99", "P1Y");
        openStore();
        assertNull(ShadowDialog.getLatestDialog());

        openStore();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        openStore();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
