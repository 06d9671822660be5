/*
 * Lets the user write a caption of at most 250 characters and pick a competition to post it to. A
 * fixed default competition is used when none is picked. On construction, one page of competitions
 * is requested from the feed, and only the active ones are added to a list that sits below a
 * hashtag header row and a section title row. Tapping a hashtag inserts it into the caption at the
 * cursor, and tapping a competition toggles its selection. Submit only requests storage
 * permission; the result comes back as an ActiveHolder event, which checks the network and caption
 * length before calling UploadCallback.onSubmit. The event bus subscription lasts only from show
 * to dismiss, so a permission result arriving outside that window is not seen.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.CompetitionList;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders.ActiveHolder;
import com.solderia.rippleeffectmaker.view.lists.TrendingHashtagsAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadDialog extends Dialog implements TextWatcher, View.OnClickListener, Response.ErrorListener, Response.Listener, Callbacks.AdapterCallback {


    /**
     * Receives the chosen competition and the caption text when an upload is submitted.
     */
    interface UploadCallback {
        void onSubmit(Competition competition, String content);
    }

    private AppBaseActivity activity;
    private UploadCallback callback;

    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private ArrayList<Competition> competitions;
    private EditText captionField;
    private TextView letterCountText;
    private ProgressBar progressBar;

    /**
     * The number of fixed rows before the first competition; it offsets every position used to
     * index competitions.
     */
    private int headerCount = 2;

    private Competition selectedCompetition;
    /**
     * Stands in as the selection whenever the user has not chosen a competition or has deselected
     * one.
     */
    private Competition defaultCompetition;

    private TrendingHashtagsAdapter headerAdapter;

    public UploadDialog(final Context context, UploadCallback callback) {
        super(context, R.style.DialogTheme);
        this.activity = (AppBaseActivity) context;
        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_upload_dialog);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new ItemAdapter();
        competitions = new ArrayList<>();

        captionField = (EditText) findViewById(R.id.edtCaption);
        letterCountText = (TextView) findViewById(R.id.tvExtraLetter);
        captionField.addTextChangedListener(this);

        letterCountText.setText("0/250");

        defaultCompetition = new Competition();
        defaultCompetition.setActive(1);
        defaultCompetition.setTitle(context.getResources().getString(R.string.story_ofthe_day));
        defaultCompetition.setCompetitionHash(MainApplication.getInstance().getString(R.string.generic_competition_hash));
        selectedCompetition = defaultCompetition;

        // The competition list is still empty here, so the adapter starts with just the two fixed
        // rows.
        adapter.setItems(getItemCount(), this);
        recyclerView.setAdapter(adapter);
        headerAdapter = new TrendingHashtagsAdapter(activity, null, this);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        FontUtils.applyFontRecursively(activity, FontUtils.Fonts.STORYZ_FONT_REGULAR, tvTitle);
        FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, letterCountText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.imgCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvSubmit = (TextView) findViewById(R.id.tvSubmit);
        FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, tvSubmit);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting does not upload directly; storagePermissionChanged carries on once
                // the permission result is posted.
                activity.requestStoragePermission();
            }
        });

        loadCompetitions();
    }

    private void loadCompetitions() {
        // Requests a single page: start 0 with 50 rows, and no further pages are fetched.
        requestCompetitions(0, 50, this);
    }

    /**
     * The offset parameter is sent as the rows count.
     */
    private void requestCompetitions(int start, int offset, Response.Listener rspListener) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.example/feeds-1.0/engagement/uploadCompetitions?");
        builder.append("start=");
        builder.append(start);
        builder.append("&rows=");
        builder.append(offset);
        // The response is parsed as a CompetitionList, and errors go to this dialog's
        // onErrorResponse.
        FeedParams params = new FeedParams(builder.toString(), CompetitionList.class, rspListener, this);
        FeedLoader.getInstance().load(params);
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        // The section title row (type 1) has fixed text and gets no binding here.
        if (holder instanceof CompetitionHolder) {
            Competition competition = getCompetition(position);
            if (competition != null) {
                CompetitionHolder competitionHolder = (CompetitionHolder) holder;
                activity.loadImageWithFallback(competitionHolder.thumbnail, competition.getCompetitionImageUrl());
                competitionHolder.title.setText(competition.getTitle());
                // Compared by reference, so the default competition, which never appears in the
                // list, leaves every row showing the unchecked icon.
                if (selectedCompetition == competition)
                    competitionHolder.checkView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_blue_24px));
                else
                    competitionHolder.checkView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_24px));

                // The tag is what onClick uses to tell a competition tap from a hashtag tap.
                holder.itemView.setTag(competition);
                holder.itemView.setOnClickListener(this);
            }
        } else if (holder instanceof TrendingHashtagsAdapter.TrendingViewHolder) {
            headerAdapter.bindTrendingHashtags(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        // Type 0 is built by the hashtag adapter, type 1 is the static section title, and any
        // other type is a competition row.
        if (type == 0) {
            return headerAdapter.createViewHolder(parent, type);
        } else if (type == 1) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.view_textview_15, parent, false);
            TextView txtView = (TextView) itemView.findViewById(R.id.textView);
            txtView.setText(R.string.post_to_events);
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, itemView);
            return new ItemAdapter.ItemViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.layout_upload_comp_listing, parent, false);
            CompetitionHolder holder = new CompetitionHolder(itemView);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, holder.title);
            holder.itemView.setOnClickListener(this);
            return holder;
        }
    }

    // Row 0 is the hashtag header, row 1 the section title, the rest are competitions.
    @Override
    public int getItemType(int position) {
        // With headerCount 2, position 0 gives type 0, position 1 gives type 1, and position 2 or
        // higher gives type 2.
        if (position < headerCount - 1) {
            return headerCount - 2;
        } else if (position < headerCount) {
            return headerCount - 1;
        }
        return headerCount;
    }

    private Competition getCompetition(int position) {
        // Position 5 maps to competitions index 3, because the two fixed rows come first.
        int pos = position - headerCount;
        return competitions.get(pos);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure the spinner is hidden and the list keeps only its two fixed rows.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);
        if (response instanceof CompetitionList) {
            CompetitionList list = (CompetitionList) response;
            if (list.getItems() != null) {
                ArrayList<Competition> items = list.getItems();
                for (int i = 0; i < items.size(); i++) {
                    Competition competition = items.get(i);
                    // Only competitions whose active flag is exactly 1 are kept, and they are
                    // appended to whatever the list already holds.
                    if (competition.getActive() == 1) {
                        this.competitions.add(competition);
                    }
                }
                // The new count includes the two fixed rows.
                adapter.setCountAndRefresh(getItemCount());
            }
        }
    }

    public int getItemCount() {
        return competitions != null ? competitions.size() + headerCount : headerCount;
    }

    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        if (object instanceof Tags.Tag) {
            if (captionField != null) {
                Tags.Tag tag = (Tags.Tag) object;
                // A negative selection start (no cursor) is treated as 0, so the tag goes at the
                // beginning.
                int cursorPos = captionField.getSelectionStart() >= 0 ? captionField.getSelectionStart() : 0;
                // Padding with spaces keeps the inserted tag apart from the words around it.
                String append = " " + tag.getDisplayName() + " ";
                captionField.getText().insert(cursorPos, append);
            }
        } else if (object instanceof Competition) {
            // Tapping the already selected competition again turns the selection back to the
            // default.
            if (selectedCompetition != object)
                this.selectedCompetition = (Competition) object;
            else
                this.selectedCompetition = defaultCompetition;

            // A full refresh redraws every check icon, since both the old and the new selection
            // change.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (captionField != null && captionField.getText() != null) {
            // Input is not capped at 250; the counter turns red to flag the excess, and submission
            // rejects it later.
            int count = captionField.getText().length();
            letterCountText.setText(count + "/250");
            if (count > 250)
                letterCountText.setTextColor(Color.RED);
            else
                letterCountText.setTextColor(ContextCompat.getColor(activity, R.color.generic_text_color));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(ActiveHolder holder) {
        // Only a granted permission leads on; a denied result does nothing.
        if (holder.getActive()) {
            if (!AppUtils.isNetworkConnected()) {
                activity.showNetworkError();
                return;
            }
            Editable editable = captionField.getText();
            String content = "";
            if (editable != null) {
                content = editable.toString();
            }

            // The same 250 limit that the counter shows in afterTextChanged.
            int charLimit = 250;
            if (content.length() > charLimit) {
                activity.showErrorResource(R.string.caption_length_check);
                return;
            }

            // Submission happens only when the caption's Editable exists, even though an empty
            // caption is allowed.
            if (editable != null)
                callback.onSubmit(selectedCompetition, content);
        }
    }

    @Override
    public void show() {
        super.show();
        // Registered only while the dialog is visible, so a permission event is handled only
        // between show and dismiss.
        EventBusHelper.getInstance().register(this);
        AnalyticsManager.getInstance().trackScreenView(activity, "UploadScreen");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBusHelper.getInstance().unregister(this);
    }

    /**
     * Caches a competition row's title, thumbnail and check icon views, looked up once by id.
     */
    public static class CompetitionHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView thumbnail;
        ImageView checkView;

        public CompetitionHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            checkView = (ImageView) itemView.findViewById(R.id.checkbox);
        }
    }
}
