package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.providers.media.MediaProvider;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.filter.Callbacks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The video picker as an editor opens it (AppBaseActivity.openVideoSearch, request 1013). */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchActivityTest {
    @Rule public ServerRule server = new ServerRule();

    private final Object[] picked = new Object[2];
    private SearchActivity host;
    private ShadowActivity.IntentForResult opened;

    @Before
    public void open() {
        MediaProvider.setFolder(new File(System.getProperty("stub.media.dir", "stubs/media")));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        host = SearchActivityTest.picker(R.id.drawer_overlay);
        host.openVideoSearch(new Callbacks.ImageLoadListener() {
            @Override
            public void onUriNameScale(Uri uri, String name, float scale) {
                picked[0] = uri;
                picked[1] = scale;
            }
        });
        opened = SearchActivityTest.awaitStarted(host, VideoSearchActivity.class);
        assertEquals(1013, opened.requestCode);
    }

    @Test
    public void aGalleryClipIsTrimmedAndReturnsWithItsSpeed() {
        VideoSearchActivity picker = Robolectric.buildActivity(VideoSearchActivity.class, opened.intent).setup().get();
        Start.grant(picker);
        SearchActivityTest.list(picker, 1).getChildAt(0).performClick();
        ShadowActivity.IntentForResult trim = SearchActivityTest.awaitStarted(picker, StoryzMediaTrimActivity.class);
        assertTrue(trim.intent.getStringExtra("EXTRA_VIDEO_PATH").endsWith("sample_clip.mp4"));

        // the trim screen's answer: the trimmed clip and the chosen speed
        Uri trimmed = Uri.fromFile(new File(picker.getCacheDir(), "trimmed.mp4"));
        shadowOf(picker).receiveResult(trim.intent, Activity.RESULT_OK, new Intent().setData(trimmed).putExtra("param", 2f));
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(trimmed, picked[0]);
        assertEquals(2f, picked[1]);
    }

    @Test
    public void aStockClipIsDownloadedThenTrimmed() {
        VideoSearchActivity picker = Robolectric.buildActivity(VideoSearchActivity.class, opened.intent).setup().get();
        picker.findViewById(R.id.action_search).performClick();
        ServerRule.await(() -> picker.findViewById(R.id.searchView) != null);
        EditText query = picker.findViewById(R.id.searchView);
        query.setText("waves");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivityTest.list(picker, 1).getChildAt(0).performClick();
        ShadowActivity.IntentForResult trim = SearchActivityTest.awaitStarted(picker, StoryzMediaTrimActivity.class);
        File clip = new File(Uri.parse(trim.intent.getStringExtra("EXTRA_VIDEO_PATH")).getPath());
        assertTrue(clip.getName().endsWith(".mp4"));
        assertTrue(clip.length() > 0);
    }
}
