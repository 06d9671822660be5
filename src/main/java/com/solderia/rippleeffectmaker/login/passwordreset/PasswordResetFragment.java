/*
 * Runs a multi-screen password reset and password change flow, choosing the screen from the
 * "VIEW_MODE" argument. On the provider screen (mode 0), the user picks a linked phone, email,
 * Facebook or Google login. The matching LoginHandler is attached to the LoginManager singleton,
 * and the provider's answer returns through onAuthCodeReceived. That callback opens a new instance
 * of this fragment in mode 2, carrying the provider JSON, where the user types a new password that
 * is hashed, merged into that JSON and sent through FeedLoader. Mode 3 instead changes the
 * password of a logged-in user through UserProfileApi, sending hashed old and new passwords.
 */
package com.solderia.rippleeffectmaker.login.passwordreset;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.LoginCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.UserProfileApi;
import com.solderia.rippleeffectmaker.login.credential.AccountKitLoginHandler;
import com.solderia.rippleeffectmaker.login.credential.EmailLoginHandler;
import com.solderia.rippleeffectmaker.login.credential.FacebookLogin;
import com.solderia.rippleeffectmaker.login.credential.GoogleLoginHandler;
import com.solderia.rippleeffectmaker.login.credential.LoginHandler;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserExist;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableType;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.InputHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every screen, the default Volley listener pair, and the
 * login callback for whichever provider handler was attached last, so all of these paths meet in
 * this one object and share its fields.
 */
