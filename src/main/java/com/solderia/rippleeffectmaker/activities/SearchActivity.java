/*
 * Hosts a bottom-navigation picker whose tabs (photo album, stock search, camera, drafts, video
 * album) each put a fragment into one container and share one media listener. The FILTER_ID extra,
 * stored in filterId, decides which extra tabs appear, which search fragment is used and where
 * picked media goes. Picked images are loaded with Glide and stored in MainApplication, then sent
 * to CropActivity, or returned at once for create_cutout. Videos go to StoryzMediaTrimActivity
 * instead. onActivityResult then opens LightxActivity. tabFragment records the shown tab, and the
 * banner ad reloads on each tab change and on an event bus event.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGeneric;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.DraftsFragment;
import com.solderia.rippleeffectmaker.fragments.PhotoAlbumFragment;
import com.solderia.rippleeffectmaker.fragments.PhotoAlbumFragment2;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.fragments.SearchFragment;
import com.solderia.rippleeffectmaker.fragments.SearchTabFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.util.Holders;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends AppBaseActivity
		implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener {
	private BottomNavigationView bottomNavigation;
	private LinearLayout adContainer;

	static {
		// Runs once when the class loads, before any instance's onCreate, so vector drawables from
		// resources can be inflated through AppCompat.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * -1 means no FILTER_ID extra was given. onActivityResult relies on this: with -1 a cropped
	 * image is only returned as RESULT_OK, and no editor is opened.
	 */
	private int filterId = -1;
	private TextView currentViewTag;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		Intent intent = getIntent();
		if (intent != null) {
			filterId = intent.getIntExtra("FILTER_ID", -1);
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Clears the toolbar's default content insets so the custom action bar view added in
		// setupToolbar can span its full width.
		toolbar.setContentInsetsAbsolute(0, 0);
		toolbar.setVisibility(View.VISIBLE);
		setupToolbar(toolbar);
		adContainer = (LinearLayout) findViewById(R.id.llAdView);

		bottomNavigation = findViewById(R.id.bottom_navigation);
		bottomNavigation.setOnNavigationItemSelectedListener(this);
		bottomNavigation.getMenu().getItem(0).setChecked(true);
		bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

		// These branches only make items visible and never hide them: drafts is made visible for
		// drawer_ripple, and video for drawer_overlay or drawer_fx.
		if (filterId == R.id.drawer_ripple) {
			bottomNavigation.getMenu().findItem(R.id.action_drafts).setVisible(true);
		} else if (filterId == R.id.drawer_overlay || filterId == R.id.drawer_fx) {
			bottomNavigation.getMenu().findItem(R.id.action_video).setVisible(true);
		}
		// Always opens on the album tab. tabFragment is still null, so the instanceof guard
		// lets it through.
		selectTab(R.id.action_album);
	}

	/**
	 * The fragment currently shown. selectTab's instanceof guards compare against it, and
	 * replaceFragment updates it.
	 */
	private BaseFragment tabFragment;

	public void setupToolbar(Toolbar toolbar) {
		ActionBarGeneric actionBar = new ActionBarGeneric(this,
				getResources().getString(R.string.string_recents));
		// selectTab writes the tab title into this view, so setupToolbar has to run before the
		// first selectTab call, as it does in onCreate.
		currentViewTag = actionBar.findViewById(R.id.tvCurrentViewTag);
		toolbar.addView(actionBar);
	}

	@Override
	public void onClick(View view) {
		// Treats the clicked view's id as a menu item id, so only views whose ids match a tab case
		// in selectTab have any effect.
		selectTab(view.getId());
	}

	/**
	 * One listener is shared by the album, search and video fragments and by camera capture, so
	 * every source of media ends in the same crop or trim flow.
	 */
	private Callbacks.ImageLoadListener mediaListener = new Callbacks.ImageLoadListener() {
		@Override
		public void onBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				// Clears the shared bitmap before the asynchronous load, so an earlier image does
				// not stay set while the new one is on its way.
				MainApplication.getInstance().setBitmap(null);
				com.bumptech.glide.Glide.with(SearchActivity.this).asBitmap().load(bitmap).override(2000, 1000).into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
						hideProgress();
						if (bitmap != null) {
							// Stores a mutable copy in the same pixel config, not the bitmap Glide
							// delivered.
							MainApplication.getInstance().setBitmap(bitmap.copy(bitmap.getConfig(), true));
							// For create_cutout the bitmap is left in MainApplication and the
							// activity returns RESULT_OK without cropping.
							if (filterId != R.id.create_cutout) {
								MainApplication.getInstance().setThirdBitmap(null);
								Intent cropIntent = new Intent(SearchActivity.this, CropActivity.class);
								// Request code 1022 is matched by the first branch of
								// onActivityResult.
								startActivityForResult(cropIntent, 1022);
							} else {
								setResult(RESULT_OK);
								finish();
							}
						}
					}
				});
			}
		}

		@Override
		public void onUriName(Uri uri, String name) {
			if (uri != null) {
				// The progress shown here is hidden in both onResourceReady and onLoadFailed, so a
				// failed load does not leave it on screen.
				showProgress(true, getString(R.string.string_loading));
				MainApplication.getInstance().setBitmap(null);
				com.bumptech.glide.Glide.with(SearchActivity.this).asBitmap().load(uri).override(2000, 1000).into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
						hideProgress();
						if (bitmap != null) {
							MainApplication.getInstance().setBitmap(bitmap.copy(bitmap.getConfig(), true));
							if (filterId != R.id.create_cutout) {
								MainApplication.getInstance().setThirdBitmap(null);
								Intent cropIntent = new Intent(SearchActivity.this, CropActivity.class);
								startActivityForResult(cropIntent, 1022);
							} else {
								setResult(RESULT_OK);
								finish();
							}
						}
					}
					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable) {
						hideProgress();
					}
				});
			}
		}

		@Override
		public void onUriNameScale(Uri uri, String name, float scale) {
			if (uri != null) {
				Intent trimIntent = new Intent(SearchActivity.this, StoryzMediaTrimActivity.class);
				trimIntent.putExtra("EXTRA_VIDEO_PATH", uri.toString());
				if (filterId == R.id.drawer_overlay) {
					// The "param" extra is only added for drawer_overlay. drawer_fx and other
					// filters send only the two boolean params.
					trimIntent.putExtra("param", Constants.defaultPageSize);
				}
				trimIntent.putExtra("param1", false);
				trimIntent.putExtra("param2", true);
				// Request code 1014 is matched by the video branch of onActivityResult.
				startActivityForResult(trimIntent, 1014);
			}
		}
	};

	/**
	 * Re-selecting the tab that is already shown does nothing, because of the instanceof guard.
	 * replaceFragment sets tabFragment first. So if setSelectedItemId reports back through
	 * the listener, the nested call hits the guard and returns.
	 */
	private void selectTab(int itemId) {
		// Ids with no case here, for example an unrelated clicked view, do nothing.
		switch (itemId) {
			case R.id.action_album:
				if (!(tabFragment instanceof PhotoAlbumFragment2)) {
					PhotoAlbumFragment2 albumFragment = new PhotoAlbumFragment2();
					albumFragment.setSelectionListener(mediaListener);
					replaceFragment(albumFragment);
					bottomNavigation.setSelectedItemId(R.id.action_album);
					bottomNavigation.getMenu().findItem(R.id.action_album).setChecked(true);
					currentViewTag.setText(getResources().getString(R.string.string_recents));
					refreshAds();
				}
				break;
			case R.id.action_search:
				// The search tab's fragment depends on filterId: drawer_overlay and drawer_fx get
				// SearchTabFragment, and every other filter gets SearchFragment.
				if (filterId == R.id.drawer_overlay || filterId == R.id.drawer_fx) {
					if (!(tabFragment instanceof SearchTabFragment)) {
						SearchTabFragment searchTabFragment = new SearchTabFragment();
						searchTabFragment.setListener(mediaListener);
						replaceFragment(searchTabFragment);
						bottomNavigation.setSelectedItemId(R.id.action_search);
						bottomNavigation.getMenu().findItem(R.id.action_search).setChecked(true);
						currentViewTag.setText(getResources().getString(R.string.string_stock));
						refreshAds();
					}
				} else {
					if (!(tabFragment instanceof SearchFragment)) {
						SearchFragment searchFragment = new SearchFragment();
						searchFragment.setListener(mediaListener);
						replaceFragment(searchFragment);
						bottomNavigation.setSelectedItemId(R.id.action_search);
						bottomNavigation.getMenu().findItem(R.id.action_search).setChecked(true);
						currentViewTag.setText(getResources().getString(R.string.string_stock));
						refreshAds();
					}
				}
				break;
			case R.id.action_camera:
				// Camera does not replace the fragment or change the checked item. It only asks
				// for permission, and cameraPermisisonChanged later starts the capture with
				// mediaListener.
				requestCameraPermission();
				break;
			case R.id.action_drafts:
				if (!(tabFragment instanceof DraftsFragment)) {
					replaceFragment(new DraftsFragment());
					bottomNavigation.setSelectedItemId(R.id.action_drafts);
					bottomNavigation.getMenu().findItem(R.id.action_drafts).setChecked(true);
					currentViewTag.setText(getResources().getString(R.string.draft));
					refreshAds();
				}
				break;
			case R.id.action_video:
				if (!(tabFragment instanceof PhotoAlbumFragment)) {
					PhotoAlbumFragment photoAlbumFragment = new PhotoAlbumFragment();
					photoAlbumFragment.setPickerListener(mediaListener);
					replaceFragment(photoAlbumFragment);
					bottomNavigation.setSelectedItemId(R.id.action_video);
					bottomNavigation.getMenu().findItem(R.id.action_video).setChecked(true);
					currentViewTag.setText(getResources().getString(R.string.string_recents));
					refreshAds();
				}
				break;
		}
	}

	public void replaceFragment(BaseFragment fragment) {
		tabFragment = fragment;
		// The class name serves as both the fragment tag and the back-stack entry name.
		String fragmentName = fragment.getClass().getName();
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentLayout, fragment, fragmentName);
			// commitAllowingStateLoss lets the switch go through even after the activity's state
			// has been saved. tabFragment is already updated before this point, even if the
			// transaction throws.
			ft.addToBackStack(fragmentName).commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back always closes the whole picker with RESULT_CANCELED, after scheduling an
		// interstitial. The tab back stack is never popped through this path.
		AdManager.getInstance().scheduleInterstitial();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		selectTab(menuItem.getItemId());
		// Returning false stops BottomNavigationView from checking the item itself. selectTab
		// checks items explicitly, so a camera tap does not highlight the camera item.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from crop or trim are ignored, and the picker stays open.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1022) {
				if (filterId != -1) {
					Bitmap bitmap1 = MainApplication.getInstance().getSecondBitmap();
					// Moves the second bitmap into the primary slot and clears the third before
					// the editor opens.
					MainApplication.getInstance().setBitmap(bitmap1);

					MainApplication.getInstance().setThirdBitmap(null);
					Intent intent = new Intent(this, LightxActivity.class);
					// Both flags are distinct single bits, so adding them gives the same value as
					// a bitwise OR.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT + Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(RippleEditFragment.createArguments(null, filterId));
					startActivity(intent);
				} else {
					setResult(RESULT_OK);
				}
				// The picker finishes in both branches, whether it opened the editor or only set
				// the result.
				finish();
			} else if (requestCode == 1014) {
				Uri uri = data.getData();
				if (uri != null) {

					MainApplication.getInstance().setBitmap(null);
					// For video the primary bitmap is cleared and the trimmed URI is stored both
					// in MainApplication and in the intent under video_url_key.
					MainApplication.getInstance().setOutputUri(uri);

					Intent videoIntent = new Intent(this, LightxActivity.class);
					videoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT + Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putParcelable("video_url_key", uri);
					bundle.putInt("FILTER_ID", filterId);
					videoIntent.putExtras(bundle);
					startActivity(videoIntent);
				}
				// Finishes even when the returned URI is null, in which case no editor is opened.
				finish();
			}
		}
	}

	/**
	 * Delivered on the main thread. It starts capture straight away with the shared listener, so
	 * the captured image follows the same path as album picks.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void cameraPermisisonChanged(Holders.FlagHolder e) {
		captureImage(mediaListener);
	}

	public ViewGroup getAdContainer() {
		return adContainer;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void adRefreshEvent(Holders.Spacer e) {
		refreshAds();
	}

	/**
	 * A banner is loaded only while the activity is active and isAccountLocked returns true, using
	 * this class's name and the "search" placement.
	 */
	private void refreshAds() {
		if (isActivityActive()) {
			if (LoginManager.getInstance().isAccountLocked()) {
				AdManager.getInstance().loadBanner(this, getAdContainer(), getClass().getName(), "search");
			}
		}
	}
}
