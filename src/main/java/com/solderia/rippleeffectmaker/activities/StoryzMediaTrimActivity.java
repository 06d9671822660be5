/*
 * Trims an audio or video file named in intent extras, handing the work to a TrimView from the
 * layout and getting MediaTrimmer.TrimCallback events back. onCreate chooses the video layout when
 * EXTRA_VIDEO_PATH is set and the audio layout otherwise, configures the view, then sets listener,
 * temporary destination and, last, the media URI. Completion returns the trimmed URI and speed
 * with RESULT_OK; cancel finishes without a result, and errors show a dialog that closes the
 * screen when dismissed.
 */
package com.solderia.rippleeffectmaker.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;

public class StoryzMediaTrimActivity extends BaseActivity implements MediaTrimmer.TrimCallback {

    private TrimView timeLine;
    /**
     * Zero means no limit was passed; the video branch replaces it with a default picked by
     * premium status.
     */
    private int maxDuration = 0;
    private boolean trimAllowed = true, speedEnabled = false, uploadMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = "";

        if (intent != null) {
            path = intent.getStringExtra("EXTRA_VIDEO_PATH");
            maxDuration = intent.getIntExtra("param", 0);
            trimAllowed = intent.getBooleanExtra("param1", true);
            speedEnabled = intent.getBooleanExtra("param2", false);
            uploadMode = intent.getBooleanExtra("param3", false);
        }

        // With no video path the audio layout is used with a fixed maximum of 40, and the speed,
        // upload and trim flags are not applied.
        if (TextUtils.isEmpty(path)) {
            path = intent.getStringExtra("EXTRA_AUDIO_PATH");
            setContentView(R.layout.activity_trimmer_audio);
            timeLine = (TrimView) findViewById(R.id.timeLine);
            timeLine.setMaxDuration(40);
        } else {
            setContentView(R.layout. activity_trimmer_video);
            timeLine = (TrimView) findViewById(R.id.timeLine);
            // Premium users get Constants.defaultPageSize as the maximum, others
            // Constants.maxConcurrentUploads.
            if (maxDuration == 0) {
                if (LoginManager.getInstance().isPremium())
                    maxDuration = Constants.defaultPageSize;
                else
                    maxDuration = Constants.maxConcurrentUploads;
            }
            timeLine.setMaxDuration(maxDuration);
            timeLine.setPlaying(trimAllowed);
            timeLine.setSpeedEnabled(speedEnabled);
            timeLine.setIsUpload(uploadMode);
        }

        // The media URI is set last, after the listener and destination path are in place.
        timeLine.setListener(this);
        timeLine.setDestinationPath(MediaStorageManager.getInstance().getTmpPath());
        timeLine.setMediaUri(Uri.parse(path));
    }

    @Override
    public void onTrimStart() {
        showDefaultProgress(false);
    }

    @Override
    public void onComplete(Uri result) {
        hideProgress();
        // pending is cleared on success here and set on failure in onError.
        BaseApplication.getInstance().pending = false;
        Intent resultIntent = new Intent();
        resultIntent.setData(result);
        // The chosen speed travels back as a float under the "param" extra.
        resultIntent.putExtra("param", timeLine.getSpeed());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCancel() {
        hideProgress();
        finish();
    }

    @Override
    public void showErrorResource(int errorResId) {
        // -1 means no message; the dialog is also skipped when the activity is no longer active.
        if (errorResId != -1 && isActivityActive()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
            alertBuilder.setCancelable(false);
            alertBuilder.setMessage(getResources().getString(errorResId));
            alertBuilder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertBuilder.create().show();
        }
    }

    @Override
    public void onError(String cause) {
        hideProgress();
        BaseApplication.getInstance().pending = true;
        final int error;
        // The empty check guards equals against a null cause; only an exact "Error:SDCard" maps to
        // the storage message, and any other cause reports a corrupted file.
        if (!TextUtils.isEmpty(cause) && cause.equals("Error:SDCard"))
            error = R.string.error_sd_card;
        else
            error = R.string.image_corrupted;
        // The dialog is built on the UI thread whichever thread delivered onError.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorResource(error);
            }
        });
    }

    @Override
    public void attachFragment(BaseFragment fragment) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        timeLine.pause();
    }

    @Override
    protected void onDestroy() {
        // The trim view is released before the base class tears the activity down.
        timeLine.release();
        super.onDestroy();
    }

    /**
     * Opens the pro page with request code 1011, or shows a network error when offline.
     */
    public void openProPage() {
        if (AppUtils.isNetworkConnected()) {
            Intent intent = new Intent(this, LightxFragmentActivity.class);
            intent.putExtra("bundle_key_deeplink", R.id.ProPage);
            startActivityForResult(intent, 1011);
        } else {
            showNetworkError();
        }
    }

    /**
     * Contract for the trimming view held in timeLine; onCreate configures it through these
     * setters before setMediaUri.
     */
    public interface TrimView {

        void setPlaying(boolean trimAllowed);

        void pause();

        void release();

        void setListener(MediaTrimmer.TrimCallback callback);

        void setMediaUri(Uri uri);

        void setDestinationPath(String path);

        void setMaxDuration(int duration);

        float getSpeed();

        void setSpeedEnabled(boolean enabled);

        void setIsUpload(boolean isUpload);
    }
}