public class PasswordResetFragment extends BaseFragment implements View.OnClickListener,
        Response.ErrorListener, Response.Listener, LoginManager.LoginListener, LoginCallback {

    // 0: choose reset method, 1: name screen, 2: enter new password, 3: change password
    private int viewMode = 0;
    private View rootView;

    /**
     * Provider JSON, with loginType and loginValue added, received only through the arguments of a
     * mode 2 instance. Both buildSocialJson and buildPasswordJson parse it again on every call.
     */
    private String passwordJson;

    /**
     * Assigned only by setupBackgroundVideo in mode 0; on other screens it stays null, which is
     * why onResume and onPause check it before use.
     */
    private ScalableVideoView videoView = null;
    /**
     * Read from the "param1" argument. When nobody is logged in, it decides which providers are
     * offered and what getLoginType and getLoginValue return.
     */
    private UserExist userExist;
    /**
     * Replaced on every provider click, so only the most recently attached handler calls back into
     * this fragment.
     */
    private LoginHandler loginHandler;

    @Override
    public void onResponse(Object o) {
        // Expects the Volley payload to be a String; showToast also dismisses any progress dialog
        // still on screen.
        showToast((String) o);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without arguments the fragment keeps mode 0 and leaves passwordJson and userExist null,
        // which is how the "forgot password" link opens the provider screen.
        Bundle b = getArguments();
        if (b != null) {
            viewMode = b.getInt("VIEW_MODE", 0);
            passwordJson = b.getString("PASSWORD_JSON");

            userExist = (UserExist) b.getSerializable("param1");

        }

        // Provider selection screen: buttons, skip link, background video and email entry.
        if (viewMode == 0) {
            rootView = inflater.inflate(R.layout.password_reset_screen, container, false);

            // Each provider button is wired and shown only when isLoginModeAvailable allows its
            // mode. The email case wires loginbtn but shows the rl_login_btn container.
            if (isLoginModeAvailable(LoginManager.LoginMode.ACCOUNTKIT_MOBILE)) {
                rootView.findViewById(R.id.rl_phone_btn).setOnClickListener(this);
                rootView.findViewById(R.id.rl_phone_btn).setVisibility(View.VISIBLE);
            }

            if (isLoginModeAvailable(LoginManager.LoginMode.ACCOUNTKIT_EMAIL)) {
                rootView.findViewById(R.id.loginbtn).setOnClickListener(this);
                rootView.findViewById(R.id.rl_login_btn).setVisibility(View.VISIBLE);
            }

            if (isLoginModeAvailable(LoginManager.LoginMode.FACEBOOK)) {
                rootView.findViewById(R.id.rl_fb_btn).setOnClickListener(this);
                rootView.findViewById(R.id.rl_fb_btn).setVisibility(View.VISIBLE);
            }

            if (isLoginModeAvailable(LoginManager.LoginMode.GOOGLE)) {
                rootView.findViewById(R.id.rl_google_btn).setOnClickListener(this);
                rootView.findViewById(R.id.rl_google_btn).setVisibility(View.VISIBLE);
            }

            TextView tvSkip = (TextView) rootView.findViewById(R.id.tvSkip);
            tvSkip.setOnClickListener(this);

            tvSkip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_24px, 0);

            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tvSkip});

            TextView tvLoginWithPhone = (TextView) rootView.findViewById(R.id.onboard_btn_phone);
            TextView tvLoginWithGoogle = (TextView) rootView.findViewById(R.id.onboard_btn_google);
            TextView tvLoginWithFb = (TextView) rootView.findViewById(R.id.onboard_btn_fb);

            // The semibold call comes after the recursive regular pass, so the three provider
            // labels are the last ones styled.
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{tvLoginWithPhone,
                    tvLoginWithGoogle, tvLoginWithFb});

            setupBackgroundVideo();

            EditText etUserName = (EditText) rootView.findViewById(R.id.edtUserName);
            // Pressing Done on the keyboard behaves like tapping loginbtn, so the email check in
            // onClick runs. Returning false lets the editor's default handling continue as well.
            etUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(rootView.findViewById(R.id.loginbtn));
                    }
                    return false;
                }
            });

        } else if (viewMode == 1) {
            // Reuses the signup name layout with a reset title and the full-name field removed.
            rootView = inflater.inflate(R.layout.signup_screen_name, container, false);
            TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
            tvTitle.setText(activity.getResources().getString(R.string.reset_password_title));
            rootView.findViewById(R.id.btnEnterNameNext).setOnClickListener(this);
            rootView.findViewById(R.id.edtFullName).setVisibility(View.GONE);
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);
        } else if (viewMode == 2) {
            // New password screen, reached only through onAuthCodeReceived, so passwordJson is
            // expected to be present here.
            rootView = inflater.inflate(R.layout.password_screen_enter_new, container, false);
            rootView.findViewById(R.id.btnDone).setOnClickListener(this);
            rootView.findViewById(R.id.imgShowPassword).setOnClickListener(this);
            EditText etPassword = (EditText) rootView.findViewById(R.id.edtPassword);
            // Starts the field masked; the matching eye icon is toggled in onClick through
            // imgShowPassword.
            InputHelper.hidePassword(etPassword, (ImageView) rootView.findViewById(R.id.imgShowPassword));
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);

            etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(rootView.findViewById(R.id.btnDone));
                    }
                    return false;
                }
            });

        } else if (viewMode == 3) {
            // Change-password screen for a logged-in user, with old and new fields and a "forgot
            // password" link.
            rootView = inflater.inflate(R.layout.password_change_screen, container, false);
            rootView.findViewById(R.id.btnChangePassword).setOnClickListener(this);
            rootView.findViewById(R.id.imgShowPasswordOld).setOnClickListener(this);
            rootView.findViewById(R.id.imgShowPasswordNew).setOnClickListener(this);
            rootView.findViewById(R.id.tvForgotPassword).setOnClickListener(this);
            TextView tvForgotPassword = (TextView) rootView.findViewById(R.id.tvForgotPassword);
            // Underlines the whole label text, from index 0 to its length.
            SpannableString content = new SpannableString(tvForgotPassword.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tvForgotPassword.setText(content);

            EditText etNewPassword = (EditText) rootView.findViewById(R.id.edtPasswordNew);
            InputHelper.hidePassword(etNewPassword, (ImageView)
                    rootView.findViewById(R.id.imgShowPasswordNew));

            etNewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(rootView.findViewById(R.id.btnChangePassword));
                    }
                    return false;
                }
            });

            EditText etOldPassword = (EditText) rootView.findViewById(R.id.edtOldPassword);
            InputHelper.hidePassword(etOldPassword, (ImageView)
                    rootView.findViewById(R.id.imgShowPasswordOld));

            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);

            // Keep focus on the old password field while it is not valid
            etOldPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        Editable etPassword = ((EditText) rootView
                                .findViewById(R.id.edtOldPassword)).getText();
                        // Returning true consumes the Next action, so the cursor does not move on;
                        // the same isPasswordInput rule is used by the change button.
                        if (!ApiRequestUtils.isPasswordInput(etPassword)) {
                            activity.showErrorMessage(activity.getResources().getString(R.string.PASSWORD_ERROR_MESSAGE));
                            return true;
                        }
                    }
                    return false;
                }
            });

        }
        // Only layouts that contain a back arrow get the listener; the null check keeps the other
        // layouts from failing.
        if (rootView.findViewById(R.id.imgBack) != null)
            rootView.findViewById(R.id.imgBack).setOnClickListener(this);
        return rootView;
    }

    /**
     * Linked-account flags of the logged-in user take precedence; otherwise the flags from
     * userExist are used. For example, a logged-in user with only Google linked gets false for
     * FACEBOOK, and the Facebook button stays hidden. With no login and no userExist, and for any
     * mode outside these four, the result is true.
     */
    private boolean isLoginModeAvailable(LoginManager.LoginMode mode) {
        if (LoginManager.getInstance().isLoggedIn()) {
            User user = LoginManager.getInstance().getUserInfo().getUser();
            if (mode == LoginManager.LoginMode.ACCOUNTKIT_EMAIL)
                return user.isAccountKitEmailLinked();
            else if (mode == LoginManager.LoginMode.ACCOUNTKIT_MOBILE)
                return user.isAccountKitMobileLinked();
            else if (mode == LoginManager.LoginMode.FACEBOOK)
                return user.isFacebookLinked();
            else if (mode == LoginManager.LoginMode.GOOGLE)
                return user.isGoogleLinked();
        } else if (userExist != null) {
            if (mode == LoginManager.LoginMode.ACCOUNTKIT_EMAIL)
                return userExist.isAccountKitEmailType();
            else if (mode == LoginManager.LoginMode.ACCOUNTKIT_MOBILE)
                return userExist.isAccountKitMobileType();
            else if (mode == LoginManager.LoginMode.FACEBOOK)
                return userExist.isFacebookType();
            else if (mode == LoginManager.LoginMode.GOOGLE)
                return userExist.isGoogleType();
        }
        return true;
    }

    /**
     * Supplies the "loginType" value added in onAuthCodeReceived: the USERNAME mode when logged
     * in, otherwise the userExist name, otherwise an empty string.
     */
    public String getLoginType() {
        if (LoginManager.getInstance().isLoggedIn()) {
            return LoginManager.LoginMode.USERNAME.toString();
        } else if (userExist != null) {
            return userExist.getName();
        } else {
            return "";
        }
    }

    /**
     * Supplies "loginValue" in the same order of precedence as getLoginType: logged-in username,
     * then userExist username, then an empty string.
     */
    public Object getLoginValue() {
        if (LoginManager.getInstance().isLoggedIn()) {
            return LoginManager.getInstance().getUserInfo().getUsername();
        } else if (userExist != null) {
            return userExist.getUsername();
        } else {
            return "";
        }
    }

    /**
     * Set by the Done handler before requestPasswordReset runs. buildSocialJson and
     * buildPasswordJson both hash it, so it must be assigned first.
     */
    private String password;

    @Override
    public void onLoadingChanged(boolean loading, String message) {

    }

    /**
     * Dispatches by view id for every screen; ids that are not present in the current layout
     * simply never arrive here.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rl_phone_btn) {
            // The availability check repeats here because the keyboard Done action calls onClick
            // directly, even for a button that was never made visible.
            if (isLoginModeAvailable(LoginManager.LoginMode.ACCOUNTKIT_MOBILE)) {
                loginHandler = new AccountKitLoginHandler();
                loginHandler.setCallback(this);
                LoginManager.getInstance().attachProvider(loginHandler, activity);
            } else {
                activity.showErrorResource(R.string.VALID_RESET_PASSWORD);
            }
        } else if (id == R.id.rl_google_btn) {
            if (isLoginModeAvailable(LoginManager.LoginMode.GOOGLE)) {
                loginHandler = new GoogleLoginHandler();
                loginHandler.setCallback(this);
                LoginManager.getInstance().attachProvider(loginHandler, activity);
            } else {
                activity.showErrorResource(R.string.VALID_RESET_PASSWORD);
            }
        } else if (id == R.id.loginbtn) {
            if (isLoginModeAvailable(LoginManager.LoginMode.ACCOUNTKIT_EMAIL)) {
                Editable etEmail = ((EditText) rootView.findViewById(R.id.edtUserName)).getText();
                if (!ApiRequestUtils.isEmailInput(etEmail)) {
                    activity.showErrorResource(R.string.REGISTER_USER_VIEW_CONTROLLER_VALID_EMAIL);
                    return;
                }
                loginHandler = new EmailLoginHandler();
                loginHandler.setCallback(this);
                // The validated email reaches EmailLoginHandler only through this extras map, set
                // before the handler is attached.
                Map<String, String> params = new HashMap<>();
                params.put("email", etEmail.toString());
                loginHandler.setExtras(params);
                LoginManager.getInstance().attachProvider(loginHandler, activity);
            } else {
                activity.showErrorResource(R.string.VALID_RESET_PASSWORD);
            }
        } else if (id == R.id.rl_fb_btn) {
            if (isLoginModeAvailable(LoginManager.LoginMode.FACEBOOK)) {
                loginHandler = new FacebookLogin();
                loginHandler.setCallback(this);
                LoginManager.getInstance().attachProvider(loginHandler, activity);
            } else {
                activity.showErrorResource(R.string.VALID_RESET_PASSWORD);
            }
        } else if (id == R.id.imgShowPassword) {
            InputHelper.togglePasswordVisibility((EditText) rootView.findViewById
                    (R.id.edtPassword), (ImageView) view);
        } else if (id == R.id.imgShowPasswordNew) {
            InputHelper.togglePasswordVisibility((EditText) rootView.findViewById
                    (R.id.edtPasswordNew), (ImageView) view);
        } else if (id == R.id.imgShowPasswordOld) {
            InputHelper.togglePasswordVisibility((EditText) rootView.findViewById
                    (R.id.edtOldPassword), (ImageView) view);
        } else if (id == R.id.btnDone) {
            // Validates the new password, keeps it in the password field, then starts the reset
            // request.
            Editable etPassword = ((EditText)
                    rootView.findViewById(R.id.edtPassword)).getText();
            if (!ApiRequestUtils.isPasswordInput(etPassword)) {
                activity.showErrorMessage(activity.getResources().getString(R.string.PASSWORD_ERROR_MESSAGE));
                return;
            }
            password = etPassword.toString();
            requestPasswordReset("https://backend.example/andor-login-1.0/user/forgotPassword");
        } else if (id == R.id.btnChangePassword) {
            // The new password is checked before the old one; both failures show the same message
            // and stop before any network call.
            EditText editText = (EditText) rootView.findViewById(R.id.edtOldPassword);
            EditText newPassEditText = (EditText) rootView.findViewById(R.id.edtPasswordNew);
            Editable etOldPassword = editText.getText();
            Editable etNewPassword = newPassEditText.getText();
            if (!ApiRequestUtils.isPasswordInput(etNewPassword)) {
                activity.showErrorMessage(activity.getResources().getString(R.string.PASSWORD_ERROR_MESSAGE));
                return;
            }
            if (!ApiRequestUtils.isPasswordInput(etOldPassword)) {
                activity.showErrorMessage(activity.getResources().getString(R.string.PASSWORD_ERROR_MESSAGE));
                return;
            }
            activity.showDefaultProgress(true);
            // Only hashed values are sent: old password first, then new.
            UserProfileApi.updateBasicInfo(ApiRequestUtils.hashString(etOldPassword.toString()),
                    ApiRequestUtils.hashString(etNewPassword.toString()), new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object o) {
                            activity.dismissProgress();
                            Base base = (Base) o;
                            activity.showErrorMessage(base.getDescription());
                            // The server description is shown in every case, but only status 2000
                            // closes the screen.
                            if (base.getStatusCode() == 2000) {
                                hideKeyboardAndGoBack(rootView);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            activity.dismissProgress();
                            onLoginFailed(activity.getResources().getString(R.string.generic_error));
                        }
                    });
        } else if (id == R.id.imgBack) {
            hideKeyboardAndGoBack(rootView);
        } else if (id == R.id.tvSkip) {
            // Skip finishes the whole host activity rather than only popping this fragment.
            activity.finish();
        } else if (id == R.id.tvForgotPassword) {
            // A fresh instance with no arguments opens in mode 0, where availability follows the
            // logged-in user's linked accounts.
            BaseFragment fragment = new PasswordResetFragment();
            activity.attachFragment(fragment);
        }
    }

    /**
     * Shows progress, then sends the hashed-password JSON as the body and the signed value as the
     * page token, with up to two retries. On status 2000 it toasts, hides the keyboard and either
     * resets LoginActivity to its login fragment or finishes another host; any other status shows
     * the server description.
     */
    private void requestPasswordReset(String url) {
        activity.showDefaultProgress(true);
        FeedParams params = new FeedParams(url, Base.class,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object o) {
                        activity.dismissProgress();
                        Base base = (Base) o;
                        if (base.getStatusCode() == 2000) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.PASSWORD_RESET_SUCCESSFULLY),
                                    Toast.LENGTH_SHORT).show();
                            AppUtils.hideKeyboard(activity, rootView);
                            if (activity instanceof LoginActivity) {
                                ((LoginActivity) activity).resetToLoginFragment();
                            } else {
                                activity.finish();
                            }
                        } else {
                            activity.showErrorMessage(base.getDescription());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                activity.dismissProgress();
                onLoginFailed(activity.getResources().getString(R.string.generic_error));
            }
        });
        params.setRetryCount(2);
        params.setPageToken(buildSocialJson());
        FeedLoader.getInstance().load(params, buildPasswordJson());
    }

    /**
     * Signs socialType, socialId, the hashed password and token from passwordJson. If passwordJson
     * cannot be parsed or any of those keys is missing, the JSONException is logged and an empty
     * string is returned.
     */
    private String buildSocialJson() {
        try {
            JSONObject jsonObject = new JSONObject(passwordJson);
            return ApiRequestUtils.signQuad(
                    jsonObject.getString("socialType"),
                    jsonObject.getString("socialId"),
                    ApiRequestUtils.hashString(password),
                    jsonObject.getString("token"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only mode 2 cancels the login, because that screen exists in the middle of a provider
        // login started by an earlier instance.
        if (viewMode == 2) {
            LoginManager.getInstance().cancelLogin();
        }
    }

    /**
     * Returns passwordJson with a "password" entry holding the hashed password. For example,
     * {"token":"t"} becomes {"token":"t","password":"<hash>"}. A parse failure returns null.
     */
    String buildPasswordJson() {
        try {
            JSONObject jsonObject = new JSONObject(passwordJson);
            jsonObject.accumulate("password", ApiRequestUtils.hashString(password));
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onUserLoggedInWithMode(UserInfo userInfo, int loginMode) {

    }

    /**
     * A completed login finishes the host activity; no password screen is shown on this path.
     */
    @Override
    public void onUserLoggedIn(UserInfo userInfo) {
        activity.dismissProgress();
        activity.finish();

    }

    @Override
    public void onAuthCodeReceived(String authPrebuiltJson) {
        // Adds loginType and loginValue to the provider JSON and opens a mode 2 instance carrying
        // it. If the JSON does not parse, nothing is attached and the user stays on the current
        // screen.
        BaseFragment fragment = new PasswordResetFragment();
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(authPrebuiltJson);
            jsonObject.accumulate("loginType", getLoginType());
            jsonObject.accumulate("loginValue", getLoginValue());
            bundle.putString("PASSWORD_JSON", jsonObject.toString());
            bundle.putInt("VIEW_MODE", 2);
            fragment.setArguments(bundle);
            activity.attachFragment(fragment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure path for provider callbacks and both request error listeners, so progress is
     * always dismissed before the message appears.
     */
    @Override
    public void onLoginFailed(String failMessage) {
        activity.dismissProgress();
        activity.showErrorMessage(failMessage);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        activity.dismissProgress();
        onLoginFailed(activity.getResources().getString(R.string.generic_error));
    }

    /**
     * Dismisses progress first so the toast does not appear under a spinner.
     */
    public void showToast(String msg) {
        activity.dismissProgress();
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the background video in step with the fragment lifecycle; only mode 0 has one.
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
     * Loads the raw clip into bgVideoView with center-crop scaling. Looping and start wait for the
     * prepare callback, so playback begins only once the player is ready. On IOException the stack
     * trace is printed and the view is left without playback.
     */
    private void setupBackgroundVideo() {
        videoView = (ScalableVideoView) rootView.findViewById(R.id.bgVideoView);
        try {
            videoView.setRawData(R.raw.ripple_login_video);
            videoView.setScalableType(ScalableType.CENTER_CROP);
            videoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.setLooping(true);
                    videoView.start();
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to LoginManager first so the provider SDKs receive it. Request
        // code 99 is then reported as handled; any other code is passed on to the base class.
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            return true;
        } else {
            return super.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
