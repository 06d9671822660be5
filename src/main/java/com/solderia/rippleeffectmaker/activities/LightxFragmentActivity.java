/*
 * Shows one standalone page chosen by the int extra bundle_key_deeplink, which holds a view id
 * such as R.id.ProPage. showPage maps that id to a new fragment, and attachFragment puts the
 * fragment into content_frame on the back stack. backStackDepth counts attachments and drops by
 * one on each Back, and the activity finishes when it reaches zero. The toolbar is shown only when
 * the intent asks for it and supplies a title. Activity results go to the current fragment first,
 * and onReady tells that fragment whether the login state has changed.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.chrome.tabs.WebPageFragment;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGeneric;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.ConsentFragment;
import com.solderia.rippleeffectmaker.fragments.DraftsFragment;
import com.solderia.rippleeffectmaker.fragments.FullPageStoryFragment;
import com.solderia.rippleeffectmaker.fragments.NotificationSettingsFragment;
import com.solderia.rippleeffectmaker.fragments.ProfileFragment;
import com.solderia.rippleeffectmaker.fragments.SearchFragment2;
import com.solderia.rippleeffectmaker.fragments.SettingsFragment;
import com.solderia.rippleeffectmaker.fragments.SocialSearchFragment;
import com.solderia.rippleeffectmaker.fragments.SubscriptionListFragment;
import com.solderia.rippleeffectmaker.fragments.SuggestedUsersFragment;
import com.solderia.rippleeffectmaker.fragments.TutorialFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.passwordreset.PasswordResetFragment;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.ValueHolders;

public class LightxFragmentActivity extends AppBaseActivity {

    /**
     * View id of the page to show, read from the intent. It is 0 when the extra is absent;
     * generated view ids are never 0, so showPage then attaches nothing.
     */
    private int deeplinkPage;
    /**
     * Count of fragments attached minus Back presses handled; onBackPressed finishes the activity
     * when it drops to 0.
     */
    private int backStackDepth;

    @Override
    public void onReady() {
        // onSelectedChanged receives true only when the login state differs from wasLoggedIn,
        // which is then updated so each change is reported once. Example: logged out at the last
        // check and logged in now gives true, and the next call gives false if nothing changed.
        // While there is no current fragment, wasLoggedIn is left as it was.
        if(currentFragment != null) {
            currentFragment.onSelectedChanged(wasLoggedIn != LoginManager.getInstance().isLoggedIn());
            wasLoggedIn = LoginManager.getInstance().isLoggedIn();
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lightx_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        deeplinkPage = getIntent().getIntExtra("bundle_key_deeplink", 0);
        // The app bar is visible only when bundle_show_actionbar is true and
        // bundle_actionbar_title is non-empty; in both other cases it is hidden.
        boolean showActionBar = getIntent().getBooleanExtra("bundle_show_actionbar", false);
        if (showActionBar) {
            String title = getIntent().getStringExtra("bundle_actionbar_title");
            if (!TextUtils.isEmpty(title)) {
                ActionBarGeneric actionBar = new ActionBarGeneric(LightxFragmentActivity.this, title);
                Toolbar appbar = (Toolbar) findViewById(R.id.toolbar);
                // The toolbar's existing children are removed, so the ActionBarGeneric built from
                // the title is its only content.
                appbar.removeAllViews();
                appbar.addView(actionBar);
                appbar.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.toolbar).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }
        // This call sets currentFragment before onReady2 runs, provided the id matched a page.
        showPage(deeplinkPage);
        onReady2();
    }

    private void showPage(int id) {
        BaseFragment fragment = null;
        switch (id) {
            case R.id.ProPage:
                fragment = new SubscriptionListFragment();
                break;

            case R.id.NotifSettings:
                fragment = new NotificationSettingsFragment();
                break;

            case R.id.FullScreenStory:
                // The full-screen story page clears the coordinator layout's background to
                // transparent before its fragment is created.
                getCoordinatorLayout().setBackgroundColor(Color.TRANSPARENT);
                fragment = new FullPageStoryFragment();
                // Only the story, profile and password-reset pages receive the intent's extras as
                // arguments; the web page takes just its URL from bundle_key_deeplink_extraparam1.
                fragment.setArguments(getIntent().getExtras());
                break;

            case R.id.ProfilePage:
                fragment = new ProfileFragment();
                fragment.setArguments(getIntent().getExtras());
                break;

            case R.id.TimelinePage:
                fragment = new SuggestedUsersFragment();
                break;

            case R.id.SearchPage:
                fragment = new SocialSearchFragment();
                break;

            case R.id.PasswordFragment:
                fragment = new PasswordResetFragment();
                fragment.setArguments(getIntent().getExtras());
                break;

            case R.id.DraftPage:
                fragment = new DraftsFragment();
                break;

            case R.id.SettingsPage:
                fragment = new SettingsFragment();
                break;

            case R.id.WalkThrough:
                fragment = new OnboardFragment();
                break;

            case R.id.ConsentPage:
                fragment = new ConsentFragment();
                break;

            case R.id.TutorialPage:
                fragment = new TutorialFragment();
                break;

            case R.id.WebPage:
                fragment = new WebPageFragment();
                ((WebPageFragment)fragment).setUrl(getIntent().getStringExtra("bundle_key_deeplink_extraparam1"));
                break;

            case R.id.SelectVideo:
                fragment = new SearchFragment2();
                break;

        }
        // An id with no matching case leaves fragment null, so nothing is attached and
        // backStackDepth stays 0.
        if (fragment != null) {
            attachFragment(fragment);
        }
    }

    @Override
    public void onBackPressed() {
        // Example: the page attached in onCreate gives depth 1, so the first Back makes it 0 and
        // the activity finishes. If that page attached a second fragment, depth 2 drops to 1 and
        // the current fragment's goBack runs instead.
        backStackDepth--;
        if (backStackDepth > 0) {
            currentFragment.goBack();
        } else {
            // A full-screen story still gets goBack before the activity finishes.
            if(currentFragment instanceof FullPageStoryFragment) {
                currentFragment.goBack();
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current fragment sees the result first, and the default handling runs only when
        // handleActivityResult returns false. currentFragment has to be set, which it is once a
        // page was attached in onCreate.
        if (!currentFragment.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the profile page removes the sticky ValueHolders.StringHolder event from the event
        // bus when the activity is destroyed.
        if(deeplinkPage == R.id.ProfilePage){
            EventBusHelper.getInstance().removeStickyEventOfType(ValueHolders.StringHolder.class);
        }
    }

    @Override
    public void attachFragment(BaseFragment fragment) {
        // The depth and currentFragment change before the transaction starts. The tag always ends
        // up as the fragment's class name and is used both for the fragment and for its back stack
        // entry. commitAllowingStateLoss lets the commit go ahead after state has been saved, and
        // an IllegalStateException from the transaction is caught and ignored.
        backStackDepth++;
        String tag = "";
        currentFragment = fragment;
        if(TextUtils.isEmpty(tag)) {
            tag = fragment.getClass().getName();
        }
        try{
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, tag);
            transaction.addToBackStack(tag).commitAllowingStateLoss();
        }catch(IllegalStateException e){

        }
    }

}
