package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.UrlTypes;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.StoreHomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    @Rule public ServerRule server = new ServerRule();

    private static UrlTypes.TYPE typeShown(Intent intent) {
        // the store's intro popup plays its clip as 1 s of video
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ProductActivity store = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        StoreHomeFragment page = (StoreHomeFragment) store.getCurrentFragment();
        assertEquals(page, store.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        return (UrlTypes.TYPE) page.getArguments().getSerializable("type");
    }

    @Test
    public void theStoreOpensOnOverlaysUnlessATypeIsAsked() {
        // as an editor's add-layer button opens it (no "type")
        SearchActivity editor = SearchActivityTest.picker(R.id.drawer_overlay);
        editor.openProductSearch(new Callbacks.ImageLoadListener() {
            @Override
            public void onUriSticker(Uri uri, com.solderia.rippleeffectmaker.view.stickers.Stickers pack, int position) {
            }
        });
        Intent request = SearchActivityTest.awaitStarted(editor, ProductActivity.class).intent;
        assertEquals(UrlTypes.TYPE.overlay, typeShown(request));
        assertEquals(UrlTypes.TYPE.sticker, typeShown(new Intent(request).putExtra("type", UrlTypes.TYPE.sticker)));
    }
}
