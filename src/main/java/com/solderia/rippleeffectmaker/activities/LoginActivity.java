/*
 * Hosts the login flow. onCreate reads two intent flags and shows a LoginFragment, and later
 * fragments are swapped into content_frame through replaceFragment with slide-from-bottom
 * animations. backStackDepth tracks the back stack, so Back pops fragments until the last one and
 * then finishes, returning RESULT_CANCELED when the caller asked for a result. On a first launch,
 * onDestroy records in analytics whether the user ended up logged in.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.passwordreset.LoginFragment;

public class LoginActivity extends BaseActivity {

    static {
        // Being static, this enables AppCompat vector drawables from resources before any instance
        // of this activity inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected Context context = null;
    protected BaseApplication application;
    protected LayoutInflater layoutInflater;
    private int backStackDepth;
    private boolean loginWithResult;
    private boolean firstLaunch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        // LOGIN_WITH_RESULT decides whether leaving by Back reports RESULT_CANCELED, and
        // LOGIN_FIRST_LAUNCH decides whether onDestroy sends the analytics event; both default to
        // false.
        loginWithResult = intent.getBooleanExtra("LOGIN_WITH_RESULT", false);
        firstLaunch = intent.getBooleanExtra("LOGIN_FIRST_LAUNCH", false);

        context = this;
        application = BaseApplication.getInstance();
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first fragment goes through the same replaceFragment path as later ones, so the
        // depth starts at 1.
        attachFragment(new LoginFragment());

    }

    @Override
    public void attachFragment(BaseFragment fragment) {
        replaceFragment(fragment, null, false);
    }

    public void replaceFragment(BaseFragment fragment, String tag, boolean clearBackStack) {
        // Every replace increments the depth, and a replace that clears the back stack resets it to 1.
        // Back decrements it and finishes the activity once it reaches 0.
        backStackDepth++;
        if(TextUtils.isEmpty(tag)) {
            tag = fragment.getClass().getName();
        }
        if(clearBackStack) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, so the
            // fragment added below becomes the only one.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            backStackDepth = 1;
        }
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            transaction.replace(R.id.content_frame, fragment, tag);
            transaction.addToBackStack(tag).commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1001 and 1002 take the default path; every other result is handed to
        // LoginManager.
        if (requestCode == 1001 || requestCode == 1002) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        backStackDepth--;
        if (backStackDepth > 0) {
            // Example: after one more fragment is added the depth is 2. Back makes it 1 and the
            // superclass pops that fragment, and a second Back makes it 0, which finishes the
            // activity.
            super.onBackPressed();
        } else {
            if(isLoginWithResult()){
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    public boolean isLoginWithResult() {
        return loginWithResult;
    }

    /**
     * Clears the back stack and shows a fresh LoginFragment with the depth at 1, so the next Back
     * finishes the activity.
     */
    public void resetToLoginFragment() {
        replaceFragment(new LoginFragment(), null, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(firstLaunch){
            // The outcome is judged by the login state at destroy time: logged out is recorded as
            // Skip and logged in as Success.
            if(!LoginManager.getInstance().isLoggedIn()) {
                AnalyticsManager.getInstance().trackEvent("LoginScreen", "First Launch", "Login - Skip");
            } else {
                AnalyticsManager.getInstance().trackEvent("LoginScreen", "First Launch", "Login - Success");
            }
        }
    }
}
