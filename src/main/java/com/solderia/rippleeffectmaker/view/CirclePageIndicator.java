/*
 * Shows a horizontal row of page dots for a ViewPager. Each dot is an ImageView inside its own
 * FrameLayout. setupWithViewPager builds one dot per adapter page and attaches PageChangeRelay. On
 * each page selection the relay updates the highlighted dot, then forwards every callback to an
 * optional external listener. The indicators list mirrors the child order, so an index into it is
 * a page number. In the layout editor, five fixed preview dots are drawn instead.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.R;

import java.util.ArrayList;
import java.util.List;

public class CirclePageIndicator extends LinearLayoutCompat
{
    /**
     * Used when the layout gives no itemIcon attribute.
     */
    private static final int defaultItemIcon = R.drawable.white_circle;

    private int itemTint = Color.WHITE;
    private int itemSelectedTint = Color.WHITE;
    /**
     * Factor the selected dot is scaled to; containers are sized by it so the enlarged dot still
     * fits.
     */
    private float itemScale = 1.0f;
    private int itemSize = 10;
    private int delimiterSize = 10;
    private int itemIcon = 10;
    @Nullable private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * One ImageView per page, in page order; rebuilt together with the child views in
     * setPageCount.
     */
    @NonNull private final List<ImageView> indicators = new ArrayList<>();
    private int pageCount;
    /**
     * Index of the dot that currently carries the selected tint and scale.
     */
    private int selectedIndex;

    public CirclePageIndicator(@NonNull Context context,@Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        Resources.Theme theme = context.getTheme();
        // All attribute defaults match the field initialisers, and recycle runs in finally so the
        // TypedArray is released even if a lookup throws.
        TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, 0, 0);
        try {
            itemSize = attributes.getDimensionPixelSize(R.styleable.CirclePageIndicator_itemSize, 10);
            itemScale = attributes.getFloat(R.styleable.CirclePageIndicator_itemScale, 1.0f);
            itemSelectedTint = attributes.getColor(R.styleable.CirclePageIndicator_itemSelectedTint, Color.WHITE);
            itemTint = attributes.getColor(R.styleable.CirclePageIndicator_itemTint, Color.WHITE);
            delimiterSize = attributes.getDimensionPixelSize(R.styleable.CirclePageIndicator_delimiterSize, 10);
            itemIcon = attributes.getResourceId(R.styleable.CirclePageIndicator_itemIcon, defaultItemIcon);
        } finally {
            attributes.recycle();
        }
        if (isInEditMode()) {
            addPreviewPages();
        }
    }

    private void addPreviewPages()
    {
        // The editor preview has no ViewPager, so it fakes five pages and enlarges the second to
        // show the selected look.
        int pagesCount = 5;
        for (int i = 0; i < pagesCount; i++) {
            FrameLayout pageContainer = createPageContainer(i);
            addView(pageContainer);
            if (i == 1) {
                View startCenterView = pageContainer.getChildAt(0);
                FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) startCenterView.getLayoutParams();
                // The layout size is scaled here, not the view's scale property, because the
                // editor preview shows no animation.
                contentParams.height *= this.itemScale;
                contentParams.width *= this.itemScale;
                startCenterView.setLayoutParams(contentParams);
            }
        }
    }

    public void setupWithViewPager(@NonNull ViewPager viewPager)
    {
        // The page count is read once at this call, so the dot count is fixed at the adapter's
        // size at that moment.
        setPageCount(viewPager.getAdapter().getCount());
        viewPager.addOnPageChangeListener(new PageChangeRelay());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    private void setSelectedIndex(int position)
    {
        // Positions outside 0 to pageCount-1 are ignored, which also covers a zero page count,
        // where the valid range is empty.
        if (position >= 0 && position <= pageCount - 1) {
            // Resets the old dot first; if position equals selectedIndex, the same dot is then
            // re-enlarged, so it ends up selected.
            ImageView frontIndicator = indicators.get(selectedIndex);
            frontIndicator.animate().scaleX(1).scaleY(1).setDuration(300).start();
            frontIndicator.setColorFilter(itemTint, PorterDuff.Mode.SRC_IN);

            ImageView backIndicator = indicators.get(position);
            backIndicator.animate().scaleX(itemScale).scaleY(itemScale).setDuration(300).start();
            backIndicator.setColorFilter(itemSelectedTint, PorterDuff.Mode.SRC_IN);

            selectedIndex = position;
        }
    }

    private void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
        // Selection restarts at the first page, so with three pages dot 0 gets the selected scale
        // and tint.
        this.selectedIndex = 0;
        removeAllViews();
        indicators.clear();
        for (int i = 0; i < pageCount; i++) {
            addView(createPageContainer(i));
        }
        // With zero pages the range check in setSelectedIndex fails, so indicators.get is never
        // called on the empty list.
        setSelectedIndex(selectedIndex);
    }

    @NonNull
    private FrameLayout createPageContainer(int position)
    {
        FrameLayout container = new FrameLayout(getContext());
        View indicator = createIndicatorView();
        container.addView(indicator);
        indicators.add((ImageView) indicator);
        // For example, itemSize 10 and itemScale 1.5 give a 15×15 px container around a 10 px dot.
        LayoutParams containerParams = new LayoutParams(
                (int)(this.itemSize * this.itemScale), (int)(this.itemSize * this.itemScale));
        // Only dots after the first get a left margin, so the gap appears between dots and not
        // before the row.
        if (position > 0) {
            containerParams.setMargins(delimiterSize, 0, 0, 0);
        }
        container.setLayoutParams(containerParams);
        return container;
    }

    @NonNull
    private ImageView createIndicatorView()
    {
        ImageView result = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.itemSize, this.itemSize);
        params.gravity = Gravity.CENTER;
        result.setLayoutParams(params);
        result.setImageResource(itemIcon);
        result.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Every dot starts in the unselected tint; SRC_IN recolours the icon's opaque pixels only.
        result.setColorFilter(itemTint, PorterDuff.Mode.SRC_IN);
        return result;
    }

    private class PageChangeRelay implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if (pageChangeListener != null)
            {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            // The selection is updated before forwarding, so the external listener sees the new
            // dot state.
            setSelectedIndex(position);
            if (pageChangeListener != null)
            {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (pageChangeListener != null)
            {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
