package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.managers.PostUploader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** The picker as the home screen opens it, with the gallery stand-in (stubs/media: two photos, one clip). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void gallery() {
        MediaProvider.setFolder(new File(System.getProperty("stub.media.dir", "stubs/media")));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // public folders inside the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    static SearchActivity picker(int tool) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.startSearchActivity(tool);
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static RecyclerView list(Activity activity, int count) {
        ServerRule.await(() -> {
            RecyclerView list = visibleList(activity.findViewById(R.id.fragmentLayout));
            return list != null && list.getChildCount() == count;
        });
        return visibleList(activity.findViewById(R.id.fragmentLayout));
    }

    private static RecyclerView visibleList(View v) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0) return null;
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = visibleList(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<?> screen) {
        ServerRule.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent() != null
                && shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(screen.getName()));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void aGalleryPhotoIsCroppedToAPresetAndOpensTheChosenTool() {
        SearchActivity picker = picker(R.id.drawer_ripple);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.permissionPage).getVisibility());
        Start.grant(picker);
        list(picker, 2).getChildAt(0).performClick();
        ShadowActivity.IntentForResult crop = awaitStarted(picker, CropActivity.class);
        assertEquals(1022, crop.requestCode);
        Bitmap photo = MainApplication.getInstance().getBitmap();
        assertNotNull(photo);

        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        ServerRule.await(() -> true);
        View box = ((ViewGroup) cropper.findViewById(R.id.overlap_frame)).getChildAt(0);
        // the frame the user sees before touching it
        box.draw(new Canvas(Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888)));
        cropper.findViewById(R.id.crop16r9).performClick();
        String[] size = ((TextView) cropper.findViewById(R.id.tvDimension)).getText().toString().replaceAll("[^0-9,]", "").split(",");
        assertEquals(16 / 9f, Float.parseFloat(size[0]) / Float.parseFloat(size[1]), 0.02f);
        cropper.findViewById(R.id.btnTick).performClick();
        ServerRule.await(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap cropped = MainApplication.getInstance().getSecondBitmap();
        assertEquals(16 / 9f, (float) cropped.getWidth() / cropped.getHeight(), 0.02f);
        assertTrue(cropped.getWidth() <= photo.getWidth());

        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(LightxActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(R.id.drawer_ripple, editor.getIntExtra("FILTER_ID", -1));
        assertSame(cropped, MainApplication.getInstance().getBitmap());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theVideoTabListsTheGalleryClipsAndAPickedOneGoesToTrim() {
        SearchActivity picker = picker(R.id.drawer_fx);
        Start.grant(picker);
        picker.findViewById(R.id.action_video).performClick();
        list(picker, 1).getChildAt(0).performClick();
        ShadowActivity.IntentForResult trim = awaitStarted(picker, StoryzMediaTrimActivity.class);
        assertEquals(1014, trim.requestCode);
        assertTrue(trim.intent.getStringExtra("EXTRA_VIDEO_PATH").endsWith("sample_clip.mp4"));
    }

    @Test
    public void stockSearchFindsPhotosAndVideos() {
        SearchActivity picker = picker(R.id.drawer_overlay);
        picker.findViewById(R.id.action_search).performClick();
        ServerRule.await(() -> true);
        ViewGroup pages = picker.findViewById(R.id.viewPager);
        for (Object[] page : new Object[][]{{0, "sea"}, {1, "sky"}}) {
            View view = pages.getChildAt((Integer) page[0]);
            EditText query = view.findViewById(R.id.searchView);
            query.setText((String) page[1]);
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView results = view.findViewById(R.id.recyclerView);
            ServerRule.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        }
    }

    @Test
    public void theDraftsTabListsSavedDrafts() {
        final int[] saved = {0};
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        PostUploader.getInstance().sendRipplePost(photo, photo, new ArrayList<>(), StoryzHelper.UploadType.draft, 30, 0, () -> saved[0]++);
        ServerRule.await(() -> saved[0] == 1);

        SearchActivity picker = picker(R.id.drawer_ripple);
        picker.findViewById(R.id.action_drafts).performClick();
        list(picker, 1);
        assertEquals(picker.getString(R.string.draft), ((TextView) picker.findViewById(R.id.tvCurrentViewTag)).getText().toString());
    }

    @Test
    public void theCameraTakesAPhotoIntoTheAppsFileAndItGoesToCrop() throws Exception {
        SearchActivity picker = picker(R.id.drawer_motion);
        Start.grant(picker);
        picker.findViewById(R.id.action_camera).performClick();
        Start.grant(picker);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(picker.getString(R.string.app_fileprovider_auth), output.getAuthority());

        // the camera app writes its photo into the file behind that uri
        File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoMotion"), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        awaitStarted(picker, CropActivity.class);
        Bitmap photo = MainApplication.getInstance().getBitmap();
        assertEquals(80 / 60f, (float) photo.getWidth() / photo.getHeight(), 0.01f);
    }
}
