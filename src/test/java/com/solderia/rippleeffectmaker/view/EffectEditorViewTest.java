package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.view.EditorScreens.answer;
import static com.solderia.rippleeffectmaker.view.EditorScreens.awaitSaveShare;
import static com.solderia.rippleeffectmaker.view.EditorScreens.editor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.fragment;
import static com.solderia.rippleeffectmaker.view.EditorScreens.frame;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.openOnPhoto;
import static com.solderia.rippleeffectmaker.view.EditorScreens.photo;
import static com.solderia.rippleeffectmaker.view.EditorScreens.photoFile;
import static com.solderia.rippleeffectmaker.view.EditorScreens.save;
import static com.solderia.rippleeffectmaker.view.EditorScreens.tap;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static com.solderia.rippleeffectmaker.view.EditorScreens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.StoryzMediaTrimActivity;
import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.util.FilterCreater;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import stubserver.Social;

@RunWith(RobolectricTestRunner.class)
public class EffectEditorViewTest {
    @Rule
    public ServerRule server = new ServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final float density = GLApplication.density;
    private LightxActivity activity;
    private EffectEditorView editor;

    @Before
    public void openTheFxEditor() {
        // a device with memory enough for the GL path (the low tier waits on a GL encode first)
        GLApplication.density = 4;
        activity = openOnPhoto(R.id.drawer_fx, photo(600, 400));
        editor = (EffectEditorView) editor(activity);
    }

    @After
    public void restore() {
        GLApplication.density = density;
    }

    /** The layer strip's "+" and then an entry of the add-layer sheet. */
    private void addLayer(String entry) {
        ViewGroup strip = (ViewGroup) fragment(activity).getLayerContainer().getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        if (sheet.isShowing()) tap(sheet.getWindow().getDecorView(), entry);
    }

    private void addPicture(String name) throws Exception {
        addLayer("Image");
        answer(activity, photoFile(folder.getRoot(), name, Color.RED));
        frame(activity);
    }

    @Test
    public void theFxEditorOpensOnTheCroppedPhotoAndAddsAPictureLayer() throws Exception {
        assertNotNull(editor);
        assertNotNull(text(window(activity), "Layers"));
        addLayer("Image");
        Intent pick = answer(activity, photoFile(folder.getRoot(), "a.png", Color.RED));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        frame(activity);

        assertEquals(1, editor.getLayerList().size());
        assertTrue(editor.getCurrentLayer() == editor.getLayerList().get(0));
        // the new layer's tools replace the photo's
        assertNotNull(text(window(activity), "Blend"));
        assertNotNull(text(window(activity), "Transform"));
    }

