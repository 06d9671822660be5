/*
 * Renders a list of competition cards mixed with native ad rows, and opens a competition's detail
 * screen when its card is tapped. Row creation picks the layout from the view type, while binding
 * dispatches on the holder's class: cards are filled here and ad rows are handed to the
 * NativeAdAdapter. Each card stores its Competition as the item view's tag, which onClick reads
 * back to build the detail fragment's arguments. The screen width is read once in the constructor
 * and sizes every card created afterwards.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.CompetitionDetailFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.InputHelper;
import com.solderia.rippleeffectmaker.view.lists.NativeAdAdapter;

public class CompetitionAdapter extends EditToolView {

    /**
     * Cached once at construction, so a later rotation or resize does not change card heights.
     */
    private int screenWidth;
    private NativeAdAdapter adsAdapter;


    public CompetitionAdapter(Context context, ToolbarFragment fragment) {
        super(context, fragment);
        // Ad rows are created here but bound and reset by this delegate, which shares the same
        // context and fragment.
        adsAdapter = new NativeAdAdapter(context, fragment);
        screenWidth = AppUtils.getScreenWidth(activity);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Only type 4 yields a competition card, and every other type value falls through to the
        // ad layout.
        if (type == 4) {
            View itemView = inflater.inflate(R.layout.layout_competition, parent, false);
            CompetitionCardHolder holder = new CompetitionCardHolder(itemView);

            // Card height is 67% of the screen width, truncated to int; on a 1080 px wide screen,
            // 1080 * 0.67 = 723.6 gives 723 px.
            int widthAvailable = (int) (screenWidth * 0.67f);
            ViewGroup.LayoutParams imageParams = holder.image.getLayoutParams();
            imageParams.height = widthAvailable;
            ViewGroup.LayoutParams titleParams = holder.descriptionText.getLayoutParams();
            titleParams.height = widthAvailable;

            holder.image.setLayoutParams(imageParams);
            // The overlay gets the same params object as the image, so both keep the same height
            // and the darkening covers the whole picture.
            holder.alphaOverlay.setLayoutParams(imageParams);
            holder.descriptionText.setLayoutParams(titleParams);

            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, holder.descriptionText);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, holder.endDateText, holder.entriesText);

            return holder;
        }

        View view = inflater.inflate(R.layout.layout_ads, parent, false);
        return new NativeAdAdapter.AdViewHolder(view);
    }

    /**
     * Dispatch is by holder class rather than position, and a card holder assumes its item is a
     * Competition, since the cast fails for any other Base.
     */
    public void onBindItem(RecyclerView.ViewHolder holder, Base base, int position) {
        if (holder instanceof CompetitionCardHolder) {
            bindCompetition((CompetitionCardHolder) holder, (Competition) base);
        } else if (holder instanceof NativeAdAdapter.AdViewHolder) {
            // Holders of any other class are left unbound.
            adsAdapter.bindAd(holder, base, position);
        }
    }

    private void bindCompetition(CompetitionCardHolder holder, Competition competition) {
        activity.loadImageWithFallback(holder.image, competition.getCompetitionImageUrl());

        // setting alpha overlay
        holder.alphaOverlay.setImageDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.black_alfa_40)));
        holder.descriptionText.setText(competition.getTitle());
        // Only an active flag of exactly 1 counts as running; any other value shows the ended text
        // and hides the entries count.
        if (competition.getActive() == 1) {
            holder.entriesText.setVisibility(View.VISIBLE);
            // For example, a post count of 12 shows as 12 followed by a space and the localized
            // entries word.
            holder.entriesText.setText(competition.getPostCount() + " " + activity.getResources().getString(R.string.entries));
            holder.endDateText.setText(activity.getResources().getString(R.string.end_date) + ": " + InputHelper.formatDate(competition.getEndDate()));
        } else {
            // GONE rather than INVISIBLE, so an ended card leaves no empty gap where the count
            // was.
            holder.entriesText.setVisibility(View.GONE);
            holder.endDateText.setText(activity.getResources().getString(R.string.ended));
        }

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, holder.entriesText, holder.endDateText);

        // The tag is the link to onClick, which reads the Competition back from the clicked view.
        holder.itemView.setTag(competition);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class's click handling runs first, before the detail screen is attached.
        super.onClick(v);

        Competition competition = (Competition) v.getTag();
        // A view with no tag is ignored, so only bound cards open a detail screen.
        if (competition != null) {
            Bundle args = new Bundle();
            // The competition is passed as a Serializable under the key COMPETITION.
            args.putSerializable("COMPETITION", competition);
            CompetitionDetailFragment fragment = new CompetitionDetailFragment();
            fragment.setArguments(args);
            activity.attachFragment((BaseFragment) fragment);
        }
    }

    @Override
    public View getPopulatedView() {
        // This adapter builds no single populated view and returns null.
        return null;
    }

    /**
     * The null check lets this be called safely before the ads adapter exists.
     */
    public void refreshAds() {
        if (adsAdapter != null)
            adsAdapter.clearAdStates();
    }

    /**
     * Looks up the card's five child views once by id so that binding does not search the layout
     * again.
     */
    public static class CompetitionCardHolder extends RecyclerView.ViewHolder {

        RoundedCornerImageView image;
        RoundedCornerImageView alphaOverlay;
        TextView descriptionText;
        TextView entriesText;
        TextView endDateText;

        public CompetitionCardHolder(View itemView) {
            super(itemView);
            image = (RoundedCornerImageView) itemView.findViewById(R.id.imgPost);
            alphaOverlay = (RoundedCornerImageView) itemView.findViewById(R.id.alphaView);
            endDateText = (TextView) itemView.findViewById(R.id.tvEndDate);
            entriesText = (TextView) itemView.findViewById(R.id.tvEntries);
            descriptionText = (TextView) itemView.findViewById(R.id.tvDescription);
        }
    }

}
