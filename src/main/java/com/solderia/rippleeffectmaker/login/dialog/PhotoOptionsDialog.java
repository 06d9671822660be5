/*
 * Offers a bottom sheet for picking a photo source: the album and camera rows ask the hosting
 * BaseActivity for the matching permission and close, while the Facebook row runs a login and
 * fetches the profile picture. The Facebook path chains three async steps. The login callback
 * issues a Graph request for the user's large picture, the response hands its URL to loadPhoto,
 * and Glide decodes it into a Bitmap that is passed to the ImageLoadListener. The facebookLogin
 * field holds the current login so that a new tap, a finished request or an error can clear it.
 * Progress is shown once the auth code arrives and hidden when the flow stops without a picture or
 * the download fails.
 */
package com.solderia.rippleeffectmaker.login.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.credential.FacebookLogin;
import com.solderia.rippleeffectmaker.util.FontUtils;

import org.json.JSONObject;

public class PhotoOptionsDialog extends BottomSheetDialog implements View.OnClickListener {

    private BaseActivity activity;
    private Callbacks.ImageLoadListener listener;
    private FacebookLogin facebookLogin;

    public PhotoOptionsDialog(Context context, Callbacks.ImageLoadListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_select_photo_options);
        activity = (BaseActivity) context;
        this.listener = listener;
        setupViews();
    }

    private void setupViews() {

        TextView tvHeader = findViewById(R.id.headerBottomSheet);
        TextView tvCamera = findViewById(R.id.tvCamera);
        TextView tvFacebook = findViewById(R.id.tvFacebook);
        TextView tvPhotoAlbum = findViewById(R.id.tvPhotoAlbum);

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tvHeader, tvCamera, tvPhotoAlbum, tvFacebook);

        findViewById(R.id.menuAlbum).setOnClickListener(this);
        findViewById(R.id.menuCamera).setOnClickListener(this);
        findViewById(R.id.menuFacebook).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menuAlbum) {
            activity.requestStoragePermission();
            dismiss();
        } else if (v.getId() == R.id.menuCamera) {
            activity.requestCameraPermission();
            dismiss();
        } else if (v.getId() == R.id.menuFacebook) {
            // Any FacebookLogin left from an earlier tap is cleared before a fresh one with a new
            // callback replaces it in the field.
            if(facebookLogin != null) {
                facebookLogin.clear();
            }
            facebookLogin = new FacebookLogin();
            facebookLogin.setCallback(new LoginCallback() {
                @Override
                public void onAuthCodeReceived(String token) {
                    activity.showDefaultProgress(true);
                    Bundle parameters = new Bundle();
                    // Asks the Graph API for the id and the large variant of the profile picture;
                    // the picture URL is later read from picture.data.url in the response.
                    parameters.putString("fields", "id,picture.type(large)");
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // The login object is no longer needed once the Graph call returns,
                            // whatever its outcome, so it is cleared first.
                            if (facebookLogin != null) {
                                facebookLogin.clear();
                            }
                            if (response != null) {
                                // Any exception while reading the JSON is caught and falls through
                                // to hiding the progress. This includes a missing data or url key,
                                // which makes getJSONObject or getString throw.
                                try {
                                    JSONObject object = response.getJSONObject();
                                    if (object.has("picture")) {
                                        String url = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                        loadPhoto(url);
                                        // Returning here keeps the progress visible while Glide
                                        // downloads the picture; from this point the failure path
                                        // in loadPhoto is what hides it.
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            activity.hideProgress();
                        }
                    });
                    request.executeAsync();
                }

                @Override
                public void onLoginFailed(String msg) {
                    activity.hideProgress();
                    onFacebookError(msg);
                }
            });
            // The callback is set before the provider is attached, so it is already in place for
            // whatever the LoginManager triggers.
            LoginManager.getInstance().attachProvider(facebookLogin, activity);
        }
    }

    // ----------------------- facebook ------------------------------

    private void onFacebookError(String message) {
        // Ends a failed Facebook flow: the error text is shown, and the login is cleared and
        // dropped, so the next Facebook tap starts from a null field.
        activity.hideProgress();
        activity.showErrorMessage(message);
        if (facebookLogin != null) {
            facebookLogin.clear();
        }
        facebookLogin = null;
    }

    private void loadPhoto(String url) {
        RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                activity.hideProgress();
                activity.showErrorResource(R.string.generic_error);
                // Returning false lets Glide carry on with its normal handling, so the target
                // below still gets its callbacks; this listener only adds the progress hide and
                // the error message on failure.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        Glide.with(activity)
                .asBitmap()
                .load(url)
                .listener(listener)
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> glideAnimation) {
                        dismiss();
                        if (resource != null) {
                            // The qualified PhotoOptionsDialog.this is needed because the local
                            // RequestListener, also named listener, shadows the field here. The
                            // bitmap reaches the caller only after the sheet has been dismissed.
                            PhotoOptionsDialog.this.listener.onBitmap(resource);
                        } else {
                            activity.showErrorResource(R.string.generic_error);
                        }
                    }
                });
    }
}
