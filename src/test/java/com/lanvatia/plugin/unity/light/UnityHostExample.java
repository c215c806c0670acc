package com.lanvatia.plugin.unity.light;

import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays the engine's part: the main looper runs on a thread of its own, and this test thread is the
 * engine's thread, calling the plug-in as a game script would. It prints what comes back and
 * asserts nothing. Run it with {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        FutureTask<Activity> build = new FutureTask<Activity>(() -> Robolectric.buildActivity(Activity.class).setup().get());
        new Handler(Looper.getMainLooper()).post(build);
        UnityPlayer.currentActivity = build.get(10, TimeUnit.SECONDS);

        LanvatiaLight light = new LanvatiaLight();
        light.setGameObjectForCallback("AdsManager");
        light.init("example-dev-hash", 0, LanvatiaLight.INTERSTITIAL, LanvatiaLight.STICKEEZ);
        light.setInterstitialReadyListener();
        light.setStickeezReadyListener();
        light.setDirectToMarketReadyListener();
        light.setAdUnitEventListener();
        System.out.println("isInterstitialReady=" + light.isInterstitialReady());
        System.out.println("isDirectToMarketReady=" + light.isDirectToMarketReady());
        System.out.println("isStickeeReady=" + light.isStickeeReady());
        light.showInterstitial();
        light.showInterstitial();
        System.out.println("onBackPressed=" + light.onBackPressed());
        light.showStickee();
        System.out.println("isStickeeShowing=" + light.isStickeeShowing());
        System.out.println("isStickeeShowingOffers=" + light.isStickeeShowingOffers());
        light.setStickeezPosition(LanvatiaLight.STICKEEZ_POSITION_BOTTOM_RIGHT);
        light.openUrl("https://example.com/", false);
        light.directToMarket();
        light.hideStickee();
        System.out.println("isStickeeShowing=" + light.isStickeeShowing());
        // the preloader copy runs on its own thread; wait (at most 10 s) until it has cleared its flag
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE);
        for (int i = 0; i < 1000 && prefs.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES", true); i++) {
            Thread.sleep(10);
        }
    }
}
