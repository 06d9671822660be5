package com.solderia.rippleeffectmaker.managers;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Glide transformation for avatars: the picture cut to a circle.
 */
public class GlideContextListener extends CircleCrop {

    public GlideContextListener(Context context) {
    }
}
