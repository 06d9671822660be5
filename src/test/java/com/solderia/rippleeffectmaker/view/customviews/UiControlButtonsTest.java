package com.solderia.rippleeffectmaker.view.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.solderia.rippleeffectmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UiControlButtonsTest {

    @Test
    public void aTappedTabIsHighlightedAndReportedWhileSetSelectedIndexOnlyHighlights() {
        // the text editor's menu: Font, Stroke, Shadow, Color, Edit
        View menu = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.view_text_menu, null);
        UiControlButtons buttons = menu.findViewById(R.id.controlButtons);
        final ArrayList<Integer> reported = new ArrayList<>();
        buttons.setOnCheckedChangeListener(new UiControlButtons.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(int index) {
                reported.add(index);
            }
        });
        assertTrue(buttons.getChildAt(0).isSelected());

        buttons.getChildAt(2).performClick();
        assertEquals("[2]", reported.toString());
        assertTrue(buttons.getChildAt(2).isSelected() && !buttons.getChildAt(0).isSelected());

        buttons.setSelectedIndex(4);
        assertEquals("[2]", reported.toString());
        assertTrue(buttons.getChildAt(4).isSelected() && !buttons.getChildAt(2).isSelected());
    }
}
