/*
 * Applies bundled font files to TextViews. Each style has a static Typeface field that is loaded
 * from assets on first use and reused afterwards, so only the first call per style reads the file.
 * applyFont and applyFontById map a Fonts value to one of the per-style apply methods. The
 * applyFontRecursively pair walk a view tree and send each TextView through those.
 */
package com.solderia.rippleeffectmaker.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.resources.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;

public class FontUtils {


    public enum Fonts {
        CUSTOM_FONT_BOLD,
        CUSTOM_FONT_LIGHT,
        CUSTOM_FONT_REGULAR,
        CUSTOM_FONT_SEMIBOLD,
        STORYZ_FONT_REGULAR
    }

    /**
     * Fixed at SEMIBOLD, so applyFontById and the two-argument applyFontRecursively always end in
     * applySemiboldFont.
     */
    private static final Fonts defaultFont = Fonts.CUSTOM_FONT_SEMIBOLD;
    private static Typeface boldTypeface = null;
    private static Typeface lightTypeface = null;
    private static Typeface regularTypeface = null;
    private static Typeface semiboldTypeface = null;
    private static Typeface displayTypeface = null;


    /**
     * Loads through the application instance's assets instead of a passed Context. It shares
     * displayTypeface with applyDisplayFont, so whichever runs first fills the cache for both.
     */
    public static Typeface getDisplayTypeface() {
        if (displayTypeface == null) {
            displayTypeface = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/Marcellus-Regular.ttf");
        }
        return displayTypeface;
    }


    /**
     * Dispatches on the constant defaultFont rather than on an argument; the other branches run
     * only if that constant is changed.
     */
    public static void applyFontById(Context ctx, int textViewId, TextView... views) {
        if (defaultFont == Fonts.CUSTOM_FONT_BOLD) {
            applyBoldFont(ctx, textViewId, views);
        } else if (defaultFont == Fonts.CUSTOM_FONT_SEMIBOLD) {

            applySemiboldFont(ctx, textViewId, views);
        } else if (defaultFont == Fonts.CUSTOM_FONT_REGULAR) {
            applyRegularFont(ctx, textViewId, views);
        } else if (defaultFont == Fonts.CUSTOM_FONT_LIGHT) {
            applyLightFont(ctx, textViewId, views);
        } else if (defaultFont == Fonts.STORYZ_FONT_REGULAR) {
            applyDisplayFont(ctx, textViewId, views);
        }
    }

    /**
     * Picks the loader by fontType; a null value matches no branch and leaves the views unchanged
     * without an error.
     */
    public static void applyFont(Context ctx, Fonts fontType, TextView... views) {
        int textViewId = R.style.text_style_font;
        if (fontType == Fonts.CUSTOM_FONT_BOLD) {
            applyBoldFont(ctx, textViewId, views);
        } else if (fontType == Fonts.CUSTOM_FONT_SEMIBOLD) {

            applySemiboldFont(ctx, textViewId, views);
        } else if (fontType == Fonts.CUSTOM_FONT_REGULAR) {
            applyRegularFont(ctx, textViewId, views);
        } else if (fontType == Fonts.CUSTOM_FONT_LIGHT) {
            applyLightFont(ctx, textViewId, views);
        } else if (fontType == Fonts.STORYZ_FONT_REGULAR) {
            applyDisplayFont(ctx, textViewId, views);
        }
    }

    /**
     * Loads the typeface even when no views are passed; a null entry in views throws
     * NullPointerException at setTypeface.
     */
    public static void applyBoldFont(Context ctx, int textViewId, TextView... views) {
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Bold.ttf");
        }
        for (TextView view : views) {
            view.setTypeface(boldTypeface);
        }
    }


    public static void applyLightFont(Context ctx, int textViewId, TextView... views) {
        if (lightTypeface == null) {
            lightTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Light.ttf");
        }
        for (TextView view : views) {
            view.setTypeface(lightTypeface);
        }
    }


    public static void applyDisplayFont(Context ctx, int textViewId, TextView... views) {
        if (displayTypeface == null) {
            displayTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Marcellus-Regular.ttf");
        }
        for (TextView view : views) {
            view.setTypeface(displayTypeface);
        }
    }


    public static void applyRegularFont(Context ctx, int textViewId, TextView... views) {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Regular.ttf");
        }
        for (TextView view : views) {
            view.setTypeface(regularTypeface);
        }
    }


    public static void applySemiboldFont(Context ctx, int textViewId, TextView... views) {
        if (semiboldTypeface == null) {
            semiboldTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Semi-Bold.ttf");
        }
        for (TextView view : views) {
            view.setTypeface(semiboldTypeface);
        }
    }


    /**
     * Walks the tree depth-first: a group recurses into each child in index order, a leaf TextView
     * gets the default font, and other views are ignored. Each call has its own try, so an
     * exception while styling one child is printed and the parent's loop goes on with the next
     * sibling.
     */
    public static void applyFontRecursively(Context ctx, View layout) {
        try {
            if (layout instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) layout;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyFontRecursively(ctx, group.getChildAt(i));
                }
            } else if (layout instanceof TextView) {
                applyFontById(ctx, R.style.text_style_font, (TextView) layout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as above, but applies the given fontType through applyFont instead of the default.
     */
    public static void applyFontRecursively(Context ctx, Fonts fontType, View layout) {
        try {
            if (layout instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) layout;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyFontRecursively(ctx, fontType, group.getChildAt(i));
                }
            } else if (layout instanceof TextView) {
                applyFont(ctx, fontType, (TextView) layout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
