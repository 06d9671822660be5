/*
 * Extends the design library's TabLayout. In its constructor it overwrites the parent's private
 * minimum width for scrollable tabs with a dimension resource. If the field cannot be found or
 * set, the error is printed and the parent's own width remains.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.solderia.rippleeffectmaker.R;

import java.lang.reflect.Field;

public class CustomTabLayout extends TabLayout {
    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs after super so the parent's value exists to be replaced.
        overrideScrollableTabMinWidth();
    }
    // Replaces TabLayout's private minimum width for scrollable tabs via reflection
    private void overrideScrollableTabMinWidth() {
        try {
            // Looked up on TabLayout.class, not getClass(), because getDeclaredField searches only
            // the named class.
            Field field = TabLayout.class.getDeclaredField("mScrollableTabMinWidth");
            field.setAccessible(true);
            field.set(this,
                   getResources().getDimensionPixelSize(R.dimen.action_bar_menu_back_padding_12));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
