/*
 * Shows trending or recommended hashtags fetched through LightxCommunity, laid out as tag chips
 * across two lines. The adapter is its own Volley success and error listener, so
 * bindTrendingHashtags keeps the bound holder in a field for those callbacks to update. Fetched
 * tags stay cached in the tags field and are re-rendered on later binds until markForReload or a
 * failed fetch sets needsReload. Each chip carries its Tag. A click goes to the listener passed to
 * the constructor or, if there is none, to onClick here, which opens HashtagFeedFragment for that
 * tag.
 */
package com.solderia.rippleeffectmaker.view.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.HashtagFeedFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.EditToolView;
import com.solderia.rippleeffectmaker.util.AppUtils;

import java.util.ArrayList;

public class TrendingHashtagsAdapter extends EditToolView implements View.OnClickListener, Response.ErrorListener, Response.Listener {

    /**
     * The most recently bound holder; responses arriving later update this holder, whichever row
     * it now is.
     */
    private TrendingViewHolder holder;

    /**
     * Also passed to the fetch calls, and cleared only by a successful response.
     */
    private boolean needsReload = false;
    private ArrayList<Tags.Tag> tags = null;
    private View.OnClickListener externalClickListener;

    public TrendingHashtagsAdapter(Context context, ToolbarFragment fragment) {
        super(context, fragment);
    }

    public TrendingHashtagsAdapter(Context context, ToolbarFragment fragment, View.OnClickListener listener) {
        super(context, fragment);
        this.externalClickListener = listener;
    }

    /**
     * Forces the next bind to fetch again even if tags are already cached.
     */
    public void markForReload() {
        this.needsReload = true;
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Build the view
        View view = inflater.inflate(R.layout.view_trending_hashtags, parent, false);
        return new TrendingViewHolder(view);
    }

    public void bindTrendingHashtags(RecyclerView.ViewHolder holder) {
        // The cast assumes the holder came from createViewHolder here; any other type throws
        // ClassCastException.
        this.holder = (TrendingViewHolder) holder;
        // Reuse the loaded tags unless a reload was requested
        if (!needsReload && tags != null) {
            renderTags();
        } else {
            // The progress bar stays visible until onResponse or onErrorResponse hides it.
            this.holder.progressBar.setVisibility(View.VISIBLE);
            // LightxActivity hosts (the upload dialog) fetch the recommended hashtags, and any other
            // activity the trending ones.
            if (activity instanceof LightxActivity) {
                LightxCommunity.fetchRecommendedHashtags(
                        this, this, needsReload);
            } else {
                LightxCommunity.fetchTrendingHashtags(
                        this, this, needsReload);
            }
        }

    }


    @Override
    public void onResponse(Object object) {
        // Any successful response clears the reload flag, even one with no items.
        this.needsReload = false;
        holder.progressBar.setVisibility(View.GONE);
        holder.trendingLabel.setVisibility(View.VISIBLE);
        if (object != null && object instanceof Tags) {
            Tags trendingTags = ((Tags) object);
            // A null or empty list keeps the previous tags and leaves both lines as they were,
            // though the label is still shown.
            if (trendingTags.getItems() != null && trendingTags.getItems().size() > 0) {
                this.tags = trendingTags.getItems();
                renderTags();
            }
        }


    }

    private void renderTags() {
        LinearLayout.LayoutParams params;
        // A single LayoutParams instance is shared by every chip in this render.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each chip gets an 8 dp left and top margin and none on the right or bottom.
        int margin = AppUtils.dpToPx(8);

        params.setMargins(margin, margin, 0, 0);

        // Both lines are cleared first, so re-rendering on a later bind does not duplicate chips.
        holder.firstLine.removeAllViews();
        holder.secondLine.removeAllViews();

        // Tags alternate between the two lines
        for (int i = 0; i < this.tags.size(); i++) {
            Tags.Tag tag = this.tags.get(i);
            View hashTagView = inflater.inflate(R.layout.textview_hashtag, null);
            TextView textView = (TextView) hashTagView.findViewById(R.id.tvHashTag);
            textView.setText(tag.getDisplayName());

            hashTagView.setLayoutParams(params);

            hashTagView.setTag(tag);
            if (externalClickListener != null) {
                hashTagView.setOnClickListener(externalClickListener);
            } else {
                hashTagView.setOnClickListener(this);
            }

            // Even indices go to the first line and odd ones to the second; for five tags, indices
            // 0, 2 and 4 land on the first line and 1 and 3 on the second.
            if (i % 2 == 0) {
                holder.firstLine.addView(hashTagView);
            } else {
                holder.secondLine.addView(hashTagView);
            }

            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, hashTagView);
        }
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A failed fetch sets the flag so the next bind tries again. Cached tags from an earlier
        // fetch are kept, but the label is hidden.
        this.needsReload = true;
        holder.progressBar.setVisibility(View.GONE);
        holder.trendingLabel.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        Tags.Tag tag = (Tags.Tag) view.getTag();
        // Chips whose tag is missing or has an empty display name do nothing.
        if (tag != null && !TextUtils.isEmpty(tag.getDisplayName())) {
            HashtagFeedFragment hashtagFragment = new HashtagFeedFragment();
            Bundle bundle = new Bundle();
            // The feed fragment receives the display name under the "param" key.
            bundle.putSerializable("param", tag.getDisplayName());
            hashtagFragment.setArguments(bundle);
            activity.attachFragment((BaseFragment) hashtagFragment);
        }
    }

    @Override
    public View getPopulatedView() {
        return null;
    }


    /**
     * A non-static inner class, so the adapter reads these private fields directly.
     */
    public class TrendingViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout firstLine;
        private LinearLayout secondLine;
        private TextView trendingLabel;
        private ProgressBar progressBar;

        public TrendingViewHolder(View view) {
            super(view);
            this.firstLine = (LinearLayout) view.findViewById(R.id.llTagsFirstLine);
            this.trendingLabel = (TextView) view.findViewById(R.id.tvTrendingTags);
            this.secondLine = (LinearLayout) view.findViewById(R.id.llTagsSecondLine);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            // The label's semibold font is set once, when the holder is built.
            FontUtils.applyFont(trendingLabel.getContext(), FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{trendingLabel});
        }
    }
}
