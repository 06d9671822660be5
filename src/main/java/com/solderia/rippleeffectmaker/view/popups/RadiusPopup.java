package com.solderia.rippleeffectmaker.view.popups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.customviews.LockedSeekBar;

/**
 * A titled slider for the editor's alt toolbar (brush radius, edge strength): setup() takes the
 * title, the start value and the listeners; createView(max) builds it for 0..max. Its close
 * button reports through the DoneCallback.
 */
public class RadiusPopup {
    private final Context context;
    private String title;
    private int value;
    private LockedSeekBar.OnSeekChangeListener changeListener;
    private LockedSeekBar.OnSeekCommitListener commitListener;
    private Callbacks.DoneCallback doneCallback;

    public RadiusPopup(Context context, RippleEditFragment fragment) {
        this.context = context;
    }

    public void setup(String title, int value, LockedSeekBar.OnSeekChangeListener changeListener,
                      LockedSeekBar.OnSeekCommitListener commitListener, Callbacks.DoneCallback doneCallback) {
        this.title = title;
        this.value = value;
        this.changeListener = changeListener;
        this.commitListener = commitListener;
        this.doneCallback = doneCallback;
    }

    public View createView(int max) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_radius_popup, null, false);
        TextView titleView = view.findViewById(R.id.sliderTitle);
        titleView.setText(title);
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, titleView);
        LockedSeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setIsProUser(true)
                .setMinValue(0)
                .setMaxValue(max)
                .setCurrentValue(Math.min(value, max))
                .setOnSeekChangeListener(changeListener)
                .setOnSeekCommitListener(commitListener)
                .apply();
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneCallback != null) doneCallback.onComplete();
            }
        });
        return view;
    }
}
