/*
 * Signs in with Google through a GoogleApiClient using the sign-in API. startLogin builds the
 * client once, auto-managed by the given activity. Depending on the pending result's check, it
 * then either handles that result at once or starts the sign-in intent with request code 100,
 * whose result comes back through handleActivityResult. handleSignInResult turns the outcome into
 * a social JSON or a failure message for callback. prepare detaches and disconnects the client,
 * and clear signs out.
 */
package com.solderia.rippleeffectmaker.login.credential;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;

public class GoogleLoginHandler extends LoginHandler implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built on the first startLogin and reused by later calls.
     */
    private GoogleApiClient apiClient;
    /**
     * Holds the activity from the most recent startLogin.
     */
    private Activity activity;

    @Override
    public LoginManager.LoginMode getLoginMode() {
        return LoginManager.LoginMode.GOOGLE;
    }

    @Override
    public void startLogin(Activity activity) {
        // Any exception, including the AppCompatActivity cast, is printed and reported to
        // callback as a login failure.
        try {
            // The same client id is used in the sign-in options and to request a server auth code.
            String clientId = BaseApplication.getInstance().getGoogleClientId();
            this.activity = activity;
            // The client is built only once, so auto-manage stays bound to the activity from the
            // first call.
            if (apiClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.f)
                        .b()
                        .a(clientId)
                        .requestServerAuthCode(clientId, false)
                        .d();
                apiClient = new GoogleApiClient.Builder(activity)
                        .enableAutoManage((AppCompatActivity) activity, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .a(Auth.d)
                        .b();
            }

            final OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.b(apiClient);
            if (opr.a()) {
                GoogleSignInResult result = opr.b();
                handleSignInResult(result);
            } else {
                // 100 must match the request code tested in handleActivityResult.
                activity.startActivityForResult(Auth.GoogleSignInApi.a(apiClient), 100);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null)
                callback.onLoginFailed(BaseApplication.getInstance().getString(R.string.generic_error));
        }
    }

    @Override
    public void prepare(Activity activity) {
        // Acts only when a client exists and passes its check; stopAutoManage needs the activity
        // as a FragmentActivity.
        if (apiClient != null && apiClient.h()) {
            apiClient.stopAutoManage((FragmentActivity) activity);
            apiClient.disconnect();
        }
    }

    /**
     * A null result falls back to the generic error message.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            if (result.c()) {
                GoogleSignInAccount acct = result.a();
                // The account's two values go to buildSocialJson as id and token, which also sets
                // hash.
                String jsonObject = buildSocialJson(acct.a(), acct.b());
                if (callback != null)
                    callback.onAuthCodeReceived(jsonObject);

            } else {
                if (callback != null)
                    callback.onLoginFailed(result.b().a());
            }
        } else {
            if (callback != null)
                callback.onLoginFailed(BaseApplication.getInstance().getString(R.string.generic_error));
        }
    }

    @Override
    public void clear() {
        // Signs out only when a client exists and passes its check; the result callback ignores
        // the status.
        if (apiClient != null && apiClient.h())
            Auth.GoogleSignInApi.c(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {

                }
            });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 100 go on to handleSignInResult.
        if (requestCode == 100) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == 101) {
            String authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            boolean authTokenNotEmpty = !TextUtils.isEmpty(authToken);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed client connection is reported to callback as a login failure.
        if (callback != null)
            callback.onLoginFailed(connectionResult.e());
    }

}
