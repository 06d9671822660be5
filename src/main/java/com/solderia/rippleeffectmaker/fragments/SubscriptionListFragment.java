/*
 * Builds and runs a subscription purchase screen: a looping background video, a feature carousel
 * that advances on its own, a list of store plans with one selected plan, and a footer with terms,
 * privacy and restore links. The view is inflated once and kept in rootView, and on that first
 * inflation clearLoggedInViews wires the listeners, starts the video, requests products from
 * PurchaseManager and starts the carousel timer. Plan rows come from SimpleItemAdapter, which
 * calls back into bindViewHolder and createViewHolder. selectedProduct is the shared state that
 * rows take their styling from and that the continue button buys. A purchase first needs a login,
 * then a signed server check of subscription status, and only then launches the store purchase or
 * offers to claim an existing subscription; purchase and restore outcomes return through
 * onFinished.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.HighlightSpan;
import com.solderia.rippleeffectmaker.managers.SpanLinkMovementMethod;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.Product;
import com.solderia.rippleeffectmaker.models.Products;
import com.solderia.rippleeffectmaker.models.PurchaseAllowed;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.payment.IabHelper;
import com.solderia.rippleeffectmaker.payment.IabResult;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableType;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FixedDurationScroller;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;
import com.solderia.rippleeffectmaker.view.CirclePageIndicator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * One instance handles several unrelated results: clicks on the cancel icon and continue button,
 * the Volley listener pair for the claim-subscription request, the row callbacks from
 * SimpleItemAdapter, and the finish listener for PurchaseManager restore and purchase flows.
 */
