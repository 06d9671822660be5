package com.solderia.rippleeffectmaker.view.stickers.text;

import static com.solderia.rippleeffectmaker.view.EditorScreens.editor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.find;
import static com.solderia.rippleeffectmaker.view.EditorScreens.fragment;
import static com.solderia.rippleeffectmaker.view.EditorScreens.frame;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.nextRequest;
import static com.solderia.rippleeffectmaker.view.EditorScreens.openOnPhoto;
import static com.solderia.rippleeffectmaker.view.EditorScreens.photo;
import static com.solderia.rippleeffectmaker.view.EditorScreens.tap;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static com.solderia.rippleeffectmaker.view.EditorScreens.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.models.TextLayer;
import com.solderia.rippleeffectmaker.view.EffectEditorView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final float density = GLApplication.density;

    @After
    public void restore() {
        GLApplication.density = density;
    }

    @Test
    public void textWrittenInTheTextEditorComesBackToTheEditorAsALayer() {
        GLApplication.density = 4;
        LightxActivity editor = openOnPhoto(R.id.drawer_fx, photo(600, 400));
        ViewGroup strip = (ViewGroup) fragment(editor).getLayerContainer().getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Text");
        ShadowActivity.IntentForResult request = nextRequest(editor);
        assertEquals(TextActivity.class.getName(), request.intent.getComponent().getClassName());

        TextActivity textEditor = Robolectric.buildActivity(TextActivity.class, request.intent).setup().get();
        idle(200);
        // Edit, then a colour from the font tab's Color: the text takes it (Edit keeps the selected tab)
        tap(window(textEditor), "Edit");
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("Hello ripples");
        tap(input.getWindow().getDecorView(), "OK");
        tap(window(textEditor), "Color");
        RecyclerView swatches = find(textEditor.findViewById(R.id.blendOptions), RecyclerView.class);
        swatches.measure(0, 0);
        swatches.layout(0, 0, 2000, 200);
        swatches.getChildAt(5).performClick();
        // the tabs switch the option panel
        tap(window(textEditor), "Stroke");
        assertNotNull(text(window(textEditor), "Thickness"));
        tap(window(textEditor), "Shadow");
        assertNotNull(text(window(textEditor), "Opacity"));
        assertNull(text(window(textEditor), "Thickness"));

        textEditor.findViewById(R.id.btnTick).performClick();
        assertTrue(textEditor.isFinishing());
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(textEditor).getResultIntent());
        idle(100);
        frame(editor);

        EffectEditorView effects = (EffectEditorView) editor(editor);
        assertEquals(1, effects.getLayerList().size());
        TextLayer layer = (TextLayer) effects.getLayerList().get(0);
        assertEquals("Hello ripples", layer.getText().getText());
        assertEquals("the first hue swatch, red", Color.RED, layer.getText().getBackgroundColor());
        assertNotNull(layer.bitmap);
    }
}
