/*
 * Activity that hosts the text sticker editor and returns the result to its caller. onCreate sets
 * up four toolbars and the title bar, and setupSticker then creates a TextStickerOverlay. The
 * overlay gets the metadata from the "param" extra and the mode from "param1", and its spacer view
 * is added to the bottom toolbar. The editor view itself goes into the content frame after a short
 * delay. Confirming renders the text bitmap into the MainApplication singleton and returns only
 * the metadata in the result intent. Cancelling finishes with RESULT_CANCELED.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.actionbar.ActionBarCrop;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.TextMetadata;

public class TextActivity extends AppBaseActivity implements View.OnClickListener {
    private ActionBarCrop titleView;
    private View dummyView;
    private TextStickerOverlay overlay;
    private int mode = 0;

    private Toolbar topToolbar;
    private Toolbar bottomToolbar;
    private Toolbar sliderToolbar;
    private Toolbar sliderToolbar2;
    private LinearLayout adContainer;

    @Override
    protected void onResume() {
        super.onResume();
        // Ad views are cleared only when the account is not locked.
        if (!LoginManager.getInstance().isAccountLocked()) {
            if (getAdContainer() != null) getAdContainer().removeAllViews();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        topToolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        sliderToolbar = (Toolbar) findViewById(R.id.bottomToolbarSlider);
        sliderToolbar2 = (Toolbar) findViewById(R.id.bottomToolbarSlider2);
        adContainer = (LinearLayout) findViewById(R.id.llAdView);

        // Zero insets let the views added to each toolbar use its full width.
        topToolbar.setContentInsetsAbsolute(0, 0);
        bottomToolbar.setContentInsetsAbsolute(0, 0);
        sliderToolbar.setContentInsetsAbsolute(0, 0);
        sliderToolbar2.setContentInsetsAbsolute(0, 0);
        dummyView = findViewById(R.id.dummyView);

        titleView = new ActionBarCrop(TextActivity.this,
                getResources().getString(R.string.string_text), this);
        topToolbar.addView(titleView);

        setSupportActionBar(topToolbar);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupSticker();
    }

    private void setupSticker() {
        overlay = new TextStickerOverlay(TextActivity.this);

        // May be null when the caller sent no metadata; it is passed to the overlay unchanged.
        TextMetadata textMetadata = (TextMetadata) getIntent().getSerializableExtra("param");
        mode = getIntent().getIntExtra("param1", 0);
        // A mode of -1 is treated the same as mode 1.
        if (mode == -1) mode = 1;

        getBottomToolbar().addView(overlay.buildSpacerView(textMetadata, mode));
        // The Handler is created on the main thread, so the editor view is attached there 100 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout wrapper = (LinearLayout) findViewById(R.id.content_frame);
                // Returns the same editor the spacer view already created, with its size set again
                // from the video view.
                wrapper.addView(overlay.getOverlappingView());
            }
        }, 100);
    }

    public Toolbar getBottomToolbar() {
        return bottomToolbar;
    }

    public Toolbar getSliderToolbar() {
        return sliderToolbar;
    }

    public Toolbar getSliderToolbar2() {
        return sliderToolbar2;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btnTick:
                // The bitmap goes through the application singleton, while the intent carries only
                // the text metadata.
                Bitmap bitmap = overlay.getTextBitmap();
                TextMetadata textMetadata = overlay.getTextMedata();

                MainApplication.getInstance().setBitmap(bitmap);

                Intent intent = new Intent();
                intent.putExtra("param", textMetadata);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
