package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.ProductActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        Shop.freshProcess();
    }

    private static TextView label(Activity store, String pack) {
        TextView header = EditorScreens.text(store.findViewById(R.id.recycleView), pack);
        return header == null ? null : (TextView) ((View) header.getParent()).findViewById(R.id.tvPrice);
    }

    @Test
    public void listsTheDownloadedPacksAndDeletesOne() {
        server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        ProductActivity store = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ServerRule.await(() -> label(store, "Bubbles") != null);
        label(store, "Bubbles").performClick();
        ServerRule.await(() -> "Downloaded".contentEquals(label(store, "Bubbles").getText()));
        ((RecyclerView) store.findViewById(R.id.recycleView)).scrollToPosition(2);
        ServerRule.await(() -> label(store, "Light leaks") != null);
        label(store, "Light leaks").performClick();
        ServerRule.await(() -> "Downloaded".contentEquals(label(store, "Light leaks").getText()));

        ((BottomNavigationView) store.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_downloads);
        ServerRule.await(() -> label(store, "Bubbles") != null && label(store, "Light leaks") != null
                && "Delete".contentEquals(label(store, "Bubbles").getText()));

        label(store, "Bubbles").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> label(store, "Bubbles") == null);
        assertNotNull(label(store, "Light leaks"));

        // the last one gone, the list shows its card leading back to the store
        label(store, "Light leaks").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> label(store, "Light leaks") == null && store.findViewById(R.id.tvLoginNow) != null);
        assertNull(label(store, "Bubbles"));
        assertEquals(store.getString(R.string.go_to_store), ((TextView) store.findViewById(R.id.tvLoginNow)).getText().toString());
    }
}
