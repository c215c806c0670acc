/*
 * Stand-in for the ad SDK's AdUnitEventListener, which is not rebuilt here: hears what an ad unit
 * does. EVENT_TYPE holds the stand-in's own names for what it reports.
 */
package com.ironsource.mobilcore;

public interface AdUnitEventListener {

    enum EVENT_TYPE {
        SHOWN,
        HIDDEN
    }

    void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType);
}
