/*
 * Base activity for settings-style screens. Its setContentView wraps every screen in
 * activity_base, with a toolbar, an ad container and a content_frame that fragments replace
 * through showFragment. Back either finishes at once, once, when finishOnBack is set, or falls
 * back to the normal back handling followed by the slide exit animation. Links go to Chrome Custom
 * Tabs through CustomTabsHelper, with a WebViewFallback.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chrome.tabs.WebViewFallback;
import com.chrome.tabs.CustomTabsHelper;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;

public class SettingsBaseActivity extends AppBaseActivity {
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	protected Context context = null;
	private Toolbar toolbar;
	protected BaseApplication app;
	/**
	 * One-shot flag: the first Back after it is set finishes the activity and resets it to false.
	 */
	protected boolean finishOnBack = false;

	protected LayoutInflater layoutInflater;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// The enter animation is applied here and again in setContentView.
		applyEnterAnimation();
		app = BaseApplication.getInstance();
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	protected void applyEnterAnimation() {
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}

	protected void applyExitAnimation() {
		// The two animation resources are swapped compared with applyEnterAnimation.
		overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
	}

	@Override
	protected void onResume() {
		// Records the local class name as the user id on MainApplication before super.onResume.
		MainApplication.getInstance().setUserId(getLocalClassName());
		super.onResume();
	}

	public void navigateBack(boolean fromToolbar) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (finishOnBack) {
			finishOnBack = false;
			finish();
		} else {
			super.onBackPressed();
			applyExitAnimation();
		}
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		// Always inflates activity_base first. A real layoutResID is then inflated into
		// content_frame and attached to it, while -1 adds nothing.
		super.setContentView(R.layout.activity_base);
		if (layoutResID != -1) {
			getLayoutInflater().inflate(layoutResID, (FrameLayout) findViewById(R.id.content_frame),
					true);
		}
		applyEnterAnimation();
		setupToolbar();
		// Only found after the base layout is inflated, so the ad container is unset until
		// setContentView has been called.
		adContainer = findViewById(R.id.llAdView);

	}

	private LinearLayout adContainer;

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		// Hides the up arrow. A home item that does arrive still goes to navigateBack.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				navigateBack(true);
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public void showFragment(Fragment fragment, String tag, boolean clearStack) {
		// A null or empty tag, as attachFragment always passes, becomes the fragment's class name.
		if (TextUtils.isEmpty(tag)) {
			tag = fragment.getClass().getName();
		}
		if (clearStack) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			ft.replace(R.id.content_frame, fragment, tag);
			// The first page stays off the back stack, so Back on it closes the screen.
			if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
				ft.addToBackStack(tag);
			}
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void goBack() {
		// Skips the finishOnBack check and the exit animation in onBackPressed.
		super.onBackPressed();
	}

	@Override
	public void attachFragment(BaseFragment fragment) {
		showFragment(fragment, "", false);
	}

	@Override
	public void onValueReceived(String url, String title) {
		// Opens the URL in a Custom Tab with the page title shown and a black toolbar. It warms up
		// first, and a WebViewFallback holding the title is passed as the fallback.
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
				.setShowTitle(true)
				.setToolbarColor(ContextCompat.getColor(this, android.R.color.black))
				.build();

		CustomTabsHelper customTabsHelper = new CustomTabsHelper();
		customTabsHelper.warmUp(this, url);
		CustomTabsHelper.openCustomTab(this, customTabsIntent, Uri.parse(url),
				new WebViewFallback(title));
	}

}
