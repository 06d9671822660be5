/*
 * Runs a two-step signup flow hosted by LoginActivity. In the name step (view mode 0 with no name
 * argument), the user enters a full name, which is checked with UserProfileApi. On status 2000 a
 * new instance is attached in mode 1, carrying the name, the username suggestions and the
 * reference key as arguments. The username step collects a username, a password, acceptance of the
 * terms and an optional profile photo, then starts a SIGNUP login through LoginManager; the
 * listener callbacks upload any chosen photo and finish the activity. Between onStart and onStop
 * the fragment listens on the event bus for permission events that start image picking or capture.
 */
package com.solderia.rippleeffectmaker.login.passwordreset;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.resources.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.activities.WebViewActivity;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.filter.Callbacks.NameCallback;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.AvatarUploader;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.UserProfileApi;
import com.solderia.rippleeffectmaker.login.dialog.PhotoOptionsDialog;
import com.solderia.rippleeffectmaker.login.dialog.UsernameSuggestionsDialog;
import com.solderia.rippleeffectmaker.feed.adapter.ListTypeAdapterFactory;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.BlurUtils;
import com.solderia.rippleeffectmaker.models.UpdateProfilePic;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.models.UserNames;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.InputHelper;
import com.solderia.rippleeffectmaker.util.Holders.ActiveHolder;
import com.solderia.rippleeffectmaker.util.Holders.FlagHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import java.lang.reflect.Modifier;

