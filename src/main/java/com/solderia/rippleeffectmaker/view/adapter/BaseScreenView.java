/*
 * Provides a LinearLayout screen that inflates its own layout as its children and carries a title,
 * a type id and a BusinessObject for subclasses to use. Its list and click hooks do nothing here.
 */
package com.solderia.rippleeffectmaker.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.models.BusinessObject;

public class BaseScreenView extends LinearLayout implements View.OnClickListener {
    
    protected Context context = null;
    protected LayoutInflater inflater = null;
    protected BusinessObject businessObject = null;

    protected String screenTitle;
    protected int typeId;
    
    public BaseScreenView(Context aContext, int layoutId) {
        super(aContext);
        
        context = aContext;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this LinearLayout rather
        // than a separate root.
        inflater.inflate(layoutId, this, true);          
    }
    
    public String getScreenTitle() {
        return screenTitle;
    }
    
    public void setScreenTitle(String title) {
        screenTitle = title;
    }
    
    /**
     * typeId is never assigned in this class, so this returns 0 unless a subclass sets it.
     */
    public int getTypeId() {
        return typeId;
    }
    
    public void setBusinessObject(BusinessObject object) {
        businessObject = object;
    }

    /**
     * Default returns null; subclasses that feed a RecyclerView must override it.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return null;
    }
    
    @Override
    public void onClick(View v) {
        
    }
    
}
