package com.solderia.rippleeffectmaker.view.stickers;

import com.android.volley.a_2;

/** Cache entry for sticker images read from local storage. */
public class CacheEntry extends a_2.a {

}
