/*
 * Stand-in for the ad SDK's CallbackResponse, which is not rebuilt here: the answer to a request
 * to show an interstitial.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {

    enum TYPE {
        INTERSTITIAL_NOT_READY,
        INTERSTITIAL_ALREADY_SHOWING,
        INTERSTITIAL_BACK,
        INTERSTITIAL_QUIT,
        INTERSTITIAL_NO_CONNECTION,
        INTERSTITIAL_SHOW_ERROR
    }

    void onConfirmation(TYPE responseType);
}
