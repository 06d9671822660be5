/*
 * Shows a full-screen splash image and, after 7 seconds, either goes straight to HomeActivity when
 * the policy flag is stored or adds a Continue button and a terms link over the image. Continue
 * stores POLICY_CONFIRMED, so later launches skip the prompt, and then starts HomeActivity. The
 * link opens the terms page in a viewer. A MobiAd interstitial is loaded at start and shown when
 * leaving, and dpToPx sizes the views built in code.
 */
package com.solderia.rippleeffectmaker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.MobiAd;

public class SplashActivity extends Activity implements View.OnClickListener, Runnable {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loads under the "it_start" key, and startMainActivity shows the ad under the same key.
		MobiAd.loadIt(SplashActivity.this, "it_start");
		relativeLayout = new RelativeLayout(this);
		ImageView imageViewBackground = new ImageView(this);
		imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Resolves the background drawable by name at run time. getIdentifier returns 0 when no
		// such drawable exists.
		int bgImageRes = getResources().getIdentifier(
				"splashscreen_bg", "drawable", getPackageName());
		imageViewBackground.setLayoutParams(new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		imageViewBackground.setImageResource(bgImageRes);
		relativeLayout.addView(imageViewBackground);

		// Schedules run() after 7000 ms, and onDestroy removes the callback so it cannot fire
		// after the activity is gone.
		handler.postDelayed(this, 7000);
		setContentView(relativeLayout);
	}

	RelativeLayout relativeLayout;

	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main looper
	 * and run() may touch views.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(this);
		super.onDestroy();
	}

	@Override
	public void run() {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The flag defaults to false, so a first launch always shows the Continue prompt.
		boolean confirmed = defaultSharedPreferences.getBoolean("POLICY_CONFIRMED", false);
		if (confirmed) {
			startMainActivity();
		} else {
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// 16 dp side margins and a 24 dp bottom margin; at density 2.0 these are 32 px and 48
			// px.
			layoutParams.setMargins(dpToPx(this, 16), 0, dpToPx(this, 16), dpToPx(this, 24));
			linearLayout.setLayoutParams(layoutParams);

			Button buttonContinue = new Button(this);
			buttonContinue.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			buttonContinue.setText("Continue");
			buttonContinue.setPadding(
					dpToPx(this, 32),
					dpToPx(this, 8),
					dpToPx(this, 32),
					dpToPx(this, 8));
			buttonContinue.setTextColor(Color.WHITE);
			buttonContinue.setOnClickListener(this);

			// RoundRectShape takes eight radii, an x and a y for each of the four corners, and all
			// of them are 4 dp here.
			ShapeDrawable shapeDrawableNormal = new ShapeDrawable(
					new RoundRectShape(new float[]{
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
					}, null, null));
			shapeDrawableNormal.getPaint().setColor(0XFFFE6D70);
			shapeDrawableNormal.getPaint().setStyle(Paint.Style.FILL);
			ShapeDrawable shapeDrawablePressed = new ShapeDrawable(
					new RoundRectShape(new float[]{
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
							dpToPx(this, 4),
					}, null, null));
			shapeDrawablePressed.getPaint().setColor(0XFFFE527A);
			shapeDrawablePressed.getPaint().setStyle(Paint.Style.FILL);
			StateListDrawable drawable = new StateListDrawable();
			// A StateListDrawable uses the first state set that matches. Pressed and focused use
			// the pressed shape, and the empty set matches every state, so it has to be added
			// last.
			drawable.addState(new int[]{android.R.attr.state_pressed}, shapeDrawablePressed);
			drawable.addState(new int[]{android.R.attr.state_focused}, shapeDrawablePressed);
			drawable.addState(new int[]{}, shapeDrawableNormal);
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				buttonContinue.setBackground(drawable);
			} else {
				buttonContinue.setBackgroundDrawable(drawable);
			}

			TextView textViewPolicy = new TextView(this);
			textViewPolicy.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			textViewPolicy.setText(Html.fromHtml("Continue, you agree with the <u>Terms of Service</u>"));
			textViewPolicy.setTextColor(Color.WHITE);
			textViewPolicy.setPadding(
					0,
					dpToPx(this, 8),
					0, 0);
			// The button and this text share one listener, and onClick tells them apart by view
			// type.
			textViewPolicy.setOnClickListener(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				textViewPolicy.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			}

			linearLayout.addView(buttonContinue);
			linearLayout.addView(textViewPolicy);
			relativeLayout.addView(linearLayout);
		}
	}

	@Override
	public void onClick(View view) {
		// Button extends TextView, so this check has to come first; in the other order, Continue
		// clicks would open the terms page.
		if (view instanceof Button) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the flag is stored before HomeActivity starts.
			defaultSharedPreferences.edit()
					.putBoolean("POLICY_CONFIRMED", true)
					.commit();
			startMainActivity();
		} else if (view instanceof TextView) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK starts the viewer in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("https://policy.example/terms/"));
			startActivity(intent);
		}
	}

	public void startMainActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		MobiAd.showIt(this, "it_start");
		finish();
	}

	static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Rounds dp times density; for example, 16 dp at density 2.625 gives 42 px.
		int px = Math.round(dp * displayMetrics.density);
		return px;
	}
}
