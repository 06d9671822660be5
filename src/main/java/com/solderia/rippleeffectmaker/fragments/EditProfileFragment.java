/*
 * Lets a signed-in user edit their profile. Name, date of birth and gender are checked and sent as
 * one signed update. An empty email or phone can be added through a login flow, and its auth
 * result is forwarded as a verification request. A new avatar from the gallery or camera is
 * scaled, shown, blurred into the header and uploaded. Replies to field updates go through
 * handleEditResponse, while the avatar upload reports to this fragment's own onResponse and
 * onErrorResponse; a blurred header bitmap cached on MainApplication is shared through
 * setHeaderBitmap, so callers null it before asking for a new blur.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarManageDevices;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.feed.adapter.ListTypeAdapterFactory;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.AvatarUploader;
import com.solderia.rippleeffectmaker.login.LoginCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.UserProfileApi;
import com.solderia.rippleeffectmaker.login.credential.AccountKitLoginHandler;
import com.solderia.rippleeffectmaker.login.credential.EmailLoginHandler;
import com.solderia.rippleeffectmaker.login.credential.LoginHandler;
import com.solderia.rippleeffectmaker.login.dialog.PhotoOptionsDialog;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.BlurUtils;
import com.solderia.rippleeffectmaker.models.EditResponse;
import com.solderia.rippleeffectmaker.models.UpdateProfilePic;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders.ActiveHolder;
import com.solderia.rippleeffectmaker.util.Holders.FlagHolder;
import com.solderia.rippleeffectmaker.util.ValueHolders;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import java.lang.reflect.Modifier;

/**
 * Serves as the click listener for the form controls and header, and as the Volley listener pair
 * handed to AvatarUploader, so onResponse(String) and onErrorResponse(VolleyError) belong to the
 * avatar upload only; field updates use their own anonymous listeners.
 */
public class EditProfileFragment extends ToolbarFragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<String> {

    /**
     * Kept across onCreateView calls so the inflated form is reused when the fragment's view is
     * recreated; the widget lookups below run again each time.
     */
    private View fragmentView;
    private Toolbar toolbar;
    private ActionBarManageDevices headerView;
    private EditText nameField, emailField, phoneField, dobField;
    private RadioButton maleButton, femaleButton, otherGenderButton;
    private ImageView photoView, calendarIcon, headerImage;
    private ImageView addEmailIcon, addPhoneIcon, phoneVerifiedIcon, emailVerifiedIcon;
    /**
     * The email or phone login flow last started from this screen, if any; a new flow clears the
     * previous one first, and showError drops it.
     */
    private LoginHandler currentLoginFlow;
    /**
     * Snapshot of the signed-in user taken in onCreateView and refreshed after a successful avatar
     * upload; the avatar callbacks read its thumbnail URL.
     */
    private User user;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated only once, with container used for layout params but not attached, since the
        // returned view is attached by the fragment framework.
        if (fragmentView == null) {
            fragmentView = LayoutInflater.from(hostActivity).inflate(R.layout.layout_edit_profile, container, false);
        }

