/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): a plain screen confirms the e-mail or phone number as given, no code is sent. */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

/**
 * Shows the configuration's e-mail or phone number (a field for it when it carries none) and Confirm: confirm finishes
 * OK with an access token for that address; back finishes cancelled (with a cancelled login result, like the SDK).
 */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE, TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new Result(null)));
        AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        final boolean phone = configuration.loginType == LoginType.PHONE;
        String given = phone ? configuration.initialPhoneNumber : configuration.initialEmail;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(phone ? "Confirm your phone number" : "Confirm your e-mail address");
        layout.addView(title);
        final TextView address = given == null ? new EditText(this) : new TextView(this);
        address.setText(given);
        address.setHint(phone ? "Phone number with country code" : "E-mail address");
        address.setInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(address);
        Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = address.getText().toString().trim();
                if (phone) typed = typed.replaceAll("[^0-9]", "");
                if (typed.isEmpty()) return;
                AccessToken token = phone ? AccountKit.confirm(null, new PhoneNumber("", typed)) : AccountKit.confirm(typed, null);
                setResult(RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new Result(token)));
                finish();
            }
        });
        layout.addView(confirm);
        setContentView(layout);
    }

    /** The login result: the confirmed address's token, or none when cancelled. */
    static final class Result implements AccountKitLoginResult {
        private final AccessToken accessToken;

        Result(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            public Result createFromParcel(Parcel in) {
                return new Result((AccessToken) in.readParcelable(AccessToken.class.getClassLoader()));
            }

            public Result[] newArray(int size) {
                return new Result[size];
            }
        };

        public AccessToken getAccessToken() {
            return accessToken;
        }

        public String getAuthorizationCode() {
            return null;
        }

        public AccountKitError getError() {
            return null;
        }

        public boolean wasCancelled() {
            return accessToken == null;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(accessToken, flags);
        }
    }
}
