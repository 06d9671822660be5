/*
 * Supplies the walkthrough's pages from a fixed list of OnboardPage entries, each naming a raw
 * video, a still image and title and description strings. instantiateItem inflates a page, sizes
 * its image and video to 60% of the screen height, fills in the texts and stores the view on its
 * entry. OnboardFragment then uses getPageView and getRawResId to start that page's video. Devices
 * that fail the JellyBean MR2 check get only the first page.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableType;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

import java.io.IOException;
import java.util.ArrayList;

public class OnboardPagerAdapter extends PagerAdapter {

    /**
     * view is set by instantiateItem and is not cleared by destroyItem.
     */
    public static class OnboardPage {
        int rawResId;
        View view;
        int imageResId;
        int titleResId;
        int descResId;

        public OnboardPage(int rawResId, int imageResId, int titleResId, int descResId) {
            this.rawResId = rawResId;
            this.imageResId = imageResId;
            this.titleResId = titleResId;
            this.descResId = descResId;
        }
    }

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<OnboardPage> pages;

    private int currentPosition = 0;


    public OnboardPagerAdapter(Context context, BaseFragment fragmentInstance) {

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pages = new ArrayList<>();
        pages.add(new OnboardPage(R.raw.onboard_ripple, R.drawable.onboard_ripple_1, R.string.ripple, R.string.onboard_desc_ripple));

        // The three further pages are added only from this API level; below it getCount returns 1.
        if(AppUtils.isAtLeastJellyBeanMr2Compat()) {
            pages.add(new OnboardPage(R.raw.onboard_overlay, R.drawable.onboard_overlay, R.string.string_blend_overlay, R.string.onboard_desc_overlay));
            pages.add(new OnboardPage(R.raw.onboard_effects, R.drawable.onboard_effects, R.string.string_animations, R.string.onboard_desc_animations));
            pages.add(new OnboardPage(R.raw.onboard_motion, R.drawable.onboard_motion_1, R.string.string_motion, R.string.onboard_desc_motion));
        }

    }

    public int getRawResId(int position) {
        return pages.get(position).rawResId;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every item as changed whenever notifyDataSetChanged
        // runs, so all pages are rebuilt.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.carousel_view_item, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        ScalableVideoView videoView = (ScalableVideoView) view.findViewById(R.id.bgVideoView);

        OnboardPage onboardPage = pages.get(position);

        try {


            // Example: a 1920 px tall screen gives desiredHeight = (int)(1920 * 0.60f) = 1152.
            int screenHeight = AppUtils.getScreenHeight(context);

            int desiredHeight = (int) (screenHeight * 0.60f);

            // This one LayoutParams object is set on both the image and the video, so they share
            // the 60% height and the same layout rules.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.height = desiredHeight;

            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(onboardPage.imageResId);

            videoView.setRawData(onboardPage.rawResId);
            videoView.setLayoutParams(layoutParams);
            videoView.setScalableType(ScalableType.CENTER_CROP);

        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView textView = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);

        textView.setText(context.getResources().getString(onboardPage.titleResId));
        txtDesc.setText(context.getResources().getString(onboardPage.descResId));

        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{textView});
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{txtDesc});


        container.addView(view);

        // Stored so that OnboardFragment can find this page's bgVideoView by position.
        onboardPage.view = view;

        return view;
    }

    public View getPageView(int position) {
        return pages.get(position).view;
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


}
