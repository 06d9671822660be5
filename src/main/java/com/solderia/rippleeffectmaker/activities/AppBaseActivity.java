/*
 * Shared base for the app's screens: it wraps each layout in a common coordinator frame, swaps
 * fragments into a content frame, and sends results from launched screens back to the
 * ImageLoadListener that the starting method stored in mediaCallback. Login and premium state are
 * snapshotted in wasLoggedIn and wasPremium and compared in onReady after resume and after certain
 * results, so the current fragment learns what changed. Post images are loaded through Glide and
 * staged in MainApplication before an editor or viewer is started. Privacy consent is kept in
 * AppSettings as a stored timestamp plus an accepted flag and refreshed from a remote config.
 * EventBus registration spans onStart to onStop.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.transition.Fade;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.UrlTypes;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.solderia.rippleeffectmaker.view.svg.SvgSoftwareLayerSetter;
import com.chrome.tabs.CustomTabsHelper;
import com.chrome.tabs.WebViewFallback;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarHome;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks.BitmapCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.filter.Callbacks.ProgressListener;
import com.solderia.rippleeffectmaker.filter.Callbacks.ResultCallback;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.ConsentDialog;
import com.solderia.rippleeffectmaker.fragments.ProfileFragment;
import com.solderia.rippleeffectmaker.fragments.LikesFragment;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.models.Categories;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PrivacyPolicyTimestamp;
import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.DeviceCapability;
import com.solderia.rippleeffectmaker.util.DeviceLinkDialog;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.LongCacheKey;
import com.solderia.rippleeffectmaker.util.events.DeviceLimitExceededEvent;
import com.solderia.rippleeffectmaker.view.EditOptionsSheet;
import com.solderia.rippleeffectmaker.view.LightxProgressBar;
import android.support.design.widget.BottomNavigationView;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;
import com.solderia.rippleeffectmaker.view.stickers.text.TextActivity;
import com.obbenor.showcase.ShowcaseTarget;
import com.obbenor.showcase.ShowcaseSequence;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.Logx;

public abstract class AppBaseActivity extends BaseActivity {
    /**
     * Receives the result of loadPostImages: onLoaded gets the content bitmap and the sub-content
     * bitmap together, while onFailure comes from the shared Glide listener when either of the two
     * loads fails.
     */
    public interface PostImagesCallback {
        void onFailure();

        void onLoaded(Bitmap firstBitmap, Bitmap secondBitmap);
    }

    /**
     * Bound to the main looper, so runnables posted here, such as the thumbnail-to-original retry
     * in loadImageWithFallback, run on the UI thread whichever thread Glide reports from.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Login and premium snapshots, first taken in onCreate. onReady compares them with
     * LoginManager to tell the current fragment whether either changed, then refreshes them.
     */
    protected boolean wasLoggedIn = false;
    protected boolean wasPremium = false;
    protected LayoutInflater inflater;
    protected BaseFragment currentFragment;
    /**
     * Callback waiting for the LoginActivity result started by requireLoginWithType. A second call
     * before that result replaces it, and it is invoked only when request 1009 returns RESULT_OK.
     */
    private LoginManager.UserInfoCallback loginCallback;
    /**
     * Glide builder for SVG PictureDrawables, created on first use in loadSvg and reused for every
     * later SVG load.
     */
    private RequestBuilder<PictureDrawable> svgRequest;
    /**
     * Kept so that the read-more button in showPrivacyPolicy does not stack a second ConsentDialog
     * while one is already on screen.
     */
    private ConsentDialog privacyDialog = null;

    static {
        // The static initializer loads both native libraries when the class is first initialized,
        // before any subclass code runs. If either cannot be found, System.loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("opencv_wrapper");
    }

    /**
     * Empty hooks for subclasses to override. showFragment calls onPaused after each fragment
     * transaction.
     */
    public void onIndexChanged(int position) {

    }

    @Override
    public void onMediaPicked(Uri uri, String scale) {

    }

    /**
     * The local copy holds the fragment for the null check. Each flag passed down is true only
     * when the live state differs from the snapshot. For example, with wasLoggedIn false and
     * LoginManager now logged in, the call is onSelectedChanged(true). The snapshots are refreshed
     * only when a fragment exists, so with no current fragment a change stays pending and is
     * reported on a later call.
     */
    public void onReady() {
        BaseFragment currentFragment = this.currentFragment;
        if (currentFragment != null) {
            currentFragment.onSelectedChanged(wasLoggedIn != LoginManager.getInstance().isLoggedIn());
            this.currentFragment.setOverlayVisible(wasPremium != LoginManager.getInstance().isPremium());
            wasLoggedIn = LoginManager.getInstance().isLoggedIn();
            wasPremium = LoginManager.getInstance().isPremium();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Taking the snapshots here means the first onReady, which runs from onResume, reports no
        // change for either flag.
        wasLoggedIn = LoginManager.getInstance().isLoggedIn();
        wasPremium = LoginManager.getInstance().isPremium();
        // On Lollipop and later the window draws its own bar backgrounds and drops the translucent
        // status flag, so setStatusBarColor takes effect. Both the status bar and the navigation
        // bar get the same color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            window.setNavigationBarColor(getResources().getColor(R.color.status_bar_color));
        }
        // LightxActivity cannot run without a source bitmap or competition in MainApplication (or a video uri in its intent), so
        // it redirects to StoryzActivity and finishes. finish() does not return early: the rest of
        // this method and the subclass's onCreate still run.
        if ((this instanceof LightxActivity) && MainApplication.getInstance().getBitmap() == null && MainApplication.getInstance().getCompetition() == null && !getIntent().hasExtra("video_url_key")) {
            // The whole fragment back stack is popped before the redirect, and CLEAR_TOP removes
            // any activities above an existing StoryzActivity in the task.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intent = new Intent(this, StoryzActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        DeviceCapability.getInstance().init(false);
    }

    /**
     * Runs only when online. If consent is not recorded as accepted, the dialog is shown at once
     * with the stored timestamp, or -1 when none is stored, which makes that dialog cancelable.
     * Otherwise the home config is fetched so its policy timestamp can be compared with the stored
     * one.
     */
    public void checkPrivacyConsent() {
        if (!AppUtils.isNetworkConnected()) {
            return;
        }
        if (!AppSettings.getBoolean(MainApplication.getInstance(), "eu_consent_accepted", true)) {
            long timestamp = AppSettings.getLong(MainApplication.getInstance(), "privacy_policy_timestamp", -1L);
            showPrivacyPolicy(timestamp, null);
            return;
        }
        FeedParams params = new FeedParams("https://api.example/andor-feeds-1.0/home/config", PrivacyPolicyTimestamp.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                if (response instanceof PrivacyPolicyTimestamp) {
                    PrivacyPolicyTimestamp timestampObj = (PrivacyPolicyTimestamp) response;
                    // Here an absent key reads as 0 rather than -1. So on a first fetch with any
                    // nonzero server value, the mismatch branch revokes consent and shows the
                    // dialog.
                    long storedTimestamp = AppSettings.getLong(MainApplication.getInstance(), "privacy_policy_timestamp", 0L);
                    // Every successful response also overwrites Constants.isLoggingEnabled from
                    // the response and persists it under FB_SYNC_ENABLED, whatever the timestamp
                    // comparison decides.
                    Constants.isLoggingEnabled = timestampObj.isFbFriendPermission();
                    AppSettings.putBoolean(AppBaseActivity.this, "FB_SYNC_ENABLED", Constants.isLoggingEnabled);
                    // A negative stored value, such as -1 saved by accepting the -1 dialog, makes
                    // the server value simply get recorded. Any other mismatch revokes consent:
                    // for example, stored 100 and server 200 clears the accepted flag, stores 200
                    // and shows a dialog for 200, which is not cancelable.
                    if (storedTimestamp < 0) {
                        AppSettings.putLong(MainApplication.getInstance(), "privacy_policy_timestamp", timestampObj.getLastUpdatedTimestamp());
                    } else if (timestampObj != null && storedTimestamp != timestampObj.getLastUpdatedTimestamp()) {
                        AppSettings.putBoolean(MainApplication.getInstance(), "eu_consent_accepted", false);
                        AppSettings.putLong(MainApplication.getInstance(), "privacy_policy_timestamp", timestampObj.getLastUpdatedTimestamp());
                        showPrivacyPolicy(timestampObj.getLastUpdatedTimestamp(), null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, so stored consent and the logging flag keep their previous
            // values.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // The cache is disabled so that a changed policy timestamp is seen on this fetch and not
        // hidden behind a cached response.
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the running screen's local class name on MainApplication; onDestroy overwrites
        // it.
        MainApplication.getInstance().setUserId(getLocalClassName());
        // Calling onReady here lets a resumed screen pick up login or premium changes made while
        // other activities were in front.
        onReady();
    }

    public void onStarted() {

    }

    public void onPaused() {

    }

    protected void onFinished() {

    }

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        // The activity always gets activity_app_base. The requested layout is inflated without a
        // parent, so the layout_ attributes on its root are not applied. It is then added to the
        // activityLayout coordinator, which subclasses reach through coordinatorLayout.
        super.setContentView(R.layout.activity_app_base);
        View view = LayoutInflater.from(this).inflate(layoutResId, null);
        this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activityLayout);
        this.coordinatorLayout.addView(view);
    }

    /**
     * Every fragment passed here must be both a ToolbarFragment and a BaseFragment, since it is
     * cast to each. Non-blocking fragments get a 200 ms fade. currentFragment is set before the
     * transaction, so it changes even if the commit throws. An empty or null tag defaults to the
     * fragment's class name, which also names the back stack entry.
     */
    public void showFragment(Fragment fragment, String tag, boolean clearStack) {
        if (!((ToolbarFragment) fragment).isBlocking()) {
            Fade enterTransition = new Fade();
            enterTransition.setDuration(200L);
            fragment.setEnterTransition(enterTransition);
        }
        this.currentFragment = (BaseFragment) fragment;
        if (TextUtils.isEmpty(tag)) {
            tag = fragment.getClass().getName();
        }
        // clearStack pops every back stack entry immediately. If the pop is refused because state
        // was already saved, the IllegalStateException is dropped and the replace still goes
        // ahead.
        if (clearStack) {
            try {
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
        }
        try {
            // commitAllowingStateLoss lets the replace run after state is saved, but such a
            // transaction can be lost if the activity is restored. A failure to begin or commit is
            // dropped, and onPaused still runs afterwards.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, tag);
            fragmentTransaction.addToBackStack(tag).commitAllowingStateLoss();
        } catch (IllegalStateException e2) {
        }
        onPaused();
    }

    public BaseFragment getCurrentFragment() {
        return this.currentFragment;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void setCurrentFragment(ToolbarFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void onReady2() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with registering in onStart, so subscribed events are only
        // received between onStart and onStop.
        EventBusHelper.getInstance().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBusHelper.getInstance().register(this);
    }

    /**
     * Sticky subscription: when onStart registers, EventBus delivers the most recent
     * DeviceLimitExceededEvent at once. So an event posted while this screen was stopped still
     * opens the link dialog, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDeviceLimitExceeded(DeviceLimitExceededEvent event) {
        DeviceLinkDialog.getInstance().showLinkDialog(this, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 99 and 10001 go to LoginManager and PurchaseManager with all arguments. The
        // other codes this class starts are answered through mediaCallback, loginCallback or
        // onReady, and unknown codes go to the superclass.
        if (requestCode == 99) {
            LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1007) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the chosen category's image URL is fetched as a frame. Both
                // outcomes hide the progress, and only a successful bitmap reaches mediaCallback.
                Categories.Category category = (Categories.Category) data.getSerializableExtra("SEARCH_IMAGE_RESPONSE");
                if (category != null) {
                    loadFrame(category.getImageUrl(), new BitmapCallback() {
                        @Override
                        public void onBitmap(Bitmap bitmap) {
                            AppBaseActivity.this.hideProgress();
                            if (AppBaseActivity.this.mediaCallback != null) {
                                AppBaseActivity.this.mediaCallback.onBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            AppBaseActivity.this.hideProgress();
                        }
                    });
                }
            }
        } else if (requestCode == 1015) {
            // For 1015, data is read only on RESULT_OK. A reported MIME type without "audio" is
            // rejected, while an empty or unknown type is let through to the trimmer, whose result
            // returns as 1016.
            Uri uri = null;
            String type;
            if (resultCode == RESULT_OK) {
                uri = data.getData();
                type = data.getType();
            } else {
                type = null;
            }
            // uri is non-null only on RESULT_OK with data. Otherwise mediaCallback.onUriNameFailed
            // receives a null uri, and a type that is null unless the result was OK.
            if (uri != null) {
                String mimeType = getContentResolver().getType(uri);
                if (!TextUtils.isEmpty(mimeType) && !mimeType.contains("audio")) {
                    showErrorResource(R.string.image_corrupted);
                } else {
                    // The picked audio URI is passed to StoryzMediaTrimActivity as a string extra.
                    Intent intent = new Intent(this, StoryzMediaTrimActivity.class);
                    intent.putExtra("EXTRA_AUDIO_PATH", uri.toString());
                    startActivityForResult(intent, 1016);
                }
            } else if (this.mediaCallback != null) {
                this.mediaCallback.onUriNameFailed(uri, type);
            }
        } else if (requestCode == 10001) {
            PurchaseManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 1009:
                    // On RESULT_OK the stored login callback gets the user info. Otherwise the request
                    // header is reset from the current login state. onReady runs either way to
                    // report login and premium changes.
                    if (resultCode == RESULT_OK) {
                        if (this.loginCallback != null) {
                            this.loginCallback.onUserInfo(LoginManager.getInstance().getUserInfo());
                        }
                    } else if (LoginManager.getInstance().isLoggedIn()) {
                        ApiRequestUtils.initHeader(LoginManager.getInstance().getUserInfo().getSystemRefKey());
                    } else {
                        ApiRequestUtils.initHeader("");
                    }
                    onReady();
                    break;
                // Result of startSearchForResult. The bitmap is MainApplication's second bitmap,
                // and it is delivered whatever the result code.
                case 1010:
                    if (this.mediaCallback != null) {
                        this.mediaCallback.onBitmap(MainApplication.getInstance().getSecondBitmap());
                    }
                    break;
                // Codes 1011 and 1012 only refresh login and premium state through onReady.
                // openProfile and openProPage start 1011.
                case 1011:
                    onReady();
                    break;
                case 1012:
                    onReady();
                    break;
                case 1013:
                    // Result of openVideoSearch. The returned string is parsed into a URI and
                    // passed with the name "video" and a scale that defaults to 1.0 when the extra
                    // is absent.
                    if (resultCode == RESULT_OK) {
                        String uriString = data.getStringExtra("SEARCH_IMAGE_RESPONSE");
                        if (uriString != null) {
                            float scale = data.getFloatExtra("param", 1.0f);
                            if (this.mediaCallback != null) {
                                this.mediaCallback.onUriNameScale(Uri.parse(uriString), "video", scale);
                            }
                        }
                    }
                    break;
                case 1017:
                    // Result of openProductSearch. It needs a non-null sticker category, and the
                    // sticker position defaults to 0.
                    if (resultCode == RESULT_OK) {
                        Stickers stickerCategory = (Stickers) data.getSerializableExtra("SELECTED_PARENT_STICKER");
                        if (stickerCategory != null) {
                            String stickerUri = data.getStringExtra("SEARCH_IMAGE_RESPONSE");
                            int position = data.getIntExtra("SELECTED_STICKER_POSITION", 0);
                            if (this.mediaCallback != null) {
                                this.mediaCallback.onUriSticker(Uri.parse(stickerUri), stickerCategory, position);
                            }
                        }
                    }
                    break;
                case 1018:
                    if (resultCode == RESULT_OK) {
                        // Result of openVideoTrim. Only a non-null data URI is passed on.
                        Uri videoUri = data.getData();
                        if (videoUri != null && this.mediaCallback != null) {
                            this.mediaCallback.onUri(videoUri);
                        }
                    }
                    break;
                case 1019:
                    if (resultCode == RESULT_OK) {
                        // Result of openTextEditor. The bitmap comes from MainApplication, not
                        // from the intent, and is paired with the returned TextMetadata, which may
                        // be null.
                        TextMetadata metadata = (TextMetadata) data.getSerializableExtra("param");
                        if (this.mediaCallback != null) {
                            this.mediaCallback.onBitmapWithMetadata(MainApplication.getInstance().getBitmap(), metadata);
                        }
                    }
                    break;
                case 1020:
                    // Result of CutoutActivity. As with 1019, the image comes from
                    // MainApplication's bitmap, not from the intent.
                    if (resultCode == RESULT_OK && this.mediaCallback != null) {
                        this.mediaCallback.onBitmap(MainApplication.getInstance().getBitmap());
                    }
                    break;
                case 1021:
                    // Second step of openCutoutSearch. A successful search starts CutoutActivity
                    // for 1020, and the mediaCallback set by openCutoutSearch stays in place for
                    // that result.
                    if (resultCode == RESULT_OK) {
                        startActivityForResult(new Intent(this, CutoutActivity.class), 1020);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Shows the progress dialog, then uploads filePath to awsPath. Percent updates go through
     * showProgressValue, and the outcome goes to callback.
     */
    public void uploadWithProgress(ResultCallback callback, String filePath, String awsPath) {
        showProgressBar(true);
        FeedLoader.getInstance().loadFile(filePath, awsPath, callback, new ProgressListener() {
            @Override
            public void onPercent(int progress) {
                AppBaseActivity.this.showProgressValue(progress);
            }
        });
    }

    public void uploadSticker(Sticker currentSticker, Stickers stickerCategory, ResultCallback resultCallback) {
        showProgressBar(true);
        // The sticker image URL is chosen according to the device's HD mode. The product image id
        // and the category product id go to the loader with it.
        FeedLoader.getInstance().loadCachedFile(currentSticker.getImageUrl(DeviceCapability.getInstance().isHdMode()), currentSticker.getProductImageId(), stickerCategory.getProductId(), resultCallback, new ProgressListener() {
            @Override
            public void onPercent(int progress) {
                AppBaseActivity.this.showProgressValue(progress);
            }
        });
    }

    public void loadFrame(String url, BitmapCallback callback) {
        // Unlike the upload methods, this passes false to showProgressBar. The 1007 result handler
        // hides the progress in both of its callbacks.
        showProgressBar(false);
        FeedLoader.getInstance().loadStickerImage(url, UrlTypes.TYPE.frame, callback, new ProgressListener() {
            @Override
            public void onPercent(int progress) {
                AppBaseActivity.this.showProgressValue(progress);
            }
        });
    }

    @Override
    public void showProgressValue(final int pValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppBaseActivity.this.progressDialog != null && AppBaseActivity.this.progressDialog.isShowing()) {
                    LightxProgressBar progressbar = (LightxProgressBar) AppBaseActivity.this.progressDialog.findViewById(R.id.percentProgress);
                    if (progressbar != null) {
                        progressbar.setProgress(pValue);
                    }
                }
            }
        });
    }

    /**
     * Same guard as showProgressValue: the message is set on the UI thread, and only while the
     * dialog is showing.
     */
    public void setDialogMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppBaseActivity.this.progressDialog != null && AppBaseActivity.this.progressDialog.isShowing()) {
                    AppBaseActivity.this.progressDialog.setMessage(message);
                }
            }
        });
    }

    @Override
    public void attachFragment(BaseFragment fragment) {
        showFragment(fragment, "", false);
    }

    public void openSearch(int sourceMode) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("FILTER_ID", sourceMode);
        Logx.logint(sourceMode);
        startActivity(intent);
    }

    /**
     * Stores callback in mediaCallback before starting the search, so the 1010 branch of
     * onActivityResult can reach it.
     */
    public void startSearchForResult(ImageLoadListener callback) {
        this.mediaCallback = callback;
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, 1010);
    }

    @Override
    public void loadImageWithFallback(final ImageView view, final String url) {
        loadImageWithListener(view, url, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // A missing thumbnail is retried with the original image
                if (url.contains("/thumbnail/") && AppBaseActivity.this.mainHandler != null) {
                    AppBaseActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppBaseActivity.this.loadImageWithFallback(view, url.replace("/thumbnail/", "/original/"));
                        }
                    });
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });
    }

    public void loadAvatarWithInitials(ImageView view, String url, String initials) {
        loadAvatarWithListener(view, url, initials, new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        });
    }

    public void loadAvatarWithListener(ImageView view, String url, String initials, RequestListener<Drawable> listener) {
        // When logged in, the cache signature comes from the user's update time, so a newer
        // profile time gives a new cache key and a fresh download. When logged out, no signature
        // is passed.
        LongCacheKey signature = null;
        if (LoginManager.getInstance().isLoggedIn()) {
            signature = new LongCacheKey(LoginManager.getInstance().getUserInfo().getUpdatedTime());
        }
        loadAvatar(view, url, initials, signature, listener);
    }

    public void loadBitmap(String url, SimpleTarget<Bitmap> callback) {
        // Uses the same update-time signature as loadAvatarWithListener, taken directly from
        // LoginManager's user info. Nothing is requested once isActivityActive is false, so the
        // target is never called.
        if (isActivityActive()) {
            Glide.with(this).asBitmap().load(url).apply(new RequestOptions().signature(new LongCacheKey(LoginManager.getInstance().getUserInfo().getUpdatedTime()))).into(callback);
        }
    }

    @Override
    public void loadImageWithListener(ImageView view, String url, RequestListener<Drawable> listener) {
        // Null or empty URLs, and calls made while the activity is inactive, do nothing. URLs
        // ending in .svg go to loadSvg, which does not use the listener. Other URLs load with the
        // placeholder and the listener.
        if (isActivityActive() && !TextUtils.isEmpty(url)) {
            if (url.endsWith(".svg")) {
                loadSvg(view, url);
            } else {
                Glide.with(this).load(url).listener(listener).apply(new RequestOptions().placeholder(R.drawable.placeholder_storyz)).into(view);
            }
        }
    }

    public void loadSvg(ImageView view, String url) {
        if (isActivityActive()) {
            // The builder is created once with SvgSoftwareLayerSetter as its listener, and each
            // later SVG is loaded through it.
            if (this.svgRequest == null) {
                this.svgRequest = Glide.with(this).as(PictureDrawable.class).listener(new SvgSoftwareLayerSetter());
            }
            this.svgRequest.load(Uri.parse(url)).into(view);
        }
    }

    @Override
    public void onValueReceived(String url, String title) {
        // Opens url in a custom tab with a black toolbar and the page title shown. warmUp is
        // called first, and a WebViewFallback built with the title is handed to openCustomTab as
        // its fallback.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).setToolbarColor(ContextCompat.getColor(this, android.R.color.black)).build();
        CustomTabsHelper helper = new CustomTabsHelper();
        helper.warmUp(this, url);
        CustomTabsHelper.openCustomTab(this, customTabsIntent, Uri.parse(url), new WebViewFallback(title));
    }

    public void requireLogin(final LoginManager.UserInfoCallback callback) {
        requireLoginWithType(callback, null);
    }

    /**
     * When already logged in, the callback runs synchronously with the current user info and no
     * screen opens. Otherwise the intent type goes to LoginManager and LoginActivity starts with
     * LOGIN_WITH_RESULT. The callback then waits in loginCallback for request 1009.
     */
    public void requireLoginWithType(final LoginManager.UserInfoCallback callback, Constants.LoginIntentType type) {
        if (LoginManager.getInstance().isLoggedIn()) {
            callback.onUserInfo(LoginManager.getInstance().getUserInfo());
            return;
        }
        LoginManager.getInstance().setLoginIntent(type);
        this.loginCallback = callback;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("LOGIN_WITH_RESULT", true);
        startActivityForResult(intent, 1009);
    }

    public void showCoachmarks(final BottomNavigationView bar, final View view, final int stage) {
        // The showcase is built 250 ms later on a Handler bound to the calling thread's looper, so
        // this must be called on a thread that has one. Stage 0 targets the given view with the
        // create text. Stage 1 targets the bar's action_comp item. Stage 0 passes false to
        // styleShowcase, so its target is transparent rather than tinted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseTarget showcase = null;
                if (stage == 0) {
                    Drawable icon = ContextCompat.getDrawable(AppBaseActivity.this, R.drawable.ic_add_black_24px);
                    showcase = AppBaseActivity.this.styleShowcase(ShowcaseTarget.forView(view, AppBaseActivity.this.getResources().getString(R.string.create), AppBaseActivity.this.getResources().getString(R.string.create_coachmark_message)).icon(icon), false);
                } else if (stage == 1) {
                    Drawable icon = ContextCompat.getDrawable(AppBaseActivity.this, R.drawable.ic_action_competition);
                    showcase = AppBaseActivity.this.styleShowcase(ShowcaseTarget.forView(bar.findViewById(R.id.action_comp), AppBaseActivity.this.getResources().getString(R.string.string_events), AppBaseActivity.this.getResources().getString(R.string.competition_coachmark_message)).icon(icon), true);
                }
                // setFinishAfterDismiss lets a dismissed target still finish the sequence.
                new ShowcaseSequence(AppBaseActivity.this).setFinishAfterDismiss(true).addSteps(new ShowcaseTarget[]{showcase}).start();
                MainApplication.getInstance().isPremium = true;
            }
        }, 250L);
    }

    public void showShareCoachmarks(final ActionBarHome actionBar, final int stage) {
        // Same delay and sequence as showCoachmarks. Stage 0 targets the action bar's share button
        // and stage 1 its upload button, both tinted. Afterwards shareCoachmarkShown is set on
        // MainApplication.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseTarget showcase = null;
                if (stage == 0) {
                    Drawable icon = ContextCompat.getDrawable(AppBaseActivity.this, R.drawable.ic_action_save);
                    showcase = AppBaseActivity.this.styleShowcase(ShowcaseTarget.forView(actionBar.findViewById(R.id.btnShare), AppBaseActivity.this.getResources().getString(R.string.saveShare), AppBaseActivity.this.getResources().getString(R.string.save_share_coachmark_message)).icon(icon), true);
                } else if (stage == 1) {
                    Drawable icon = ContextCompat.getDrawable(AppBaseActivity.this, R.drawable.ic_action_upload);
                    showcase = AppBaseActivity.this.styleShowcase(ShowcaseTarget.forView(actionBar.findViewById(R.id.btnUpload), AppBaseActivity.this.getResources().getString(R.string.upload), AppBaseActivity.this.getResources().getString(R.string.upload_coachmark_message)).icon(icon), true);
                }
                new ShowcaseSequence(AppBaseActivity.this).setFinishAfterDismiss(true).addSteps(new ShowcaseTarget[]{showcase}).start();
                MainApplication.getInstance().shareCoachmarkShown = true;
            }
        }, 250L);
    }

    private ShowcaseTarget styleShowcase(ShowcaseTarget target, boolean hideOnClick) {
        // hideOnClick turns on exactly one of tintTarget and transparentTarget: true tints the
        // target, false leaves it transparent. All other styling, such as the radius of 28 and the
        // 0.85 outer alpha, is the same on every call.
        target.outerCircleColor(R.color.holo_blue_dark).outerCircleAlpha(0.85f).targetCircleColor(R.color.white).titleTextSize(20).descriptionTextSize(16).titleTextColor(R.color.white).descriptionTextColor(R.color.white).textTypeface(Typeface.SANS_SERIF).dimColor(R.color.content_background).drawShadow(true).cancelable(true).tintTarget(hideOnClick).transparentTarget(!hideOnClick).targetRadius(28);
        return target;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.getInstance().setUserId("");
    }

    /**
     * Shows progress and loads both post images. Both bitmaps are stored in MainApplication before
     * LightxActivity starts, because onCreate here sends a LightxActivity with no bitmap back to
     * StoryzActivity. The extras are RippleEditFragment arguments for drawer_ripple, plus the post
     * and param set to true. If either bitmap is null, only the progress is hidden.
     */
    public void openPost(final Post item) {
        if (isActivityActive()) {
            showDefaultProgress(true);
            loadPostImages(item, new PostImagesCallback() {
                @Override
                public void onLoaded(Bitmap firstBitmap, Bitmap secondBitmap) {
                    AppBaseActivity.this.hideProgress();
                    if (firstBitmap != null && secondBitmap != null) {
                        MainApplication.getInstance().setBitmap(firstBitmap);
                        MainApplication.getInstance().setSecondBitmap(secondBitmap);
                        Intent intent = new Intent(AppBaseActivity.this, LightxActivity.class);
                        Bundle args = RippleEditFragment.createArguments(null, R.id.drawer_ripple);
                        args.putSerializable("POST", item);
                        args.putBoolean("param", true);
                        intent.putExtras(args);
                        AppBaseActivity.this.startActivity(intent);
                    }
                }

                @Override
                public void onFailure() {
                    AppBaseActivity.this.hideProgress();
                    // The error text depends on connectivity when the failure arrives: the generic
                    // error when online, the network message when offline.
                    if (AppUtils.isNetworkConnected()) {
                        AppBaseActivity.this.showErrorResource(R.string.generic_error);
                    } else {
                        AppBaseActivity.this.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                    }
                }
            });
        }
    }

    /**
     * Stores the same two bitmaps, then opens LightxFragmentActivity on the FullScreenStory deep
     * link, with the post as an extra instead of editor arguments.
     */
    public void openPostFullScreen(final Post item) {
        if (isActivityActive()) {
            showDefaultProgress(true);
            loadPostImages(item, new PostImagesCallback() {
                @Override
                public void onLoaded(Bitmap firstBitmap, Bitmap secondBitmap) {
                    AppBaseActivity.this.hideProgress();
                    if (firstBitmap == null || secondBitmap == null) {
                        return;
                    }
                    MainApplication.getInstance().setBitmap(firstBitmap);
                    MainApplication.getInstance().setSecondBitmap(secondBitmap);
                    Intent intent = new Intent(AppBaseActivity.this, LightxFragmentActivity.class);
                    intent.putExtra("bundle_key_deeplink", R.id.FullScreenStory);
                    intent.putExtra("POST", item);
                    AppBaseActivity.this.startActivity(intent);
                }

                @Override
                public void onFailure() {
                    AppBaseActivity.this.hideProgress();
                    if (AppUtils.isNetworkConnected()) {
                        AppBaseActivity.this.showErrorResource(R.string.generic_error);
                    } else {
                        AppBaseActivity.this.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                    }
                }
            });
        }
    }

    /**
     * When isAtLeastJellyBeanMr2Compat holds, only the EditOptionsSheet is shown. Otherwise an
     * interstitial is attempted and the search screen opens with the drawer_ripple filter.
     */
    public void showUpgradeDialog() {
        if (AppUtils.isAtLeastJellyBeanMr2Compat()) {
            new EditOptionsSheet(this).show();
            return;
        }
        AdManager.getInstance().tryShowInterstitial();
        openSearch(R.id.drawer_ripple);
    }

    /**
     * The dialog is cancelable only when timestamp is -1, which checkPrivacyConsent passes when no
     * timestamp is stored. Accepting, here or in the read-more ConsentDialog, writes the timestamp
     * and the accepted flag before notifying listener, so later checks compare against this
     * timestamp.
     */
    public void showPrivacyPolicy(final long timestamp, final ConsentDialog.ConsentListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        dialogBuilder.setMessage(getString(R.string.privacy_policy_message));
        dialogBuilder.setCancelable(timestamp == -1L);
        dialogBuilder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppSettings.putLong(MainApplication.getInstance(), "privacy_policy_timestamp", timestamp);
                AppSettings.putBoolean(MainApplication.getInstance(), "eu_consent_accepted", true);
                if (listener != null) {
                    listener.onConsentAccepted();
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.read_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A new ConsentDialog is built unless one is already showing, so it carries the
                // timestamp and listener of this call.
                if (AppBaseActivity.this.privacyDialog == null || !AppBaseActivity.this.privacyDialog.isShowing()) {
                    AppBaseActivity.this.privacyDialog = new ConsentDialog(AppBaseActivity.this, new ConsentDialog.ConsentListener() {
                        @Override
                        public void onConsentAccepted() {
                            AppSettings.putLong(MainApplication.getInstance(), "privacy_policy_timestamp", timestamp);
                            AppSettings.putBoolean(MainApplication.getInstance(), "eu_consent_accepted", true);
                            if (listener != null) {
                                listener.onConsentAccepted();
                            }
                        }
                    });
                }
                if (!AppBaseActivity.this.privacyDialog.isShowing()) {
                    AppBaseActivity.this.privacyDialog.show();
                }
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The param and param1 extras depend on LoginManager's sync state. With sync enabled they are
     * Constants.defaultPageSize and false, otherwise Constants.maxConcurrentUploads and true.
     * param3 is always true. The trimmed result returns as 1018.
     */
    public void openVideoTrim(String filePath, ImageLoadListener callback) {
        this.mediaCallback = callback;
        Intent editIntent = new Intent(this, StoryzMediaTrimActivity.class);
        editIntent.putExtra("EXTRA_VIDEO_PATH", filePath);
        if (LoginManager.getInstance().isSyncEnabled()) {
            editIntent.putExtra("param", Constants.defaultPageSize);
            editIntent.putExtra("param1", false);
        } else {
            editIntent.putExtra("param", Constants.maxConcurrentUploads);
            editIntent.putExtra("param1", true);
        }
        editIntent.putExtra("param3", true);
        startActivityForResult(editIntent, 1018);
    }

    /**
     * Passes url to a new LikesFragment as its param argument and attaches it on top of the back
     * stack.
     */
    public void openFragmentWithArg(String url) {
        LikesFragment fragment = new LikesFragment();
        Bundle args = new Bundle();
        args.putString("param", url);
        fragment.setArguments(args);
        attachFragment(fragment);
    }

    /**
     * Existing metadata is added only when non-null, so a null bundle opens the editor without it.
     * sourceMode always goes in param1, and the result returns as 1019.
     */
    public void openTextEditor(TextMetadata bundle, ImageLoadListener callback, int sourceMode) {
        this.mediaCallback = callback;
        Intent intent = new Intent(this, TextActivity.class);
        if (bundle != null) {
            intent.putExtra("param", bundle);
        }
        intent.putExtra("param1", sourceMode);
        startActivityForResult(intent, 1019);
    }

    /**
     * Starts the two-step cutout flow. The search returns as 1021, which starts CutoutActivity,
     * whose result returns as 1020 to the same mediaCallback.
     */
    public void openCutoutSearch(ImageLoadListener callback) {
        this.mediaCallback = callback;
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("FILTER_ID", R.id.create_cutout);
        startActivityForResult(intent, 1021);
    }

    /**
     * Same image staging as openPost, but without the param flag and with CLEAR_TOP and
     * REORDER_TO_FRONT added to the editor intent.
     */
    public void openPostForEdit(final Post item) {
        if (isActivityActive()) {
            showDefaultProgress(true);
            loadPostImages(item, new PostImagesCallback() {
                @Override
                public void onLoaded(Bitmap firstBitmap, Bitmap secondBitmap) {
                    AppBaseActivity.this.hideProgress();
                    if (firstBitmap != null && secondBitmap != null) {
                        MainApplication.getInstance().setBitmap(firstBitmap);
                        MainApplication.getInstance().setSecondBitmap(secondBitmap);
                        Intent intent = new Intent(AppBaseActivity.this, LightxActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        Bundle args = RippleEditFragment.createArguments(null, R.id.drawer_ripple);
                        args.putSerializable("POST", item);
                        intent.putExtras(args);
                        AppBaseActivity.this.startActivity(intent);
                        // Called from SearchActivity, that activity returns RESULT_OK and closes once the
                        // editor starts.
                        if (AppBaseActivity.this instanceof SearchActivity) {
                            AppBaseActivity.this.setResult(RESULT_OK);
                            AppBaseActivity.this.finish();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    AppBaseActivity.this.hideProgress();
                    if (AppUtils.isNetworkConnected()) {
                        AppBaseActivity.this.showErrorResource(R.string.generic_error);
                    } else {
                        AppBaseActivity.this.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                    }
                }
            });
        }
    }

    /**
     * Builds a User from the post author's username, reference key and picture URL, then opens
     * that profile.
     */
    public void openUserProfile(Post post) {
        User user = new User();
        user.setUsername(post.getUsername());
        user.setSystemRefKey(post.getSystemRefKey());
        user.setProfilePicUrl(post.getProfilePicUrl());
        openProfile(user);
    }

    /**
     * Login is required first. Once user info is available, StoryzActivity shows ProfileFragment
     * in its own content frame. Other screens open the ProfilePage deep link in
     * LightxFragmentActivity for result 1011, which runs onReady on return.
     */
    public void openProfile(final User user) {
        requireLogin(new LoginManager.UserInfoCallback() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                if (AppBaseActivity.this instanceof StoryzActivity) {
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.setArguments(ProfileFragment.createArguments(user));
                    AppBaseActivity.this.attachFragment(fragment);
                    return;
                }
                Intent intent = new Intent(AppBaseActivity.this, LightxFragmentActivity.class);
                intent.putExtra("bundle_key_deeplink", R.id.ProfilePage);
                intent.putExtra("USER", user);
                AppBaseActivity.this.startActivityForResult(intent, 1011);
            }
        });
    }

    /**
     * Both requests share one listener, whose onLoadFailed reports onFailure for either image.
     * Both are keyed by a signature built from the post's creation date, so Glide reuses a cached
     * image only for the same date. IMMEDIATE priority puts them ahead of lower-priority requests.
     * Nothing is requested while the activity is inactive.
     */
    public void loadPostImages(final Post item, final PostImagesCallback callback) {
        if (isActivityActive()) {
            final RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    callback.onFailure();
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };
            // The second image is loaded only after the first one has arrived
            Glide.with(this).asBitmap().load(item.getContentUrl()).signature(new LongCacheKey(item.getCreatedDate())).listener(listener).priority(Priority.IMMEDIATE).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull final Bitmap firstBitmap, @Nullable Transition<? super Bitmap> transition) {
                    Glide.with(AppBaseActivity.this).asBitmap().load(item.getSubContentUrl()).priority(Priority.IMMEDIATE).signature(new LongCacheKey(item.getCreatedDate())).listener(listener).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap secondBitmap, @Nullable Transition<? super Bitmap> transition) {
                            callback.onLoaded(firstBitmap, secondBitmap);
                        }
                    });
                }
            });
        }
    }

    /**
     * The result returns as 1013 with a URI string and a scale.
     */
    public void openVideoSearch(ImageLoadListener callback) {
        this.mediaCallback = callback;
        Intent intent = new Intent(this, VideoSearchActivity.class);
        intent.putExtra("bundle_key_deeplink", R.id.SelectVideo);
        startActivityForResult(intent, 1013);
    }

    /**
     * Sends the SelectVideo deep link extra to ProductActivity. The sticker chosen there returns
     * as 1017.
     */
    public void openProductSearch(ImageLoadListener callback) {
        this.mediaCallback = callback;
        Intent intent = new Intent(this, ProductActivity.class);
        intent.putExtra("bundle_key_deeplink", R.id.SelectVideo);
        startActivityForResult(intent, 1017);
    }

    /**
     * Offline, only the network error is shown. Online, the ProPage deep link starts for result
     * 1011, so onReady can report a premium change on return.
     */
    public void openProPage() {
        if (AppUtils.isNetworkConnected()) {
            Intent intent = new Intent(this, LightxFragmentActivity.class);
            intent.putExtra("bundle_key_deeplink", R.id.ProPage);
            startActivityForResult(intent, 1011);
            return;
        }
        showNetworkError();
    }

    /**
     * Opens the SettingsPage deep link without an action bar, passing the settings title as an
     * extra.
     */
    public void openSettings() {
        Intent intent = new Intent(this, LightxFragmentActivity.class);
        intent.putExtra("bundle_key_deeplink", R.id.SettingsPage);
        intent.putExtra("bundle_show_actionbar", false);
        intent.putExtra("bundle_actionbar_title", getString(R.string.settings));
        startActivity(intent);
    }
}
