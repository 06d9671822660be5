/*
 * Connects the text activity to its TextStickerView editor, which is created only once.
 * buildSpacerView clears and shows the slider toolbar, has the editor build its option controls
 * there, and loads the given metadata. It returns a zero-width black view as the bottom-toolbar
 * filler. getOverlappingView sizes the editor to match the application's video view. The remaining
 * methods read the rendered text bitmap and the current metadata from that editor.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.view.EditToolView;

public class TextStickerOverlay extends EditToolView {
    private TextStickerView editor;
    private TextActivity textActivity;

    @Override
    public String getScreenName() {
        return this.textActivity.getResources().getString(R.string.string_add_text);
    }

    public TextStickerOverlay(Context activity) {
        super(activity, null);
        // The context must be a TextActivity, since the toolbars used below are reached through
        // it.
        this.textActivity = (TextActivity) activity;
    }

    @Override
    public View getPopulatedView() {
        // Uses no metadata and mode 1.
        return buildSpacerView(null, 1);
    }

    public View buildSpacerView(TextMetadata metadata, int mode) {

        textActivity.getSliderToolbar().removeAllViews();
        textActivity.getSliderToolbar().setVisibility(View.VISIBLE);

        // Creates the editor if needed so that createOptionView has something to call.
        if (editor == null) getOverlappingView();

        this.contentView = editor.createOptionView(textActivity.getSliderToolbar());
        editor.setTextMetadata(metadata, mode);

        View mView = new View(textActivity);
        // Zero width keeps the filler invisible in the toolbar, and its height follows the option
        // view's height at this moment.
        Toolbar.LayoutParams ll = new Toolbar.LayoutParams(
                0, this.contentView.getHeight());
        mView.setBackgroundColor(ContextCompat.getColor(textActivity, android.R.color.black));
        mView.setLayoutParams(ll);
        return mView;
    }

    /**
     * Creates the editor at most once. Every call resets its layout size to the size reported by
     * the editor's GL view (getVideoView()).
     */
    @Override
    public View getOverlappingView() {
        if (editor != null) {
            FrameLayout.LayoutParams lLayoutParams2 =
                    new FrameLayout.LayoutParams(MainApplication.getInstance().getVideoView().getWidth(),
                            MainApplication.getInstance().getVideoView().getHeight());
            editor.setLayoutParams(lLayoutParams2);
            return editor;
        }

        editor = new TextStickerView(textActivity);
        // The editor puts its option controls into the same slider toolbar that buildSpacerView
        // clears.
        editor.setOptionLayout(textActivity.getSliderToolbar());

        FrameLayout.LayoutParams lLayoutParams2 =
                new FrameLayout.LayoutParams(MainApplication.getInstance().getVideoView().getWidth(),
                        MainApplication.getInstance().getVideoView().getHeight());
        editor.setLayoutParams(lLayoutParams2);
        return editor;
    }

    public Bitmap getTextBitmap() {
        // The editor's current sticker must be a TextSticker, or the cast fails.
        return ((TextSticker) editor.getCurrentSticker()).renderBitmap();
    }

    public TextMetadata getTextMedata() {
        return editor.getTextMedata();
    }
}
