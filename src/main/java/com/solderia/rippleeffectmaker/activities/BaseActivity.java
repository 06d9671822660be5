/*
 * Abstract base activity that gives its subclasses shared screen helpers: progress and error
 * dialogs, permission requests, media picking and camera capture, Glide image loading, and a
 * rate-app prompt. Progress calls post work to a main-looper handler, and all of them act on the
 * single progressDialog field, so a new dialog replaces the visible one. Permission requests and
 * their results both end in a sticky event-bus post of ActiveHolder, FlagHolder or BoolHolder when
 * granted, and a settings dialog when denied. Media pickers store the caller's ImageLoadListener
 * in mediaCallback before launching, and onActivityResult routes the returned Uri back to it by
 * request code.
 */
package com.solderia.rippleeffectmaker.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.widget.ImageView;

import com.base.app.R;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.GlideContextListener;
import com.solderia.rippleeffectmaker.managers.MediaRepository;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.InitialsDrawable;
import com.solderia.rippleeffectmaker.util.LongCacheKey;
import com.solderia.rippleeffectmaker.util.Holders.ActiveHolder;
import com.solderia.rippleeffectmaker.util.Holders.BoolHolder;
import com.solderia.rippleeffectmaker.util.Holders.FlagHolder;
import com.solderia.rippleeffectmaker.view.LightxProgressBar;
import com.solderia.rippleeffectmaker.view.LoadingDialog;
import com.solderia.rippleeffectmaker.view.RateAppDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so work posted here runs on the UI thread whatever thread the
     * caller is on.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one dialog shared by the show, reset, dismiss and showProgressValue methods. It is
     * replaced by a new LoadingDialog on each show rather than reused.
     */
    protected LoadingDialog progressDialog;
    /**
     * Set by each picker or capture call and never cleared, so a later result is delivered to
     * whichever callback was stored last.
     */
    protected ImageLoadListener mediaCallback;
    /**
     * Stays null unless a subclass assigns it, and showSnackbar does nothing while it is null.
     */
    protected CoordinatorLayout coordinatorLayout;
    /**
     * Kept so that showErrorMessage can dismiss the previous error before showing the next one,
     * which leaves at most one error dialog from this field on screen.
     */
    private AlertDialog alertDialog;

    static {
        // The static block runs once when the class loads, before any subclass instance exists. It
        // turns on AppCompat's loading of vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Each subclass decides how and where a fragment is hosted.
     */
    public abstract void attachFragment(final BaseFragment fragment);

    /**
     * Uses the generic layout with the given message. The boxed Boolean is unboxed when passed on,
     * so a null argument throws NullPointerException.
     */
    public void showProgress(Boolean cancelable, String message) {
        showProgressDialog(false, cancelable, message);
    }

    public void showDefaultProgress(boolean cancelable) {
        showProgressDialog(false, cancelable, getString(R.string.string_processing));
    }

    public void hideProgress() {
        dismissProgress();
    }

    /**
     * Uses the percent layout with an empty title. Progress is then pushed in through
     * showProgressValue.
     */
    public void showProgressBar(boolean cancelable) {
        showProgressDialog(true, cancelable, "");
    }

    /**
     * Activity liveness is checked before posting, and the posted work runs on the UI thread, so
     * this method may be called from a background thread.
     */
    public void showProgressDialog(final boolean isPercentProgess, final boolean cancelable,
            final String message) {
        if (isActivityActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Dismisses any dialog that is showing before the field is overwritten, so
                        // the old dialog does not stay on screen without a reference.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The layout choice matters later, because showProgressValue looks up
                        // R.id.percentProgress in whatever layout is showing and silently skips if
                        // it is absent.
                        if (isPercentProgess) {
                            progressDialog =
                                    new LoadingDialog(BaseActivity.this, message, R.layout.base_lightx_progressbar, R.id.title);
                        } else {
                            progressDialog = new LoadingDialog(BaseActivity.this, message, R.layout.base_lightx_progress_generic, R.id.title);
                        }
                        progressDialog.setCancelable(cancelable);
                        progressDialog.show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Always uses the percent layout but switches it to indeterminate mode with the message before
     * showing. resetProgress can turn it back to percent mode later.
     */
    public void showProgressWithMessage(final boolean cancelable, final String message) {
        if (isActivityActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog =
                                new LoadingDialog(BaseActivity.this, message, R.layout.base_lightx_progressbar, R.id.title);
                        progressDialog.showIndeterminateProgress(message);
                        progressDialog.setCancelable(cancelable);
                        progressDialog.show();
                    } catch (Exception e) {

                    }

                }
            });

        }
    }

    /**
     * Acts only on a dialog that is currently showing. It switches that dialog back to percent
     * display, for example after showProgressWithMessage.
     */
    public void resetProgress() {
        if (isActivityActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.showPercentProgress();
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Keeps the reference after dismissing. The isShowing check makes repeated calls harmless, and
     * hideProgress is a plain alias for this method.
     */
    public void dismissProgress() {
        if (isActivityActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Unlike the other progress methods, this uses runOnUiThread and skips the liveness check. The
     * value goes unchanged to LightxProgressBar.setProgress, so its valid range is whatever that
     * view accepts.
     */
    public void showProgressValue(final int progress) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    LightxProgressBar lightxProgressBar =
                            (LightxProgressBar) progressDialog.findViewById(R.id.percentProgress);
                    if (lightxProgressBar != null) {
                        lightxProgressBar.setProgress(progress);
                    }
                }
            }
        });

    }

    /**
     * When the permission is already granted, this posts the same sticky ActiveHolder(true) that
     * onRequestPermissionsResult posts for code 102. Subscribers therefore see one event for both
     * paths.
     */
    public void requestStoragePermission() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EventBusHelper.getInstance().postSticky(new ActiveHolder(true));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);
        }
    }

    /**
     * Same pattern as the storage request, using request code 105 and a BoolHolder event.
     */
    public void requestContactsPermission() {
        if (hasPermission(Manifest.permission.READ_CONTACTS)) {
            EventBusHelper.getInstance().postSticky(new BoolHolder(true));
        } else {
            String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACT, 105);
        }
    }

    /**
     * The callback must be stored before launching, because onActivityResult reads mediaCallback
     * when code 1001 returns. If no callback is stored, the result goes to onMediaPicked instead.
     */
    public void pickImage(ImageLoadListener callback) {
        mediaCallback = callback;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1001);
    }

    /**
     * Results come back under code 1023 through onUriNameScale with a scale of 1.0. There is no
     * onMediaPicked fallback when the callback is null.
     */
    public void pickVideo(ImageLoadListener callback) {
        mediaCallback = callback;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, 1023);
    }

    /**
     * Uses GET_CONTENT inside a chooser rather than ACTION_PICK, and request code 1015.
     */
    public void pickAudio(ImageLoadListener callback) {
        mediaCallback = callback;
        final Intent audioSelectionIntent;
        audioSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        audioSelectionIntent.setType("audio/*");
        startActivityForResult(Intent.createChooser(audioSelectionIntent,
                "Select Audio"), 1015);
    }

    /**
     * Returns true only for PERMISSION_GRANTED, so any other result counts as not granted.
     */
    public boolean hasPermission(String permission) {
        return PermissionChecker.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch starts with a null Uri and type and fills them only on RESULT_OK. A
        // cancelled pick therefore still reaches the callback, with nulls, and the caller can end
        // its flow.
        if (requestCode == 1001) {
            Uri selectedImage = null;
            String mimeType = null;
            if (resultCode == RESULT_OK) {
                selectedImage = data.getData();
                mimeType = data.getType();
            }
            if (mediaCallback != null) {
                mediaCallback.onUriName(selectedImage, mimeType);
            } else {
                onMediaPicked(selectedImage, mimeType);
            }
        } else if (requestCode == 1023) {
            Uri selectedImage = null;
            String mimeType = null;
            if (resultCode == RESULT_OK) {
                selectedImage = data.getData();
                mimeType = data.getType();
            }
            if (mediaCallback != null) {
                mediaCallback.onUriNameScale(selectedImage, mimeType, 1.0f);
            }
        } else if (requestCode == 1016) {
            Uri selectedImage = null;
            String mimeType = null;
            if (resultCode == RESULT_OK) {
                selectedImage = data.getData();
                mimeType = data.getType();
            }
            if (mediaCallback != null) {
                mediaCallback.onUriNameFailed(selectedImage, mimeType);
            }
        } else if (requestCode == 1002) {
            Uri selectedImage = null;
            // The type is fixed to image/jpeg for captures instead of being read from the result
            // intent.
            String mimeType = "image/jpeg";
            if (resultCode == RESULT_OK) {
                // On KitKat and older, the image comes from the "data" Bitmap extra and is saved
                // to the gallery to obtain a Uri. On newer versions, the branch returns the output
                // Uri that captureImage stored in MediaRepository before launching.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if (data != null && data.getExtras() != null) {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        selectedImage = AppUtils.saveBitmapToGallery(this, bitmap);
                    }
                } else {
                    selectedImage = MediaRepository.getInstance().getSelectedUri();
                }
            }
            if (mediaCallback != null) {
                mediaCallback.onUriName(selectedImage, mimeType);
            } else {
                onMediaPicked(selectedImage, mimeType);
            }
        }
    }

    /**
     * Does nothing without a coordinatorLayout. Showing the snackbar is left to
     * AppUtils.showSnackbar.
     */
    public void showSnackbar(String text) {
        if (coordinatorLayout != null) {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT);
            AppUtils.showSnackbar(snackbar);
        }
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    /**
     * Hook for subclasses, reached for codes 1001 and 1002 only when mediaCallback is null. Both
     * arguments may be null after a cancel.
     */
    public void onMediaPicked(Uri uri, String mimeType) {

    }

    /**
     * Calls the superclass onBackPressed directly, which bypasses any onBackPressed override in a
     * subclass.
     */
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * Same pattern as the storage request, using request code 101 and a FlagHolder event.
     */
    public void requestCameraPermission() {
        if (hasPermission(Manifest.permission.CAMERA)) {
            EventBusHelper.getInstance().postSticky(new FlagHolder(true));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    101);
        }
    }

    /**
     * Builds a file Uri in a public Pictures subfolder, stores it in MediaRepository, and asks the
     * camera app to write there. onActivityResult then reads it back for code 1002.
     */
    public void captureImage(ImageLoadListener imageCallback) {
        mediaCallback = imageCallback;
        // The name has one-second resolution, so two captures within the same second target the
        // same file name.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        Uri capturedImageUri;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File fileDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoMotion");
        fileDir.mkdirs();
        File bitmapFile = new File(fileDir, "QR_" + timestamp + ".png");

        // FileProvider throws IllegalArgumentException if this path is not covered by the paths
        // configured for the authority returned by BaseApplication.
        capturedImageUri = FileProvider.getUriForFile(this,
                BaseApplication.getInstance().getFileProviderAuthority(), bitmapFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // On KitKat and older, the read and write grants are given explicitly to every package
        // whose activity resolves the capture intent, rather than relying on the intent flags
        // alone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, capturedImageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Stored before launching, because the newer-version path in onActivityResult takes the
        // Uri from here rather than from the result intent.
        MediaRepository.getInstance().setSelectedUri(capturedImageUri);
        startActivityForResult(intent, 1002);
    }

    /**
     * Does nothing for a null or empty message, or when the activity is not alive. It builds views
     * directly, so it must run on the UI thread, and showErrorResource wraps it for that. The OK
     * button has no action beyond the dialog closing.
     */
    public void showErrorMessage(final String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg) && isActivityActive()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.CustomDialogTheme);
            builder.setMessage(errorMsg);
            builder.setPositiveButton(getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The string is resolved and shown inside runOnUiThread, so this method may be called from any
     * thread.
     */
    public void showErrorResource(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessage(getResources().getString(resId));
            }
        });
    }

    /**
     * Runs showErrorMessage on the caller's thread, so it must be called from the UI thread.
     */
    public void showNetworkError() {
        showErrorMessage(getResources().getString(R.string.NETWORK_ERROR_MESSAGE));
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onValueReceived(String key, String value) {

    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onUpdate() {

    }

    /**
     * Shrinks the bitmap to about 40000 pixels while keeping its aspect ratio. For example,
     * 800x600 gives 480000/40000 = 12, and sqrt(12) ≈ 3.464, so the result is 230x173 = 39790
     * pixels. A 200x200 bitmap gives a scale of exactly 1 and is loaded unchanged. The
     * width-height product is computed in int before the division.
     */
    public void loadBitmap(ImageView view, Bitmap bitmap) {
        if (isActivityActive()) {
            double scale = bitmap.getWidth() * bitmap.getHeight() / 40000.0f;
            scale = Math.sqrt(scale);

            if (scale > 1) {
                double dWidth = (double) bitmap.getWidth() / scale;
                double dHeight = (double) bitmap.getHeight() / scale;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) dWidth, (int) dHeight, true);
            }
            com.bumptech.glide
                    .Glide.with(this).load(bitmap).apply(new RequestOptions()
                    .transform(new GlideContextListener(this))).into(view);
        }
    }

    /**
     * Re-reads the permission state with checkSelfPermission instead of using grantResults.
     * Granted codes post the same sticky event as their request methods, and denied codes show the
     * settings dialog with a reason string.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case 102:

                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    EventBusHelper.getInstance().postSticky(new ActiveHolder(true));
                } else {
                    showPermissionDeniedDialog(getString(R.string.photo_editor_storage_access));
                }
                break;


            case 101:
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
                    EventBusHelper.getInstance().postSticky(new FlagHolder(true));
                } else {
                    showPermissionDeniedDialog(getString(R.string.camera_permission_access));
                }
                break;

            case 105:
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PermissionChecker.PERMISSION_GRANTED) {
                    EventBusHelper.getInstance().postSticky(new BoolHolder(true));
                } else {
                    showPermissionDeniedDialog(getString(R.string.contact_access_permission));
                }
                break;

            // Codes this class does not own go to the superclass, so other permission requests
            // still get default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The Settings button opens this app's details page, and FLAG_ACTIVITY_NO_HISTORY keeps that
     * screen off the back stack. "Not now" only closes the dialog. This method has no liveness
     * check and does not keep the dialog in a field.
     */
    public void showPermissionDeniedDialog(String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.CustomDialogTheme);
        builder.setMessage(permission);
        builder
                .setPositiveButton(getString(R.string.settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 104);
                            }
                        });
        builder.setNegativeButton(getString(R.string.not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    /**
     * Shows a 60x60 initials drawable at once and reuses it as Glide's placeholder, with
     * ic_profile shown on failure. The name "xyz" gives "x", and an empty or null name gives "U".
     * Passing a cacheKey as the signature makes a changed key bypass the cached avatar for the
     * same URL.
     */
    public void loadAvatar(ImageView imageView, String name, String url, LongCacheKey cacheKey,
            RequestListener<Drawable> listener) {
        if (isActivityActive()) {
            String initial = "U";
            if (!TextUtils.isEmpty(name) && name.length() >= 1) {
                initial = name.substring(0, 1);
            }
            InitialsDrawable textDrawable =
                    InitialsDrawable.builder().beginConfig().width(60).height(60).applyStyle().endConfig()
                            .build(initial, getResources().getColor(R.color.content_background));

            imageView.setImageDrawable(textDrawable);

            if (!TextUtils.isEmpty(url)) {
                if (cacheKey != null) {
                    com.bumptech.glide
                            .Glide.with(this).load(url).listener(listener).priority(Priority.LOW)
                            .apply(new RequestOptions().transform(new GlideContextListener(this))
                                    .signature(cacheKey)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(textDrawable)
                                    .error(R.drawable.ic_profile)).into(imageView);
                } else {
                    com.bumptech.glide
                            .Glide.with(this).load(url).listener(listener).priority(Priority.LOW)
                            .apply(new RequestOptions().transform(new GlideContextListener(this))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(textDrawable)
                                    .error(R.drawable.ic_profile)).into(imageView);
                }
            } else {
                // With no URL, only the initials drawable remains, which was already set just
                // above.
                imageView.setImageDrawable(textDrawable);
            }
        }
    }

    /**
     * A stored status of -1, which is also the default, means the prompt was never shown: it is
     * shown and the time, status 0 and asked flag are recorded. For status 0 or above, it is shown
     * again after more than 15 days unless the status is 1, otherwise shouldShowRateDialog
     * decides. Negative statuses other than -1 never show it. Exceptions go to
     * BaseApplication.onError.
     */
    public void showRateDialogIfNeeded() {
        try {
            if (isActivityActive() && !BaseApplication.getInstance().busy && AppUtils
                    .isNetworkConnected()) {
                int lastDialogStatus =
                        AppSettings.getInt(this, "PREFF_RATE_STATUS_NEW", -1);
                if (lastDialogStatus == -1) {
                    new RateAppDialog(this, -1);
                    AppSettings.putLong(this, "PREFF_RATE_LAST_SHOWN_NEW",
                            System.currentTimeMillis());
                    AppSettings.putInt(this, "PREFF_RATE_STATUS_NEW", 0);
                    AppSettings.putBoolean(this, "PREFF_RATE_ASKED_AFTER_LIVE", true);
                } else if (lastDialogStatus >= 0) {
                    long lastShownTime = AppSettings
                            .getLong(this, "PREFF_RATE_LAST_SHOWN_NEW", 0L);
                    // Divides elapsed milliseconds by 86,400,000 in float. For example, a prompt
                    // last shown 20 days ago gives 20 > 15, so with status 0 it shows again.
                    float daysPassed =
                            (System.currentTimeMillis() - lastShownTime) / (24 * 60 * 60 * 1000f);
                    boolean isValid = daysPassed > 15 && (lastDialogStatus != 1);
                    if (!isValid) {
                        isValid = shouldShowRateDialog(lastShownTime);
                    }
                    if (isValid) {
                        new RateAppDialog(this, -1);
                        AppSettings.putLong(this, "PREFF_RATE_LAST_SHOWN_NEW",
                                System.currentTimeMillis());
                        AppSettings.putInt(this, "PREFF_RATE_STATUS_NEW", 0);
                        AppSettings.putBoolean(this, "PREFF_RATE_ASKED_AFTER_LIVE", true);
                    }
                }
            }
        } catch (Exception e) {
            BaseApplication.getInstance().onError(e);
        }
    }

    // Asks once more if the last prompt was shown before February 2019
    private boolean shouldShowRateDialog(long lastShownTime) {
        // The asked flag is written before the calendar test, so this can return true at most once
        // while the flag stays set. Every prompt shown by showRateDialogIfNeeded also sets the
        // flag, so this path only passes when the flag was never written.
        boolean value = false;
        boolean isAskedOnce =
                AppSettings.getBoolean(this, "PREFF_RATE_ASKED_AFTER_LIVE", false);
        if (!isAskedOnce) {
            AppSettings.putBoolean(this, "PREFF_RATE_ASKED_AFTER_LIVE", true);

            // Year and month come from the default time zone, so a time near a month boundary can
            // fall on either side depending on the device's zone.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastShownTime);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            if (year == 2018) {
                value = true;
            } else if (month == Calendar.JANUARY && year == 2019) {
                value = true;
            }
        }

        return value;
    }

    /**
     * Same flow as the longer overload, but with a lightx_blue background and no listener or cache
     * signature.
     */
    public void loadAvatar(ImageView imageView, String name, String url) {
        if (isActivityActive()) {
            String initial = "U";
            if (!TextUtils.isEmpty(name) && name.length() >= 1) {
                initial = name.substring(0, 1);
            }
            InitialsDrawable textDrawable =
                    InitialsDrawable.builder().beginConfig().width(60).height(60).applyStyle().endConfig()
                            .build(initial, getResources().getColor(R.color.lightx_blue));

            imageView.setImageDrawable(textDrawable);
            if (!TextUtils.isEmpty(url)) {
                com.bumptech.glide
                        .Glide.with(this).load(url).priority(Priority.LOW)
                        .apply(new RequestOptions().transform(new GlideContextListener(this))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(textDrawable)
                                .error(R.drawable.ic_profile)).into(imageView);
            } else {
                imageView.setImageDrawable(textDrawable);
            }
        }
    }

    // Load image if Activity is running and URL string is not empty
    public void loadImage(ImageView imageView, String url) {

        if (isActivityActive()) {
            if (!TextUtils.isEmpty(url)) {
                // With an empty URL, the ImageView keeps its current content, unlike loadAvatar,
                // which always sets an initials drawable.
                com.bumptech.glide.Glide.with(this).load(url).apply(new RequestOptions()
                        .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(getResources()
                                .getDimensionPixelSize(R.dimen.activity_horizontal_margin_quarter))))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
            }
        }
    }

    // Load Resource or static image from drawables
    public void loadResourceImage(int resId, ImageView imageView) {
        if (isActivityActive()) {
            // The resource id is boxed to Integer so that Glide treats it as a resource model. The
            // corner radius uses the half-margin dimension, while loadImage uses the
            // quarter-margin one.
            com.bumptech.glide.Glide.with(this).load(Integer.valueOf(resId)).apply(new RequestOptions()
                    .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(getResources()
                            .getDimensionPixelSize(R.dimen.activity_horizontal_margin_half))

                    )).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }
    }

    // Checks - Whether activity is alive
    public boolean isActivityActive() {
        // Every dialog and image-loading helper above gates on this check, which is delegated to
        // AppUtils.isActivityAlive.
        return AppUtils.isActivityAlive(this);
    }

    public void loadImageWithListener(ImageView imageView, String url, RequestListener<Drawable> requestListener) {
        if (isActivityActive()) {
            if (!TextUtils.isEmpty(url)) {
                // Returning false from the listener lets Glide carry on with its own success and
                // failure handling of the target.
                com.bumptech.glide
                        .Glide.with(this).load(url).listener(requestListener).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            }
        }
    }

    /**
     * On failure of a URL containing "/thumbnail/", retries with "/original/", so
     * ".../thumbnail/a.jpg" becomes ".../original/a.jpg". replace swaps every occurrence, so the
     * retried URL no longer matches and there is at most one retry. The retry is posted to the
     * handler rather than run inside Glide's callback.
     */
    public void loadImageWithFallback(final ImageView imageView, final String url) {
        loadImageWithListener(imageView, url, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                    boolean isFirstResource) {
                // thumbnail failed
                if (url.contains("/thumbnail/") && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadImageWithFallback(imageView, url.replace("/thumbnail/", "/original/"));
                        }
                    });
                }
                // Returning false lets Glide handle the failure on the target as usual, in
                // addition to the retry.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });
    }

}
