/*
 * Builds the action bar for the cutout screen. It inflates the layout, shows the title, and sends
 * clicks from the back, next and info buttons to one listener. The next button's icon depends on
 * the final-screen flag: an accept icon when the flag is set, a forward arrow when it is not.
 * setIsFinalScreen changes the flag and redraws that icon after construction, using the context
 * saved by the constructor. If the caller passes no listener, the bar listens to itself, and its
 * own onClick does nothing.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarCutout extends LinearLayout implements View.OnClickListener {

    private LayoutInflater inflater;

    private View.OnClickListener clickListener;

    /**
     * Java runs this initializer before the constructor body, so init always draws the
     * forward-arrow icon; only a later setIsFinalScreen(true) shows the accept icon.
     */
    private boolean isFinalScreen = false;
    private ImageView nextButton;

    /**
     * Stores the flag and, once init has found the next button, swaps its drawable to match, e.g.
     * true gives ic_action_accept and false gives ic_arrow_next_black.
     */
    public void setIsFinalScreen(boolean isFinalScreen) {
        this.isFinalScreen = isFinalScreen;
        if (nextButton != null) {
            nextButton.setImageDrawable(ContextCompat.getDrawable(context, isFinalScreen ? R.drawable.ic_action_accept : R.drawable.ic_arrow_next_black));
        }
    }

    private Context context;

    public ActionBarCutout(Context context, String title, OnClickListener clickListener) {
        super(context);
        this.context = context;
        init(context, title, clickListener);
    }

    private void init(Context context, final String title, OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.actionbar_cutout, this);
        TextView tvCurrentViewTag = (TextView) findViewById(R.id.tvCurrentViewTag);
        tvCurrentViewTag.setText(title);
        // A null listener falls back to this bar, so the buttons still get a listener, but the
        // empty onClick below means their clicks do nothing.
        if (this.clickListener == null) {
            this.clickListener = this;
        }
        ImageView backButton = (ImageView) findViewById(R.id.btnBack);
        nextButton = (ImageView) findViewById(R.id.btnNext);
        if (nextButton != null) {
            nextButton.setImageDrawable(ContextCompat.getDrawable(this.context, isFinalScreen ? R.drawable.ic_action_accept : R.drawable.ic_arrow_next_black));
        }

        // Looks up the same view id as the title above, so the bold font is applied to the title
        // text.
        TextView subTitle = (TextView) findViewById(R.id.tvCurrentViewTag);

        backButton.setOnClickListener(this.clickListener);
        nextButton.setOnClickListener(this.clickListener);
        findViewById(R.id.btnInfo).setOnClickListener(this.clickListener);

        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_BOLD, subTitle);
    }

    @Override
    public void onClick(View v) {


    }

}
