/*
 * Shows switches for generic, like and follow notifications, seeded from the logged-in user's
 * stored settings. Each toggle maps its switch to a NotifType, shows progress and sends the new
 * value, 1 for on or 0 for off, through saveUserPreferences. A 2000 status stores the value
 * through LoginManager. Any other status, or a network error, flips the switch back with its
 * listener detached, so the revert sends no second request.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Base;

public class NotificationSettingsFragment extends ToolbarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Response.ErrorListener, Response.Listener {
    private SwitchCompat genericSwitch;
    private SwitchCompat likeSwitch;
    private SwitchCompat followSwitch;
    /**
     * Set from the toggled switch before each request, then read again in the success callback to
     * store the setting.
     */
    private Constants.NotifType selectedType;
    private View fragmentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cached view is reused when the fragment comes back and is first detached from its
        // old parent.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_notif_settings, container, false);
            genericSwitch = (SwitchCompat) fragmentView.findViewById(R.id.switchButtonGeneric);
            likeSwitch = (SwitchCompat) fragmentView.findViewById(R.id.switchButtonLike);
            followSwitch = (SwitchCompat) fragmentView.findViewById(R.id.switchButtonFollow);

            // Checked states are set before the listeners are attached below, so seeding the
            // switches sends no requests; a logged-in user's info is required here.
            genericSwitch.setChecked(LoginManager.getInstance().getUserInfo().isNotifEnabled(Constants.NotifType.GENERIC));
            likeSwitch.setChecked(LoginManager.getInstance().getUserInfo().isNotifEnabled(Constants.NotifType.LIKE));
            followSwitch.setChecked(LoginManager.getInstance().getUserInfo().isNotifEnabled(Constants.NotifType.FOLLOW));

            genericSwitch.setOnCheckedChangeListener(this);
            likeSwitch.setOnCheckedChangeListener(this);
            followSwitch.setOnCheckedChangeListener(this);
        } else {
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            hostActivity.onBackPressed();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // On error the progress is hidden and the error's message shown as a toast.
        hostActivity.hideProgress();
        Toast.makeText(hostActivity,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(Object object) {
        Base notifSettingsUpdateResponse = (Base)object;
        // Only a status other than 2000 hides the progress and shows the server's description; a
        // 2000 status does nothing here.
        if(notifSettingsUpdateResponse.getStatusCode()!=2000){
            hostActivity.hideProgress();
            Toast.makeText(hostActivity,notifSettingsUpdateResponse.getDescription(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        switch (buttonView.getId()){
            case R.id.switchButtonLike : {selectedType = Constants.NotifType.LIKE; break;}
            case R.id.switchButtonGeneric : {selectedType= Constants.NotifType.GENERIC;break;}
            case R.id.switchButtonFollow : {selectedType= Constants.NotifType.FOLLOW;break;}
        }
        // Each callback below hides this progress again.
        hostActivity.showDefaultProgress(false);
        LightxCommunity.saveUserPreferences(new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                hostActivity.hideProgress();
                Base notifSettingsUpdateResponse = (Base)object;
                if(notifSettingsUpdateResponse.getStatusCode()==2000){
                    // The setting is stored as 1 when switched on and 0 when switched off.
                    LoginManager.getInstance().setNotificationSetting(selectedType, (isChecked ? 1:0));
                }
                else{
                    // Revert the switch without re-triggering this listener
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(NotificationSettingsFragment.this);
                    hostActivity.showErrorMessage(notifSettingsUpdateResponse.getDescription());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hostActivity.hideProgress();
                // A network error reverts the switch in the same way and shows a generic error.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(!isChecked);
                buttonView.setOnCheckedChangeListener(NotificationSettingsFragment.this);
                hostActivity.showErrorResource(R.string.generic_error);
            }
        }, selectedType.name(), (isChecked ? 1:0));
    }

}
