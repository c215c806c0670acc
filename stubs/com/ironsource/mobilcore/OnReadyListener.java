/*
 * Stand-in for the ad SDK's OnReadyListener, which is not rebuilt here: hears that an ad unit is
 * ready.
 */
package com.ironsource.mobilcore;

public interface OnReadyListener {

    void onReady(MobileCore.AD_UNITS adUnit);
}
