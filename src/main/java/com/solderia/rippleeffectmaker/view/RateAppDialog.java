/*
 * Runs a multi-step rating prompt, where the int type passed in picks the step and the constructor
 * shows the result itself. Step -1 asks a yes/no question: yes opens step 0, no opens step 3. Step
 * 0 offers rating in the store, no thanks, or remind later. Step 3 offers to send feedback by
 * email or decline. Each button records its choice as an int under one preference key before
 * closing, so the stored value tells which step and answer came last: 0 and 3 for the first
 * answer, 1, 2 and 6 for the rating step, 4 and 5 for the feedback step.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class RateAppDialog extends Dialog  implements View.OnClickListener
{
	public RateAppDialog(final Context context, int type)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Any type other than -1, 0 or 3 sets no layout and no listeners, yet the dialog is still
		// shown below.
		if(type == -1)
		{
			setContentView(R.layout.popup_user_feedback);
			TextView title = (TextView)findViewById(R.id.txt_question);
			Button btnNo = (Button) findViewById(R.id.btn_not_ok);
			Button btnYes = (Button) findViewById(R.id.btn_ok);
			title.setText(context.getResources().getString(R.string.rate_app_text_1));
			btnNo.setText(context.getResources().getString(R.string.no));
			btnYes.setText(context.getResources().getString(R.string.yes));
			btnYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Constructing the next step shows it at once, before this dialog is
					// dismissed; the stored 0 marks that the user moved on to the rating step.
					new RateAppDialog(context, 0);
					AppSettings.putInt(context, "PREFF_RATE_STATUS_NEW", 0);
					dismiss();
				}
			});
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new RateAppDialog(context, 3);
					AppSettings.putInt(context, "PREFF_RATE_STATUS_NEW", 3);
					dismiss();
				}
			});
		}
		else if(type == 0)
		{
			setContentView(R.layout.popup_rate_app);
			Button btnRemindMeLater = (Button) findViewById(R.id.popup_remind_later_button);
			Button btnNoThanks      = (Button) findViewById(R.id.popup_no_thanks_button);
			Button btnRate          = (Button) findViewById(R.id.popup_rate_button);

			btnRemindMeLater.setText(context.getResources().getString(R.string.remind_me_later));
			btnNoThanks.setText(context.getResources().getString(R.string.no_thanks));
			btnRate.setText(context.getResources().getString(R.string.rate_now));
			
			btnRate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The status is saved before launching the store, so it stays recorded even if
					// the launch fails.
					AppSettings.putInt(context, "PREFF_RATE_STATUS_NEW", 1);
                    try
                    {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solderia.rippleeffectmaker")));
					}
                    catch (Exception e)
					{
						// With no app able to open the store URI, the exception is only printed
						// and the dialog still closes.
						e.printStackTrace();
					}
					dismiss();
				}
			});
			btnNoThanks.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AppSettings.putInt(context, "PREFF_RATE_STATUS_NEW", 2);
					dismiss();
				}
			});
			btnRemindMeLater.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AppSettings.putInt(context, "PREFF_RATE_STATUS_NEW", 6);
					dismiss();
				}
			});
		}
		else if(type == 3)
		{
			setContentView(R.layout.popup_user_feedback);
			TextView title = (TextView)findViewById(R.id.txt_question);
			Button btnNo = (Button) findViewById(R.id.btn_not_ok);
			Button btnYes = (Button) findViewById(R.id.btn_ok);
			title.setText(context.getResources().getString(R.string.rate_app_text_3));
			btnNo.setText(context.getResources().getString(R.string.no_thanks));
			btnYes.setText(context.getResources().getString(R.string.send_feedback));
			// This button goes to the dialog's own onClick, which stores 5.
			btnNo.setOnClickListener(this);
			btnYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppSettings.putInt(context, "PREFF_RATE_STATUS_NEW", 4);
					Uri uriUrl = Uri.parse("mailto:support@company.example");
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO,  uriUrl);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PhotoMotion Feedback - Android");
					// The body starts with device model, OS version and app version, as "(model/
					// os/ version)" followed by two blank lines, so the reply carries the device
					// details.
					emailIntent.putExtra(Intent.EXTRA_TEXT, "(" + AppUtils.getDeviceModel(context) + "/ "+ AppUtils.getOsVersion(context) + "/ " + AppUtils.getAppVersionName(context) + ")" + "\n\n");
					try
					{
						context.startActivity(emailIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					dismiss();
				}
			});
		}
		// Every caller only constructs the dialog, so it shows itself.
		show();
	}
	@Override
	public void onClick(View v)
	{
		// Only the decline button of step 3 is routed here, so 5 means the user refused to send
		// feedback.
		AppSettings.putInt(v.getContext(), "PREFF_RATE_STATUS_NEW", 5);
		dismiss();
	}
}
