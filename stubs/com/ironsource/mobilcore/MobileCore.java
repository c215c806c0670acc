/*
 * Stand-in for the ad SDK's MobileCore, which is not rebuilt here. It serves no ads: it keeps which
 * units init made ready and what is showing, answers from that, and logs what it is asked under the
 * tag "MobileCore".
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ironsource.mobilcore.AdUnitEventListener.EVENT_TYPE;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class MobileCore {

    private static final String LOG_TAG = "MobileCore";

    public enum AD_UNITS {
        ALL_UNITS,
        INTERSTITIAL,
        STICKEEZ,
        DIRECT_TO_MARKET
    }

    public enum LOG_TYPE {
        DEBUG,
        PRODUCTION
    }

    public enum EStickeezPosition {
        TOP_LEFT,
        TOP_RIGHT,
        MIDDLE_LEFT,
        MIDDLE_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    private static final Set<AD_UNITS> sReadyUnits = EnumSet.noneOf(AD_UNITS.class);
    private static final Map<AD_UNITS, OnReadyListener> sReadyListeners = new EnumMap<AD_UNITS, OnReadyListener>(AD_UNITS.class);
    private static AdUnitEventListener sAdUnitEventListener;
    private static CallbackResponse sShowingInterstitialCallback; // null while no interstitial shows
    private static boolean sStickeeShowing;

    /**
     * Each init starts afresh: the given units are ready (ALL_UNITS stands for the other three) and
     * nothing shows.
     */
    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
        Log.i(LOG_TAG, "init devHash=" + devHash + " logType=" + logType + " adUnits=" + Arrays.toString(adUnits));
        sReadyUnits.clear();
        sShowingInterstitialCallback = null;
        sStickeeShowing = false;
        // In this stub the units become ready at once during init, unlike the SDK, which loads
        // them over the network before any ready listener hears of them.
        for (AD_UNITS unit : adUnits) {
            if (unit == AD_UNITS.ALL_UNITS) {
                sReadyUnits.addAll(EnumSet.complementOf(EnumSet.of(AD_UNITS.ALL_UNITS)));
            } else {
                sReadyUnits.add(unit);
            }
        }
        for (AD_UNITS unit : sReadyUnits) {
            notifyReady(unit);
        }
    }

    public static void openUrl(Activity activity, String url, boolean internal) {
        Log.i(LOG_TAG, "openUrl url=" + url + " internal=" + internal);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showInterstitial(Activity activity, CallbackResponse callback) {
        if (!isInterstitialReady()) {
            callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NOT_READY);
        } else if (sShowingInterstitialCallback != null) {
            callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING);
        } else {
            sShowingInterstitialCallback = callback;
            report(AD_UNITS.INTERSTITIAL, EVENT_TYPE.SHOWN);
        }
    }

    /**
     * Closes a showing interstitial, answering its callback INTERSTITIAL_BACK; returns whether one
     * was closed.
     */
    public static boolean hideInterstitial() {
        CallbackResponse callback = sShowingInterstitialCallback;
        if (callback == null) {
            return false;
        }
        sShowingInterstitialCallback = null;
        report(AD_UNITS.INTERSTITIAL, EVENT_TYPE.HIDDEN);
        callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_BACK);
        return true;
    }

    public static void directToMarket(Activity activity) {
        Log.i(LOG_TAG, "directToMarket activity=" + activity.getClass().getName());
        if (isDirectToMarketReady()) {
            report(AD_UNITS.DIRECT_TO_MARKET, EVENT_TYPE.SHOWN);
        }
    }

    public static boolean isInterstitialReady() {
        return sReadyUnits.contains(AD_UNITS.INTERSTITIAL);
    }

    public static boolean isDirectToMarketReady() {
        return sReadyUnits.contains(AD_UNITS.DIRECT_TO_MARKET);
    }

    public static boolean isStickeeReady() {
        return sReadyUnits.contains(AD_UNITS.STICKEEZ);
    }

    public static boolean isStickeeShowing() {
        return sStickeeShowing;
    }

    /** Nothing here opens the offers. */
    public static boolean isStickeeShowingOffers() {
        // This stub always gives false, unlike the SDK, which reports whether the Stickeez offers
        // are actually open.
        return false;
    }

    /** Stickeez shows only when ready. */
    public static void showStickee(Activity activity) {
        if (isStickeeReady() && !sStickeeShowing) {
            sStickeeShowing = true;
            report(AD_UNITS.STICKEEZ, EVENT_TYPE.SHOWN);
        }
    }

    public static void hideStickee() {
        if (sStickeeShowing) {
            sStickeeShowing = false;
            report(AD_UNITS.STICKEEZ, EVENT_TYPE.HIDDEN);
        }
    }

    public static void setStickeezPosition(EStickeezPosition position) {
        // This stub only logs the position, unlike the SDK, which moves the Stickeez to that place
        // on the screen.
        Log.i(LOG_TAG, "setStickeezPosition position=" + position);
    }

    public static void setInterstitialReadyListener(OnReadyListener listener) {
        setReadyListener(AD_UNITS.INTERSTITIAL, listener);
    }

    public static void setStickeezReadyListener(OnReadyListener listener) {
        setReadyListener(AD_UNITS.STICKEEZ, listener);
    }

    public static void setDirectToMarketReadyListener(OnReadyListener listener) {
        setReadyListener(AD_UNITS.DIRECT_TO_MARKET, listener);
    }

    public static void setAdUnitEventListener(AdUnitEventListener listener) {
        sAdUnitEventListener = listener;
    }

    /** A listener set after its unit became ready hears of it at once. */
    private static void setReadyListener(AD_UNITS unit, OnReadyListener listener) {
        sReadyListeners.put(unit, listener);
        if (sReadyUnits.contains(unit)) {
            notifyReady(unit);
        }
    }

    private static void notifyReady(AD_UNITS unit) {
        OnReadyListener listener = sReadyListeners.get(unit);
        if (listener != null) {
            listener.onReady(unit);
        }
    }

    private static void report(AD_UNITS unit, EVENT_TYPE eventType) {
        if (sAdUnitEventListener != null) {
            sAdUnitEventListener.onAdUnitEvent(unit, eventType);
        }
    }
}
