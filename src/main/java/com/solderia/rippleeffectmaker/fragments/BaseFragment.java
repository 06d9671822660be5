/*
 * Base fragment that caches its host activity, the application singleton, a layout inflater and
 * the activity's resources, and offers hooks that subclasses override. onCreate fills activity,
 * application, inflater and instanceId, and onActivityCreated fills resources, so resources stays
 * null until that later callback. The hooks here do nothing or return defaults (false, "Others"),
 * and refresh forwards to onRefresh2.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.util.AppUtils;

public abstract class BaseFragment extends Fragment {
    protected BaseActivity activity;
    protected LayoutInflater inflater;
    protected BaseApplication application;
    protected Resources resources;

    /**
     * Holds -1 until onCreate replaces it with this fragment's hashCode.
     */
    protected int instanceId = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here and in onCreate.
        activity = (BaseActivity) getActivity();
        resources = activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceId = hashCode();
        activity = (BaseActivity) getActivity();
        application = BaseApplication.getInstance();
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onPrepare() {

    }

    public void onRefresh2() {

    }

    public void onSelectedChanged(boolean selected) {

    }

    public void setOverlayVisible(boolean zVisible) {

    }

    /**
     * Returns false by default; a subclass overrides it to report true.
     */
    public boolean isBlocking() {
        return false;
    }

    public void refresh() {
        onRefresh2();
    }

    /**
     * Handles no request by default and reports false; a subclass that consumes a result overrides
     * it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public String getScreenCategory() {
        return "Others";
    }

    public void goBack() {
        activity.onBackPressed();
    }

    /**
     * Hides the keyboard for rootView first, then forwards the back press to the activity.
     */
    public void hideKeyboardAndGoBack(View rootView) {
        AppUtils.hideKeyboard(activity, rootView);
        activity.onBackPressed();
    }
}
