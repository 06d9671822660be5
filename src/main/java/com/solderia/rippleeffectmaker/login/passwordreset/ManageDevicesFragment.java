/*
 * Lists the devices held by LoginManager and lets the user delete them one at a time after a
 * confirmation dialog. The fragment serves as the list adapter's callback, binding each row from
 * the devices list and tagging each delete icon with its device. When a deletion request succeeds,
 * onResponse removes the entry at selectedIndex and shrinks deviceCount, switching to the empty
 * view at zero. The header's back and tick buttons both refetch user details before finishing the
 * activity, with a canceled or OK result.
 */
package com.solderia.rippleeffectmaker.login.passwordreset;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarManageDevices;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.UserProfileApi;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.PurchaseDetails;
import com.solderia.rippleeffectmaker.models.UserInfo;

import java.util.ArrayList;

public class ManageDevicesFragment extends BaseFragment implements View.OnClickListener,
        Response.ErrorListener, Response.Listener, Callbacks.AdapterCallback {

    private View rootView;

    private RecyclerView recyclerView;

    private Toolbar toolbar;

    private TextView emptyView;

    private ItemAdapter adapter;

    private ActionBarManageDevices headerView;

    /**
     * Index of the device whose deletion request is in flight. It is set when the deletion is
     * confirmed and read in onResponse.
     */
    private int selectedIndex;

    private boolean changed;

    /**
     * Item count given to the adapter. It mirrors devices.size() and stays 0 when LoginManager
     * returned no list.
     */
    private int deviceCount;

    /**
     * Backing list for bindViewHolder's positions. Deletions remove from this same list object.
     */
    private ArrayList<PurchaseDetails.Device> devices;

    @Nullable
    @Override
    public View onCreateView
            (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is built once and reused. On reuse it is detached from its old parent, because
        // a View can have only one parent and adding it again would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_suggestion_listing, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            toolbar.setContentInsetsAbsolute(0,0);
            toolbar.setVisibility(View.VISIBLE);
            headerView = new ActionBarManageDevices(activity,
                    activity.getResources().getString(R.string.manage_devices),this);
            toolbar.addView(headerView);
            emptyView = (TextView) rootView.findViewById(R.id.tvEmptyContent);

            devices = LoginManager.getInstance().getDevices();
            // A null device list leaves deviceCount at 0, which shows the empty view instead of
            // the list.
            if (devices != null) {
                deviceCount = devices.size();
            }

            if (getDeviceCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
                recyclerView.setLayoutManager(mLayoutManager);

                adapter = new ItemAdapter();
                // Hands the adapter the count and this fragment as its AdapterCallback. Positions
                // it binds must stay within devices, which is why deviceCount is kept in sync.
                adapter.setItems(getDeviceCount(), this);

                recyclerView.setAdapter(adapter);
            } else {
                setEmptyVisible(true);
            }
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }


    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        // Tagging the delete icon with its device lets onClick recover which device to delete
        // without tracking positions.
        PurchaseDetails.Device device = devices.get(position);
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        deviceViewHolder.deleteIcon.setTag(device);
        deviceViewHolder.deleteIcon.setOnClickListener(this);
        deviceViewHolder.nameText.setText(device.getDeviceId());
        // Example: model "X1", OS "11", platform "android" shows as "X1 | 11 | android".
        deviceViewHolder.detailsText.setText(device.getModel() + " | " + device.getOs() + " | " + device.getPlatform());

    }

    @Override
    public int getItemType(int position) {
        // There is a single row type, so createViewHolder ignores viewType.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(activity)
                .inflate(R.layout.view_manage_devices_listing, null));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Back always finishes with RESULT_CANCELED after the refetch, and shows an error first if
        // no user details came back.
        if ( viewId == R.id.btnBack) {
            activity.showProgress(true, activity.getResources().getString(R.string.string_loading));
            LoginManager.getInstance().fetchUserDetail(new LoginManager.UserDetailCallback() {
                @Override
                public void onUserDetailLoaded(UserInfo userInfo) {
                    activity.hideProgress();
                    if (userInfo == null) {
                        activity.showSnackbar(activity.getResources().getString(R.string.generic_error));
                    }
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            });
        } else if (viewId == R.id.btnTick) {
            activity.showProgress(true, activity.getResources().getString(R.string.string_loading));
            LoginManager.getInstance().fetchUserDetail(new LoginManager.UserDetailCallback() {
                @Override
                public void onUserDetailLoaded(UserInfo userInfo) {
                    activity.hideProgress();
                    if (userInfo != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        activity.showSnackbar(activity.getResources().getString(R.string.generic_error));
                    }
                }
            });
        } else {
            // Any other clicked view is treated as a delete icon. Views without a device tag are
            // ignored.
            final PurchaseDetails.Device deviceToDelete = (PurchaseDetails.Device) v.getTag();
            if (deviceToDelete != null) {
                confirmDelete(deviceToDelete);
            }
        }
    }

    private void confirmDelete(final PurchaseDetails.Device deviceToDelete) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity, R.style.
                CustomDialogTheme);
        mBuilder.setMessage(getString(R.string.delete_device_warning_message));
        mBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Recording the index before the request lets onResponse remove the right
                        // row when the reply arrives.
                        selectedIndex = devices.indexOf(deviceToDelete);
                        activity.showProgress(true, activity.getResources().getString(R.string.string_loading));
                        // The fragment is both success and error listener for this request, so the
                        // reply goes to onResponse or onErrorResponse.
                        UserProfileApi.registerDevice(deviceToDelete, ManageDevicesFragment.this,
                                ManageDevicesFragment.this);
                    }
                });

        mBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    private int getDeviceCount() {
        return deviceCount;
    }

    @Override
    public void onResponse(Object deleteRes) {
        Base base = (Base) deleteRes;
        activity.hideProgress();
        // On status 2000 the row is removed and the adapter refreshed with the new count, and
        // reaching zero swaps the list for the empty view. Any other code leaves the list as it
        // was and shows the server's description.
        if (base.getStatusCode() == 2000){
            changed = true;
            devices.remove(selectedIndex);
            deviceCount = devices.size();
            adapter.setCountAndRefresh(deviceCount);
            if (deviceCount == 0){
                setEmptyVisible(true);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            activity.showSnackbar(base.getDescription());
        }
    }

    /**
     * Does nothing if the empty view was not found in the layout.
     */
    private void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            if (visible) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.hideProgress();
        Toast.makeText(activity,activity.getResources().getString(R.string.generic_error),Toast.LENGTH_SHORT).show();
    }

    /**
     * Caches the row's three views so bindViewHolder can fill them without repeated lookups.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView deleteIcon;
        private TextView detailsText;

        public DeviceViewHolder(View view) {
            super(view);
            deleteIcon = (ImageView) view.findViewById(R.id.imgDelete);
            nameText = (TextView) view.findViewById(R.id.tvDeviceName);
            detailsText = (TextView) view.findViewById(R.id.tvDeviceDetails);
        }
    }
}
