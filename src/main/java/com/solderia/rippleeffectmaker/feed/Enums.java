/*
 * Holds SliderType, the kinds of slider passed to Callbacks.SliderCallback.
 */
package com.solderia.rippleeffectmaker.feed;

public class Enums {

    public enum SliderType {
        HUE,
        TWOCOLOR,
        TWOWAY,
        NORMAL,
        NORMAL_TOUCHUP
    }
}
