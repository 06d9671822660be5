/*
 * Binds saved drafts into RecyclerView rows: createViewHolder inflates a row and sets its fonts,
 * and bindDraft fills the row's image, last-edited date and delete button. Both the row view and
 * the delete button carry their Post as a view tag, so the click handlers read the draft back from
 * the clicked view rather than from a captured index. Tapping a row opens that draft for editing.
 * Tapping delete shows progress and passes the Post to the helper's async save; when its callback
 * fires, progress is hidden and the holder's current adapter position goes to the selection
 * callback.
 */
package com.solderia.rippleeffectmaker.view.lists;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.LongCacheKey;
import com.solderia.rippleeffectmaker.view.DynamicHeightImageView;
import com.solderia.rippleeffectmaker.view.EditToolView;

import java.util.Date;

public class DraftListAdapter extends EditToolView {

    /**
     * Receives the row's adapter position once the delete action's async call completes; when
     * null, completion only hides the progress indicator.
     */
    private Callbacks.SelectionCallback listener;

    public DraftListAdapter(Context context, ToolbarFragment fragment, Callbacks.SelectionCallback listener) {
        super(context, fragment);
        this.listener = listener;
    }

    /**
     * Holders of any other type are skipped, so rows of other view types are left untouched.
     */
    public void bindDraft(RecyclerView.ViewHolder holder, final Post draft, final int position) {
        if (holder instanceof DraftViewHolder) {
            bindDraftItem((DraftViewHolder) holder, draft, position);
        }
    }

    private void bindDraftItem(final DraftViewHolder holder, final Post draft, final int position) {
        // The ratio is taken from the draft's stored dimensions and handed to the image view
        // before the image request starts.
        float aspectRatio = draft.getWidth() / draft.getHeight();

        holder.image.setAspectRatio(aspectRatio);

        Uri uri = Uri.parse(draft.getContentUrl());

        // The cache key is built from the saved date, so a draft with a changed date gets a
        // different key from its old cached image.
        com.bumptech.glide.Glide.with(activity).load(uri)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .signature(new LongCacheKey(draft.getUpdatedDate()))
                .placeholder(R.color.content_background)
                .into(holder.image);

        // A value of zero or below counts as no recorded edit time, so the label and value are
        // hidden. Both branches set visibility explicitly because recycled holders keep whatever
        // visibility the previous draft left. Otherwise the value is read as epoch milliseconds
        // and shown as two-digit day, short month name and four-digit year.
        if (draft.getUpdatedDate() > 0) {
            holder.lastEdited.setVisibility(View.VISIBLE);
            holder.lastEditedValue.setVisibility(View.VISIBLE);
            String formatted = DateFormat.format("dd MMM yyyy", new Date(draft.getUpdatedDate())).toString();
            holder.lastEditedValue.setText(formatted);
        } else {
            holder.lastEdited.setVisibility(View.GONE);
            holder.lastEditedValue.setVisibility(View.GONE);
        }


        // The draft is stored on the button so the listener reads the Post bound to this row at
        // click time.
        holder.deleteButton.setTag(draft);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Post post = (Post) view.getTag();
                if (post != null) {
                    // Progress is shown before the async save and hidden only in its callback.
                    activity.showDefaultProgress(false);
                    StoryzHelper.getInstance().savePostAsync(post, new Callbacks.EmptyCallback() {
                        @Override
                        public void onTap() {
                            activity.hideProgress();
                            if (listener != null) {
                                // The position is read when the callback fires, not taken from the
                                // bound position, so it reflects any moves during the async call;
                                // RecyclerView returns NO_POSITION (-1) if the row is no longer in
                                // the adapter.
                                listener.onSelect(holder.getAdapterPosition());
                            }
                        }
                    });
                }
            }
        });

        // The adapter itself is the row listener; onClick below reads this tag to find the draft
        // to open.
        holder.itemView.setTag(draft);
        holder.itemView.setOnClickListener(this);
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_draft_item, parent, false);
        DraftViewHolder draftViewHolder = new DraftViewHolder(view);

        // Fonts are applied once when the holder is created, not on every bind.
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{
                draftViewHolder.lastEdited
        });

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{
                draftViewHolder.lastEditedValue
        });

        return draftViewHolder;
    }

    public void setSelectionMode(boolean selectionMode) {
    }

    @Override
    public View getPopulatedView() {
        return null;
    }

    @Override
    public void onClick(View view) {

        // The superclass handler runs first; a row without a Post tag does nothing further.
        super.onClick(view);
        Post post = (Post) view.getTag();
        if (post != null) {
            AnalyticsManager.getInstance().trackScreen("Launch Edit", "DraftScreen");
            activity.openPostForEdit(post);
        }
    }

    /**
     * Child views are looked up once per inflated row and reused on every bind.
     */
    public static class DraftViewHolder extends RecyclerView.ViewHolder {
        DynamicHeightImageView image;
        TextView lastEdited;
        TextView lastEditedValue;
        ImageView deleteButton;

        public DraftViewHolder(View view) {
            super(view);
            image = (DynamicHeightImageView) view.findViewById(R.id.imgPost);
            lastEdited = (TextView) view.findViewById(R.id.lastEdited);
            lastEditedValue = (TextView) view.findViewById(R.id.lastEditedValue);
            deleteButton = (ImageView) view.findViewById(R.id.btnDelete);
        }
    }

}
