/*
 * Image search screen built on PixabayApi. On first creation it wires the search box, clear button
 * and attribution link, then requests trending images. Trending images and search results both
 * arrive at onResponse as Categories. The list is stored in results and shown in a two-column
 * staggered grid through SimpleItemAdapter, which calls back into createViewHolder, bindViewHolder
 * and getItemType. Tapping a result makes hostActivity load the large image, and the bitmap is
 * passed to the listener set with setListener. query holds the last searched text, so searching
 * the same text again is skipped.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import com.solderia.rippleeffectmaker.models.Categories;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.DynamicHeightImageView;

import java.util.ArrayList;

public class SearchFragment extends ToolbarFragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<Object>, Callbacks.AdapterCallback {
    private EditText searchInput;
    private ProgressBar loadingBar;
    private RecyclerView resultsView;
    private TextView emptyText;
    private ImageView clearButton;
    private TextView attributionView;
    /**
     * Starts empty, so the first search always runs; search compares new text against this value.
     */
    private String query = "";
    /**
     * Cached root view, reused by later onCreateView calls instead of inflating again.
     */
    private View fragmentView = null;
    /**
     * Holds the list from the last response that had one; bindViewHolder indexes it by adapter
     * position and casts each element to Categories.Category.
     */
    private ArrayList<?> results;
    private SimpleItemAdapter adapter;
    /**
     * May stay null; the bitmap callback in onClick checks it before forwarding.
     */
    private Callbacks.ImageLoadListener listener;

    public void setListener(Callbacks.ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.activity_search, container, false);

            resultsView = (RecyclerView) fragmentView.findViewById(R.id.recyclerView);
            // Two vertical columns, so items of different heights pack into a staggered grid.
            resultsView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            loadingBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            searchInput = (EditText) fragmentView.findViewById(R.id.searchView);
            emptyText = (TextView) fragmentView.findViewById(R.id.noContentTextView);
            attributionView = (TextView) fragmentView.findViewById(R.id.pixabayLogo);
            // Places the logo drawable on the right side of the attribution text.
            attributionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pixabay_logo, 0);
            // Tapping the attribution opens the image service's website through an ACTION_VIEW
            // intent.
            attributionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://pixabay.com/"));
                    startActivity(intent);
                }
            });

            clearButton = (ImageView) fragmentView.findViewById(R.id.crossButton);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires onTextChanged, which then hides this button.
                    searchInput.setText("");
                }
            });
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Runs a search when the keyboard's search action is pressed; returning false
                    // leaves default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search(searchInput.getText() + "");
                    }
                    return false;
                }
            });
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button is visible only while the box holds text.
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
            searchInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
                        search(searchInput.getText() + "");
                    }
                    // Returning false leaves the key event to the EditText's normal handling.
                    return false;
                }
            });

            // The adapter is created here but attached to the grid only in onResponse, once a
            // non-empty result arrives.
            adapter = new SimpleItemAdapter();
            resultsView.setOnScrollListener(scrollListener);
            showLoading();
            // Trending images fill the grid before any search; this fragment receives both success
            // and error.
            PixabayApi.getInstance().loadTrendingImages(this, this);

        } else {
            // Detach the cached view from its old parent so it can be added again.
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }
        }
        // Runs on every onCreateView, so a reused view is also counted as a screen view.
        AnalyticsManager.getInstance().trackScreenView(hostActivity, "SearchScreen");

        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Move focus off the search box and hide the keyboard once the view has settled
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                attributionView.requestFocus();
                AppUtils.hideKeyboard(hostActivity, fragmentView);
            }
        },100);
    }

    private void search(String text) {
        AppUtils.hideKeyboard(hostActivity, fragmentView);
        // The comparison ignores case: after searching "cat", "CAT" is skipped but "dog" runs.
        // While query is still empty any text runs, including an empty string.
        if (TextUtils.isEmpty(query) || !query.equalsIgnoreCase(text)) {
            emptyText.setVisibility(View.GONE);
            query = text;
            showLoading();
            // The grid is emptied to zero items while the new request is in flight.
            adapter.setCountAndRefresh(0);
            AnalyticsManager.getInstance().trackEvent("Search","Query",query);
            // Only the first page of results is requested.
            PixabayApi.getInstance().searchImages(query, 1, this, this);
        }
    }

    /**
     * While loading, the grid takes the content_background color; hideLoading switches it to
     * app_default.
     */
    private void showLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        if (resultsView != null) {
            resultsView.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.content_background));
        }
    }

    private void hideLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        if (resultsView != null) {
            resultsView.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.app_default));
        }
    }

    @Override
    public void onResponse(Object response) {
        hideLoading();
        // instanceof is already false for null, so any non-Categories reply, null included, shows
        // the empty text.
        if (response != null && response instanceof Categories) {
            results = ((Categories) response).getResults();
            // With an empty result the grid keeps its current count, which search has already set
            // to zero, and only the empty text is shown.
            if (results != null && results.size() > 0) {
                adapter.setItems(results.size(), this);
                // The adapter is set again on every non-empty response, which also covers the
                // first one after creation.
                resultsView.setAdapter(adapter);
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoading();
        // Network and server errors show the same empty-content text as an empty result.
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        Categories.Category cat = (Categories.Category) results.get(position);
        ResultHolder h = (ResultHolder) holder;
        // The float cast avoids integer division: a 640 by 427 preview gives about 1.499 instead
        // of 1.
        h.image.setAspectRatio(cat.getPreviewWidth() / (float) cat.getPreviewHeight());
        // Stores the category on the image view under tagImageUri.
        h.image.setTag(R.id.tagImageUri, cat);
        // Glide loads the thumbnail, keeps every cached form on disk and shows the background
        // color until the image arrives.
        com.bumptech.glide.Glide.with(hostActivity).load(cat.getThumbnailUrl()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.color.content_background).into(h.image);
        // Each item's click goes to this fragment's onClick.
        h.itemView.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.layout_search_results, parent, false);
        return new ResultHolder(v);
    }

    @Override
    public void onClick(View v) {
        // onClick reads a category from the clicked view's tagImageUri tag; views without a
        // Category there are ignored.
        Object o = v.getTag(R.id.tagImageUri);
        if (o != null && o instanceof Categories.Category) {
            // The event records the last searched text, which stays empty if the image came from
            // the trending list.
            AnalyticsManager.getInstance().trackEvent("Search", "Image-Selected", query);
            Categories.Category bmp = (Categories.Category) o;

            if (bmp != null) {

                // hostActivity loads the large image. Both outcomes hide its progress, but only a
                // successful bitmap is forwarded to the listener.
                hostActivity.loadFrame(bmp.getLargeImageUrl(), new Callbacks.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        hostActivity.hideProgress();
                        if (listener != null)
                            listener.onBitmap(bitmap);
                    }
                    @Override
                    public void onError(VolleyError mError) {
                        hostActivity.hideProgress();
                    }
                });
            }
        }
    }


    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Once the user starts dragging the grid, the keyboard is hidden and focus moves off
            // the search box.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils.hideKeyboard(hostActivity, fragmentView);
                resultsView.requestFocus();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public int getItemType(int position) {
        // Every result uses the same view type, so createViewHolder ignores viewType.
        return 0;
    }

    /**
     * Keeps the item's DynamicHeightImageView, whose aspect ratio is set per result in
     * bindViewHolder.
     */
    public static class ResultHolder extends RecyclerView.ViewHolder {
        DynamicHeightImageView image;

        public ResultHolder(View itemView) {
            super(itemView);
            image = (DynamicHeightImageView) itemView.findViewById(R.id.imageView);
        }
    }
}
