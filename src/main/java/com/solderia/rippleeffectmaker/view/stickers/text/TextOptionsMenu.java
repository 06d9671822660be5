/*
 * Builds the options panel for text stickers and applies what the user picks to the sticker that
 * the TextStickerView holds as current. A row of control buttons selects a mode, and each mode
 * fills the option container with two tabs. Each tab shows a color picker, a font list or a seek
 * bar. createView must run before anything else, because it creates the color panel and the button
 * row and container that switchMode and the tabs use. The mode field is shared state: switchMode
 * sets it, the color tab may change it, and onIndex and the opacity slider read it to decide which
 * sticker property a value goes to. Every edit ends by invalidating or refreshing the sticker view
 * so it redraws.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.FontScanner;
import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.customviews.UiControlButtons;

import java.util.ArrayList;
import java.util.HashMap;
import android.view.Gravity;

public class TextOptionsMenu
        implements Callbacks.IndexCallback, Callbacks.SliderCallback
{
    private UiControlButtons controlButtons;
    /**
     * Id of the view last marked selected by highlightButton; -1 means none has been marked yet.
     */
    private int selectedButtonId = -1;
    private LinearLayout optionContainer;
    private Context context;
    private TextStickerView stickerView;
    /**
     * Decides where picked values go: 1 means stroke color and thickness, 2 means shadow color and
     * opacity, and 3 means fill color. 0 is the font-and-color menu until its color tab switches
     * it to 3.
     */
    private int mode = 1;
    private ColorPickerPanel colorPanel;
    private View menuView;
    /**
     * Loaded on the first font list and reused afterwards. Keys are the names used as item tags,
     * and values are the font file paths handed to the sticker.
     */
    private HashMap<String, String> fontMap;
    /**
     * Index of the last control button chosen other than the edit button (4). It is restored after
     * the edit dialog, and showTabContent checks it.
     */
    private int selectedMenu = 0;

    /**
     * Only stores the context and the sticker view; no views exist until createView is called.
     */
    public TextOptionsMenu(Context context, TextStickerView stickerView, boolean blur)
    {
        this.context = context;
        this.stickerView = stickerView;
    }

    /**
     * Inflates the control-button row and the empty option container. It wires each button change
     * to switchMode.
     */
    private View createMenuView()
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_text_menu, null);
        // Inflated without a parent, so the params are set here.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controlButtons = (UiControlButtons)view.findViewById(R.id.controlButtons);
        optionContainer = (LinearLayout)view.findViewById(R.id.blendOptions);
        controlButtons.setOnCheckedChangeListener(new UiControlButtons.CheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(int checkedIndex)
            {
                // Edit (4) only opens the text dialog; the selected tab stays as it was.
                if (checkedIndex != 4) selectedMenu = checkedIndex;
                switchMode(checkedIndex);
            }
        });
        return view;
    }

    /**
     * Receives colors from the color panel, since createView registers this menu as its listener.
     * The index is used as a color int. Nothing happens when there is no current sticker or when
     * mode is 0.
     */
    @Override
    public void onIndex(int index)
    {
        if (getCurrentTextSticker() != null)
        {
            if (mode == 3)
            {
                getCurrentTextSticker().setFillColor(index);
                stickerView.invalidate();
            }
            else if (mode == 1)
            {
                getCurrentTextSticker().setStrokeColor(index);
                stickerView.invalidate();
            }
            else if (mode == 2)
            {
                // The return value is discarded; the call only replaces an unset (-1) opacity in
                // the metadata with 255.
                getCurrentTextSticker().getOpacity();
                getCurrentTextSticker().setShadowColor(index);
                stickerView.invalidate();
            }
        }
    }

    /**
     * The color panel is created first because switchMode(0) shows tabs that may build it.
     * menuView is assigned before switchMode so that highlightButton can run.
     */
    public View createView(ViewGroup t)
    {
        colorPanel = new ColorPickerPanel(context, t);
        colorPanel.setColorListener(this);
        menuView = createMenuView();
        t.addView(menuView);
        // Each new panel opens on the font-and-color menu, whatever was chosen before.
        selectedMenu = 0;
        switchMode(0);
        return menuView;
    }

    /**
     * Requires a current sticker; the cast result is dereferenced directly.
     */
    public TextMetadata getTextMetadata()
    {
        return getCurrentTextSticker().getMetadata();
    }

    /**
     * A null metadata becomes a new sticker with the placeholder text. The new sticker becomes the
     * view's current sticker once it is attached, and a tap on the view then opens the text dialog
     * through switchMode(4).
     */
    public void applyMetadata(TextMetadata metadata, int i)
    {

        if (metadata == null) {
            metadata = new TextMetadata();
            metadata.setText(context.getString(R.string.enter_text_here));
        }

        TextSticker sticker = new TextSticker(context, metadata);
        sticker.rebuildLayout();
        stickerView.addSticker(sticker);
        stickerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchMode(4);
            }
        });
    }

    /**
     * valueNames are the visible tab labels. names are the matching keys that showTabContent
     * compares with the ga_ strings, so both arrays must line up. selectedTab indexes into both.
     */
    private View createTabs(final int selectedTab, String[] valueNames, final String[] names)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_text_tabs, null);
        final LinearLayout colorLayout = (LinearLayout)view.findViewById(R.id.llColorLayout);
        final TabLayout tabLayout = (TabLayout)view.findViewById(R.id.sliding_tabs);
        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar);

        for (String name : valueNames) {
            tabLayout.addTab(tabLayout.newTab().setText(name));
            tabLayout.setTag(names);
        }
    
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            // Reselecting the color tab rebuilds only the color panel. Reselecting any other tab
            // does nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                int i = tab.getPosition();
                String name = names[i];
                if (name.equals(context.getResources().getString(R.string.ga_blend_color)))
                {
                    colorLayout.removeAllViews();
                    colorLayout.addView(colorPanel.createPanel(TextOptionsMenu.this));
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int i = tab.getPosition();
                String name = names[i];
                showTabContent(name, colorLayout, seekBar);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }
        });
        // addTab already selects the first tab, before the listener exists. Selecting tab 0 again
        // therefore reaches only onTabReselected, so the next line fills the panel directly for
        // either index.
        tabLayout.getTabAt(selectedTab).select();
        showTabContent(names[selectedTab], colorLayout, seekBar);
        return view;
    }

    /**
     * Shows the panel for one tab key. Color and font reuse colorLayout and hide the seek bar.
     * Opacity and thickness show the seek bar and hide colorLayout. Each slider tab replaces the
     * seek bar's listener, so only the last one shown is active.
     */
    private void showTabContent(String name, final LinearLayout colorLayout, final SeekBar seekBar)
    {
        if (name.equals(context.getResources().getString(R.string.ga_blend_color)))
        {
            colorLayout.removeAllViews();
            colorLayout.addView(colorPanel.createPanel(this));
            colorLayout.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
            // Only in the font-and-color menu does the color tab mean fill color. In menus 1 and 2
            // the mode stays, so colors still go to stroke or shadow.
            if (selectedMenu == 0)
            {
                mode = 3;
            }
        }
        else if (name.equals(context.getResources().getString(R.string.ga_font)))
        {

            colorLayout.removeAllViews();
            colorLayout.addView(createFontList());
            colorLayout.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
        }
        else if (name.equals(context.getResources().getString(R.string.ga_opacity)))
        {
            // The 0 to 255 range matches an alpha channel. Mode 2 edits the shadow opacity; any
            // other mode edits the whole text alpha.
            seekBar.setMax(255);
            if (getCurrentTextSticker() != null)
            {
                if (mode == 2)
                {
                    seekBar.setProgress((int)getCurrentTextSticker().getOpacity());
                }
                else
                {
                    seekBar.setProgress((int)getCurrentTextSticker().getAlphaLevel());
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (getCurrentTextSticker() != null)
                    {
                        if (mode == 2)
                        {
                            getCurrentTextSticker().setOpacity(progress);
                        }
                        else
                        {
                            getCurrentTextSticker().setAlphaLevel(progress);
                        }
                        stickerView.refresh();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            colorLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);

        }
        else if (name.equals(context.getResources().getString(R.string.ga_thickness)))
        {
            // Thickness is progress divided by 20, so 0 to 100 maps to 0 to 5. For example,
            // thickness 1.5 shows as progress 30, and progress 40 stores 2.0.
            seekBar.setMax(100);
            if (getCurrentTextSticker() != null)
            {
                seekBar.setProgress((int)(20.0F * getCurrentTextSticker().getThickness()));
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (getCurrentTextSticker() != null)
                    {
                        getCurrentTextSticker().setThickness(progress / 20.0F);
                        stickerView.refresh();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            colorLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a horizontal list with one "Aa" item per scanned font, each drawn in its own font.
     * Tapping an item gives its path to the current sticker and rebinds every item, so the
     * highlight moves to the chosen font.
     */
    private View createFontList()
    {
        if (fontMap == null) {
            fontMap = FontScanner.findFonts();
        }
        final ArrayList fontNames = new ArrayList();
        fontNames.addAll(fontMap.keySet());
        RecyclerView view = new RecyclerView(context);
        // Orientation 0 is horizontal, and the list is not reversed.
        view.setLayoutManager(new LinearLayoutManager(context, 0, false));
        final SimpleItemAdapter adapter = new SimpleItemAdapter();
        adapter.setItems(fontNames.size(), new Callbacks.AdapterCallback() {
            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, int viewType) {
                TextView itemView = new TextView(context);
                itemView.setText("Aa");
                itemView.setTextSize(26.0F);
                RecyclerView.LayoutParams params
                        = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, 100);
                int i = AppUtils.dpToPx(context, 8);
                itemView.setGravity(Gravity.CENTER);
                params.setMargins(i, i, i, i);
                itemView.setLayoutParams(params);
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        if (getCurrentTextSticker() != null)
                        {
                            // The tag set in bindViewHolder is the font's name key, and it is
                            // looked up here to get the file path.
                            getCurrentTextSticker().setFontPath(fontMap.get(v.getTag()));
                            stickerView.refresh();
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                return new RecyclerView.ViewHolder(itemView) {};
            }

            @Override
            public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {
                TextView view = (TextView)viewHolder.itemView;
                // s is the file path of the font at this position; it is compared with the
                // sticker's path below.
                String s = fontMap.get(fontNames.get(position));
                AppUtils.applyFontFile(s, view);
                viewHolder.itemView.setTag(fontNames.get(position));
                // Recycled holders are colored on every bind. The highlighted item returns early,
                // and every other item falls through to the normal text color.
                if (getCurrentTextSticker() != null)
                {
                    String fontPath = getCurrentTextSticker().getFontPath();
                    if (!TextUtils.isEmpty(fontPath)) {
                        if (fontPath.equals(s))
                        {
                            view.setTextColor(context.getResources().getColor(R.color.lightx_blue_dark));
                            return;
                        }
                    }
                }
                view.setTextColor(context.getResources().getColor(R.color.generic_text_color));
                view.invalidate();
            }

            @Override
            public int getItemType(int position) {
                return 0;
            }
        });
        view.setAdapter(adapter);
        return view;
    }

    /**
     * Null when the view has no current sticker yet. A current sticker of another Sticker2 type
     * fails the cast.
     */
    public TextSticker getCurrentTextSticker()
    {
        return (TextSticker)stickerView.getCurrentSticker();
    }

    /**
     * Mode 4 opens the text dialog for the current sticker. It then re-checks the previously
     * selected button, so the edit button never stays selected. Modes 0 to 3 rebuild the option
     * tabs, and any other value leaves the container empty.
     */
    private void switchMode(int mode)
    {
        // Mode 4 opens the text editing dialog instead of a tab panel.
        if (mode == 4) {
            if (stickerView.getCurrentSticker() != null)
                stickerView.showTextDialog((TextSticker) stickerView.getCurrentSticker());
            controlButtons.setSelectedIndex(selectedMenu);
            return;
        }
        else {
            optionContainer.removeAllViews();
            // Set before createTabs because showTabContent reads mode, and may change 0 to 3,
            // while it builds the first tab.
            this.mode = mode;
            String[] valueNames;
            String[] names;

            switch (mode)
            {
                case 0:
                case 3:
                    valueNames = new String[]{context.getResources().getString(R.string.string_font), context.getResources().getString(R.string.string_brush_color)};
                    names = new String[]{context.getResources().getString(R.string.ga_font), context.getResources().getString(R.string.ga_blend_color)};

                    // Modes 0 and 3 share the font and color tabs; 3 opens on the color tab (index
                    // 1).
                    optionContainer.addView(createTabs(mode == 3 ? 1 : 0, valueNames, names));
                    break;

                case 1:
                    valueNames = new String[]{context.getResources().getString(R.string.string_brush_color), context.getResources().getString(R.string.string_thickness)};
                    names = new String[]{context.getResources().getString(R.string.ga_blend_color), context.getResources().getString(R.string.ga_thickness)};

                    optionContainer.addView(createTabs(0, valueNames, names));
                    break;

                case 2:
                    valueNames = new String[]{context.getResources().getString(R.string.string_brush_color), context.getResources().getString(R.string.string_opacity)};
                    names = new String[]{context.getResources().getString(R.string.ga_blend_color), context.getResources().getString(R.string.ga_opacity)};

                    optionContainer.addView(createTabs(0, valueNames, names));
                    break;
            }

            // The mode number itself is used as the view id to highlight.
            if (menuView != null)
            {
                highlightButton(mode);
            }
        }
    }

    /**
     * Clears the selected state of the view found under the previous id, if any, then marks the
     * view with the new id. Ids with no matching view are still remembered.
     */
    private void highlightButton(int id)
    {
        if ((selectedButtonId != -1) && (menuView.findViewById(selectedButtonId) != null)) {
            menuView.findViewById(selectedButtonId).setSelected(false);
        }
        if (menuView.findViewById(id) != null) {
            menuView.findViewById(id).setSelected(true);
        }
        selectedButtonId = id;
    }

    @Override
    public void onSliderChanged(Enums.SliderType type, int left, int right)
    {
    }
}