public class SignupFragment extends BaseFragment implements View.OnClickListener, Response.ErrorListener, NameCallback, LoginManager.LoginListener {
    private View rootView;
    /**
     * systemRefKey passes unchanged from the arguments into both request bodies and the signed
     * token. fullName comes from the arguments or from the trimmed name field.
     */
    private String systemRefKey, fullName;
    /**
     * Holds the latest availability response; its suggestion list pre-fills the username field and
     * feeds the suggestions dialog.
     */
    private UserNames userNames;
    /**
     * 0 selects the name step unless a name argument is present; any other value selects the
     * username step.
     */
    private int viewMode = 0;
    /**
     * username is seeded from the first suggestion or set by the dialog, and is overwritten from
     * the input only once signup validation passes; password is set at that same point.
     */
    private String username, password;
    private ImageView userNameImage;
    private CheckBox termsCheckBox;
    private ImageView profileImage;
    /**
     * Stays null until an image is chosen; after a successful signup, a non-null value means an
     * upload runs before the activity finishes.
     */
    private Bitmap profileBitmap = null;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no arguments the defaults stay (mode 0, null name), so the name step is shown.
        Bundle bundle = getArguments();
        if (bundle != null) {
            viewMode = bundle.getInt("VIEW_MODE", 0);
            systemRefKey = bundle.getString("SIGNUP_SYSTEM_REF_KEY");

            fullName = bundle.getString("SIGNUP_NAME");
            userNames = (UserNames) bundle.getSerializable("SIGNUP_USERNAME");
            // Pre-fills the username from the first suggestion; for suggestions [a, b] the field
            // starts as a.
            if (userNames != null && userNames.getSuggestions() != null && userNames.getSuggestions().size() > 0) {
                username = userNames.getSuggestions().get(0);
            }
        }
        if (viewMode == 0 && TextUtils.isEmpty(fullName)) {
            rootView = inflater.inflate(R.layout.signup_screen_name, container, false);
            EditText name = rootView.findViewById(R.id.edtFullName);
            if (!TextUtils.isEmpty(fullName)) {
                name.setText(fullName);
                name.setVisibility(View.GONE);
            }
            // The keyboard Done action runs the same validation as the Next button. Returning
            // false leaves the default editor handling in place.
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(rootView.findViewById(R.id.btnEnterNameNext));
                    }
                    return false;
                }
            });

            rootView.findViewById(R.id.imgBack).setOnClickListener(this);
            TextView title = rootView.findViewById(R.id.actionBarTitle);
            // The title is the step string followed by " 1/2"; the username step uses " 2/2".
            title.setText(activity.getResources().getString(R.string.step) + " 1/2");

            TextView next = rootView.findViewById(R.id.btnEnterNameNext);
            next.setOnClickListener(this);

            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{next, title});
        } else {
            rootView = inflater.inflate(R.layout.signup_screen_username, container, false);
            rootView.findViewById(R.id.btnSignup).setOnClickListener(this);
            rootView.findViewById(R.id.imgBack).setOnClickListener(this);

            userNameImage = rootView.findViewById(R.id.imgEdtUserName);
            userNameImage.setOnClickListener(this);
            rootView.findViewById(R.id.imgShowPassword).setOnClickListener(this);
            profileImage = rootView.findViewById(R.id.profileImage);
            profileImage.setOnClickListener(this);

            TextView title = rootView.findViewById(R.id.actionBarTitle);
            title.setText(activity.getResources().getString(R.string.step) + " 2/2");
            // Starts the password masked and binds the eye icon used by the toggle in onClick.
            InputHelper.hidePassword(rootView.findViewById(R.id.edtPassword), rootView.findViewById(R.id.imgShowPassword));
            final EditText userNameInput = rootView.findViewById(R.id.edtUserName);
            InputHelper.allowAlphanumericOnly(userNameInput);
            // If no suggestion came with the arguments, suggestions are fetched now behind a
            // progress spinner. The request body carries the current fullName and a null username,
            // and errors go to this fragment's onErrorResponse.
            if (!TextUtils.isEmpty(username)) {
                userNameInput.setText(username);
            } else {
                activity.showDefaultProgress(true);
                UserProfileApi.checkUsernameAvailable(buildNameCheckJson(), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        activity.hideProgress();
                        userNames = (UserNames) response;
                        if (userNames.getSuggestions() != null && userNames.getSuggestions().size() > 0) {
                            username = userNames.getSuggestions().get(0);
                            userNameInput.setText(username);
                        }
                    }
                }, this);
            }


            // Signup is refused until this box is ticked.
            termsCheckBox = rootView.findViewById(R.id.chkAcceptTnc);

            TextView txtTnc = rootView.findViewById(R.id.txtTnC);
            final String tnc_accept = activity.getResources().getString(R.string.tnc_accept);
            final String tnc_link = activity.getResources().getString(R.string.tnc);
            txtTnc.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableString str = new SpannableString(tnc_accept + " " + tnc_link);
            // The underline starts after the accept text and its separating space, so only the
            // link text is underlined. For example, with accept text of 10 characters the span
            // runs from 11 to the end. Tapping anywhere on the TextView opens WebViewActivity with
            // the terms page and title as extras.
            str.setSpan(new UnderlineSpan(), tnc_accept.length() + 1, str.length(), 0);
            txtTnc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("param", "https://service.example/policies/terms_and_conditions.html");
                    intent.putExtra("param1", activity.getResources().getString(R.string.tnc));
                    activity.startActivity(intent);
                }
            });
            txtTnc.setText(str);
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, title);


        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so permission events posted while the fragment is stopped
        // are not delivered here.
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // One click handler serves both layouts; each branch matches a view that exists in only
        // one of them, except imgBack, which exists in both.
        int id = view.getId();
        if (id == R.id.imgShowPassword) {
            InputHelper.togglePasswordVisibility(rootView.findViewById(R.id.edtPassword), (ImageView) view);
        } else if (id == R.id.imgEdtUserName) {
            // The dialog opens only when suggestions exist; the chosen name comes back through
            // onName.
            if (userNames != null && userNames.getSuggestions() != null)
                new UsernameSuggestionsDialog(activity, userNames.getSuggestions(), this).show();
        } else if (id == R.id.profileImage) {
            new PhotoOptionsDialog(activity, imagePickCallback).show();
        } else if (id == R.id.btnEnterNameNext) {
            Editable editable = ((EditText) rootView.findViewById(R.id.edtFullName)).getText();
            // Rejects both empty and whitespace-only names.
            if (TextUtils.isEmpty(editable) || TextUtils.isEmpty(editable.toString().trim())) {
                activity.showErrorResource(R.string.NAME_NOT_BLANK);
                return;
            } else if (!ApiRequestUtils.isValidLength(editable.toString())) {
                activity.showErrorResource(R.string.FULLNAME_VALID);
                return;
            } else {
                // Stores the trimmed name before the request, because buildNameCheckJson reads the
                // field rather than the input.
                fullName = editable.toString().trim();
                activity.showDefaultProgress(true);
                //To check if this name provided is valid or not then we go to next
                UserProfileApi.checkUsernameAvailable(buildNameCheckJson(), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        activity.hideProgress();
                        UserNames usernameResponse = ((UserNames) response);
                        // Only status 2000 advances. The new instance gets VIEW_MODE 1 and the
                        // full response, so it inflates the username layout and pre-fills the
                        // first suggestion without a second request.
                        if (usernameResponse.getStatusCode() == 2000) {
                            SignupFragment fragment = new SignupFragment();
                            Bundle args = new Bundle();
                            args.putString("SIGNUP_NAME", fullName);
                            args.putSerializable("SIGNUP_USERNAME", usernameResponse);
                            args.putString("SIGNUP_SYSTEM_REF_KEY", systemRefKey);
                            args.putInt("VIEW_MODE", 1);
                            fragment.setArguments(args);
                            ((LoginActivity) getActivity()).attachFragment(fragment);
                        } else {
                            activity.showErrorMessage(usernameResponse.getDescription());
                        }
                    }
                }, this);
            }
        } else if (id == R.id.btnSignup) {
            EditText userNameInput = rootView.findViewById(R.id.edtUserName);
            EditText passwordInput = rootView.findViewById(R.id.edtPassword);
            Editable userNameEditable = userNameInput.getText();
            Editable passwordEditable = passwordInput.getText();
            // Checks run in order (username, password, terms); the first failure shows its message
            // and stops the signup.
            if (!ApiRequestUtils.isUsernameInput(userNameEditable)) {
                activity.showErrorResource(R.string.VALID_USERNAME);
                return;
            } else if (!ApiRequestUtils.isPasswordInput(passwordEditable)) {
                activity.showErrorResource(R.string.PASSWORD_ERROR_MESSAGE);
                return;
            } else if (!termsCheckBox.isChecked()) {
                activity.showErrorResource(R.string.REGISTER_USER_VIEW_CONTROLLER_AGREE_TERMS);
                return;
            } else {
                // The fields must be set before the JSON and the token are built, because both
                // read them rather than the inputs.
                username = userNameEditable.toString();
                password = passwordEditable.toString();
                activity.showDefaultProgress(true);
                LoginManager.LoginBuilder builder = LoginManager.LoginBuilder.create(LoginManager.LoginMode.SIGNUP).withActivity(getActivity()).withListener(this);
                // The token signs the reference key, the username and the hashed password, the
                // same hash that buildSignupJson sends.
                String loginToken = ApiRequestUtils.signTriple(systemRefKey, username, ApiRequestUtils.hashString(password));
                LoginManager.getInstance().loginWithPassword(builder, buildSignupJson(), loginToken);
            }
        } else if (id == R.id.imgBack) {
            hideKeyboardAndGoBack(rootView);
        }
    }

    /**
     * Builds the signup body from fields set in onClick. The password goes out only as its hash,
     * along with the device id and platform name.
     */
    String buildSignupJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", fullName);
        obj.addProperty("username", username);
        obj.addProperty("password", ApiRequestUtils.hashString(password));
        obj.addProperty("deviceId", AppUtils.getDeviceId());
        obj.addProperty("os", AppUtils.getPlatformName());
        obj.addProperty("systemRefKey", systemRefKey);
        return obj.toString();
    }

    /**
     * Builds the availability request body; username is null until a suggestion or an input has
     * set it.
     */
    String buildNameCheckJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", fullName);
        obj.addProperty("username", username);
        obj.addProperty("systemRefKey", systemRefKey);
        return obj.toString();
    }

    @Override
    public void onUserLoggedInWithMode(UserInfo userInfo, int mode) {

    }

    @Override
    public void onUserLoggedIn(UserInfo userInfo) {
        // Only status 2000 counts as success. The progress shown in onClick stays visible during
        // the photo upload and is hidden in whichever upload callback runs.
        if (userInfo.getStatusCode() == 2000) {
            if (profileBitmap != null) {
                AvatarUploader.uploadProfilePicture("https://service.example/andor-uploads-1.0/social/uploadProfilePicture", profileBitmap, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        activity.hideProgress();
                        try {
                            // Fields that are static or protected are ignored when parsing.
                            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED)
                                    .registerTypeAdapterFactory(new ListTypeAdapterFactory()).create();
                            UpdateProfilePic pic = gson.fromJson(response, UpdateProfilePic.class);
                            String profilePicUrl = pic.getProfilePicUrl();
                            // Needs both status 2000 and a non-empty URL; any other response
                            // toasts the server description.
                            if (pic.getStatusCode() == 2000 && !TextUtils.isEmpty(profilePicUrl)) {
                                LoginManager.getInstance().setLoginToken(profilePicUrl);
                            } else {
                                Toast.makeText(activity, pic.getDescription(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e1) {
                            // A parse failure is reported to the application and does not stop the
                            // finish below.
                            BaseApplication.getInstance().onError(e1);
                        }
                        // The activity finishes with RESULT_OK whether or not the photo update
                        // succeeded, because the account already exists at this point.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        activity.hideProgress();
                        // An upload network error shows the generic message, yet still finishes
                        // with RESULT_OK.
                        onLoginFailed(activity.getResources().getString(R.string.generic_error));
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                });

            } else {
                activity.hideProgress();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();

            }
        } else {
            // A rejected signup keeps the user on this screen with the server description, so the
            // inputs can be corrected.
            activity.hideProgress();
            activity.showErrorMessage(userInfo.getDescription());
        }
    }

    @Override
    public void onLoginFailed(String reason) {
        activity.hideProgress();
        Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadingChanged(boolean isLoading, String message) {
        // Lets LoginManager drive the spinner, with its own message while loading.
        if (isLoading) {
            activity.showProgress(true, message);
        } else {
            activity.hideProgress();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        activity.hideProgress();
        onLoginFailed(activity.getResources().getString(R.string.generic_error));
    }

    /**
     * ***************************************
     * Image Handling Code
     * ***************************************
     */
    private ImageLoadListener imagePickCallback = new ImageLoadListener() {
        @Override
        public void onUriName(Uri uri, String name) {
            if (uri != null) {
                try {
                    // Hides any progress left from the pick or capture flow before the URI is
                    // decoded.
                    activity.hideProgress();
                    // An unreadable URI throws FileNotFoundException, which is logged below and
                    // reported to the user as a corrupted image.
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        // The stream is closed in finally even if decoding throws; close failures
                        // are ignored because the bitmap is already decoded or the decode has
                        // failed.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    //Scale down to a fixed pixel budget
                    profileBitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
                    // A null scaled result, for example from data that did not decode, shows the
                    // corrupted-image message, and no preview or blur runs.
                    if (profileBitmap != null) {
                        activity.loadBitmap(profileImage, profileBitmap);
                        blurBackground(profileBitmap);
                    } else {
                        activity.showErrorResource(R.string.image_corrupted);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    activity.showErrorResource(R.string.image_corrupted);
                }
            }
        }

        @Override
        public void onBitmap(Bitmap bitmap) {
            activity.hideProgress();
            // A null bitmap from capture shows the same message and leaves profileBitmap
            // unchanged.
            if (bitmap != null) {
                profileBitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
                activity.loadBitmap(profileImage, profileBitmap);
                blurBackground(profileBitmap);
            } else {
                activity.showErrorResource(R.string.image_corrupted);
            }
        }
    };

    /**
     * An ActiveHolder event opens the image picker and a FlagHolder event opens the camera. Both
     * are delivered on the main thread and return through imagePickCallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(ActiveHolder holder) {
        activity.pickImage(imagePickCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cameraPermisisonChanged(FlagHolder holder) {
        activity.captureImage(imagePickCallback);
    }

    /**
     * The blur runs only above KitKat and for a non-null bitmap. It is computed on a new thread,
     * and the result is posted to the main looper, because views may only be touched there.
     */
    public void blurBackground(final Bitmap bitmapBlur) {
        if (bitmapBlur != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BlurUtils.stackBlur(bitmapBlur);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update when the blur returns null or the layout has no
                            // bgView.
                            if (bitmap != null && rootView.findViewById(R.id.bgView) != null) {
                                ((ImageView) rootView.findViewById(R.id.bgView)).setImageBitmap(bitmap);
                            }
                        }
                    });

                }
            }).start();
        }
    }

    @Override
    public void onName(String name) {
        // Called from the suggestions dialog; it updates both the field used by buildNameCheckJson
        // and the visible input, which signup later reads again.
        username = name;
        ((TextView) rootView.findViewById(R.id.edtUserName)).setText(username);
    }
}
