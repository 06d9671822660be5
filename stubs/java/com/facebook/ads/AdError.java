/* Stand-in for Facebook Audience Network (audience-network-sdk 5.1.0 is served, but its classes fail bytecode verification under Robolectric): no ad is ever served, every load ends in onError(ad, AdError.NO_FILL). */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }

    /** Tells the listener, on the main thread, that no ad was served. */
    static void reportNoFill(final Ad ad, final AdListener listener) {
        if (listener != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ad, NO_FILL);
                }
            });
        }
    }
}
