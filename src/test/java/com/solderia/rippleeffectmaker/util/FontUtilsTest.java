package com.solderia.rippleeffectmaker.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontUtilsTest {

    @Test
    public void screensGetTheAppFontsFromAssets() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout screen = new LinearLayout(context);
        TextView title = new TextView(context);
        TextView body = new TextView(context);
        screen.addView(title);
        screen.addView(body);

        FontUtils.applyFontRecursively(context, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, screen);
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_BOLD, title);

        assertNotNull(body.getTypeface());
        assertNotSame(Typeface.DEFAULT, body.getTypeface());
        assertNotSame(body.getTypeface(), title.getTypeface());
        TextView other = new TextView(context);
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, other);
        assertSame(body.getTypeface(), other.getTypeface());
    }
}