    @Test
    public void aFreeUserGetsTwoLayersAndIsOfferedProForAThird() throws Exception {
        addPicture("a.png");
        addPicture("b.png");
        addLayer("Image");

        assertNull(EditorScreens.nextRequest(activity));
        assertEquals(2, editor.getLayerList().size());
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.want_more_layer)));
    }

    @Test
    public void adjustmentsOnAPictureLayerAskAFreeUserToGoPro() throws Exception {
        addPicture("a.png");
        tap(window(activity), "Adjustments");

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(text(prompt.getWindow().getDecorView(), activity.getString(R.string.go_premium_to_unlock)));
        assertEquals(View.GONE, fragment(activity).getAltToolbar().getVisibility());
    }

    @Test
    public void aBlendModeIsSetOnTheLayerAndItsOpacityOnASecondTap() throws Exception {
        addPicture("a.png");
        tap(window(activity), "Blend");
        tap(window(activity), "Screen");
        MultiTextureFilter.VideoItem layer = editor.getCurrentLayer();
        assertEquals(FilterCreater.FilterType.BLEND_SCREEN.getPosition(), layer.getValue(), 0);

        tap(window(activity), "Screen");
        SeekBar opacity = fragment(activity).getAltToolbar().findViewById(R.id.normalSlider1);
        opacity.setProgress(40);
        assertEquals(0.4f, layer.transform.getOpacity(), 1e-4);
    }

    @Test
    public void layersCanBeHiddenReorderedAndDeleted() throws Exception {
        addPicture("a.png");
        addPicture("b.png");
        MultiTextureFilter.TextureItem first = editor.getLayerList().get(0);
        MultiTextureFilter.TextureItem second = editor.getLayerList().get(1);
        assertTrue(editor.getCurrentLayer() == second);

        // tapping the selected layer opens its menu: hide
        RecyclerView list = (RecyclerView) ((ViewGroup) fragment(activity).getLayerContainer().getChildAt(0)).getChildAt(0);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        EditorScreens.choose(activity.getString(R.string.string_hide_layer));
        assertTrue(second.isMuted());

        // a drag from the top of the list to the bottom: the panel moves it, the editor restacks
        LayerPanel panel = layerPanel();
        panel.moveLayer(1, 0);
        editor.onLayerMoved(1, 0);
        frame(activity);
        assertTrue(editor.getLayerList().get(0) == second);

        // delete from the selected layer's menu: removed on the GL thread, then the last layer left is selected
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditorScreens.choose(activity.getString(R.string.string_delete_layer));
        frame(activity);
        assertEquals(1, editor.getLayerList().size());
        assertTrue(editor.getCurrentLayer() == first);
    }

    @Test
    public void aProAnimationIsPreviewedAndRolledBackWhenTheProPageCloses() {
        tap(window(activity), "Animation");
        RecyclerView strip = EditorScreens.find(window(activity).findViewById(R.id.blendOptions), RecyclerView.class);
        String zoom = activity.getString(R.string.string_cutout_zoom);
        strip.scrollToPosition(8);
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 2000, strip.getMeasuredHeight());
        View pro = text(strip, zoom);
        assertEquals(View.VISIBLE, ((ViewGroup) pro.getParent()).findViewById(R.id.textPro).getVisibility());

        tap(strip, zoom);
        Dialog proPage = ShadowDialog.getLatestDialog();
        assertTrue(proPage.isShowing());
        // the locked animation plays as a preview meanwhile
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());

        proPage.dismiss();
        idle(100);
        // still unpaid: back to no animation, nothing left to play
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void musicPicksGoThroughTheTrimmerAndSoundOffMutesThem() throws Exception {
        Uri song = Uri.fromFile(folder.newFile("song.mp3"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, song), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(window(activity), "Sound");
        tap(window(activity), "Add music");
        answer(activity, song);
        Intent trim = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(StoryzMediaTrimActivity.class.getName(), trim.getComponent().getClassName());
        answer(activity, song);

        MediaPlayer music = (MediaPlayer) field("musicPlayer");
        assertNotNull(music);
        tap(window(activity), "Sound on");
        assertNotNull(text(window(activity), "Sound off"));
        // no video layer: the music alone follows the switch
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0);
    }

    @Test
    public void undoAndRedoShowOnTheEraserTabOnly() {
        View undo = activity.findViewById(R.id.btnUndo);
        View redo = activity.findViewById(R.id.btnRedo);
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(View.GONE, redo.getVisibility());
        tap(window(activity), "Eraser");
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertEquals(View.VISIBLE, redo.getVisibility());
        tap(window(activity), "Layers");
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(View.GONE, redo.getVisibility());
    }

    @Test
    public void anExportIsEncodedOverTheBundledClipAndOpensTheSaveShareScreen() throws Exception {
        addPicture("a.png");
        save(activity);
        // the export runs on its own thread (the gallery pick and the tutorial are started before)
        Intent saveShare = awaitSaveShare(activity);
        assertTrue(new File(saveShare.getStringExtra("param")).length() > 0);
        assertEquals(5, saveShare.getIntExtra("param2", 0));
    }

    @Test
    public void aFailedExportTellsTheUserAndLetsThemExportAgain() throws Exception {
        addPicture("a.png");
        // the app's files folder, where the export is written, cannot be had (a file stands in its place)
        File files = activity.getFilesDir();
        for (File f : files.listFiles()) f.delete();
        assertTrue(files.delete() && files.createNewFile());
        save(activity);
        ServerRule.await(() -> !activity.isFinishing() && ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.generic_error)) != null);
        assertFalse(activity.isFinishing());

        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.btnShare).performClick();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save"));
    }

    /** From a competition's "Post story": the export is repeated to its post length and uploaded as the competition's entry. */
    @Test
    public void aPostFromACompetitionIsExportedAndUploadedAsItsEntry() throws Exception {
        server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        Competition summer = new Competition();
        summer.setCompetitionHash(Social.current.addCompetition("Summer", "Summer", System.currentTimeMillis() + 86400000L).hash);
        MainApplication.getInstance().setCompetition(summer);
        addPicture("a.png");

        activity.findViewById(R.id.btnUpload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the picture goes to the GL view on one frame, the recording starts on the next
        frame(activity);
        frame(activity);
        ServerRule.await(() -> !Social.current.posts.isEmpty());
        assertEquals(summer.getCompetitionHash(), Social.current.posts.values().iterator().next().competitionHash);
    }

    private LayerPanel layerPanel() throws Exception {
        return (LayerPanel) field("layerPanel");
    }

    private Object field(String name) throws Exception {
        Field field = EffectEditorView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(editor);
    }
}
