/*
 * Logs in with a phone number through Account Kit. startLogin uses an existing access token if
 * there is one; otherwise it opens the Account Kit activity with request code 99. The host must
 * pass that result on to handleActivityResult, which on success takes the same handleCurrentToken
 * path. That path sends the callback either the social JSON from buildSocialJson or, when
 * fetchAccountDetails is set, a JSON with the account's phone number and token.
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
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.login.LoginManager;

public class AccountKitLoginHandler extends LoginHandler {
    /**
     * Chooses the JSON that handleCurrentToken builds: false gives the social JSON, true fetches
     * the account and sends its phone number.
     */
    private boolean fetchAccountDetails;
    /**
     * When non-null, pre-fills the phone field of the Account Kit screen.
     */
    private PhoneNumber phoneNumber;

    @Override
    public LoginManager.LoginMode getLoginMode() {
        return LoginManager.LoginMode.ACCOUNTKIT_MOBILE;
    }

    @Override
    public void startLogin(Activity activity) {
        // An existing token skips the Account Kit screen entirely.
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
        // 99 is the code used in launchAccountKit. An error is reported to callback; a cancellation
        // ends here without notifying callback. On success the token is taken from AccountKit itself.
        if (requestCode == 99) {
            // data must be non-null and carry this extra, since its fields are read without
            // checks.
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
        // Logging out removes the current token, so the next startLogin opens the Account Kit
        // screen again.
        AccountKit.logOut();
    }

    /**
     * Returns without calling callback when no token is present.
     */
    private void handleCurrentToken() {
        final AccessToken accessToken = AccountKit.getCurrentAccessToken();

        if (accessToken == null)
            return;

        if (!fetchAccountDetails) {
            // buildSocialJson also stores the request hash as a side effect.
            String jsonObject = buildSocialJson(accessToken.getAccountId(), accessToken.getToken());
            if (callback != null)
                callback.onAuthCodeReceived(jsonObject);
        } else {

            // The account is fetched asynchronously, so callback is notified later from the
            // Account Kit callback.
            AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                @Override
                public void onSuccess(final Account account) {
                    account.getId();
                    PhoneNumber phoneNumber = account.getPhoneNumber();
                    String phoneNumberString = phoneNumber.toString();
                    String email = account.getEmail();
                    JsonObject mLoginJsonObject = new JsonObject();
                    // The account's phone number goes in as its string form under mobileNumber,
                    // next to the token.
                    mLoginJsonObject.addProperty("mobileNumber", phoneNumberString);
                    mLoginJsonObject.addProperty("accountKitAccessToken", accessToken.getToken());
                    if (callback != null)
                        callback.onAuthCodeReceived(mLoginJsonObject.toString());
                }

                @Override
                public void onError(AccountKitError accountKitError) {
                    if (callback != null)
                        callback.onLoginFailed(accountKitError.getUserFacingMessage());
                    // Logging out after a failure means the next startLogin does not reuse the
                    // same token.
                    clear();
                }
            });
        }
    }

    private void launchAccountKit(Activity activity) {
        Intent intent = new Intent(activity, AccountKitActivity.class);
        // Phone login asking for an access token rather than an authorization code.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);

        if (phoneNumber != null)
            configurationBuilder.setInitialPhoneNumber(phoneNumber);

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        // 99 must match the request code checked in handleActivityResult.
        activity.startActivityForResult(intent, 99);
    }
}
