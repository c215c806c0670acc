package com.lanvatia.plugin.unity.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The main looper runs on a thread of its own, and the test thread calls the plug-in as the
 * engine's thread does. What reaches the engine and the ad SDK stand-in is read from their logs.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class LanvatiaLightTest {

    /**
     * This key lives in the "com.lanvatia.plugin.unity" preferences. The tests read it with a
     * default of true, so a key that was never written counts as a copy still owed.
     */
    private static final String NEED_TO_COPY = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

    private Activity activity;
    private final LanvatiaLight light = new LanvatiaLight();

    @Before
    public void setUp() throws Exception {
        // In INSTRUMENTATION_TEST mode the main looper runs on its own thread, so the activity is
        // built there and handed back through the FutureTask.
        FutureTask<Activity> build = new FutureTask<Activity>(() -> {
            // the stand-in's state is static: drop the listeners of earlier tests' plug-ins
            MobileCore.setInterstitialReadyListener(null);
            MobileCore.setStickeezReadyListener(null);
            MobileCore.setDirectToMarketReadyListener(null);
            MobileCore.setAdUnitEventListener(null);
            return Robolectric.buildActivity(Activity.class).setup().get();
        });
        new Handler(Looper.getMainLooper()).post(build);
        // If the main thread does not finish within 10 s, a TimeoutException fails setUp.
        activity = build.get(10, TimeUnit.SECONDS);
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void initPassesTheLogTypeAndTheNamedUnitsToTheSdk() {
        // A log type of 0 is expected as DEBUG, and the next test expects 7 as PRODUCTION. The
        // unit names pass through in the given order.
        light.init("hash", 0, "INTERSTITIAL", "DIRECT_TO_MARKET");
        // init's SDK call only shows in the log after the posted UI work has run.
        idle();
        assertEquals(List.of("init devHash=hash logType=DEBUG adUnits=[INTERSTITIAL, DIRECT_TO_MARKET]"), logged("MobileCore"));
    }

    @Test
    public void initSkipsEmptyAndUnknownNamesKeepsDuplicatesAndFallsBackToAllUnits() {
        // "" and BANNER, which is not an AD_UNITS name, are dropped, while both STICKEEZ stay. The
        // second call names no units and is expected to send ALL_UNITS.
        light.init("hash", 7, "", "BANNER", "STICKEEZ", "STICKEEZ");
        light.init("hash", 7);
        idle();
        assertEquals(List.of("init devHash=hash logType=PRODUCTION adUnits=[STICKEEZ, STICKEEZ]",
                "init devHash=hash logType=PRODUCTION adUnits=[ALL_UNITS]"), logged("MobileCore"));
    }

    @Test
    public void initCopiesThePreloaderAgainUntilACopySucceeds() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE);
        File blocker = new File(activity.getFilesDir(), "preloader.zip");
        // With a directory at the archive's path, the file can't be written, so the copy reports
        // failure.
        assertTrue(blocker.mkdirs()); // a folder where the archive goes makes the copy fail
        light.init("hash", 0);
        waitFor(() -> logged("LanvatiaLight").contains("preloader copy isSuccessful=false"));
        // The failed copy leaves the flag true, so the next init tries again.
        assertTrue(prefs.getBoolean(NEED_TO_COPY, true));

        assertTrue(blocker.delete());
        light.init("hash", 0);
        // Once the blocker is gone, the second init copies and unpacks the archive and clears the
        // flag. preloader.zip unpacks into files/preloader, following the same naming as
        // bundle.zip below.
        waitFor(() -> !prefs.getBoolean(NEED_TO_COPY, true));
        assertEquals("Placeholder preloader content.\n",
                new String(Files.readAllBytes(new File(activity.getFilesDir(), "preloader/content/placeholder.txt").toPath())));
    }

    @Test
    public void zipFileToInternalMemoryUnzipsNestedFoldersAndFailsOnAMissingArchive() throws Exception {
        File dir = activity.getCacheDir();
        File zip = new File(dir, "bundle.zip");
        // The archive holds a directory entry "top/", a file two levels down whose "top/inner/"
        // folder has no entry of its own, and a top-level file.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("top/"));
            zos.putNextEntry(new ZipEntry("top/inner/deep.txt"));
            zos.write("deep".getBytes());
            zos.putNextEntry(new ZipEntry("flat.txt"));
            zos.write("flat".getBytes());
        }
        // The target path ends in "/", and the archive unpacks into a folder named after it
        // without ".zip". For example, bundle.zip gives cache/bundle/top/inner/deep.txt, so the
        // unnamed inner folder must be created as well.
        assertTrue(LanvatiaLight.zipFileToInternalMemory(dir.getPath() + "/", zip));
        assertEquals("deep", new String(Files.readAllBytes(new File(dir, "bundle/top/inner/deep.txt").toPath())));
        assertEquals("flat", new String(Files.readAllBytes(new File(dir, "bundle/flat.txt").toPath())));

        // A missing archive gives false, not an exception.
        assertFalse(LanvatiaLight.zipFileToInternalMemory(dir.getPath() + "/", new File(dir, "missing.zip")));
    }

    @Test
    public void showInterstitialSendsTheSdksAnswerAsOnConfirmation() {
        light.setGameObjectForCallback("Ads");
        // With only STICKEEZ ready, the first show answers INTERSTITIAL_NOT_READY. After re-init
        // with INTERSTITIAL, the first show succeeds and sends no confirmation, and the second
        // answers INTERSTITIAL_ALREADY_SHOWING.
        light.init("hash", 0, "STICKEEZ");
        light.showInterstitial();
        light.init("hash", 0, "INTERSTITIAL");
        light.showInterstitial();
        light.showInterstitial();
        idle();
        assertEquals(List.of("Ads.OnConfirmation(INTERSTITIAL_NOT_READY)", "Ads.OnConfirmation(INTERSTITIAL_ALREADY_SHOWING)"),
                logged("UnityPlayer"));
    }

    @Test
    public void onBackPressedHidesAShowingInterstitialOnly() {
        light.setGameObjectForCallback("Ads");
        light.init("hash", 0, "INTERSTITIAL");
        // No idle() comes first, yet the back press is expected to find the interstitial showing.
        // The first press hides it and sends INTERSTITIAL_BACK, and the second finds nothing and
        // returns false.
        light.showInterstitial();
        assertTrue(light.onBackPressed());
        assertFalse(light.onBackPressed());
        assertEquals(List.of("Ads.OnConfirmation(INTERSTITIAL_BACK)"), logged("UnityPlayer"));
    }

    @Test
    public void readyChecksReturnTheSdksAnswer() {
        light.init("hash", 0, "DIRECT_TO_MARKET");
        assertFalse(light.isInterstitialReady());
        assertTrue(light.isDirectToMarketReady());
        assertFalse(light.isStickeeReady());

        // init replaces the ready set rather than adding to it, so DIRECT_TO_MARKET from the first
        // init is no longer ready.
        light.init("hash", 0, "INTERSTITIAL", "STICKEEZ");
        assertTrue(light.isInterstitialReady());
        assertFalse(light.isDirectToMarketReady());
        assertTrue(light.isStickeeReady());
        assertFalse(light.isStickeeShowing());
        assertFalse(light.isStickeeShowingOffers());
    }

    @Test
    public void readyListenersSendEachUnitsReadyMessage() {
        light.setGameObjectForCallback("Ads");
        // Without names, init readies all three units before any listener is set. Each listener
        // set afterwards is told at once because its unit is already ready. The expected method
        // names differ in case: onInterstitialReady, onStickeezReady, OnDirectToMarketReady.
        light.init("hash", 0);
        light.setInterstitialReadyListener();
        light.setStickeezReadyListener();
        light.setDirectToMarketReadyListener();
        idle();
        assertEquals(List.of("Ads.onInterstitialReady()", "Ads.onStickeezReady()", "Ads.OnDirectToMarketReady()"),
                logged("UnityPlayer"));
    }

    @Test
    public void theGameObjectReceivesEveryMessageAndNullTurnsThemOff() {
        light.setGameObjectForCallback("Ads");
        light.init("hash", 0);
        light.setInterstitialReadyListener();
        light.setAdUnitEventListener();
        idle();
        // After null, nothing more may reach the engine. This covers the two ready listeners, the
        // second show that would answer ALREADY_SHOWING, the back press that would send
        // INTERSTITIAL_BACK, and the SHOWN/HIDDEN events the still-registered event listener would
        // report.
        light.setGameObjectForCallback(null);
        light.setStickeezReadyListener();
        light.setDirectToMarketReadyListener();
        light.showInterstitial();
        light.showInterstitial();
        light.onBackPressed();
        assertEquals(List.of("Ads.onInterstitialReady()"), logged("UnityPlayer"));
    }

    @Test
    public void directToMarketReachesTheSdk() {
        light.init("hash", 0);
        light.directToMarket();
        idle();
        assertTrue(logged("MobileCore").contains("directToMarket activity=android.app.Activity"));
    }

    @Test
    public void openUrlOpensTheUrl() {
        light.init("hash", 0);
        light.openUrl("https://example.com/page", true);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());
        assertTrue(logged("MobileCore").contains("openUrl url=https://example.com/page internal=true"));
    }

    @Test
    public void showStickeeAndHideStickee() {
        light.init("hash", 0, "STICKEEZ");
        light.showStickee();
        assertTrue(light.isStickeeShowing());
        light.hideStickee();
        assertFalse(light.isStickeeShowing());
    }

    @Test
    public void setStickeezPositionMapsCodes10To15AndIgnoresOthers() {
        // Codes 9 and 16 are outside the range, so only six lines are expected, from 10 as
        // TOP_LEFT through 15 as BOTTOM_RIGHT in enum order. Neither init nor idle() comes before
        // these calls.
        for (int code = 9; code <= 16; code++) {
            light.setStickeezPosition(code);
        }
        assertEquals(List.of("setStickeezPosition position=TOP_LEFT", "setStickeezPosition position=TOP_RIGHT",
                "setStickeezPosition position=MIDDLE_LEFT", "setStickeezPosition position=MIDDLE_RIGHT",
                "setStickeezPosition position=BOTTOM_LEFT", "setStickeezPosition position=BOTTOM_RIGHT"), logged("MobileCore"));
    }

    @Test
    public void adUnitEventsReachTheEngineByUnit() {
        light.setGameObjectForCallback("Ads");
        light.init("hash", 0);
        light.setAdUnitEventListener();
        // ALL_UNITS readied every unit, so all four calls report events. Each event reaches its
        // own engine method per unit, with the event name as the message.
        light.showInterstitial();
        light.showStickee();
        light.directToMarket();
        light.hideStickee();
        idle();
        assertEquals(List.of("Ads.OnInterstitialEvent(SHOWN)", "Ads.OnStickeezEvent(SHOWN)",
                "Ads.OnDirectToMarketEvent(SHOWN)", "Ads.OnStickeezEvent(HIDDEN)"), logged("UnityPlayer"));
    }

    /** Runs what the plug-in has posted to the UI thread. */
    private static void idle() {
        // Called from the test thread, this waits until the main looper has run everything queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        // Robolectric clears ShadowLog between tests, so only this test's lines for the tag are
        // returned, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop polls every 10 ms and fails with "timed out" after 10 s instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
