/*
 * Opens a settings screen whose single page comes from deeplink extras: a web page fragment for
 * WebPage, and SettingsFragment for any other type or when no type is given. Any deeplink type
 * makes the first Back close the screen.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.chrome.tabs.WebPageFragment;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.SettingsFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;

public class SettingsActivity extends SettingsBaseActivity {
	private int deeplinkType = -1;
	private String deeplinkParam1 = null;
	private String deeplinkParam2 = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing -1 makes SettingsBaseActivity.setContentView inflate only the base frame, so the
		// page comes entirely from the fragment attached below.
		setContentView(-1);
		openDeeplinkPage();
	}

	private void openDeeplinkPage() {
		if (getIntent() != null) {
			deeplinkType = getIntent().getIntExtra("bundle_key_deeplink", -1);
			deeplinkParam1 = getIntent().getStringExtra("bundle_key_deeplink_extraparam1");
			deeplinkParam2 = getIntent().getStringExtra("bundle_key_deeplink_extraparam2");
		}

		// A deeplink type of 0 or more sets finishOnBack, so Back closes the activity instead of
		// going back through fragments.
		if (deeplinkType > -1) {
			finishOnBack = true;
		}

		ToolbarFragment fragment;
		switch (deeplinkType) {
			// default comes before SettingsPage, so -1 and any unknown type fall through to
			// SettingsFragment.
			default:
			case R.id.SettingsPage:
				fragment = new SettingsFragment();
				break;
			case R.id.WebPage:
				fragment = new WebPageFragment();
				((WebPageFragment) fragment).setUrl(deeplinkParam1);
				((WebPageFragment) fragment).setTitle(deeplinkParam2);
				break;
		}
		// Both page types get deeplinkParam1 as a message, even though for WebPage it is also the
		// URL.
		fragment.showMessage(deeplinkParam1);

		attachFragment(fragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase results are consumed by the payment manager first.
		if (!PurchaseManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
