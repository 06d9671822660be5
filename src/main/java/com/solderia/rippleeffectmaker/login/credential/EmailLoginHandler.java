/*
 * Logs in with an email address through Account Kit. startLogin uses a current access token if one
 * exists; otherwise it launches the Account Kit email screen with request code 99. Its result must
 * be passed on to handleActivityResult, which on success continues in handleCurrentToken. That
 * path sends the callback either buildSocialJson's output or, when fetchAccountDetails is set, a
 * JSON with the account's email and the token.
 */
package com.solderia.rippleeffectmaker.login.credential;

import android.app.Activity;
import android.content.Intent;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.login.LoginManager;

public class EmailLoginHandler extends LoginHandler {

    /**
     * Selects the account-details JSON over the social JSON in handleCurrentToken.
     */
    private boolean fetchAccountDetails;

    @Override
    public LoginManager.LoginMode getLoginMode() {
        return LoginManager.LoginMode.ACCOUNTKIT_EMAIL;
    }

    @Override
    public void startLogin(Activity activity) {
        // A token that is still current lets login finish without any screen.
        if (AccountKit.getCurrentAccessToken() != null)
            handleCurrentToken();
        else
            launchAccountKit(activity);
    }

    @Override
    public void prepare(Activity activity) {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 99 is the request code used in launchAccountKit. An error is reported through
        // onLoginFailed; a cancellation returns without calling callback. On success the token is
        // read back from AccountKit, not from loginResult.
        if (requestCode == 99) {
            // Requires non-null data carrying the login result extra; nothing is checked before
            // use.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage = null;
            String responseData = null;
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                if (callback != null)
                    callback.onLoginFailed(toastMessage);
            } else if (loginResult.wasCancelled()) {
            } else {
                if (loginResult.getAccessToken() != null) {
                    responseData = "Success:" + loginResult.getAccessToken().getAccountId();
                } else {
                    responseData = String.format("Success:%s...", loginResult.getAuthorizationCode().substring(0, 10));
                }
                handleCurrentToken();
            }
        }
    }

    @Override
    public void clear() {
        // Removes the Account Kit token so that a later startLogin shows the email screen.
        AccountKit.logOut();
    }

    /**
     * No current token means no callback at all.
     */
    private void handleCurrentToken() {
        final AccessToken accessToken = AccountKit.getCurrentAccessToken();

        if (accessToken == null)
            return;

        if (!fetchAccountDetails) {
            // Builds the social JSON from the token's account id and value, which also sets hash.
            String jsonObject = buildSocialJson(accessToken.getAccountId(), accessToken.getToken());
            if (callback != null)
                callback.onAuthCodeReceived(jsonObject);
        } else {

            // The callback is reached later, once Account Kit returns the account or an error.
            AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                @Override
                public void onSuccess(final Account account) {
                    account.getId();
                    account.getPhoneNumber().toString();
                    String email = account.getEmail();
                    JsonObject mLoginJsonObject = new JsonObject();
                    // The email, which may be null, and the token form the login JSON.
                    mLoginJsonObject.addProperty("email", email);
                    mLoginJsonObject.addProperty("accountKitAccessToken", accessToken.getToken());
                    if (callback != null)
                        callback.onAuthCodeReceived(mLoginJsonObject.toString());
                }

                @Override
                public void onError(AccountKitError accountKitError) {
                    if (callback != null)
                        callback.onLoginFailed(accountKitError.getUserFacingMessage());
                    // The token is dropped after an account error, so the next attempt starts from
                    // the email screen.
                    clear();
                }
            });
        }
    }

    private void launchAccountKit(Activity activity) {
        Intent intent = new Intent(activity, AccountKitActivity.class);
        // Email login that returns an access token.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.EMAIL, AccountKitActivity.ResponseType.TOKEN);

        // extras comes from setExtras; an "email" entry pre-fills the address field.
        if (extras != null && extras.containsKey("email"))
            configurationBuilder.setInitialEmail(extras.get("email"));

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        // Must stay equal to the 99 tested in handleActivityResult.
        activity.startActivityForResult(intent, 99);
    }
}
