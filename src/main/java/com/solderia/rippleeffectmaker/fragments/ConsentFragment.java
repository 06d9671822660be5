/*
 * Builds a privacy settings screen and carries out each action on it. onCreateView inflates the
 * layout once. populateOptions adds a third-party data view with delete and download buttons, and,
 * for a logged-in user, rows for personal data, activity data and account deletion. Every one of
 * these views carries a Type tag and routes to onClick, which stores the tag in pendingAction and
 * then shows a confirmation, sends a server request, or asks the host activity for storage
 * permission. The permission result arrives later as an EventBus event, which is received only
 * between onStart and onStop. storagePermissionChanged then builds and shares the CSV that
 * pendingAction names. Both deletion paths end in InstanceResetTask.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGeneric;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.CsvWriter;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.PersonalDataResponse;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConsentFragment extends ToolbarFragment implements View.OnClickListener {

    /**
     * The tag set on each clickable view. onClick switches on it to choose the action.
     */
    enum Type {
        THIRD_PARTY_DATA_DELETE,
        THIRD_PARTY_DATA_DOWNLOAD,
        PERSONAL_DATA_DOWNLOAD,
        PERSONAL_ACTIVITY_DOWNLOAD,
        DELETE_ACCOUNT
    }

    private LinearLayout consentList;
    /**
     * The last clicked action, kept because the permission event arrives later and must know which
     * file to build. It is null until the first click. Only the two download values lead to any
     * work in storagePermissionChanged.
     */
    private Type pendingAction = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView survives view re-creation. When it already exists, it is detached from its old
        // parent, because a View with a parent cannot be added to another one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_generic, container, false);
            consentList = (LinearLayout) rootView.findViewById(R.id.llParent);
            // Rows are added only when rootView is first built, so the login check in
            // populateOptions runs at that moment.
            populateOptions(container);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void loadData() {

    }

    private void populateOptions(ViewGroup container) {
        consentList.addView(createUserDataView(container));

        // The rows for personal data, activity and account deletion all depend on the logged-in
        // account, so they are added only for a logged-in user.
        if (LoginManager.getInstance().isLoggedIn()) {
            consentList.addView(createListItem(container, hostActivity.getString(R.string.personal_data_download), Type.PERSONAL_DATA_DOWNLOAD, true));
            consentList.addView(createListItem(container, hostActivity.getString(R.string.personal_activity_download), Type.PERSONAL_ACTIVITY_DOWNLOAD, true));
            View deleteLoginDataView = createListItem(container, hostActivity.getString(R.string.delete_account), Type.DELETE_ACCOUNT, true);
            consentList.addView(deleteLoginDataView);
        }
    }

    /**
     * The Type tag lets this fragment serve as the single click listener for every row.
     */
    private View createListItem(ViewGroup container, String displayString, Type tag, boolean clickable) {
        View view = inflater.inflate(R.layout.view_listitem, container, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(displayString);
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, text);
        view.setTag(tag);
        view.setOnClickListener(this);
        return view;
    }

    private View createUserDataView(ViewGroup container) {
        View view = inflater.inflate(R.layout.view_user_data, container, false);
        // Each button is wired only if the layout contains it, so a layout without one of them
        // still works.
        if (view.findViewById(R.id.btnDelete) != null) {
            view.findViewById(R.id.btnDelete).setTag(Type.THIRD_PARTY_DATA_DELETE);
            view.findViewById(R.id.btnDelete).setOnClickListener(this);
        }
        if (view.findViewById(R.id.btnDownload) != null) {
            view.findViewById(R.id.btnDownload).setTag(Type.THIRD_PARTY_DATA_DOWNLOAD);
            view.findViewById(R.id.btnDownload).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void refreshData() {
        // Sets the action bar title for this screen.
        attachActionBar(new ActionBarGeneric(hostActivity, hostActivity.getString(R.string.user_settings)));
    }

    /**
     * Asks for confirmation before the third-party data reset. "Yes" starts InstanceResetTask with
     * a progress indicator, and "No" only closes the dialog.
     */
    private void clearLoggedInViews() {
        AlertDialog dialog = new AlertDialog.Builder(hostActivity)
                .setCancelable(true)
                .setMessage(hostActivity.getString(R.string.privacy_policy_delete_msg))
                .setPositiveButton(hostActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The progress indicator is shown here because the user is still on this
                        // screen. After account deletion the reset runs without it.
                        startReset(true);
                    }
                })
                .setNegativeButton(hostActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Reached only after the network check in onClick. OK sends the deletion request, and Cancel
     * only closes the dialog.
     */
    private void showDeleteAccountDialog() {
        AlertDialog dialog = new AlertDialog.Builder(hostActivity)
                .setCancelable(true)
                .setMessage(hostActivity.getString(R.string.delete_account_message))
                .setPositiveButton(hostActivity.getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        requestAccountDeletion();
                    }
                })
                .setNegativeButton(hostActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * A new task is created on each call because an AsyncTask instance can be executed only once.
     */
    private void startReset(boolean showProgress) {
        new InstanceResetTask(showProgress).execute();
    }

    /**
     * Writes a one-row CSV to the app's cache folder and opens a share chooser with it
     * attached. This runs only after the storage-permission event. On IOException the error is
     * only logged and nothing is shared.
     */
    private void sendThirdPartyData() {
        try {
            // The file name is fixed, so each export overwrites the previous one in the cache
            // folder. The file provider authority must cover this folder for getUriForFile to
            // succeed.
            File dataFile = new File(hostActivity.getCacheDir(), "ExampleUserData.csv");
            FileWriter fileWriter = new FileWriter(dataFile);
            // Writes one label and value row, the value coming from
            // FirebaseInstanceId.getInstance().c().
            CsvWriter.writeCsvRow(fileWriter, Arrays.asList("FirebaseInstanceId", FirebaseInstanceId.getInstance().c()));
            // The file is flushed and closed before sharing, so the receiving app sees the
            // complete content.
            fileWriter.flush();
            fileWriter.close();

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, hostActivity.getString(R.string.user_data_subject));
            // A content URI is needed because other apps cannot read this app's private cache
            // folder through a plain file path.
            final Uri attachmentUri = FileProvider.getUriForFile(hostActivity,
                    BaseApplication.getInstance().getFileProviderAuthority(),
                    dataFile);
            if (attachmentUri != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, hostActivity.getString(R.string.personal_data_mail_body));
            // The chooser lets the user pick any app that handles ACTION_SEND with text/plain.
            hostActivity.startActivity(Intent.createChooser(emailIntent, "Sending email..."));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports seven label and value rows about the logged-in user as a CSV and shares it, in the
     * same way as sendThirdPartyData. It runs only after the storage-permission event for
     * PERSONAL_DATA_DOWNLOAD.
     */
    private void sendPersonalData() {
        try {
            UserInfo userInfo = LoginManager.getInstance().getUserInfo();
            // When getUserInfo returns null, no file is written and no chooser opens.
            if (userInfo != null) {
                File dataFile = new File(hostActivity.getCacheDir(), "PhotoMotionPersonalData.csv");
                FileWriter fileWriter = new FileWriter(dataFile);
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("Name", userInfo.getName()));
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("Username", userInfo.getUsername()));
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("Phone Number", userInfo.getMobileNumber()));
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("Email", userInfo.getEmail()));
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("Gender", userInfo.getGender()));
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("DOB", userInfo.getDob()));
                CsvWriter.writeCsvRow(fileWriter, Arrays.asList("Profile Picture", userInfo.getProfilePicUrl()));
                fileWriter.flush();
                fileWriter.close();

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, hostActivity.getString(R.string.personal_data_subject));
                final Uri attachmentUri = FileProvider.getUriForFile(hostActivity,
                        BaseApplication.getInstance().getFileProviderAuthority(),
                        dataFile);
                if (attachmentUri != null) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, hostActivity.getString(R.string.personal_data_mail_body));
                hostActivity.startActivity(Intent.createChooser(emailIntent, "Sending email..."));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows progress, then asks the server for the user's activity data. The reply is parsed into
     * PersonalDataResponse and shown in a dialog.
     */
    private void requestPersonalData() {
        hostActivity.showProgress(true, hostActivity.getString(R.string.string_processing));
        FeedParams feedParams = new FeedParams("https://backend.example/andor-login-1.0/gdpr/userInfo", PersonalDataResponse.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                hostActivity.hideProgress();
                // This cast relies on PersonalDataResponse.class having been passed to FeedParams
                // above.
                final PersonalDataResponse personalDataResponse = (PersonalDataResponse) response;
                if (personalDataResponse != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    // If a link is present, the dialog shows the server's description, or a
                    // two-line default message when that is empty, with a button that copies the
                    // link. If there is no link but there is a description, only the description
                    // is shown with an OK button.
                    if (!TextUtils.isEmpty(personalDataResponse.getLink())) {
                        String message;
                        if (!TextUtils.isEmpty(personalDataResponse.getDescription())) {
                            message = personalDataResponse.getDescription();
                        }
                        else {
                            message = hostActivity.getString(R.string.copy_link_to_clipboard_message_1) + "\n" + hostActivity.getString(R.string.copy_link_to_clipboard_message_2);
                        }
                        builder
                                .setCancelable(true)
                                .setMessage(message)
                                .setPositiveButton(hostActivity.getString(R.string.copy_link_to_clipboard), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Places the link on the system clipboard as plain text
                                        // and confirms with a toast.
                                        ClipData clip = ClipData.newPlainText("Copied Link", personalDataResponse.getLink());
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(hostActivity, hostActivity.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton(hostActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                    } else if (!TextUtils.isEmpty(personalDataResponse.getDescription())) {
                        builder
                                .setCancelable(true)
                                .setMessage(personalDataResponse.getDescription())
                                .setPositiveButton(hostActivity.getString(R.string.okay), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                    }
                    AlertDialog dialog = builder.create();
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides progress and shows a generic error, and does nothing if hostActivity is
                // null.
                if (hostActivity != null) {
                    hostActivity.hideProgress();
                    hostActivity.showErrorResource(R.string.something_went_wrong);
                }
            }
        });
        // With no retries and a forced refresh, each tap fetches a fresh answer instead of a
        // cached one.
        feedParams.setRetryCount(0);
        feedParams.setForceRefresh(true);
        FeedLoader.getInstance().load(feedParams);
    }

    private void requestAccountDeletion() {
        hostActivity.showProgress(true, hostActivity.getString(R.string.string_processing));
        // The reply is parsed into Base. A non-empty description counts as success.
        FeedParams feedParams = new FeedParams("https://backend.example/andor-login-1.0/gdpr/deleteAccount", Base.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                hostActivity.hideProgress();
                final Base baseResponse = (Base) response;
                // Without a description, progress is hidden and nothing else happens, so the user
                // stays logged in.
                if (baseResponse != null && !TextUtils.isEmpty(baseResponse.getDescription())) {
                    // The session ends as soon as success is known. The dialog cannot be
                    // cancelled, so its OK button is the only way forward, and it starts the reset
                    // without a progress indicator.
                    LoginManager.getInstance().logout();
                    AlertDialog dialog = new AlertDialog.Builder(hostActivity, R.style.CustomDialogTheme)
                            .setMessage(baseResponse.getDescription())
                            .setCancelable(false)
                            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startReset(false);
                                }
                            })
                            .create();
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (hostActivity != null) {
                    hostActivity.hideProgress();
                    hostActivity.showErrorResource(R.string.something_went_wrong);
                }
            }
        });
        feedParams.setForceRefresh(true);
        // Unlike the personal data request, deletion is retried up to two times.
        feedParams.setRetryCount(2);
        FeedLoader.getInstance().load(feedParams);
    }

    // Runs the pending download once storage permission has been granted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(Holders.ActiveHolder activeHolder) {
        // When getActive is false, nothing runs and pendingAction keeps its value.
        if (activeHolder.getActive()) {
            if (pendingAction == Type.THIRD_PARTY_DATA_DOWNLOAD) {
                sendThirdPartyData();
            }
            else if (pendingAction == Type.PERSONAL_DATA_DOWNLOAD) {
                sendPersonalData();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means permission events are received only
        // while the fragment is started.
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Every view that uses this listener was given a Type tag in createListItem or
        // createUserDataView.
        pendingAction = (Type) v.getTag();
        switch (pendingAction) {
            case THIRD_PARTY_DATA_DELETE: {
                clearLoggedInViews();
                break;
            }
            case THIRD_PARTY_DATA_DOWNLOAD: {
                // The download does not run here. It waits for storagePermissionChanged, which
                // reads pendingAction.
                hostActivity.requestStoragePermission();
                break;
            }
            case PERSONAL_DATA_DOWNLOAD: {
                hostActivity.requestStoragePermission();
                break;
            }
            case PERSONAL_ACTIVITY_DOWNLOAD: {
                // Both server actions check connectivity first and otherwise show the activity's
                // network error.
                if (AppUtils.isNetworkConnected()) {
                    requestPersonalData();
                } else {
                    hostActivity.showNetworkError();
                }
                break;
            }
            case DELETE_ACCOUNT: {
                if (AppUtils.isNetworkConnected()) {
                    showDeleteAccountDialog();
                } else {
                    hostActivity.showNetworkError();
                }
                break;
            }
        }
    }

    // Deletes the Firebase instance id, clears the local consent state and restarts the app
    private class InstanceResetTask extends AsyncTask<String, Void, Void> {

        /**
         * showProgress is set by the constructor. startReset passes true from the confirmation
         * dialog and false after account deletion.
         */
        boolean showProgress = false;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these two in order, the
         * second on the main thread.
         */
        boolean deleteFailed = false;

        public InstanceResetTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                hostActivity.showProgress(true, hostActivity.getString(R.string.string_processing));
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // deleteInstanceId blocks and may use the network, so it runs here off the main
                // thread.
                com.google.firebase.iid.FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                // A failed delete is logged and reported in onPostExecute, which then skips the
                // local reset and restart.
                e.printStackTrace();
                deleteFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is touched only if the activity is still alive. Logout, the
            // settings writes and the restart run only if the delete succeeded.
            if (AppUtils.isActivityAlive(hostActivity)) {
                hostActivity.hideProgress();
            }
            if (deleteFailed) {
                if (AppUtils.isActivityAlive(hostActivity)) {
                    hostActivity.showErrorResource(R.string.something_went_wrong);
                }
                return;
            }
            // The user is logged out here as well, which covers the third-party reset path, where
            // no logout has happened yet.
            LoginManager.getInstance().logout();
            // Stores -2 as the privacy policy timestamp and false for EU consent. Both go through
            // the application instance, so the writes do not depend on the fragment's activity.
            AppSettings.putLong(MainApplication.getInstance(), "privacy_policy_timestamp", -2L);
            AppSettings.putBoolean(MainApplication.getInstance(), "eu_consent_accepted", false);

            // Relaunches the app's launch activity. CLEAR_TOP removes activities above it if it is
            // already in the task. startActivity here goes through the application context, so the
            // fragment need not still be attached.
            Intent i = MainApplication.getInstance().getPackageManager()
                    .getLaunchIntentForPackage(MainApplication.getInstance().getPackageName());
            // NEW_TASK is needed because the start goes through the application context rather
            // than an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getInstance().startActivity(i);
        }
    }

}
