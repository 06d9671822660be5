/* Stand-in for the AdMob mediation adapter of Google Mobile Ads (see gms.ads.AdListener): only its class names the network extras of a request. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
