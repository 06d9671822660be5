/*
 * Lists suggested usernames in a bottom sheet, returns the one the user taps through a
 * NameCallback, and then closes. The dialog acts as its own adapter callback: ItemAdapter is given
 * only the item count and this object. Rows are built in createViewHolder and filled in
 * bindViewHolder from the suggestions list by position.
 */
package com.solderia.rippleeffectmaker.login.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

import java.util.ArrayList;

public class UsernameSuggestionsDialog extends BottomSheetDialog implements View.OnClickListener, Callbacks.AdapterCallback {

    private BaseActivity activity;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private Callbacks.NameCallback listener;
    private ArrayList<String> suggestions;

    public UsernameSuggestionsDialog(Context context, ArrayList<String> suggestions, Callbacks.NameCallback listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_username_suggestions);
        activity = (BaseActivity) context;
        this.listener = listener;
        this.suggestions = suggestions;
        setupViews();
    }

    private void setupViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new ItemAdapter();
        // Only the size is passed, so rows are filled later by reading the list at each position;
        // suggestions must not be null, or size() throws here.
        adapter.setItems(suggestions.size(), this);
        recyclerView.setAdapter(adapter);
        TextView tvHeader = findViewById(R.id.headerBottomSheet);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tvHeader);
    }

    @Override
    public void onClick(View v) {
        // Every row shares this listener, so the chosen name is read back from the clicked
        // TextView's text, which bindViewHolder set from suggestions.
        listener.onName(((TextView)v).getText().toString());
        dismiss();
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {
        ((TextView)viewHolder.itemView).setText(suggestions.get(position));
    }

    @Override
    public int getItemType(int position) {
        // A single row type, 0, is reported for every position, so createViewHolder can ignore
        // viewType.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(activity);
        // Each row is a plain TextView that fills the width and is 40dp tall, inset by the
        // horizontal activity margin, with 16sp text centred vertically in the row.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(40));
        lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        view.setLayoutParams(lp);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(activity.getResources().getColor(R.color.generic_text_color));
        view.setGravity(Gravity.CENTER_VERTICAL);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, view);
        view.setOnClickListener(this);
        return new ItemAdapter.ItemViewHolder(view);
    }
}
