/*
 * Supplies view holders and bindings for a list that mixes tutorial rows with native ad rows,
 * using the activity and inflater inherited from EditToolView. View type 0 makes a tutorial row
 * and any other type makes an ad row; binding dispatches on the holder's class, sending ad rows to
 * a NativeAdAdapter. Each tutorial row stores its Tutorial as the view tag, which onClick reads
 * back to open the tutorial's video through the activity.
 */
package com.solderia.rippleeffectmaker.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.Tutorial;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.EditToolView;
import com.solderia.rippleeffectmaker.view.lists.NativeAdAdapter;

public class TutorialAdapter extends EditToolView implements View.OnClickListener {

    /**
     * Non-static so the constructor can reach the outer adapter's activity when applying the font.
     */
    private class TutorialViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView titleView;

        public TutorialViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.txtItem);
            thumbView = (ImageView) view.findViewById(R.id.imgItem);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{titleView});
        }
    }
   
    private NativeAdAdapter adsHelper;
    
    public TutorialAdapter(Context aContext, ToolbarFragment fragment) {
        super(aContext, fragment);
        adsHelper = new NativeAdAdapter(aContext, fragment);
    }
    
    @Override
    public View getPopulatedView() {
        return null;
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.view_item_tutorial, parent, false);
            TutorialViewHolder tutorialHolder = new TutorialViewHolder(v);
            holder = tutorialHolder;
            // Only tutorial rows get this click listener, so onClick always sees a view tagged
            // with a Tutorial.
            v.setOnClickListener(this);
        } else {
            holder = new NativeAdAdapter.AdViewHolder(inflater.inflate(R.layout.layout_ads, parent, false));
        }

        return holder;
    }
    
    public void bindViewHolder(RecyclerView.ViewHolder holder, Base object, int position) {
        // Holders of any other class are left unbound.
        if (holder instanceof TutorialViewHolder) {
            bindTutorialViewHolder((TutorialViewHolder) holder, object);
        } else if (holder instanceof NativeAdAdapter.AdViewHolder) {
            adsHelper.bindAd(holder, object, position);
        }
    }

    private void bindTutorialViewHolder(TutorialViewHolder holder, Base object) {
        Tutorial item = (Tutorial) object;
        // The title is set only when the text is non-empty; otherwise a recycled row keeps its
        // previous title.
        if (!TextUtils.isEmpty(item.getText())) {
            holder.titleView.setText(item.getText());
        } else if (!TextUtils.isEmpty(item.getText())) {
            holder.titleView.setText(item.getText());
        } else if (!TextUtils.isEmpty(item.getText())) {
            holder.titleView.setText(item.getText());
        }
        // The image source is chosen in order: full image URL, then thumbnail URL, then an empty
        // URL left to loadImageWithFallback.
        if (!TextUtils.isEmpty(item.getImgUrl())) {
            activity.loadImageWithFallback(holder.thumbView, item.getImgUrl());
        } else if (!TextUtils.isEmpty(item.getThumbnailUrl())){
            activity.loadImageWithFallback(holder.thumbView, item.getThumbnailUrl());
        } else {
            activity.loadImageWithFallback(holder.thumbView, "");
        }
        // The tag is what onClick reads, so it must be set on every bind, since holders are
        // recycled across items.
        holder.itemView.setTag(item);
    }

    @Override
    public void onClick(View v) {
        // The tapped row's tutorial: its video (videoId) opens as VideoPlayerActivity's full tutorial does.
        Tutorial item = (Tutorial) v.getTag();
        // The preview value is appended as the v parameter of a watch URL, so a preview of "abc"
        // gives a link ending in "watch?v=abc", passed on with the tutorial's text.
        activity.onValueReceived("http://www.youtube.com/watch?v=" + item.getPreviewUrl(), item.getText());
    }

    /**
     * Clears the ad helper's stored ad states; the null check makes repeated or early calls
     * harmless.
     */
    public void releaseAds() {
        if (adsHelper != null) {
            adsHelper.clearAdStates();
        }
    }
}
