package com.solderia.rippleeffectmaker.view.stickers;

import com.android.volley.Cache;

/** Cache entry for sticker images read from local storage. */
public class CacheEntry extends Cache.Entry {

}
