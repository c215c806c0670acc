/*
 * Bridges calls from Unity game scripts to the MobileCore ad SDK and sends SDK callbacks back to
 * Unity. The action methods post their SDK call to the UI thread and return at once. The query
 * methods instead use BlockingOnUIRunnable to block the caller until the UI thread has stored the
 * answer in a public field, then return it. SDK callbacks for ready, confirmation and ad unit
 * events go through UnityPlayer.UnitySendMessage to the GameObject named by
 * setGameObjectForCallback, and are dropped while no name is set. init must run first, because
 * every other instance method uses the activity it captures; it also unpacks a bundled preloader
 * zip into internal storage until that has succeeded once.
 */
package com.lanvatia.plugin.unity.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.EStickeezPosition;
import com.ironsource.mobilcore.MobileCore.LOG_TYPE;
import com.ironsource.mobilcore.OnReadyListener;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This is the interface the Unity3D game engine uses to interact with the lanvaTia Android SDK.
 * In general, this is a very straightforward class, that does nothing more than passes   
 * known parameters to the core SDK on the UI thread. 
 * <p>
 * Callbacks are sent back to the GameObject set via {@link #setGameObjectForCallback(String)}
 * using {@code UnityPlayer.UnitySendMessage}.
 */
public class LanvatiaLight implements CallbackResponse, OnReadyListener, AdUnitEventListener {

    private static final String LOG_TAG = LanvatiaLight.class.getSimpleName();
    private static final int LOG_TYPE_DEBUG = 0;
    /**
     * DEBUG is a compile-time constant, so when it is false the compiler drops every "if (DEBUG)
     * Log.d" statement in this class.
     */
    private static final boolean DEBUG = true;

    private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
    /**
     * Key of a boolean that reads as true when absent; it is written false only after the
     * preloader zip has been both copied and unzipped successfully.
     */
    private static final String SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

    /**
     * These strings come from the enum constants' toString; init and onAdUnitEvent compare
     * incoming strings against them, so Unity must pass exactly these texts to select a unit.
     */
    public static final String ALL_UNITS = MobileCore.AD_UNITS.ALL_UNITS.toString();
    public static final String INTERSTITIAL = MobileCore.AD_UNITS.INTERSTITIAL.toString();
    public static final String STICKEEZ = MobileCore.AD_UNITS.STICKEEZ.toString();
    public static final String DIRECT_TO_MARKET = MobileCore.AD_UNITS.DIRECT_TO_MARKET.toString();

    /* game positions */
    public static final int STICKEEZ_POSITION_TOP_LEFT = 10;
    /**
     * Together with TOP_LEFT these six codes, 10 to 15, are the only values setStickeezPosition
     * maps to an EStickeezPosition; for example 12 becomes MIDDLE_LEFT, while 9 or 16 change
     * nothing.
     */
    public static final int STICKEEZ_POSITION_TOP_RIGHT = 11;
    public static final int STICKEEZ_POSITION_MIDDLE_LEFT = 12;
    public static final int STICKEEZ_POSITION_MIDDLE_RIGHT = 13;
    public static final int STICKEEZ_POSITION_BOTTOM_LEFT = 14;
    public static final int STICKEEZ_POSITION_BOTTOM_RIGHT = 15;

    private String mDevHash;
    private LOG_TYPE mLogType;
    /**
     * Ad units resolved by init from the strings Unity passed; written on the UI thread and handed
     * to MobileCore.init.
     */
    private AD_UNITS[] mCAdUnits;
    /**
     * Set by init on the caller's thread; every other instance method posts its work through this
     * activity, so init must be called before any of them.
     */
    private Activity mActivity;
    /**
     * Stays null until setGameObjectForCallback is called; each callback checks it and sends
     * nothing while it is null.
     */
    private String mGameObjectName; // used to transport callbacks back to Unity3D

    /**
     * Result slots for the blocking ready checks: the UI thread writes them and the waiting caller
     * reads them after startOnUiAndWait returns, so both threads share them.
     */
    public boolean isDirectToMarketReady;
    public boolean isInterstitialReady;

    /**
     * constructor
     */
    public LanvatiaLight() {
    }

    /**
     * Initializes the lanvaTia SDK
     * 
     * @param devHash 
     *            SDK key
     * @param logType 
     *            log type 0=Debug, any other value=Production
     * @param adUnits 
     *            which ad units should be used 
     */
    public void init(final String devHash, final int logType, final String... adUnits) {

        // Captured synchronously, before the Runnable is posted, so the posted work and all later
        // calls use the same activity.
        mActivity = UnityPlayer.currentActivity;
        
        /**
         * SDK init runs on the UI thread
         */
        mActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "devHash=" + devHash + " | logType=" + logType + " | adUnits=" + adUnits);

                mDevHash = devHash;
                // Only 0 selects DEBUG; any other value, such as 1 or -1, selects PRODUCTION.
                mLogType = logType == LOG_TYPE_DEBUG ? MobileCore.LOG_TYPE.DEBUG : MobileCore.LOG_TYPE.PRODUCTION;

                // holds which ad units to request from core
                if (adUnits != null && adUnits.length > 0) {

                    ArrayList<AD_UNITS> units = new ArrayList<AD_UNITS>();
                    // Each non-empty entry equal to one of the four constant strings adds that
                    // unit; empty and unrecognised strings are skipped and duplicates are kept.
                    // For example {INTERSTITIAL, "", "x"} yields {INTERSTITIAL}, while {"", "x"}
                    // yields an empty array rather than the ALL_UNITS default.
                    for ( int i = 0 ; i < adUnits.length ; i++ )
                    {
                        String unit = adUnits[i];
                        if (!TextUtils.isEmpty(unit)) {
                            if (ALL_UNITS.equals(unit)) {
                                units.add(AD_UNITS.ALL_UNITS);
                            }
                            else if (INTERSTITIAL.equals(unit)) {
                                units.add(AD_UNITS.INTERSTITIAL);
                            } else if (STICKEEZ.equals(unit)) {
                                units.add(AD_UNITS.STICKEEZ);
                            } else if (DIRECT_TO_MARKET.equals(unit)) {
                                units.add(AD_UNITS.DIRECT_TO_MARKET);
                            }
                        }
                    }

                    // toArray fills the presized array, so its length equals the number of
                    // recognised entries.
                    mCAdUnits = new AD_UNITS[units.size()];
                    mCAdUnits = units.toArray(mCAdUnits);
                }                    
                
                /* 
                 * default
                 */
                else {
                    // Reached only when adUnits is null or has no elements; every unit is then
                    // requested.
                    mCAdUnits = new AD_UNITS[]{ AD_UNITS.ALL_UNITS };
                }

                /**
                 * the preload zip is copied until the copy has succeeded once.
                 */
                boolean needToCopyFallbackFiles = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
                        .getBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, true);
                
                // The copy runs on a separate thread so file IO does not hold up the UI thread,
                // and MobileCore.init below runs without waiting for it. Because the flag is
                // cleared only on success, a failed copy leaves it true and the copy is tried
                // again on the next init.
                if (needToCopyFallbackFiles) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isSuccessful = loadAndStorePreloaderZip("preloader.zip");
                            if (DEBUG) Log.d(LOG_TAG, "preloader copy isSuccessful="+isSuccessful);
                            if (isSuccessful) {
                                // commit writes the preference synchronously on this background
                                // thread, not the UI thread.
                                mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().
                                putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
                            }
                        }
                    }).start();
                }
                
                // init SDK
                MobileCore.init(mActivity, mDevHash, mLogType, mCAdUnits);
            }
        });
    }

    /**
     * Opens the url on the UI thread 
     */
    public void openUrl(final String url, final boolean internal) {
        // Returns before the UI thread has opened the url; url and internal are final so the
        // posted Runnable can capture them.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "openUrl(), url="+url+" | internal="+internal);
                MobileCore.openUrl(mActivity, url, internal);
            }
        });
    }
    
    /**
     * shows an interstitial ad on the UI thread
     */
    public void showInterstitial() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "showInterstitial()");
                // Passes this instance as the CallbackResponse, so the outcome of the show request
                // arrives in onConfirmation.
                MobileCore.showInterstitial(mActivity, LanvatiaLight.this);
            }
        });
    }

    /**
     * opens direct to market on the UI thread
     */
    public void directToMarket() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "directToMarket()");
                MobileCore.directToMarket(mActivity);
            }
        });
    }
    
    /**
     * Blocks the calling thread until the UI thread has asked MobileCore, then returns the value
     * stored in the field of the same name. The field is not reset first, so if the wait is
     * interrupted the previous result is returned.
     */
    public boolean isDirectToMarketReady() {

        /**
         * we execute the ready check in blocking mode, so we can return this value.
         */
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                isDirectToMarketReady = MobileCore.isDirectToMarketReady();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return isDirectToMarketReady;
    }
    
    /**
     * Uses the same blocking pattern as isDirectToMarketReady, with the answer passed through the
     * isInterstitialReady field.
     */
    public boolean isInterstitialReady() {
        
        /**
         * we execute the ready check in blocking mode, so we can return this value.
         */
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                isInterstitialReady = MobileCore.isInterstitialReady();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return isInterstitialReady;
    }
    
    /**
     * Registers this object as the OnReadyListener; MobileCore then calls onReady, which routes an
     * interstitial to onInterstitialReady.
     */
    public void setInterstitialReadyListener() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "setInterstitialReadyListener()");
                MobileCore.setInterstitialReadyListener(LanvatiaLight.this);
            }
        });
    }
    
    /**
     * Same registration for Stickeez; onReady routes that unit to onStickeezReady.
     */
    public void setStickeezReadyListener() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "setStickeezReadyListener()");
                MobileCore.setStickeezReadyListener(LanvatiaLight.this);
            }
        });
    }
    
    /**
     * Same registration for direct to market; onReady routes that unit to onDirectToMarketReady.
     */
    public void setDirectToMarketReadyListener() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "setDirectToMarketReadyListener()");
                MobileCore.setDirectToMarketReadyListener(LanvatiaLight.this);
            }
        });
    }
    
    /**
     * Unity dispatches UnitySendMessage by exact method name, so the GameObject needs a method
     * named exactly like the second argument; the payload is an empty string.
     */
    public void onInterstitialReady() {
        if(mGameObjectName != null) {
            if (DEBUG) Log.d(LOG_TAG, "onInterstitialReady()");
            UnityPlayer.UnitySendMessage(mGameObjectName, "onInterstitialReady", "");
        }
    }
    
    public void onDirectToMarketReady() {
        if(mGameObjectName != null) {
            if (DEBUG) Log.d(LOG_TAG, "onDirectToMarketReady()");
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnDirectToMarketReady", "");
        }
    }

    /**
     * Calls the appropriate "onReady" method according to the {@link AD_UNITS} input.
     */
    @Override
    public void onReady(AD_UNITS adUnit) {
        // Any other unit, ALL_UNITS included, matches no branch and is ignored.
        if (adUnit == AD_UNITS.INTERSTITIAL) {
            onInterstitialReady();
        }
        else if (adUnit == AD_UNITS.STICKEEZ) {
            onStickeezReady();
        }
        else if (adUnit == AD_UNITS.DIRECT_TO_MARKET) {
            onDirectToMarketReady();
        }
    }
    
    public void setGameObjectForCallback(String gameObjectName) {
        // May be called at any time; callbacks before it are lost, and setting null stops
        // forwarding again.
        this.mGameObjectName = gameObjectName;
    }

    /**
     * Forwards interstitial responses to the Unity3D GameObject.
     */
    @Override
    public void onConfirmation(CallbackResponse.TYPE responseType) {
        
        if (DEBUG) Log.d(LOG_TAG, "onConfirmation | responseType="+responseType);
        
        // Confirmations are still logged but not forwarded while no GameObject is set.
        if(mGameObjectName == null) return;
        
        // Each listed type is sent as the "OnConfirmation" message with the type's name as the
        // payload; for example INTERSTITIAL_BACK sends "INTERSTITIAL_BACK". Any other type falls
        // to default and sends nothing.
        switch (responseType) {
            case INTERSTITIAL_NOT_READY:
                if (DEBUG) Log.d(LOG_TAG, "onConfirmation, INTERSTITIAL_NOT_READY");
                UnityPlayer.UnitySendMessage(mGameObjectName, 
                        "OnConfirmation", "INTERSTITIAL_NOT_READY");
                break;
            case INTERSTITIAL_ALREADY_SHOWING: 
                if (DEBUG) Log.d(LOG_TAG, "onConfirmation, INTERSTITIAL_ALREADY_SHOWING");
                UnityPlayer.UnitySendMessage(mGameObjectName, 
                        "OnConfirmation", "INTERSTITIAL_ALREADY_SHOWING");
                break;
            case INTERSTITIAL_BACK:
                if (DEBUG) Log.d(LOG_TAG, "onConfirmation, INTERSTITIAL_BACK");
                UnityPlayer.UnitySendMessage(mGameObjectName, 
                        "OnConfirmation", "INTERSTITIAL_BACK");
                break;
            case INTERSTITIAL_QUIT:
                if (DEBUG) Log.d(LOG_TAG, "onConfirmation, INTERSTITIAL_QUIT");
                UnityPlayer.UnitySendMessage(mGameObjectName, 
                        "OnConfirmation", "INTERSTITIAL_QUIT");
                break;
            case INTERSTITIAL_NO_CONNECTION:
                if (DEBUG) Log.d(LOG_TAG, "onConfirmation, INTERSTITIAL_NO_CONNECTION");
                UnityPlayer.UnitySendMessage(mGameObjectName, 
                        "OnConfirmation", "INTERSTITIAL_NO_CONNECTION");
                break;
            case INTERSTITIAL_SHOW_ERROR:
                if (DEBUG) Log.d(LOG_TAG, "onConfirmation, INTERSTITIAL_SHOW_ERROR");
                UnityPlayer.UnitySendMessage(mGameObjectName, 
                        "OnConfirmation", "INTERSTITIAL_SHOW_ERROR");
                break;
            default:
                break;
        }
    }

    /**
     * boolean loadAndStorePreloaderZip(String fileName)
     * Copies the preloader.zip file to the internal memory and unzips it there.
     */
    private boolean loadAndStorePreloaderZip(String fileName) {
        // Any exception, from opening the asset through unzipping, is caught below and reported as
        // false, which leaves the preference flag set for a retry.
        try {
            InputStream is = mActivity.getAssets().open(fileName);
            // The target is the app's files directory under the same name, so "preloader.zip"
            // lands at files/preloader.zip; an existing file is overwritten.
            File outFile = new File(mActivity.getFilesDir().getPath() + "/", fileName);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int len;

            // read returns -1 at the end of the asset; each pass writes only the len bytes
            // actually read, so a final partial chunk is not padded.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();

            // The files directory with a trailing slash is passed so the unzipped folder is
            // created next to the copied zip.
            return zipFileToInternalMemory(mActivity.getFilesDir().getPath() + "/", outFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * boolean zipFileToInternalMemory(String fileDir, File zippedPreloaderFile)
     * Unzips the preloader file to the internal memory
     */
    public static boolean zipFileToInternalMemory(String fileDir, File zippedPreloaderFile) {

        // Only IOException is caught here; true is returned only after every entry has been
        // written and the stream closed.
        try {
            final int BUFFER_SIZE = 1024;

            InputStream is = new FileInputStream(zippedPreloaderFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            // directory named after the zip file without its ".zip" extension
            String dirName = zippedPreloaderFile.getName().substring(0, zippedPreloaderFile.getName().length() - 4);

            // For example "preloader.zip" is 13 characters, and dropping the last 4 gives
            // "preloader", so entries go under files/preloader.
            File filePath = new File(fileDir + "/" + dirName);
            if (!filePath.exists())
                filePath.mkdirs();

            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;

                // Directory entries are skipped because each file's parent directories are created
                // when the file itself is written.
                if (ze.isDirectory()) {
                    continue;
                }

                String filename = ze.getName();
                // Entry names may hold subpaths such as "a/b.png", which resolve under the target
                // folder; getParentFile().mkdirs() creates a/ before the file is opened.
                File file = new File(fileDir + "/" + dirName, filename);
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);

                // Each chunk of at most 1024 bytes passes through baos and is written out at once;
                // reset empties baos so it never holds more than one chunk.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                    byte[] bytes = baos.toByteArray();
                    fos.write(bytes);
                    baos.reset();
                }
                fos.close();
                baos.close();

                // closeEntry skips any unread rest of the entry so getNextEntry starts at the next
                // one.
                zis.closeEntry();
            }

            zis.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Shows Stickeez on the UI thread
     */
    public void showStickee() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "showStickee()");
                MobileCore.showStickee(mActivity);
            }
        });
    }
    
    /**
     * Hides Stickeez on the UI thread
     */
    public void hideStickee() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileCore.hideStickee();
            }
        });
    }

    /**
     * Java keeps fields and methods in separate namespaces, so this field and the method below can
     * share a name.
     */
    public boolean isStickeeReady;
    /**
     * Checks if Stickeez is ready
     */
    public boolean isStickeeReady() {
        
        // Reset before the UI call, so an interrupted wait returns false unless the UI thread has
        // already stored a value.
        isStickeeReady = false;
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                isStickeeReady = MobileCore.isStickeeReady();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return isStickeeReady;
    }

    public boolean isStickeeShowing;
    /**
     * Checks if Stickeez is showing
     */
    public boolean isStickeeShowing() {

        // Reset for the same reason as in isStickeeReady, giving false if the wait is interrupted
        // early.
        isStickeeShowing = false;
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                
                isStickeeShowing = MobileCore.isStickeeShowing();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return isStickeeShowing;
    }
    
    public boolean isStickeeShowingOffers;
    /**
     * Checks if Stickeez offers are showing
     */
    public boolean isStickeeShowingOffers() {

        // Same reset-then-block pattern; the UI thread overwrites this with MobileCore's answer.
        isStickeeShowingOffers = false;
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                
                isStickeeShowingOffers = MobileCore.isStickeeShowingOffers();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return isStickeeShowingOffers;
    }
    
    public void onStickeezReady() {
        // Returns silently while no GameObject is set, like the other ready callbacks.
        if(mGameObjectName == null) return;
        
        if (DEBUG) Log.d(LOG_TAG, "onStickeezReady()");
        
        UnityPlayer.UnitySendMessage(mGameObjectName, "onStickeezReady", "");
        return;
    }
    
    /**
     * Sets the Stickeez position; unknown positions are ignored
     */
    public void setStickeezPosition(int position) {
        
        EStickeezPosition ePosition = EStickeezPosition.BOTTOM_LEFT;

        switch (position) {
        case STICKEEZ_POSITION_TOP_LEFT:
            ePosition = EStickeezPosition.TOP_LEFT;
            break;
        case STICKEEZ_POSITION_TOP_RIGHT:
            ePosition = EStickeezPosition.TOP_RIGHT;
            break;
        case STICKEEZ_POSITION_MIDDLE_LEFT:
            ePosition = EStickeezPosition.MIDDLE_LEFT;
            break;
        case STICKEEZ_POSITION_MIDDLE_RIGHT:
            ePosition = EStickeezPosition.MIDDLE_RIGHT;
            break;
        case STICKEEZ_POSITION_BOTTOM_LEFT:
            ePosition = EStickeezPosition.BOTTOM_LEFT;
            break;
        case STICKEEZ_POSITION_BOTTOM_RIGHT:
            ePosition = EStickeezPosition.BOTTOM_RIGHT;
            break;
        // Unknown codes return here, so MobileCore.setStickeezPosition is called only for codes 10
        // through 15.
        default:
            return;
        }
        
        MobileCore.setStickeezPosition(ePosition);
    }
    
    public boolean mBackPressedHandled;
    /**
     * Hides a showing interstitial and returns whether the back press was handled
     */
    public boolean onBackPressed() {
        
        // Reset so that an interrupted wait reports the back press as not handled.
        mBackPressedHandled = false;
        
        /**
         * exe on ui
         */
        BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                // hideInterstitial's return value becomes the handled flag that onBackPressed
                // returns.
                mBackPressedHandled = MobileCore.hideInterstitial();
            }
        });
        actionRunnable.startOnUiAndWait();
        
        return mBackPressedHandled;
    }
    
    /**
     * sets the adunit event listener on the UI thread.
     */
    public void setAdUnitEventListener() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(LOG_TAG, "setAdUnitEventListener()");
                // Registers this object so MobileCore reports ad unit events to onAdUnitEvent.
                MobileCore.setAdUnitEventListener(LanvatiaLight.this);
            }
        });
    }

    /**
     * receives adunit events and passes them to the Unity3D GameObject
     */
    @Override
    public void onAdUnitEvent(AD_UNITS adUnit, EVENT_TYPE eventType) {
        if(mGameObjectName != null) {
            
            if (DEBUG) Log.d(LOG_TAG, "onAdUnitEvent | adUnit="+adUnit +" | eventType="+eventType);
            
            // The unit is matched by its toString against the string constants; ALL_UNITS and any
            // other unit send nothing. The payload is String.valueOf(eventType), which is the
            // enum's text, or "null" when eventType is null.
            if (adUnit.toString().equals(INTERSTITIAL)) {
                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnInterstitialEvent", String.valueOf(eventType));
            }
            else if (adUnit.toString().equals(STICKEEZ)) {
                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnStickeezEvent", String.valueOf(eventType));
            }
            else if (adUnit.toString().equals(DIRECT_TO_MARKET)) {
                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnDirectToMarketEvent", String.valueOf(eventType));
            }
            
        }
    }

    /**
     * BlockingOnUIRunnable
     * 
     * Allows execution of a runnable on the UI thread and blocks until execution has completed.
     * Also you can set a listener to handle the runnable in your code.
     */
    public class BlockingOnUIRunnable {
        /**
         * The monitor used for waiting is uiRunnable, not this object or the activity.
         */
        private Activity activity;
        private Runnable uiRunnable;
        private BlockingOnUIRunnableListener listener;

        /**
         * Basic constructor.
         * @param activity
         * @param listener
         */
        public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
            this.activity = activity;
            this.listener = listener;

            // Runs the listener on the UI thread and then notifies on itself; the caller waits on
            // this same object, so both sides must use uiRunnable's monitor.
            uiRunnable = new Runnable() {
                @Override
                public void run() {
                    
                    if (BlockingOnUIRunnable.this.listener != null) {
                        BlockingOnUIRunnable.this.listener.onRunOnUIThread();
                    }

                    // Inside the anonymous Runnable "this" is uiRunnable, so this notify wakes the
                    // thread waiting in startOnUiAndWait.
                    synchronized (this) {
                        notify(); // called on this, the runnable instance itself
                    }
                }
            };
        }

        /**
         * Starts the runnable and waits for it to complete.
         */
        public void startOnUiAndWait() {

            // calling on the uiRunnable object is essential here
            synchronized (uiRunnable) { 
                // The lock is taken before posting, so even if the UI thread runs the runnable at
                // once, its synchronized block cannot notify until wait below has released the
                // lock. Without this order the notify could come first and the caller would wait
                // forever.
                activity.runOnUiThread(uiRunnable);

                try {
                    // wait releases the monitor while blocked and takes it back before returning,
                    // which also makes the field written by the listener visible to the caller. If
                    // interrupted, the exception is printed and the method returns without waiting
                    // for the listener.
                    uiRunnable.wait(); // with this, we wait on the uiRunnable instance
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Possible actions for the BlockingOnUIRunnable.
     */
    public static interface BlockingOnUIRunnableListener {
        /**
         * Implementations run on the UI thread and hand results back by writing fields that the
         * caller reads once the wait ends.
         */
        public void onRunOnUIThread();
    }
    
    /**
     * The asynctask copies the preloader.zip file without blocking the UI thread
     */
    class CopyFileTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Written in doInBackground on a worker thread and read in onPostExecute on the UI thread;
         * AsyncTask orders these calls so the value is visible.
         */
        boolean isSuccessful = false;
        @Override
        protected Void doInBackground(Void... nothing) {
            isSuccessful = loadAndStorePreloaderZip("preloader.zip");
            if (DEBUG) Log.d(LOG_TAG, "preloader copy isSuccessful="+isSuccessful);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Same rule as the thread started in init: only success clears the flag, so a failed
            // copy is tried again later.
            if (isSuccessful) {
                mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().
                putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
            }
            super.onPostExecute(nothing);
        }
    }
}
