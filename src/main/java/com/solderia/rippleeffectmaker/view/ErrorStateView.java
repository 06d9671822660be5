/*
 * Builds the stand-alone views a screen shows in place of its content when there is no connection,
 * no content, only a short message, or the user must log in. Each getter inflates a fresh layout
 * through the inherited inflater, then sets the icon, text and fonts, and wires the clicks. The
 * network and generic error views send retry taps to the RetryListener given at construction. The
 * small variants and the message views use a compact layout, and some of them hide the image and
 * the retry text.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.util.FontUtils;

// Builds the error, message and login state views

public class ErrorStateView extends EditToolView{

    /**
     * Called from the retry text of the network and generic error views. It may be null, and then
     * a retry tap does nothing.
     */
    private RetryListener retryListener;

    public ErrorStateView(Context context,
                          RetryListener retryListener) {
        // Null goes to the base view's second parameter. The methods here use only the inherited
        // inflater and activity.
        super(context,null);
        this.retryListener = retryListener;
    }

    public interface RetryListener{
        void onRetryClicked();
    }

    @Override
    public View getPopulatedView() {
        // The plain no-connection layout is returned with no text change and no listener attached
        // here.
        View container = inflater.inflate(R.layout.layout_no_connection, null);
        return container;
    }

    /**
     * The layout's own image and message are kept. Only the retry tap and the fonts are set.
     */
    public View getNetworkErrorView(){

        // The layout is inflated with a null root, so the caller must attach the returned view,
        // and the root's XML layout parameters take effect only once it has a parent.
        View container = inflater.inflate(R.layout.layout_no_connection, null);
        TextView mTextView = (TextView) container.findViewById(R.id.tvMessage);
        TextView retry = (TextView) container.findViewById(R.id.tvRetry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(retryListener!=null){
                    retryListener.onRetryClicked();
                }
            }
        });
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, mTextView);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, retry);
        return container;
    }

    public View getGenericErrorView(){
        //create generic error component
        View container = inflater.inflate(R.layout.layout_no_connection, null);
        ImageView mImageView = (ImageView)container.findViewById(R.id.imageView);
        TextView mTextView = (TextView) container.findViewById(R.id.tvMessage);
        TextView retry = (TextView) container.findViewById(R.id.tvRetry);
        // This uses the same layout as the network error, but the icon and message are replaced
        // with the error drawable and the no-content string, so one layout serves both states.
        mImageView.setImageResource(R.drawable.ic_error_24px);
        mTextView.setText(activity.getResources().getString(R.string.no_content));

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, mTextView);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(retryListener!=null){
                    retryListener.onRetryClicked();
                }
            }
        });
        return container;
    }

    /**
     * A compact form of getNetworkErrorView built on the small layout, with the same retry wiring.
     */
    public View getNetworkErrorViewSmall(){

        View container = inflater.inflate(R.layout.layout_no_connection_small, null);
        TextView mTextView = (TextView) container.findViewById(R.id.tvMessage);
        TextView retry = (TextView) container.findViewById(R.id.tvRetry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(retryListener!=null){
                    retryListener.onRetryClicked();
                }
            }
        });
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, mTextView);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, retry);
        return container;
    }

    public View getGenericErrorViewSmall(){
        //create generic error component
        View container = inflater.inflate(R.layout.layout_no_connection_small, null);
        ImageView mImageView = (ImageView)container.findViewById(R.id.imageView);
        TextView mTextView = (TextView) container.findViewById(R.id.tvMessage);
        TextView retry = (TextView) container.findViewById(R.id.tvRetry);
        // With the retry text and image hidden, only the no-post message is left, so this view
        // can't trigger the retry listener.
        retry.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mTextView.setText(activity.getResources().getString(R.string.no_post));
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, mTextView);
        return container;
    }

    /**
     * Resolves the string resource and hands it to the String overload, so both overloads build
     * the same compact message view.
     */
    public View getMessageView(int id){
        //create message component from a string resource
        return getMessageView(activity.getResources().getString(id));
    }

    /**
     * Same compact layout and hiding as the small generic error, but it shows whatever text the
     * caller passes.
     */
    public View getMessageView(String message){
        //create message component
        View container = inflater.inflate(R.layout.layout_no_connection_small, null);
        ImageView mImageView = (ImageView)container.findViewById(R.id.imageView);
        TextView mTextView = (TextView) container.findViewById(R.id.tvMessage);
        TextView retry = (TextView) container.findViewById(R.id.tvRetry);
        retry.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mTextView.setText(message);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, mTextView);
        return container;
    }

    /**
     * The caller's click listener goes on the watch-more text, not on the settings button.
     * showSettings only decides whether the settings button is shown and wired to open settings.
     */
    public View getLoginView(View.OnClickListener clickListener, boolean showSettings){
        View container = inflater.inflate(R.layout.layout_login_view, null);
        TextView note = (TextView) container.findViewById(R.id.tvWatchMore);
        // The empty view is made visible in both branches. Only the settings button depends on the
        // flag.
        if(showSettings){
            container.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            container.findViewById(R.id.btnSettings).setVisibility(View.VISIBLE);
            container.findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openSettings();
                }
            });
        }else {
            container.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            container.findViewById(R.id.btnSettings).setVisibility(View.GONE);
        }
        TextView titleText = (TextView) container.findViewById(R.id.titleText);
        TextView messageText = (TextView) container.findViewById(R.id.messageText);
        note.setOnClickListener(clickListener);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, note, messageText);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, titleText);
        return container;
    }
}
