/*
 * Base fragment for screens hosted by an AppBaseActivity, giving each one a host reference, a
 * single-thread executor and lifecycle hooks. onCreate sets up these fields, onCreateView
 * registers the fragment as the host's current one, onActivityCreated calls loadData and each
 * onResume calls refreshData, both empty here for subclasses to fill. showCenteredView,
 * showFullScreenView and clearContent place views in contentContainer, which none of these methods
 * assign, so it must be set before those calls. Many other public methods return null or false, or
 * do nothing, so a subclass overrides only what it uses.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;

import java.util.concurrent.ExecutorService;

public class ToolbarFragment extends BaseFragment{
    /**
     * Set in onCreate and again in onActivityCreated, so it points at the activity in place when
     * the view hierarchy is built.
     */
    public AppBaseActivity hostActivity;

    protected ExecutorService executor;
    protected LinearLayout placeholderLayout = null;
    protected LinearLayout loggedInContainer;

    protected View rootView;
    HostListener hostListener;

    protected LinearLayout contentContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance id is this object's hashCode.
        instanceId = hashCode();
        hostActivity = (AppBaseActivity) getActivity();

        application = BaseApplication.getInstance();

        // Each fragment gets its own single-thread executor, so tasks submitted to it run one at a
        // time in submission order.
        executor = ExecutorFactory.createSingleThreadExecutor();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view creation marks this fragment as the host's current one, before the base view
        // is made.
        hostActivity.setCurrentFragment(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = (AppBaseActivity) getActivity();
        resources = hostActivity.getResources();

        // loadData runs once per activity creation, whereas refreshData in onResume runs on every
        // return to the screen.
        loadData();
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshData();

    }


    @Override
    public void goBack() {
        hostActivity.goBack();
    }


    protected void pushFragment(ToolbarFragment fragment) {
        if (hostActivity != null) {
            // Does nothing when the fragment has no host yet.
            hostActivity.showFragment(fragment, "", false);
        }
    }


    public void onLayoutAttached(LinearLayout layoutBody) {}

    /** Hands an action bar view (ActionBarHome, ActionBarGeneric...) to onLayoutAttached. */
    public void attachActionBar(LinearLayout actionBar) {
        onLayoutAttached(actionBar);
    }

    public void refreshData() { }

    public void loadData() { }


    public void showMessage(String msg) { }

    public void showCenteredView(View view) {

        // A view can have only one parent, so it is detached first; adding an attached view would
        // throw IllegalStateException.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // set size of layout to wrap size of content
        // center the layout so its in the center of the relative layout parent
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Content is appended, not replaced; clearContent must be called first to avoid stacking
        // views.
        contentContainer.setLayoutParams(params);

        contentContainer.addView(view);

    }

    public void showFullScreenView(View view) {

        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // Both the view and the container are set to fill their parents.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        contentContainer.setLayoutParams(layoutParams);

        contentContainer.addView(view);

    }

    public void clearContent() {
        contentContainer.removeAllViews();

    }

    public interface HostListener{
    }

    public Toolbar getToolbar() {
        return null;
    }

    public Toolbar getSubToolbar() {
        return null;
    }

    public Toolbar getBottomToolbar() {
        return null;
    }

    public Toolbar getAltToolbar() {
        return null;
    }

    public void onTabSelected2(int position) {

    }

    public void onPageSelected2(int position) {

    }

    protected void resetState() {

    }

    public void updateToolbar() {

    }

    public View getCustomView() {
        return null;
    }


    @Override
    public void onPause() {
        super.onPause();
        onRefresh2();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only when the activity implements HostListener; otherwise hostListener
        // stays null.
        if(context instanceof HostListener){
            hostListener = (HostListener) context;
        }
    }



    @Override
    public void onSelectedChanged(boolean selected) {
        super.onSelectedChanged(selected);

        clearLoggedInViews();

    }

    private void clearLoggedInViews(){
        // Views in loggedInContainer are removed only for premium users, on each selection change.
        if((loggedInContainer != null) && LoginManager.getInstance().isPremium()){
            loggedInContainer.removeAllViews();
        }
    }


    public boolean isBackEnabled(){
        return false;
    }

    /** Re-shows the screen from the top (tab reselected); a no-op by default. */
    public void initViews() {
    }

    /** True where feed rows show competition ranks (medals). */
    public boolean isCompetitionMode() {
        return false;
    }

    /** The screen is shown or hidden by its host; a no-op by default. */
    public void setFragmentVisible(boolean visible) {
    }

}
