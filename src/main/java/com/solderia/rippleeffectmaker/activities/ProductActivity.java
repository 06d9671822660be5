/*
 * Opens the store. onCreate creates a StoreHomeFragment whose arguments come from the intent's int
 * param extra (default -1) and its product type, then attaches it as the current fragment. Back
 * finishes the activity while the store home is current and otherwise asks the current fragment to
 * go back. The cancel button follows the same Back path.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.UrlTypes;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.StoreHomeFragment;

public class ProductActivity extends AppBaseActivity implements View.OnClickListener {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private String overlayName = "Overlay";
    private UrlTypes.TYPE productType = UrlTypes.TYPE.overlay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replaces the overlay default with the intent's "type" extra when the intent carries one.
        if (getIntent().hasExtra("type")) {
            // The extra is cast to UrlTypes.TYPE, so the launcher must store it as that
            // serializable type.
            productType = (UrlTypes.TYPE) getIntent().getSerializableExtra("type");
        }
        currentFragment = new StoreHomeFragment();
        currentFragment.setArguments(StoreHomeFragment.createArguments(getIntent().getIntExtra("param", -1), productType));
        attachFragment(currentFragment);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCancel) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof StoreHomeFragment) {
            finish();
        } else {
            currentFragment.goBack();
        }
    }

    public void refreshOverlayFragment() {
        // The current fragment is cast to StoreHomeFragment and its logged-in views are cleared;
        // nothing happens while no fragment is set.
        if (currentFragment != null) {
            ((StoreHomeFragment) currentFragment).clearLoggedInViews();
        }
    }

    public void clearOverlay() {

    }
}
