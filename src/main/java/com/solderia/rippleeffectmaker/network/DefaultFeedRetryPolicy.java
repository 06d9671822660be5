/*
 * Volley retry policy with a 30-second timeout, no retries and no backoff multiplier.
 */
package com.solderia.rippleeffectmaker.network;

import com.android.volley.DefaultRetryPolicy;

public class DefaultFeedRetryPolicy extends DefaultRetryPolicy {

    private static int timeoutMillis = 30000;

    public DefaultFeedRetryPolicy() {
        super(timeoutMillis, 0, 0.0F);
    }
}
