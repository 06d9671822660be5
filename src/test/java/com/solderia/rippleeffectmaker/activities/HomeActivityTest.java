package com.solderia.rippleeffectmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void eachToolButtonOpensThePickerWithItsTool() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int[] tools = {R.id.drawer_ripple, R.id.drawer_fx, R.id.drawer_motion};
        for (int i = 0; i < tools.length; i++) {
            buttons.getChildAt(i).performClick();
            Intent picker = shadowOf(home).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(tools[i], picker.getIntExtra("FILTER_ID", -1));
        }
    }
}
