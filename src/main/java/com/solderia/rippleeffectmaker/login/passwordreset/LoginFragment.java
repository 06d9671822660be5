/*
 * Runs the login screen in one of two layouts, chosen by the VIEW_MODE argument: 0 shows a looping
 * video background with Facebook, Google, phone and login buttons, and any other value shows a
 * username/password form. Social and phone buttons hand a LoginBuilder to the LoginManager
 * singleton, while the login button opens a second instance of this fragment in form mode. The
 * form detects whether the input is a username, email or phone number and asks UserProfileApi
 * whether that user exists. It then logs in with credentials, opens password reset or offers email
 * signup. Login outcomes come back through the LoginManager.LoginListener callbacks, which finish
 * or advance the host activity.
 */
package com.solderia.rippleeffectmaker.login.passwordreset;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.LoginManager.LoginBuilder;
import com.solderia.rippleeffectmaker.login.LoginManager.LoginMode;
import com.solderia.rippleeffectmaker.login.UserProfileApi;
import com.solderia.rippleeffectmaker.models.UserExist;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableType;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.InputHelper;

import java.io.IOException;

public class LoginFragment extends BaseFragment implements View.OnClickListener, LoginManager.LoginListener {

    /**
     * The inflated layout. Click handlers look views up in it again, so they depend on
     * onCreateView having run.
     */
    private View rootView;
    /**
     * 0 selects the social-login layout and any other value selects the form. It is read from the
     * arguments on each onCreateView.
     */
    private int viewMode = 0;
    /**
     * Stays null in form mode, which is what lets onResume and onPause skip the video there.
     */
    private ScalableVideoView videoView = null;
    /**
     * Set only in form mode, from the param1 argument. It is forwarded as param1 when the login
     * button opens the form.
     */
    private UserExist userExist;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without arguments viewMode keeps its default of 0, so the social layout is shown.
        Bundle bundle = getArguments();
        if (bundle != null) {
            viewMode = bundle.getInt("VIEW_MODE", 0);
        }