        toolbar = (Toolbar) fragmentView.findViewById(R.id.main_toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        // When the cached view is reused, the old header is still inside the toolbar; removing it
        // first keeps a single header after the new one is added.
        if (headerView != null) {
            toolbar.removeView(headerView);
        }
        headerView = new ActionBarManageDevices(hostActivity, hostActivity.getResources().getString(R.string
                .string_edit_profile), this);

        // The header has both a tick button and a submit text; only the text is shown, and onClick
        // treats both ids the same way.
        headerView.findViewById(R.id.btnTick).setVisibility(View.GONE);
        headerView.findViewById(R.id.tvSubmit).setVisibility(View.VISIBLE);


        toolbar.addView(headerView);

        // Assumes a logged-in user; the result of getUserInfo().getUser() is dereferenced below
        // without a null check.
        user = LoginManager.getInstance().getUserInfo().getUser();

        dobField = (EditText) fragmentView.findViewById(R.id.edtDOB);
        emailField = (EditText) fragmentView.findViewById(R.id.edtEmail);
        nameField = (EditText) fragmentView.findViewById(R.id.edtName);
        phoneField = (EditText) fragmentView.findViewById(R.id.edtPhoneNumber);
        photoView = (ImageView) fragmentView.findViewById(R.id.imgEdtPhoto);
        addEmailIcon = (ImageView) fragmentView.findViewById(R.id.ivAddEmail);
        addPhoneIcon = (ImageView) fragmentView.findViewById(R.id.ivAddPhone);
        phoneVerifiedIcon = (ImageView) fragmentView.findViewById(R.id.imgPhoneVerified);
        emailVerifiedIcon = (ImageView) fragmentView.findViewById(R.id.imgEmailVerified);
        calendarIcon = (ImageView) fragmentView.findViewById(R.id.imgCalender);
        maleButton = (RadioButton) fragmentView.findViewById(R.id.radioButtonMale);
        femaleButton = (RadioButton) fragmentView.findViewById(R.id.radioButtonFemale);
        otherGenderButton = (RadioButton) fragmentView.findViewById(R.id.radioButtonOthers);
        headerImage = (ImageView) fragmentView.findViewById(R.id.header_imageview);

        nameField.setText(user.getDisplayName());
        emailField.setText(user.getEmail());
        phoneField.setText(user.getMobileNumber());

        // Called before the stored date of birth is filled in, because setupDatePicker writes
        // today's date into the field; the next line replaces it with the user's value.
        setupDatePicker(hostActivity, dobField, calendarIcon);
        dobField.setText(user.getDob());

        // Only an empty email is made tappable to start the email verification flow; an existing
        // email shows the verified icon and its field gets no click listener here.
        if (TextUtils.isEmpty(user.getEmail())) {
            emailField.setOnClickListener(this);
            addEmailIcon.setOnClickListener(this);
            addEmailIcon.setVisibility(View.VISIBLE);
            emailVerifiedIcon.setVisibility(View.GONE);
        } else {
            emailVerifiedIcon.setVisibility(View.VISIBLE);
        }

        // Same rule for the phone number: only an empty one can start the phone flow.
        if (TextUtils.isEmpty(user.getMobileNumber())) {
            phoneField.setOnClickListener(this);
            addPhoneIcon.setOnClickListener(this);
            addPhoneIcon.setVisibility(View.VISIBLE);
            phoneVerifiedIcon.setVisibility(View.GONE);
        } else {
            phoneVerifiedIcon.setVisibility(View.VISIBLE);
        }

        // Stored codes are matched case-insensitively to M, F or O; an empty or unknown value
        // leaves all three buttons unchecked, which later submits an empty gender.
        String gender = user.getGender();
        if (!TextUtils.isEmpty(gender)) {
            if ("M".equalsIgnoreCase(gender)) {
                maleButton.setChecked(true);
            } else if ("F".equalsIgnoreCase(gender)) {
                femaleButton.setChecked(true);
            } else if ("O".equalsIgnoreCase(gender)) {
                otherGenderButton.setChecked(true);
            }
        }

        // Both callbacks return false so Glide still puts the drawable into photoView; only once
        // the avatar has loaded is the same thumbnail URL fetched again as a Bitmap to build the
        // blurred header.
        hostActivity.loadAvatarWithListener(photoView, user.getUsername(), user.getThumbnailUrl(), new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                             boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                             boolean isFirstResource) {
                hostActivity.loadBitmap(user.getThumbnailUrl(), new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            setHeaderBitmap(resource);
                        }
                    }
                });

                return false;
            }
        });

        otherGenderButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);

        photoView.setOnClickListener(this);

        // The regular font is applied to the whole tree first; the submit text then gets the
        // semibold face, which overrides the recursive pass.
        FontUtils.applyFontRecursively(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, fragmentView);

        // The header was added to the toolbar inside fragmentView above, so this lookup can reach
        // its tvSubmit.
        TextView submitView = (TextView) fragmentView.findViewById(R.id.tvSubmit);
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{submitView});
        submitView.setOnClickListener(this);

        return fragmentView;
    }

    /**
     * Uses the blurred bitmap cached on MainApplication when there is one and ignores
     * profileBitmap. Otherwise, from JELLY_BEAN_MR1 on, it blurs profileBitmap on a worker thread,
     * stores the result in that cache and shows it on the main thread. A null bitmap gives a plain
     * white header, and below JELLY_BEAN_MR1 with an empty cache nothing changes. To get a new
     * image blurred, a caller must clear the cache first.
     */
    public void setHeaderBitmap(final Bitmap profileBitmap) {
        if (MainApplication.getInstance().getFourthBitmap() != null) {
            clearLoggedInViews();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (profileBitmap != null) {
                    // Blur off the main thread, then show the result on it
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MainApplication.getInstance().setFourthBitmap(BlurUtils.stackBlur(profileBitmap));
                            // Views may be changed only on the main thread, so the display step is
                            // posted to the main looper; clearLoggedInViews then reads the cache
                            // this thread has just filled.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    clearLoggedInViews();
                                }
                            });
                        }
                    }).start();
                } else {
                    headerImage.setImageDrawable(new ColorDrawable(Color.WHITE));
                }
            }
        }
    }

    /**
     * Shows the cached blur, or a white header when the cache is empty.
     */
    private void clearLoggedInViews() {
        if (MainApplication.getInstance().getFourthBitmap() != null) {
            headerImage.setImageBitmap(MainApplication.getInstance().getFourthBitmap());
        } else {
            headerImage.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                hideKeyboardAndGoBack(fragmentView);
                break;
            case R.id.btnTick:
            case R.id.tvSubmit:
                // Checks run in order, and each failure returns before any progress shows: empty
                // name, name of only whitespace, a length rejected by isValidLength, then a
                // non-empty date of birth rejected by isLegacyDate. An empty date of birth is
                // allowed.
                Editable name = nameField.getText();
                if (TextUtils.isEmpty(name)) {
                    hostActivity.showErrorMessage(hostActivity.getResources().getString(R.string.error_name_blank));
                    return;
                }
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.toString().trim())) {
                    hostActivity.showErrorResource(R.string.NAME_NOT_BLANK);
                    return;
                }
                if (!ApiRequestUtils.isValidLength(name.toString())) {
                    hostActivity.showErrorResource(R.string.FULLNAME_VALID);
                    return;
                }
                if (dobField != null && dobField.getText() != null && !TextUtils.isEmpty(dobField.getText()) && !AppUtils.isLegacyDate(dobField.getText().toString().trim())) {
                    hostActivity.showErrorMessage(hostActivity.getString(R.string.VALID_DATE_OF_BIRTH));
                    return;
                }

                // Progress is shown only after validation and the network check pass;
                // handleEditResponse or showError hides it again.
                if (AppUtils.isNetworkConnected()) {
                    hostActivity.showDefaultProgress(true);
                } else {
                    hostActivity.showNetworkError();
                    return;
                }

                // The body and the signature are built from the same systemRefKey, name, date and
                // gender, so a value changed in one must be changed in the other too.
                String userValues = LoginManager.getInstance().getUserInfo().getSystemRefKey();

                String displayName = nameField.getText().toString().trim();
                String text = "";
                if (!TextUtils.isEmpty(dobField.getText())) {
                    text = dobField.getText().toString();
                }

                // The first checked button wins, in the order F, M, O; if none is checked, an
                // empty string is sent.
                String genderValue = "";
                if (femaleButton.isChecked()) {
                    genderValue = "F";
                } else if (maleButton.isChecked()) {
                    genderValue = "M";
                } else if (otherGenderButton.isChecked()) {
                    genderValue = "O";
                }
                JsonObject arrayData = new JsonObject();
                arrayData.addProperty("systemRefKey", userValues);
                arrayData.addProperty("name", displayName);
                arrayData.addProperty("dob", text);
                arrayData.addProperty("gender", genderValue);

                // signQuadExtra takes the values as systemRefKey, gender, dob, name, an order that
                // differs from the order of the body's properties.
                String result = ApiRequestUtils.signQuadExtra(LoginManager.getInstance().getUserInfo().getSystemRefKey(), genderValue, text, displayName);

                // The success listener receives a plain Object and passes it on;
                // handleEditResponse casts it to EditResponse.
                UserProfileApi.updateProfile(arrayData.toString(),
                        result,
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                EditProfileFragment.this.handleEditResponse(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showError(hostActivity.getResources().getString(R.string.generic_error));
                            }
                        });

                break;
            case R.id.edtEmail:
            case R.id.ivAddEmail:
                // Any earlier flow is cleared before its reference is overwritten, since nothing
                // else would clear it afterwards.
                if (currentLoginFlow != null) {
                    currentLoginFlow.clear();
                }
                currentLoginFlow = new EmailLoginHandler();
                // The callback is set before attachProvider starts the flow; an auth code goes to
                // verifyEmail and a failure message goes to showError.
                currentLoginFlow.setCallback(new LoginCallback() {
                    @Override
                    public void onAuthCodeReceived(String loginResponse) {
                        EditProfileFragment.this.verifyEmail(loginResponse);
                    }

                    @Override
                    public void onLoginFailed(String errorMessage) {
                        showError(errorMessage);
                    }
                });
                LoginManager.getInstance().attachProvider(currentLoginFlow, hostActivity);
                break;

            case R.id.ivAddPhone:
            case R.id.edtPhoneNumber:
                if (currentLoginFlow != null) {
                    currentLoginFlow.clear();
                }
                // Same sequence as the email case, but with AccountKitLoginHandler, and the auth
                // code goes to verifyPhone.
                currentLoginFlow = new AccountKitLoginHandler();
                currentLoginFlow.setCallback(new LoginCallback() {
                    @Override
                    public void onAuthCodeReceived(String loginResponse) {
                        EditProfileFragment.this.verifyPhone(loginResponse);
                    }

                    @Override
                    public void onLoginFailed(String errorMessage) {
                        showError(errorMessage);
                    }
                });
                LoginManager.getInstance().attachProvider(currentLoginFlow, hostActivity);
                break;

            case R.id.imgEdtPhoto:
                // The dialog gets imagePickerCallback, which receives either a content Uri or a
                // ready Bitmap; both lead to the same scale-and-upload path.
                PhotoOptionsDialog photoOptionsDialog = new PhotoOptionsDialog(hostActivity, imagePickerCallback);
                photoOptionsDialog.show();
                break;
        }
    }

    /**
     * Takes the flow's JSON result, which must hold socialType, socialId and token strings;
     * getString throws JSONException if one is missing, and that is reported as a generic error.
     * The same JSON, with systemRefKey added, becomes the request body. The three values plus
     * systemRefKey are signed with signQuadAlt, and the reply goes through handleEditResponse.
     */
    private void verifyPhone(String loginResponse) {
        hostActivity.showDefaultProgress(true);
        try {
            JSONObject phoneVerification = new JSONObject(loginResponse);
            String systemRefKey = LoginManager.getInstance().getUserInfo().getSystemRefKey();
            String socialType = phoneVerification.getString("socialType");
            String socialId = phoneVerification.getString("socialId");
            String token = phoneVerification.getString("token");

            // accumulate adds systemRefKey as a plain value when the key is absent; if the login
            // result already had that key, org.json would combine both values into an array.
            phoneVerification.accumulate("systemRefKey", systemRefKey);
            UserProfileApi.updateMobile(phoneVerification.toString(),
                    ApiRequestUtils.signQuadAlt(systemRefKey, socialType, socialId, token),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object phoneVerificationResponseModel) {
                            EditProfileFragment.this.handleEditResponse(phoneVerificationResponseModel);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(hostActivity.getResources().getString(R.string.generic_error));
                        }
                    });
        } catch (JSONException exception) {
            exception.printStackTrace();
            showError(hostActivity.getResources().getString(R.string.generic_error));
        }
    }

    /**
     * Mirrors verifyPhone, but sends to updateEmail and signs with signQuadHashed; the local named
     * phoneVerification holds the email flow's result.
     */
    private void verifyEmail(String loginResponse) {
        hostActivity.showDefaultProgress(true);
        try {
            JSONObject phoneVerification = new JSONObject(loginResponse);
            String systemRefKey = LoginManager.getInstance().getUserInfo().getSystemRefKey();
            String socialType = phoneVerification.getString("socialType");
            String socialId = phoneVerification.getString("socialId");
            String token = phoneVerification.getString("token");

            phoneVerification.accumulate("systemRefKey", systemRefKey);
            UserProfileApi.updateEmail(phoneVerification.toString(),
                    ApiRequestUtils.signQuadHashed(systemRefKey, socialType, socialId, token),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object phoneVerificationResponseModel) {
                            EditProfileFragment.this.handleEditResponse(phoneVerificationResponseModel);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(hostActivity.getResources().getString(R.string.generic_error));
                        }
                    });
        } catch (JSONException exception) {
            exception.printStackTrace();
            showError(hostActivity.getResources().getString(R.string.generic_error));
        }
    }

    /**
     * Shared reply handler for the profile, phone and email updates. The server description is
     * shown whether or not the update succeeded. Only status code 2000 with a user in the reply
     * stores that user in LoginManager, posts its systemRefKey on the event bus and leaves the
     * screen. The login flow is cleared in every case, but its reference is kept, unlike in
     * showError.
     */
    private void handleEditResponse(Object data) {
        hostActivity.hideProgress();
        // A reply that is not an EditResponse throws ClassCastException here.
        EditResponse editResponse = (EditResponse) data;
        hostActivity.showErrorMessage(editResponse.getDescription());
        if (editResponse.getStatusCode() == 2000 && editResponse.getUser() != null) {
            LoginManager.getInstance().setUser(editResponse.getUser());
            // The profile screen reloads on this event (ProfileFragment.onProfileEdited).
            EventBusHelper.getInstance().postSticky(new ValueHolders.StringHolder(editResponse.getUser().getSystemRefKey()));
            // Leaving only on success keeps the form open for correction after a rejected update.
            hideKeyboardAndGoBack(fragmentView);
        }
        if (currentLoginFlow != null) {
            currentLoginFlow.clear();
        }
    }

    /**
     * Writes today's date into dobText and makes both the field and the calendar icon open a
     * DatePickerDialog. The dialog always opens on the date captured here, not on the field's
     * current text, and a picked date replaces the text through setDateText. Returns null, and the
     * caller ignores the result.
     */
    private String setupDatePicker(final Context context, final EditText dobText, final ImageView dobImage) {
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH is zero-based; setDateText adds one for display, while DatePickerDialog
        // takes the zero-based value as it is.
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);

        setDateText(day, month, year, dobText);

        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setDateText(dayOfMonth, monthOfYear, year, dobText);
            }
        };

        dobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, dateListener, year, month,
                        day).show();
            }
        });

        dobImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, dateListener, year, month,
                        day).show();
            }
        });
        return null;
    }

    /**
     * Builds month/day/year text, with the month shifted from zero-based to one-based, then
     * normalises it through formatDate. For month index 1, day 5 and year y, the raw text is 2/5/y
     * plus a trailing space, and the field shows 02/05/y. If formatDate returns null, TextView
     * shows empty text.
     */
    private void setDateText(int dayOfMonth, int mMonth, int mYear,
                             EditText dobText) {
        dobText.setText(formatDate((mMonth + 1) + "/" + dayOfMonth + "/" + mYear + " "));
    }

    /**
     * Trims the trailing space added by setDateText, then parses and formats with the same
     * MM/dd/yyyy pattern, which zero-pads month and day. A parse failure is logged and gives null.
     * SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of failing.
     */
    private String formatDate(String dateStr) {
        dateStr = dateStr.trim();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return new StringBuilder(dateFormat.format(date)).toString();
    }

    /**
     * Handles the avatar upload reply, parsed with Gson plus a list-aware adapter factory. Success
     * needs status code 2000 and a non-empty profile picture URL. On success the URL goes to
     * LoginManager, the user is read again and the avatar reloaded. The upload progress is hidden
     * when that load fails or when its header bitmap arrives. Any other reply hides the progress
     * and shows the server description.
     */
    @Override
    public void onResponse(final String response) {
        // Skips static (8) and protected (4) fields
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED).registerTypeAdapterFactory(new ListTypeAdapterFactory()).create();
        UpdateProfilePic updateProfilePic = gson.fromJson(response, UpdateProfilePic.class);
        String profilePicUrl = updateProfilePic.getProfilePicUrl();
        if (updateProfilePic.getStatusCode() == 2000 && !TextUtils.isEmpty(profilePicUrl)) {
            // LoginManager stores the URL as the user's picture; reload from that stored user.
            LoginManager.getInstance().setLoginToken(profilePicUrl);
            // Replaced so that both loads below take the thumbnail URL from the stored user, not
            // from the snapshot taken in onCreateView.
            user = LoginManager.getInstance().getUserInfo().getUser();
            hostActivity.loadAvatarWithListener(photoView, user.getUsername(), user.getThumbnailUrl(), new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                 boolean isFirstResource) {
                    hostActivity.hideProgress();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                 boolean isFirstResource) {
                    hostActivity.loadBitmap(user.getThumbnailUrl(), new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            hostActivity.hideProgress();
                            if (resource != null) {
                                // The cache was nulled when the image was picked, so this reuses
                                // the blur started then if it has finished, or otherwise starts
                                // another.
                                setHeaderBitmap(resource);
                                Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string
                                        .image_uploaded_success), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    return false;
                }
            });
        } else {
            hostActivity.hideProgress();
            hostActivity.showErrorMessage(updateProfilePic.getDescription());
        }
    }

    /**
     * Created with the fragment, before any view exists; its callbacks use photoView and
     * hostActivity, so they work only after onCreateView has run. Both paths scale the image with
     * scaleToPixelBudget, show it, clear the cached header blur, blur it again, upload it and show
     * an uploading progress.
     */
    private Callbacks.ImageLoadListener imagePickerCallback = new Callbacks.ImageLoadListener() {
        @Override
        public void onUriName(Uri uri, String name) {
            if (uri != null) {
                try {
                    // openInputStream throws FileNotFoundException when the Uri cannot be opened;
                    // that case and an undecodable image both end in the corrupted-image message.
                    InputStream imageStream = hostActivity.getContentResolver().openInputStream(uri);
                    Bitmap originalBitmap;
                    try {
                        // The stream is closed in finally whether decoding returns or throws; an
                        // IOException from close is ignored.
                        originalBitmap = BitmapFactory.decodeStream(imageStream);
                    } finally {
                        if (imageStream != null) {
                            try {
                                imageStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // Checked after scaling: a null result is reported as a corrupted image
                    // instead of being shown or uploaded.
                    originalBitmap = BitmapUtils.scaleToPixelBudget(originalBitmap, 230400);
                    if (originalBitmap != null) {
                        hostActivity.loadBitmap(photoView, originalBitmap);
                        // Must be cleared before setHeaderBitmap, which would otherwise keep
                        // showing the old cached blur instead of blurring this image.
                        MainApplication.getInstance().setFourthBitmap(null);

                        setHeaderBitmap(originalBitmap);

                        // This fragment is passed as both Volley listeners, so the reply arrives
                        // in onResponse(String) or onErrorResponse.
                        AvatarUploader.uploadProfilePicture("https://api.example/uploads-1.0/social/uploadProfilePicture", originalBitmap, EditProfileFragment.this, EditProfileFragment.this);
                        // The progress shown here is hidden by onResponse or by showError.
                        hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.uploading));
                    } else {
                        hostActivity.showErrorResource(R.string.image_corrupted);
                    }
                } catch (FileNotFoundException exception) {
                    exception.printStackTrace();
                    hostActivity.showErrorResource(R.string.image_corrupted);
                }
            }
        }

        @Override
        public void onBitmap(Bitmap bitmap) {
            // The camera path receives a decoded Bitmap directly and skips the stream step; after
            // that it follows the same order as onUriName, cache clear included.
            if (bitmap != null) {
                bitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
                hostActivity.loadBitmap(photoView, bitmap);
                MainApplication.getInstance().setFourthBitmap(null);
                setHeaderBitmap(bitmap);
                AvatarUploader.uploadProfilePicture("https://api.example/uploads-1.0/social/uploadProfilePicture", bitmap, EditProfileFragment.this, EditProfileFragment.this);
                hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.uploading));
            } else {
                hostActivity.showErrorResource(R.string.image_corrupted);
            }
        }
    };

    /**
     * Common failure path: hides progress, shows the message, then clears and drops the login flow
     * so the next email or phone tap starts a new one.
     */
    private void showError(String message) {
        hostActivity.hideProgress();
        hostActivity.showErrorMessage(message);
        if (currentLoginFlow != null) {
            currentLoginFlow.clear();
        }
        currentLoginFlow = null;
    }

    /**
     * Error side of the avatar upload only; field updates use their own error listeners, which
     * also end in showError.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        showError(hostActivity.getResources().getString(R.string.generic_error));
    }

    /**
     * Registration is tied to onStart and onStop, so the two subscriber methods below receive
     * events only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.getInstance().unregister(this);
    }

    /**
     * Delivered on the main thread; any ActiveHolder event received while started opens the image
     * picker with imagePickerCallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(ActiveHolder data) {
        hostActivity.pickImage(imagePickerCallback);
    }

    /**
     * Any FlagHolder event received while started opens the camera with the same callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cameraPermisisonChanged(FlagHolder data) {
        hostActivity.captureImage(imagePickerCallback);
    }

    /**
     * Every result is passed to LoginManager first, so an attached email or phone flow can finish;
     * request code 99 is then consumed here, and all other codes go to the superclass.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            return true;
        }
        return super.handleActivityResult(requestCode, resultCode, data);
    }
}