public class SubscriptionListFragment extends ToolbarFragment implements View.OnClickListener,
        Response.ErrorListener, Response.Listener<Object>, Callbacks.AdapterCallback, PurchaseManager.FinishListener {


    /**
     * Has no adapter and stays hidden until products arrive in loadProducts.
     */
    private RecyclerView productPlanList;

    /**
     * Products from the last successful fetch. bindViewHolder indexes into its list by row
     * position, so it must be set before the adapter is attached.
     */
    private Products products;
    private SimpleItemAdapter productAdapter;
    /**
     * The plan the continue button buys and the row drawn as checked. It is null until a 12-month
     * product is bound or the user taps a row, and it is compared by reference against list
     * entries.
     */
    private Product selectedProduct;
    private TextView continueButton;
    private ViewPager featuresPager;
    private CirclePageIndicator pagerIndicator;
    private FeatureAdapter featureAdapter;

    /**
     * Shown while products load and hidden on both success and failure.
     */
    private ProgressBar loadingBar;

    //handler for delay transition
    private Handler scrollHandler = null;

    /**
     * Stays null until setupBackgroundVideo runs on first inflation, which is why onResume and
     * onPause check it.
     */
    private ScalableVideoView bgVideoView = null;

    /**
     * Milliseconds between automatic carousel steps; each step reposts the same task with this
     * delay.
     */
    private long scrollDelay = 3000;
    /**
     * One Runnable is reused for every carousel step, so the same object is posted and reposted.
     */
    private AutoScrollTask autoScrollTask;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment keeps its inflated view across view recreation, so set-up and product
        // loading happen only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_subscription_list, container, false);
            clearLoggedInViews();
        } else {
            // A kept view may still be attached to the previous container. Android rejects adding
            // a view that already has a parent, so it is detached before being returned.
            if (rootView.getParent() != null) {
                final ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }
        return rootView;
    }


    /**
     * Sets up the whole screen on first inflation: footer links, product list, background video,
     * carousel and fonts.
     */
    private void clearLoggedInViews() {
        inflater = LayoutInflater.from(hostActivity);
        rootView.findViewById(R.id.imgCancel).setOnClickListener(this);

        TextView buttonRestore = (TextView) rootView.findViewById(R.id.tvRestoreButton);

        // The footer is one string made of three parts, and the span offsets below come from these
        // lengths, so each " | " separator belongs to the span before it. For example, a
        // 12-character terms text makes termsTnc 15 characters long, so terms covers 0 to 15 and
        // privacy starts at 15.
        String termsTnc = hostActivity.getResources().getString(R.string.terms_of_use) + " | ";
        String privacy = hostActivity.getResources().getString(R.string.privacy_policy) + " | ";
        String restore = hostActivity.getResources().getString(R.string.restore);

        String text = termsTnc + privacy + restore;

        // SpanLinkMovementMethod lets taps reach the clickable spans, and the transparent
        // highlight color hides the default highlight on tap.
        buttonRestore.setMovementMethod(new SpanLinkMovementMethod());
        buttonRestore.setHighlightColor(this.getResources().getColor(android.R.color.transparent));

        SpannableString span_text = new SpannableString(text);

        //Make terms and condition clickable span
        span_text.setSpan(new HighlightSpan(hostActivity, R.color.generic_text_color) {


            @Override
            public void onClick(final View view) {
                // Opens the page in LightxFragmentActivity with deep-link extras naming the
                // WebPage destination, the page address, the title and a visible action bar. Taps
                // made while offline only show the network error.
                if (AppUtils.isNetworkConnected()) {
                    final Intent tncIntent = new Intent(hostActivity, LightxFragmentActivity.class);
                    tncIntent.putExtra("bundle_key_deeplink", R.id.WebPage);
                    tncIntent.putExtra("bundle_key_deeplink_extraparam1", "https://app.example/policies/terms_and_conditions.html");
                    tncIntent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.tnc));
                    tncIntent.putExtra("bundle_show_actionbar", true);
                    hostActivity.startActivity(tncIntent);
                } else {
                    hostActivity.showNetworkError();
                }
            }
        }, 0, termsTnc.length(), 0);

        //Make privacy policy clickable span
        span_text.setSpan(new HighlightSpan(hostActivity, R.color.generic_text_color) {
            @Override
            public void onClick(View view) {
                // Same deep-link launch as the terms span, with the privacy page and its title.
                if (AppUtils.isNetworkConnected()) {
                    final Intent privacyIntent = new Intent(hostActivity, LightxFragmentActivity.class);
                    privacyIntent.putExtra("bundle_key_deeplink", R.id.WebPage);
                    privacyIntent.putExtra("bundle_key_deeplink_extraparam1", "https://app.example/policies/privacy_policy.html");
                    privacyIntent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.privacy_policy));
                    privacyIntent.putExtra("bundle_show_actionbar", true);
                    hostActivity.startActivity(privacyIntent);
                } else {
                    hostActivity.showNetworkError();
                }
            }
        }, termsTnc.length(), (termsTnc + privacy).length(), 0);

        //Make restore clickable span
        span_text.setSpan(new HighlightSpan(hostActivity, R.color.generic_text_color) {
            @Override
            public void onClick(View view) {


                // Restore first requires a login of type RESTORE_PURCHASE. A non-premium user is
                // restored only when LoginManager reports a pending sync, with the result sent to
                // onFinished. A premium user gets a toast and the screen closes.
                if (AppUtils.isNetworkConnected()) {
                    hostActivity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(final UserInfo userInfo) {
                            if (!LoginManager.getInstance().isPremium()) {
                                if (LoginManager.getInstance().isPendingSync()) {
                                    PurchaseManager.getInstance().restorePurchases(hostActivity, SubscriptionListFragment.this);
                                }
                            } else {
                                Toast.makeText(hostActivity, hostActivity.getString(R.string.ALREADY_SUBSCRIBED), Toast.LENGTH_SHORT).show();
                                hostActivity.onBackPressed();
                            }
                        }
                    }, Constants.LoginIntentType.RESTORE_PURCHASE);
                } else {
                    hostActivity.showNetworkError();
                }
            }
        }, (termsTnc + privacy).length(), text.length(), 0);

        buttonRestore.setText(span_text);

        // Initiate loading of the products from play store and display them on progress complete.
        productPlanList = (RecyclerView) rootView.findViewById(R.id.product_plan_pager);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The continue button gets its click listener only inside the product callback, so it does
        // nothing until products have loaded.
        continueButton = (TextView) rootView.findViewById(R.id.btnContinue);

        //Set-up background animations
        setupBackgroundVideo();

        // loadProducts only starts the fetch and rows appear later in its callback, while the
        // carousel starts its timer right away.
        loadProducts();
        setupFeatureCarousel();

        TextView buttonAppLightxPro = (TextView) rootView.findViewById(R.id.tvLightxPro);
        TextView textAll = (TextView) rootView.findViewById(R.id.tvFullAccess);

        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{buttonAppLightxPro});
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_LIGHT, new TextView[]{textAll});
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{continueButton});
    }

    /**
     * Asks PurchaseManager for store products with three callbacks: a listener that receives a
     * Products object, an error listener that only hides the spinner, and a purchase-finished
     * listener.
     */
    private void loadProducts() {
        // Load products from play store
        PurchaseManager.getInstance().fetchProducts(hostActivity, new Response.Listener<Object>() {
            @Override
            public void onResponse(final Object response) {
                // Display products
                loadingBar.setVisibility(View.GONE);
                // A null response removes only the spinner and leaves the list and continue button
                // hidden.
                if (response != null) {
                    SubscriptionListFragment.this.products = (Products) response;
                    productAdapter = new SimpleItemAdapter();
                    // Set the number of products and display them in the order received
                    productAdapter.setItems(products.getProducts().size(), SubscriptionListFragment.this);
                    productPlanList.setLayoutManager(new LinearLayoutManager(hostActivity));
                    productPlanList.setAdapter(productAdapter);
                    productPlanList.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.VISIBLE);
                    continueButton.setOnClickListener(SubscriptionListFragment.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                loadingBar.setVisibility(View.GONE);
            }
        }, new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result) {
                // Only an unsuccessful result with response code 3 opens the dialog; any other
                // failure passes silently here.
                if (!result.isSuccess() && result.getResponse() == 3) {
                    showErrorDialog(R.string.purchase_error);
                }
            }
        });

    }

    /**
     * Shows a message that cannot be dismissed by tapping outside, and its OK button also leaves
     * the screen. A stringRes of -1 means no message, and nothing is shown once the host activity
     * is no longer active.
     */
    public void showErrorDialog(final int stringRes) {
        if (stringRes != -1) {
            if (hostActivity.isActivityActive()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.CustomDialogTheme);
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(stringRes));
                builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hostActivity.onBackPressed();
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Dispatches by view id. The cancel icon and continue button register this fragment as
        // their listener during set-up.
        switch (view.getId()) {
            case (R.id.btnContinue):
                purchaseSelected();
                break;
            case R.id.imgCancel:
                hostActivity.onBackPressed();
                break;
            case R.id.tvRestoreButton:
                // Unlike the footer restore span, this branch uses plain requireLogin and restores
                // any non-premium user without checking for a pending sync.
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(final UserInfo userInfo) {
                        if (!LoginManager.getInstance().isPremium()) {
                            PurchaseManager.getInstance().restorePurchases(hostActivity, SubscriptionListFragment.this);
                        } else {
                            Toast.makeText(hostActivity, hostActivity.getString(R.string.ALREADY_SUBSCRIBED), Toast.LENGTH_SHORT).show();
                            hostActivity.onBackPressed();
                        }
                    }
                });
                break;
        }

    }

    /**
     * Both purchase entry points, the continue button and a second tap on the selected row, come
     * through here, so they share the same network check.
     */
    private void purchaseSelected() {
        if (AppUtils.isNetworkConnected()) {
            startPurchase(selectedProduct);
        } else {
            hostActivity.showNetworkError();
        }
    }

    // Result of a purchase or restore flow: on success close and reload the screen,
    // otherwise tell the user that nothing could be restored.
    @Override
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void onFinished(int responseCode) {
        // Only code 0 takes the closing path, where recreate rebuilds the host activity after the
        // back navigation. Only code 10 shows PRODUCT_RESTORE_NO_PRODUCTS. Every other code
        // returns without any visible effect.
        if (responseCode == 0) {
            hostActivity.onBackPressed();
            hostActivity.recreate();
        } else if (responseCode == 10) {
            hostActivity.showErrorResource(R.string.PRODUCT_RESTORE_NO_PRODUCTS);
        }
    }


    /**
     * SimpleItemAdapter calls this for each visible row, and position indexes products in the
     * order PurchaseManager returned them.
     */
    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {
        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        bindProductItem(products.getProducts().get(position), holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.product_carousal_item_list, viewGroup, false);
        return new ProductViewHolder(view);
    }

    /**
     * All rows share one layout, so only one view type is reported.
     */
    @Override
    public int getItemType(int position) {
        return 0;
    }

    /**
     * Fills one plan card: a title built from tenure and store price, a discount line, and
     * selected or unselected styling, then installs the tap handler.
     */
    private void bindProductItem(final Product product, final ProductViewHolder holder, final int position) {
        // Without store details the title and discount lines are left untouched, but the selection
        // styling below still applies.
        if (product.getSkuDetails() != null) {
            // Display the product tenure and product price in the correct format
            int months = product.getTenureMonths();
            // Titles read as count, unit and price, for example 1, the month string and the price
            // for a monthly plan. Tenures other than 1 and 12 use the lifetime text when
            // isLifeTime is set, and the months form otherwise.
            if (months == 1) {
                holder.titleView.setText(months + " " + hostActivity.getResources().getString(R.string.month) + ":  " + product.getSkuDetails().getPrice());
            } else if (months == 12) {
                // The first 12-month plan bound becomes the default selection, but only while
                // nothing is selected, so later rebinds never overwrite a choice the user made.
                if (selectedProduct == null) {
                    selectedProduct = product;
                }
                holder.titleView.setText(months + " " + hostActivity.getResources().getString(R.string.months) + ":  " + product.getSkuDetails().getPrice());
            } else {
                if (product.isLifeTime()) {
                    holder.titleView.setText(hostActivity.getResources().getString(R.string.string_lifetime) + ":  " + product.getSkuDetails().getPrice());

                } else {
                    holder.titleView.setText(months + " " + hostActivity.getResources().getString(R.string.months) + ":  " + product.getSkuDetails().getPrice());
                }

            }

            // if any discount is available then display the discount itself
            if (months == 12 && product.getDiscount() > 0) {
                String v = hostActivity.getResources().getString(R.string.save) + " " + (int) product.getDiscount() + "% ";
                holder.discountView.setVisibility(View.VISIBLE);
                v += hostActivity.getResources().getString(R.string.per) + " " + hostActivity.getResources().getString(R.string.year);
                holder.discountView.setText(v);
            } else {
                holder.discountView.setVisibility(View.GONE);
            }

        }
        // A reference comparison with selectedProduct picks the checked style, so the default
        // choice and user taps both work through the same field.
        if (selectedProduct == product) {
            holder.checkIcon.setImageResource(R.drawable.ic_check_circle_blue_24px);
            holder.titleView.setTextColor(hostActivity.getResources().getColor(R.color.product_item_text_color_selected));
            ((CardView) holder.itemView).setCardBackgroundColor(hostActivity.getResources().getColor(R.color.product_item_bgcolor_selected));
        } else {
            ((CardView) holder.itemView).setCardBackgroundColor(hostActivity.getResources().getColor(android.R.color.transparent));
            holder.titleView.setTextColor(hostActivity.getResources().getColor(R.color.product_item_text_color_unselected));
            holder.checkIcon.setImageResource(R.drawable.ic_check_circle_24px);
        }
        // The click listener reads the product back from the item view's tag, so each card reports
        // the product it was last bound to.
        holder.itemView.setTag(product);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Product _product = (Product) v.getTag();
                // A second tap on the already selected plan buys it. A tap on any other plan moves
                // the selection and rebinds every row, so the old and new cards swap styles.
                if (selectedProduct == _product) {
                    purchaseSelected();
                } else {
                    selectedProduct = _product;
                    productAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Purchase runs in stages: a login of type START_PURCHASE, then a server request for the
     * user's subscription status. Depending on the returned value, it then launches the store
     * purchase, shows a claim dialog or shows an already-subscribed message.
     */
    public void startPurchase(final Product product) {

        hostActivity.requireLoginWithType(new LoginManager.UserInfoCallback() {
            @Override
            public void onUserInfo(final UserInfo userInfo) {
                // The progress indicator stays up until the status request answers; both of its
                // listeners hide it.
                hostActivity.showDefaultProgress(true);

                //Make request to check subscription status
                FeedParams request = new FeedParams(
                        "https://app.example/andor-login-1.0/subscription/systemUserSubscription",
                        PurchaseAllowed.class,
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(final Object response) {
                                hostActivity.hideProgress();
                                PurchaseAllowed purchaseAllowed = (PurchaseAllowed) response;
                                if (purchaseAllowed != null) {
                                    // Value 0 launches the store purchase for the chosen SKU, and
                                    // 1 offers to claim a subscription. Values 2 to 4 show the
                                    // already-subscribed error only while LoginManager reports a
                                    // pending sync, and any other value does nothing.
                                    switch (purchaseAllowed.getSystemUserSubscription()) {
                                        case 0:
                                            PurchaseManager.getInstance().launchPurchase(hostActivity,
                                                    SubscriptionListFragment.this, product.getSkuId());
                                            break;
                                        case 1:

                                            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.CustomDialogTheme);
                                            builder.setMessage(hostActivity.getString(R.string.UNCLAIMED_SUBSCRIPTION));
                                            builder.setPositiveButton(hostActivity.getString(R.string.claim),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int which) {
                                                            hostActivity.showDefaultProgress(true);

                                                            // The claim request reports to this fragment's own
                                                            // onResponse and onErrorResponse. It skips the
                                                            // cache, uses a retry count of 1 and gets its page
                                                            // token the same way as the status request.
                                                            FeedParams feedReq = new FeedParams("https://app.example/andor-login-1.0/subscription/claimSubscription", Base.class,
                                                                    SubscriptionListFragment.this, SubscriptionListFragment.this);
                                                            feedReq.setUseCache(false);
                                                            feedReq.setRetryCount(1);
                                                            // sign request
                                                            feedReq.setPageToken(ApiRequestUtils.signSingle(
                                                                    LoginManager.getInstance().getUserInfo().getSystemRefKey()));
                                                            FeedLoader.getInstance().load(feedReq, "");
                                                        }
                                                    });
                                            // The cancel button has an empty handler, so pressing
                                            // it only closes the dialog.
                                            builder.setNegativeButton(hostActivity.getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int which) {

                                                        }
                                                    });
                                            builder.create().show();

                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                            if (LoginManager.getInstance().isPendingSync()) {
                                                hostActivity.showErrorResource(R.string.ALREADY_SUBSCRIBED);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                hostActivity.hideProgress();
                                hostActivity.showErrorResource(R.string.generic_error);
                            }
                        }
                );
                // The status request skips the cache so the answer is fresh. Its page token comes
                // from ApiRequestUtils.signSingle applied to the user's system ref key.
                request.setUseCache(false);
                request.setPageToken(ApiRequestUtils.signSingle(LoginManager.getInstance().getUserInfo().getSystemRefKey()));
                FeedLoader.getInstance().load(request);
            }
        }, Constants.LoginIntentType.START_PURCHASE);

    }

    /**
     * Binds the feature pager to its indicator, swaps in a fixed-duration scroller and starts the
     * repeating auto-scroll timer.
     */
    private void setupFeatureCarousel() {
        featuresPager = (ViewPager) rootView.findViewById(R.id.viewPagerFeatures);
        pagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pagerIndicator);
        featureAdapter = new FeatureAdapter(hostActivity);
        featuresPager.setAdapter(featureAdapter);
        pagerIndicator.setupWithViewPager(featuresPager);


        // ViewPager keeps its scroller in a private mScroller field, so reflection replaces it
        // with a FixedDurationScroller. If the field cannot be found or set, the exceptions are
        // caught and the default scroller stays.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(hostActivity);
            mScroller.set(featuresPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        autoScrollTask = new AutoScrollTask();
        // The handler runs on the main looper because each step changes the pager, which must
        // happen on the UI thread. The first step fires after scrollDelay.
        scrollHandler = new Handler(Looper.getMainLooper());
        scrollHandler.postDelayed(autoScrollTask, scrollDelay);

    }

    /**
     * Error side of the claim-subscription request: hides the progress and shows the Volley error
     * message in a toast.
     */
    @Override
    public void onErrorResponse(final VolleyError error) {
        hostActivity.hideProgress();
        Toast.makeText(hostActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(final Object response) {
        // Only status code 2000 leads to fetching user details again and, once they load, closing
        // the screen with the SUBSCRIPTION_ACTIVATED toast. Any other code hides the progress and
        // shows the server's description.
        Base base = (Base) response;
        if (base.getStatusCode() == 2000) {
            LoginManager.getInstance().fetchUserDetail(new LoginManager.UserDetailCallback() {
                @Override
                public void onUserDetailLoaded(final UserInfo userInfo) {
                    // Null user details produce a generic snackbar and leave the screen open.
                    if (userInfo != null) {
                        hostActivity.hideProgress();
                        hostActivity.onBackPressed();
                        Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.SUBSCRIPTION_ACTIVATED), Toast.LENGTH_SHORT).show();
                    } else {
                        hostActivity.showSnackbar(hostActivity.getResources().getString(R.string.generic_error));
                    }
                }
            });
        } else {
            hostActivity.hideProgress();
            hostActivity.showErrorMessage(base.getDescription());
        }
    }


    // This is a view holder class that is used to keep a reference for all the components used in the view.
    class ProductViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView discountView;
        private ImageView checkIcon;

        /**
         * Looks up the card's child views and applies fonts once per holder, so binding only sets
         * text, colors and icons.
         */
        public ProductViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            discountView = (TextView) itemView.findViewById(R.id.tvDiscount);
            checkIcon = (ImageView) itemView.findViewById(R.id.imageView);
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{titleView});
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{discountView});
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts a Holders.Sentinel through EventBusHelper as a sticky event each time this view is
        // destroyed.
        EventBusHelper.getInstance().postSticky(new Holders.Sentinel());
    }


    /**
     * Pairs an image and a text resource for one carousel page. itemView holds the page view most
     * recently inflated for it.
     */
    public static class FeatureItem {
        View itemView;
        int imageRes;
        int textRes;

        public FeatureItem(int imageRes, int textRes) {
            this.imageRes = imageRes;
            this.textRes = textRes;
        }
    }

    /**
     * Supplies carousel pages from a fixed list of FeatureItem entries chosen when the adapter is
     * constructed.
     */
    class FeatureAdapter extends PagerAdapter {


        public FeatureAdapter(BaseActivity activity) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            features = new ArrayList<>();
            // Devices that pass isAtLeastJellyBeanMr2Compat get eight features. Others get five,
            // without the overlay, store and motion pages.
            if (AppUtils.isAtLeastJellyBeanMr2Compat()) {
                features.add(new FeatureItem(R.drawable.pro_feature_ads_free, R.string.product_desc_1));
                features.add(new FeatureItem(R.drawable.pro_feature_multiple_device, R.string.product_desc_5));
                features.add(new FeatureItem(R.drawable.pro_feature_multiple_overlay, R.string.product_desc_overlay));
                features.add(new FeatureItem(R.drawable.pro_feature_store, R.string.product_desc_store));
                features.add(new FeatureItem(R.drawable.pro_feature_watermark, R.string.product_desc_2));
                features.add(new FeatureItem(R.drawable.pro_feature_ripple_speed, R.string.product_desc_3));
                features.add(new FeatureItem(R.drawable.pro_feature_motion, R.string.product_desc_6));
                features.add(new FeatureItem(R.drawable.pro_feature_highres, R.string.product_desc_4));
            } else {
                features.add(new FeatureItem(R.drawable.pro_feature_ads_free, R.string.product_desc_1));
                features.add(new FeatureItem(R.drawable.pro_feature_multiple_device, R.string.product_desc_5));
                features.add(new FeatureItem(R.drawable.pro_feature_watermark, R.string.product_desc_2));
                features.add(new FeatureItem(R.drawable.pro_feature_ripple_speed, R.string.product_desc_3));
                features.add(new FeatureItem(R.drawable.pro_feature_highres, R.string.product_desc_4));

            }
        }

        private BaseActivity activity;
        private LayoutInflater inflater;

        private ArrayList<FeatureItem> features;

        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            FeatureItem featureItem = features.get(position);
            View loopItem = inflater.inflate(R.layout.product_feature_carousel_list_item, container, false);
            ImageView img = (ImageView) loopItem.findViewById(R.id.imgFeature);
            TextView txt = (TextView) loopItem.findViewById(R.id.tvFeature);
            activity.loadResourceImage(featureItem.imageRes, img);
            txt.setText(activity.getResources().getString(featureItem.textRes));
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{txt});
            container.addView(loopItem);
            featureItem.itemView = loopItem;
            return loopItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged
            // and rebuild it.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void loadData() {

    }

    /**
     * Each run advances one page and schedules the next, giving one step every scrollDelay
     * milliseconds.
     */
    private class AutoScrollTask implements Runnable {
        @Override
        public void run() {
            scheduleAutoScroll();
        }
    }


    @Override
    public void onResume() {
        // The looping video is resumed and paused with the fragment, so it does not keep playing
        // while the screen is paused.
        super.onResume();
        if (bgVideoView != null) {
            bgVideoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bgVideoView != null) {
            bgVideoView.pause();
        }
    }

    /**
     * Sizes the video view from the screen width, loads the raw video and starts looping playback
     * once the player is ready.
     */
    private void setupBackgroundVideo() {
        //Load the video
        bgVideoView = (ScalableVideoView) rootView.findViewById(R.id.bgVideoView);
        // Height is the width divided by 1.77 and cast to int, so a 1080-pixel-wide screen gives
        // 610.
        int videoHeight = (int) (AppUtils.getScreenWidth(hostActivity) / 1.77f);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgVideoView.getLayoutParams();
        layoutParams.height = videoHeight;
        bgVideoView.setLayoutParams(layoutParams);

        // An IOException while loading the raw resource is printed, and the view is left without
        // playback.
        try {
            bgVideoView.setRawData(R.raw.video_propage);
            bgVideoView.setScalableType(ScalableType.CENTER_CROP);
            // Looping and start happen in onPrepared because playback cannot begin before
            // preparation finishes.
            bgVideoView.prepare(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            bgVideoView.setLooping(true);
                            bgVideoView.start();
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Advances the carousel, then posts the next run; the repost happens only while scrollHandler
     * is set.
     */
    private void scheduleAutoScroll() {
        scrollToNextFeature();
        if (scrollHandler != null) {
            scrollHandler.postDelayed(autoScrollTask, scrollDelay);
        }
    }

    /**
     * Steps forward with animation until the last page, then jumps back to page 0 without
     * animation. With eight pages, page 7 wraps to 0.
     */
    private void scrollToNextFeature() {
        if (featuresPager != null) {
            if (featuresPager.getCurrentItem() < featureAdapter.getCount() - 1) {
                featuresPager.setCurrentItem(featuresPager.getCurrentItem() + 1);
            } else {
                featuresPager.setCurrentItem(0, false);
            }
        }
    }
}