        if (viewMode == 0) {
            rootView = inflater.inflate(R.layout.fragment_login, container, false);
            rootView.findViewById(R.id.rl_fb_btn).setOnClickListener(this);
            rootView.findViewById(R.id.rl_google_btn).setOnClickListener(this);
            rootView.findViewById(R.id.rl_login_btn).setOnClickListener(this);
            rootView.findViewById(R.id.rl_phone_btn).setOnClickListener(this);
            TextView tvSkip = (TextView) rootView.findViewById(R.id.tvSkip);
            TextView onboardBtnPhone = (TextView) rootView.findViewById(R.id.onboard_btn_phone);
            TextView onboardBtnGoogle = (TextView) rootView.findViewById(R.id.onboard_btn_google);
            TextView onboardBtnFacebook = (TextView) rootView.findViewById(R.id.onboard_btn_fb);

            tvSkip.setOnClickListener(this);

            // Puts the arrow drawable on the right of the skip label only.
            tvSkip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_24px, 0);
            // The recursive regular font goes on first so that the following calls can override
            // individual views. Reversing the order would leave the three buttons in the regular
            // font.
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR,rootView);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tvSkip});
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD,
                    new TextView[]{onboardBtnPhone, onboardBtnGoogle, onboardBtnFacebook});

            // The video background exists only in the social layout, so videoView is assigned only
            // on this path.
            initVideoBackground();
        } else {
            rootView = inflater.inflate(R.layout.fragment_login_username, container, false);

            TextView btnLogin = (TextView)rootView.findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(this);
            rootView.findViewById(R.id.forgotPassword).setOnClickListener(this);

            rootView.findViewById(R.id.imgShowPassword).setOnClickListener(this);

            // The password starts masked, paired with the eye icon that togglePasswordVisibility
            // later flips.
            InputHelper.hidePassword((EditText)rootView.findViewById(R.id.edtPassword),
                    (ImageView)rootView.findViewById(R.id.imgShowPassword));

            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR,rootView);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{btnLogin});

            ((EditText) rootView.findViewById(R.id.edtPassword)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Pressing the keyboard's Done key runs the same path as tapping the login button.
                // Returning false leaves the event unconsumed, so the platform's default handling
                // for the action still runs.
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(rootView.findViewById(R.id.btnLogin));
                    }
                    return false;
                }
            });

            // "param" pre-fills the username field, and "param1" restores the UserExist passed
            // from the social layout.
            if (bundle != null){
                String param = bundle.getString("param");
                userExist = (UserExist) bundle.getSerializable("param1");
                ((EditText) rootView.findViewById(R.id.edtUserName)).setText(param);
            }
        }

        // Checked for null so that a layout without the back arrow does not fail here.
        if(rootView.findViewById(R.id.imgBack)!=null){
            rootView.findViewById(R.id.imgBack).setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null in form mode, so only the social layout resumes video.
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Playback starts only once the player reports it is prepared, and then loops. An IOException
     * from loading or preparing the raw resource is logged, and the screen stays usable without
     * video.
     */
    private void initVideoBackground() {
        videoView = (ScalableVideoView) rootView.findViewById(R.id.bgVideoView);
        try {
            videoView.setRawData(R.raw.ripple_login_video);
            videoView.setScalableType(ScalableType.CENTER_CROP);
            videoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.setLooping(true);
                    videoView.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's id. Every action that needs the server first checks
     * connectivity and shows the network error instead of proceeding.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.rl_fb_btn) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                // Uses this fragment as the listener, so the outcome arrives in onUserLoggedIn,
                // onLoginFailed or onUserLoggedInWithMode.
                LoginManager.LoginBuilder builder = LoginManager.LoginBuilder.create(LoginMode.FACEBOOK)
                        .withActivity(getActivity()).withListener(this);
                LoginManager.getInstance().startLogin(builder);
            }
        } else if (viewId == R.id.rl_google_btn) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                LoginManager.LoginBuilder builder = LoginManager.LoginBuilder.create(LoginMode.GOOGLE)
                        .withActivity(getActivity()).withListener(this);
                LoginManager.getInstance().startLogin(builder);
            }
        } else if (viewId == R.id.rl_phone_btn) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                LoginManager.LoginBuilder builder = LoginManager.LoginBuilder.create(LoginMode.ACCOUNTKIT_MOBILE)
                        .withActivity(getActivity()).withListener(this);
                LoginManager.getInstance().startLogin(builder);
            }
        } else if (viewId == R.id.rl_login_btn) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                // Opens a new instance of this fragment with VIEW_MODE 1, which selects the
                // username/password form in onCreateView.
                LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("VIEW_MODE", 1);
                bundle.putSerializable("param1", userExist);
                loginFragment.setArguments(bundle);
                activity.attachFragment(loginFragment);
            }

        } else if (viewId == R.id.rl_login_btn) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("VIEW_MODE", 1);
                loginFragment.setArguments(bundle);
                activity.attachFragment(loginFragment);
            }

        } else if (viewId == R.id.tvSkip) {
            // Finishes without setting a result.
            activity.finish();
        } else if ( viewId == R.id.btnLogin) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                //checking valid username first
                EditText username = (EditText) rootView.findViewById(R.id.edtUserName);
                // The password is later sent untrimmed, while the username is trimmed before
                // detection and lookup.
                EditText password = (EditText) rootView.findViewById(R.id.edtPassword);
                Editable usernameEditable = username.getText();
                final Editable passwordEditable = password.getText();

                // An empty username goes to the invalid-input message at the outer else, and an
                // empty password gets its own message before any request is made.
                if (!TextUtils.isEmpty(usernameEditable)) {
                    if (TextUtils.isEmpty(passwordEditable)) {
                        activity.showErrorMessage(activity.getResources()
                                .getString(R.string.PASSWORD_ERROR_MESSAGE));
                    } else {
                        final String value = usernameEditable.toString().trim();
                        // Null means the text matched none of the username, email or phone checks,
                        // which leads to the invalid-input message below.
                        final LoginMode mode = detectLoginMode(value);

                        if (mode != null) {
                            AnalyticsManager.getInstance().trackEvent("Login", "Click Action",
                                    mode.name());
                            // The progress shown here is hidden in both the success and the error
                            // listener.
                            activity.showProgress(true, activity.getResources()
                                    .getString(R.string.string_processing));
                            // The mode's string form is sent as the lookup type alongside the
                            // trimmed value.
                            UserProfileApi.checkUserExists(mode.toString(),
                                    value, new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            activity.hideProgress();
                                            final UserExist userExistResp = (UserExist) response;
                                            // The response is annotated with the mode and the
                                            // typed value so that it carries the identifier that
                                            // was checked.
                                            userExistResp.setName(mode.toString());
                                            userExistResp.setUsername(value);
                                            // Only status 2000 continues. Any other code shows the
                                            // server's own description as the error.
                                            if (userExistResp.getStatusCode() == 2000) {
                                                if (userExistResp.isUserExist()) {
                                                    final LoginManager.LoginBuilder builder =
                                                            LoginManager.LoginBuilder.create(mode)
                                                                    .withListener(LoginFragment.this).withActivity(activity);
                                                    // The result of the credential login arrives through
                                                    // this fragment's LoginListener callbacks, not
                                                    // through this response.
                                                    LoginManager.getInstance().loginWithCredentials
                                                            (builder, value, passwordEditable.toString());
                                                } else {
                                                    // An unknown email can be offered signup, while an
                                                    // unknown username or phone number only gets an
                                                    // error.
                                                    if (mode == LoginMode.EMAIL) {
                                                        showEmailSignupDialog(value);
                                                    } else {
                                                        activity.showErrorMessage(activity.getResources().getString(R.string.USER_DOES_NOT_EXIT));
                                                    }
                                                }

                                            } else {
                                                activity.showErrorMessage(userExistResp.getDescription());
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            // A network or server failure hides the progress and
                                            // shows a generic error, whatever the cause.
                                            activity.hideProgress();
                                            activity.showErrorMessage(activity.getResources()
                                                    .getString(R.string.generic_error));
                                        }
                                    });
                        } else {
                            activity.showErrorMessage(activity.getResources()
                                    .getString(R.string.error_login_invalid_input));
                        }
                    }
                } else {
                    activity.showErrorMessage(activity.getResources()
                            .getString(R.string.error_login_invalid_input));
                }
            }

        } else if (viewId == R.id.forgotPassword) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
            } else {
                EditText username = (EditText) rootView.findViewById(R.id.edtUserName);
                final Editable usernameEditable = username.getText();

                if (TextUtils.isEmpty(usernameEditable)) {
                    activity.showErrorMessage(activity.getResources()
                            .getString(R.string.error_login_invalid_input));
                } else {
                    // As in the login path, the text is trimmed. The trimmed value is used
                    // for both mode detection and the lookup.
                    final String value = usernameEditable.toString().trim();
                    final LoginMode mode = detectLoginMode(value);
                    // Follows the same detect-then-lookup steps as login. The difference is that
                    // an existing user is sent to password reset instead of being logged in.
                    if (mode != null) {
                        activity.showProgress(true, activity.getResources()
                                .getString(R.string.string_processing));
                        UserProfileApi.checkUserExists(mode.toString(),
                                value, new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        activity.hideProgress();
                                        final UserExist userExistResp = (UserExist) response;
                                        userExistResp.setName(mode.toString());
                                        userExistResp.setUsername(value);
                                        if (userExistResp.getStatusCode() == 2000) {
                                            if (userExistResp.isUserExist()) {
                                                //go to reset password
                                                PasswordResetFragment resetFragment = new PasswordResetFragment();
                                                // Passes the annotated UserExist, carrying the mode
                                                // and value, so the reset screen knows which account
                                                // and identifier type to use.
                                                Bundle  bundle = new Bundle();
                                                bundle.putSerializable("param1",userExistResp);
                                                resetFragment.setArguments(bundle);
                                                activity.attachFragment(resetFragment);
                                            } else {
                                                if (mode == LoginMode.EMAIL) {
                                                    showEmailSignupDialog(value);
                                                } else {
                                                    activity.showErrorMessage(activity.getResources().getString(R.string.USER_DOES_NOT_EXIT));
                                                }
                                            }

                                        } else {
                                            activity.showErrorMessage(userExistResp.getDescription());
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        activity.hideProgress();
                                        activity.showErrorMessage(activity.getResources()
                                                .getString(R.string.generic_error));
                                    }
                                });
                    } else {
                        activity.showErrorMessage(activity.getResources()
                                .getString(R.string.error_login_invalid_input));
                    }
                }
            }


        } else if ( viewId == R.id.imgShowPassword) {

            // The clicked view is the eye icon itself, so its image is switched along with the
            // field's masking.
            InputHelper.togglePasswordVisibility((EditText)rootView.findViewById(R.id.edtPassword),
                    (ImageView)view);

        } else if (viewId == R.id.imgBack) {
            // Hides the keyboard before navigating back.
            hideKeyboardAndGoBack(rootView);
        }
    }

    /**
     * The cast assumes the host is a LoginActivity. RESULT_OK is set only when that activity asked
     * for a result, and the activity finishes either way.
     */
    @Override
    public void onUserLoggedIn(UserInfo userInfo) {
        activity.hideProgress();
        if (((LoginActivity) activity).isLoginWithResult()) {
            activity.setResult(Activity.RESULT_OK);
        }
        activity.finish();
    }

    @Override
    public void onLoginFailed(String errorMessage) {
        // Shows the message exactly as LoginManager supplied it.
        activity.hideProgress();
        activity.showErrorMessage(errorMessage);
    }

    /**
     * Only mode 1 moves on, to SignupFragment, pre-filled with the returned name, email and system
     * ref key. Any other mode just dismisses the progress.
     */
    @Override
    public void onUserLoggedInWithMode(UserInfo userInfo, int mode) {
        activity.dismissProgress();
        if (mode == 1) {
            //open user signup fragment
            SignupFragment fragment = new SignupFragment();
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString("SIGNUP_NAME", userInfo.getName());
            fragmentBundle.putString("SIGNUP_EMAIL", userInfo.getEmail());
            fragmentBundle.putString("SIGNUP_SYSTEM_REF_KEY", userInfo.getSystemRefKey());
            fragment.setArguments(fragmentBundle);
            activity.attachFragment(fragment);

        }
    }

    /**
     * Mirrors LoginManager's loading state on the activity's progress UI, showing the given
     * message while loading.
     */
    @Override
    public void onLoadingChanged(boolean value, String loadingMessage) {
        if (value) {
            activity.showProgress(true,loadingMessage);
        } else {
            activity.hideProgress();
        }
    }

    /**
     * The checks run in order: alphanumeric, then email, then phone. Any input the alphanumeric
     * test accepts is therefore treated as USERNAME, even if a later check would also accept it.
     */
    private LoginMode detectLoginMode(String value) {
        if (ApiRequestUtils.isAlphanumeric(value)) {
            return LoginMode.USERNAME;
        } else if (ApiRequestUtils.isValidEmail(value)) {
            return LoginMode.EMAIL;
        } else if (ApiRequestUtils.isValidPhone(value)) {
            return LoginMode.MOBILE;
        }
        return null;
    }



    /**
     * if user email is not registered show this dialog to create new account
     */
    public void showEmailSignupDialog(final String email) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity, R.style.
                CustomDialogTheme);
        mBuilder.setMessage(getResources().getString(R.string.USER_WITH_EMAIL_DOES_NOT_EXIT));
        mBuilder.setPositiveButton(getResources().getString(R.string.signup),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Signup starts an ACCOUNTKIT_EMAIL login with the unknown email passed as
                        // the "email" parameter, reporting back to this fragment.
                        LoginBuilder builder = LoginBuilder.create(LoginMode.ACCOUNTKIT_EMAIL)
                                .withActivity(getActivity()).withParam("email", email)
                                .withListener(LoginFragment.this);
                        LoginManager.getInstance().startLogin(builder);
                    }
                });

        // Cancel does nothing beyond the dialog's default dismissal.
        mBuilder.setNegativeButton(activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }
}
