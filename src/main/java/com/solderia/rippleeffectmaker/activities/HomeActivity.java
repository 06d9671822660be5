/*
 * Start screen that opens SearchActivity with a drawer id as its FILTER_ID extra and drives
 * MobiAd: it shows "it_home" on every resume and calls loadIt for "it_home" and "it_export" after
 * each launch.
 */
package com.solderia.rippleeffectmaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solderia.rippleeffectmaker.MobiAd;
import com.solderia.rippleeffectmaker.R;

public class HomeActivity extends Activity {

    int rippleExtras = R.id.drawer_ripple;
    int overlayExtras = R.id.drawer_overlay;
    int effectsExtras = R.id.drawer_fx;
    int motionExtras = R.id.drawer_motion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobiAd.showIt(this, "it_home");
    }

    /**
     * Public with a single View parameter, the signature an android:onClick handler in a layout
     * needs.
     */
    public void onButtonRippleClicked(View view){
        startSearchActivity(rippleExtras);
    }

    public void onButtonEffectsClicked(View view){
        startSearchActivity(effectsExtras);
    }

    public void onButtonMotionClicked(View view){
        startSearchActivity(motionExtras);
    }

    void startSearchActivity(int extra){
        Intent i = new Intent(this, SearchActivity.class);
        // The receiver gets a resource id, such as R.id.drawer_ripple, as the int FILTER_ID extra.
        i.putExtra("FILTER_ID", extra);
        startActivity(i);
        MobiAd.loadIt(this, "it_home");
        MobiAd.loadIt(this, "it_export");
    }

}
