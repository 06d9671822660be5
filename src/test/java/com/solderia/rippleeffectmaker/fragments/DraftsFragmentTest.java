package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.managers.PostUploader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DraftsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Shop.freshProcess();
    }

    @Test
    public void deletingDraftsRemovesTheirRowsUntilTheEmptyViewShows() {
        // two drafts saved as the ripple editor saves them
        final int[] saved = {0};
        for (int i = 1; i <= 2; i++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            PostUploader.getInstance().sendRipplePost(photo, photo, new ArrayList<>(), StoryzHelper.UploadType.draft, 30, 0, () -> saved[0]++);
            final int n = i;
            ServerRule.await(() -> saved[0] == n);
        }
        // the drafts page as settings' "Clear drafts" row opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxFragmentActivity.class);
        intent.putExtra("bundle_key_deeplink", R.id.DraftPage);
        Activity page = Robolectric.buildActivity(LightxFragmentActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        ServerRule.await(() -> list.getChildCount() == 2);

        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ServerRule.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, StoryzHelper.getInstance().getPosts(StoryzHelper.UploadType.draft).size());
        assertEquals(View.GONE, page.findViewById(R.id.tvEmptyContent).getVisibility());

        ServerRule.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ServerRule.await(() -> page.findViewById(R.id.tvEmptyContent).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, StoryzHelper.getInstance().getPosts(StoryzHelper.UploadType.draft).size());
    }
}
