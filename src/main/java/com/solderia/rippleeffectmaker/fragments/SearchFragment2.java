/*
 * Shows a three-column grid of Pixabay video thumbnails: trending videos when the view is first
 * built, and then the results of each search typed into the field. Both request kinds report back
 * to this fragment as listener and error listener. onResponse stores the result list in `videos`
 * and attaches the adapter, which calls back into bindViewHolder and createViewHolder by position.
 * Clicking a tagged view hands that video's tiny URL to the host activity's uploadWithProgress,
 * and a successful result is passed on to the ImageLoadListener given through setCallback. The
 * root view is built once and reused on later onCreateView calls.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.PixabayApi;
import com.solderia.rippleeffectmaker.models.Videos;
import com.solderia.rippleeffectmaker.util.AppUtils;

import java.util.ArrayList;

public class SearchFragment2 extends ToolbarFragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<Object>, Callbacks.AdapterCallback {

    private RecyclerView resultsList;
    private ProgressBar progressBar;
    private TextView noContentView, pixabayLogo;
    private SimpleItemAdapter adapter;
    /**
     * Last result list from onResponse, replaced on every successful Videos response;
     * bindViewHolder casts each element to Videos.Video, so positions must stay within the count
     * passed to adapter.setItems.
     */
    private ArrayList<?> videos;
    private EditText searchField;
    private ImageView clearButton;
    /**
     * May be null, in which case a finished upload only hides the progress and nothing is
     * forwarded.
     */
    private Callbacks.ImageLoadListener callback;
    /**
     * Starts empty, so the first search is never skipped by the repeat check in search.
     */
    private String query = "";
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // When the user starts dragging, the keyboard is hidden and focus moves to the list,
            // so the search field no longer holds it.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils.hideKeyboard(hostActivity, rootView);
                resultsList.requestFocus();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Views and listeners are wired only on the first call; later calls reuse the cached
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_search, container, false);

            resultsList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            resultsList.setLayoutManager(new GridLayoutManager(hostActivity, 3));

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

            searchField = (EditText) rootView.findViewById(R.id.searchView);
            noContentView = (TextView) rootView.findViewById(R.id.noContentTextView);
            pixabayLogo = (TextView) rootView.findViewById(R.id.pixabayLogo);
            pixabayLogo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pixabay_logo, 0);
            pixabayLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://pixabay.com/"));
                    startActivity(intent);
                }
            });


            clearButton = (ImageView) rootView.findViewById(R.id.crossButton);

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchField.setText("");
                }
            });


            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action starts a search; returning false leaves
                    // the event unconsumed for default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Concatenating with "" turns the Editable into a String.
                        search("" + searchField.getText());
                    }

                    return false;
                }
            });
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button is shown only while the field has text, for example hidden
                    // after it sets the text to "".
                    if (TextUtils.isEmpty(s)) {
                        clearButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            searchField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The HOME key code also starts a search, again without consuming the event.
                    if (keyCode == KeyEvent.KEYCODE_HOME) {
                        search("" + searchField.getText());
                    }
                    return false;
                }
            });
            // The adapter is created here but is attached to the list only in onResponse, once a
            // non-empty result arrives.
            adapter = new SimpleItemAdapter();
            resultsList.setOnScrollListener(scrollListener);
            // Despite its name, this shows the progress bar while trending videos load.
            clearLoggedInViews();
            PixabayApi.getInstance().loadTrendingVideos(this, this);
        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        AnalyticsManager.getInstance().trackScreenView(hostActivity, "Search");
        hostActivity.setCurrentFragment(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs 100 ms after resume; moving focus to the logo and hiding the keyboard keeps the
        // search field from holding focus on return.
        searchField.postDelayed(new Runnable() {
            @Override
            public void run() {
                pixabayLogo.requestFocus();
                AppUtils.hideKeyboard(hostActivity, rootView);
            }
        }, 100);
    }

    private void search(String query) {
        AppUtils.hideKeyboard(hostActivity, rootView);
        // A query equal to the previous non-empty one, ignoring case, is dropped, so "Rain" after
        // "rain" sends no request; the keyboard is still hidden first.
        if (!TextUtils.isEmpty(this.query) && this.query.equalsIgnoreCase(query)) {
            return;
        }
        noContentView.setVisibility(View.GONE);
        this.query = query;
        clearLoggedInViews();
        // Empties the grid before the new request, so old results vanish while loading.
        adapter.setCountAndRefresh(0);
        AnalyticsManager.getInstance().trackEvent("Search", "Query", this.query);
        // Only page 1 is requested; loadData does nothing, so no further pages are fetched.
        PixabayApi.getInstance().searchVideos(query, 1, this, this);
    }

    private void clearLoggedInViews() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(Object response) {
        hideProgress();
        // A null or non-Videos response shows the no-content message, as does an empty or null
        // result list.
        if (response != null && response instanceof Videos) {
            videos = ((Videos) response).getResults();
            if (videos != null && videos.size() > 0) {
                // The adapter is given the count plus this fragment as callback and re-attached on
                // each non-empty response.
                adapter.setItems(videos.size(), this);
                resultsList.setAdapter(adapter);
                noContentView.setVisibility(View.GONE);
            } else {
                noContentView.setVisibility(View.VISIBLE);
            }
        } else {
            noContentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure the progress bar goes and the no-content message shows; the grid keeps its
        // current count, which is zero after a search.
        hideProgress();
        noContentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindViewHolder(int pos, RecyclerView.ViewHolder vh) {
        Videos.Video video = (Videos.Video) videos.get(pos);
        VideoViewHolder vvh = (VideoViewHolder) vh;
        hostActivity.loadImage(vvh.thumbnail, video.getThumbnailUrl());
        // The video is stored on the thumbnail under tagImageUri, the key onClick reads.
        vvh.thumbnail.setTag(R.id.tagImageUri, video);
        vvh.itemView.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int layout) {
        // Every position gets the same layout_search_results item; the layout argument is not
        // used.
        View itemView = inflater.inflate(R.layout.layout_search_results, parent, false);
        return new VideoViewHolder(itemView);
    }

    @Override
    public int getItemType(int position) {
        // A single view type for all positions.
        return 0;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        Object imageTag = v.getTag(R.id.tagImageUri);
        // Views without a Videos.Video under tagImageUri are ignored.
        if (imageTag != null) {
            Videos.Video video = (Videos.Video) imageTag;
            AnalyticsManager.getInstance().trackEvent("Search", "Video-Selected", query);
            // Both outcomes hide the host's progress; only success forwards the returned URL as a
            // Uri, with type "video/mp4" and scale 1.0.
            Callbacks.ResultCallback callback1 = new Callbacks.ResultCallback() {
                @Override
                public void onSuccess(String url) {
                    hostActivity.hideProgress();
                    if (callback != null) {
                        callback.onUriNameScale(Uri.parse(url), "video/mp4", 1.0F);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    hostActivity.hideProgress();
                }
            };

            // The file name comes from the picture id, so id 123 gives "123.mp4".
            hostActivity.uploadWithProgress(callback1, video.getTinyTag().getUrl(), video.getPictureId() + ".mp4");
        }
    }

    public void setCallback(Callbacks.ImageLoadListener callback) {
        this.callback = callback;
    }


    /**
     * Holds the thumbnail ImageView, looked up once per holder rather than on every bind.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }

}
