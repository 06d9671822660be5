/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): the app's calls run, and nobody is signed in. */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;

/** Shows nothing and finishes as cancelled (with a cancelled login result, like the SDK): nobody can sign in. */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE, TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new Cancelled()));
        finish();
    }

    static final class Cancelled implements AccountKitLoginResult {
        public static final Creator<Cancelled> CREATOR = new Creator<Cancelled>() {
            public Cancelled createFromParcel(Parcel in) {
                return new Cancelled();
            }

            public Cancelled[] newArray(int size) {
                return new Cancelled[size];
            }
        };

        public AccessToken getAccessToken() {
            return null;
        }

        public String getAuthorizationCode() {
            return null;
        }

        public AccountKitError getError() {
            return null;
        }

        public boolean wasCancelled() {
            return true;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
