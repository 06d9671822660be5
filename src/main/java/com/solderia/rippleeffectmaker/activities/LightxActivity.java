/*
 * Hosts the ripple editing screen. onCreate binds the top toolbar, three bottom toolbars, an ad
 * container, a placeholder view and a brush-radius preview, then shows a RippleEditFragment built
 * from the launching intent's extras. The getters and brush methods give the hosted fragment
 * access to these views, so they return null until onCreate has run. Back presses go first to the
 * fragment's active editor and fall through to the fragment only when no editor consumes them.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.view.BrushRadiusProgressView;
import com.solderia.rippleeffectmaker.view.EditToolView;

public class LightxActivity extends AppBaseActivity implements PurchaseManager.FinishListener {

    private Toolbar toolbar;
    private Toolbar bottomToolbar, bottomToolbarSlider, bottomToolbarSlider2;
    private LinearLayout adContainer;
    private View dummyView;
    private BrushRadiusProgressView brushProgress = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen resumes while the login manager reports the account as not locked,
        // any views already in the ad container are removed.
        if(!LoginManager.getInstance().isAccountLocked() && getAdContainer() != null){
            getAdContainer().removeAllViews();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        bottomToolbarSlider = (Toolbar) findViewById(R.id.bottomToolbarSlider);
        bottomToolbarSlider2 = (Toolbar) findViewById(R.id.bottomToolbarSlider2);
        adContainer = (LinearLayout) findViewById(R.id.llAdView);
        brushProgress = (BrushRadiusProgressView) findViewById(R.id.brushProgress);

        // Zero content insets let custom toolbar content reach the left and right edges instead of
        // starting after the default toolbar padding.
        toolbar.setContentInsetsAbsolute(0, 0);
        bottomToolbar.setContentInsetsAbsolute(0, 0);
        bottomToolbarSlider.setContentInsetsAbsolute(0, 0);
        bottomToolbarSlider2.setContentInsetsAbsolute(0, 0);
        dummyView = findViewById(R.id.dummyView);
        setSupportActionBar(toolbar);
        // inflater is not declared here, so it is a field of the base activity; it is set before
        // the main fragment is shown.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showMainFragment();
    }

    private void showMainFragment() {
        RippleEditFragment fragment = new RippleEditFragment();
        Intent intent = getIntent();
        if (intent != null) {
            // The intent extras are handed unchanged to the editing fragment as its arguments, so
            // whatever the launcher put in the intent reaches the editor.
            fragment.setArguments(intent.getExtras());
        }
        showFragment(fragment, "", false);
    }

    @Override
    public void onBackPressed() {
        if(currentFragment instanceof RippleEditFragment) {
            RippleEditFragment mainFragment = (RippleEditFragment) currentFragment;
            EditToolView editTool = mainFragment.getActiveEditor();
            // The press is consumed only when an active editor's handleBack returns true. With no
            // active editor, or a false return, the fragment's own goBack runs.
            if (editTool == null || !editTool.handleBack()) {
                currentFragment.goBack();
            }
        } else {
            currentFragment.goBack();
        }

    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public Toolbar getBottomToolbar() {
        return bottomToolbar;
    }
    public Toolbar getBottomSliderToolbar() {
        return bottomToolbarSlider;
    }
    public Toolbar getBottomSlider2Toolbar() {
        return bottomToolbarSlider2;
    }

    public View getDummyView(){
        return dummyView;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    public void showBrushProgress(){
        // Each brush method does nothing when the layout has no brushProgress view and
        // findViewById returned null.
        if(brushProgress != null) {
            brushProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideBrushProgress(){
        if(brushProgress != null) {
            brushProgress.setVisibility(View.GONE);
        }
    }

    public void setBrushRadius(int radius) {
        if (brushProgress != null) {
            brushProgress.setRadius(radius);
            // bringToFront raises the preview above its sibling views so they do not cover it, and
            // invalidate forces a redraw at the new radius.
            brushProgress.bringToFront();
            brushProgress.invalidate();
        }
    }

    @Override
    public void onFinished(int error) {

    }
}
