/*
 * Static facade that exposes the activity, store and ad manager through plain static calls,
 * holding references captured by the dragons lifecycle. Store methods forward to androidStore when
 * it is set and otherwise return fixed fallbacks. Ad and event methods forward to ProviderManager
 * with the "default" tag and do nothing until an activity is registered. Rewarded-video requests
 * are answered from the readiness flag that the dragons ad listener keeps. The show path puts up a
 * confirmation dialog on the UI thread before asking for the ad, and outcomes return to the game
 * as integer codes through KanjiGameLib.onAdsorbEvent.
 */
package com.dg.dorrelio.dragons;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.bigfishgames.kanji.KanjiGLSurfaceView;
import com.bigfishgames.kanji.KanjiGameLib;
import com.dorrelio.admanager.provider.ProviderManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class jniBridge
{
    /**
     * Must run before the other methods here; dragons calls it from onCreate, and every later call
     * reads these fields.
     */
    public static void onCreate(dragons activity, androidStore store)
    {
        jniBridge.m_activity = activity;
        jniBridge.m_store = store;
    }

    public static void onStart(KanjiGLSurfaceView view)
    {
        jniBridge.m_view = view;

        // Disable HTTP keepalive on SDKs older than 2.2
        if(Build.VERSION.SDK_INT < 8)
            System.setProperty("http.keepalive", "false");
    }

    public static void onResume()
    {

    }

    public static void onPause()
    {

    }

    public static void onStop()
    {
    }

    public static void onDestroy()
    {
    }

    /**
     * All report methods are no-ops until an activity is registered.
     */
    public static void reportEventNoParam(String evt)
    {
        if (m_activity != null) {
            ProviderManager.getInstance().reportEvent(m_activity, "default", evt);
        }
    }

    public static void reportEvent1Param(String evt, String p1, String p2)
    {
        if (m_activity != null) {
            ProviderManager.getInstance().reportEventWithData(m_activity, "default", evt, p1, p2);
        }
    }

    public static void reportEvent2Params(String evt, String p1, String p2, String p3, String p4)
    {
        if (m_activity != null) {
            ProviderManager.getInstance().reportEventWithData(m_activity, "default", evt, p1, p2);
        }
    }

    public static void reportEvent3Params(String evt, String p1, String p2, String p3, String p4, String p5, String p6)
    {
        if (m_activity != null) {
            ProviderManager.getInstance().reportEventWithData(m_activity, "default", evt, p1, p2);
        }
    }

    /**
     * Store queries return 0 when no store is set; with a store, its own answer is passed through.
     */
    public static Integer areAchievementsSupported()
    {
        if( m_store!= null )
            return m_store.areAchievementsSupported();
        return 0;
    }

    public static Integer isLoggedIntoAchievementsServer()
    {
        if( m_store!= null )
            return m_store.isLoggedIntoAchievementsServer();
        return 0;
    }

    public static void unlockAchievement(String id)
    {
        if( m_store!= null )
            m_store.unlockAchievement(id);
    }

    public static void showAchievements()
    {
        if( m_store!= null )
            m_store.showAchievements();
    }

    public static void enableDeviceSpecificCloud()
    {
        if( m_store!= null )
            m_store.enableDeviceSpecificCloud();
    }

    public static byte[] getDeviceSpecificCloudData()
    {
        if( m_store!= null )
            return m_store.getDeviceSpecificCloudData();

        // null stands for no cloud data, including when no store exists.
        return null;
    }

    public static void saveToDeviceSpecificCloud(byte[] data)
    {
        if( m_store!= null )
            m_store.saveToDeviceSpecificCloud(data);
    }

	public static Integer requestStoreProductInfo(String productId)
	{
		if( m_store!= null )
			return m_store.requestStoreProductInfo(productId);
        return 0;
    }

	public static Integer purchaseStoreProduct(String productId)
	{
		if( m_store!= null )
			return m_store.purchaseStoreProduct(productId);
        return 0;
    }
	public static String getStoreProductPrice(String productId)
	{
		if( m_store!= null )
			return m_store.getStoreProductPrice(productId);
        // Without a store, the fixed string "0.01" is returned rather than null.
        return "0.01";
    }

	public static Integer needProductInfoBeforePurchase()
	{
		if( m_store!= null )
			return m_store.needProductInfoBeforePurchase();
        return 0;
    }

    /**
     * Returns 1 when any network interface has a non-loopback IPv4 address and 0 otherwise; it
     * looks only at local addresses and sends no traffic.
     */
    public static Integer networkIsInternetReachable()
    {
        String ipAddress = null;

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // The outer loop stops after the first interface that yields an address, but the inner
            // loop finishes that interface; only whether ipAddress is non-null matters.
            while (ipAddress == null && networkInterfaces.hasMoreElements())
            {
                NetworkInterface intrface = networkInterfaces.nextElement();
                Enumeration<InetAddress> addresses = intrface.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress addr = addresses.nextElement();
                    if (addr instanceof Inet4Address)
                        if (!addr.isLoopbackAddress())
                            ipAddress = Arrays.toString(addr.getAddress());
                }
            }
        }
        catch (SocketException error)
        {
            // A SocketException leaves ipAddress null, so the method reports 0.
            Log.v("Kanji", "isInternetReachable: need permissions android.permission.ACCESS_NETWORK_STATE and android.permission.INTERNET");
        }
        if (ipAddress != null && ipAddress.length() > 0)
            return 1;
        else
            return 0;


    }

    public static void showAdInterstitial()
    {
        if (m_activity != null) {
            android.util.Log.v("Kanji", "System: show interstitial ad now");
            ProviderManager.getInstance().showInterstitialAd(m_activity, "default");
        }
    }

    public static void loadSuccessVideo()
    {
        if (m_activity != null) {
            // Answers at once from the flag in dragons instead of loading anything; the game gets
            // either the ready code or the no-fill code.
            if (m_activity.isRewardedAdReady()) {
                KanjiGameLib.onAdsorbEvent(AD_VIDEO_READY);
            } else {
                KanjiGameLib.onAdsorbEvent(AD_VIDEO_NO_FILL);
            }
        }
    }

    public static void showSuccessVideo()
    {
        if (m_activity != null) {
            // Dialogs have to be built on the UI thread, and this may be called from another
            // thread, so the whole build is posted there.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle("Get more coins?");
                    builder.setMessage("Watch a short video to get more coins!");
                    builder.setNeutralButton("WATCH NOW", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            android.util.Log.v("Kanji", "System: show success video with reward now");
                            // The outcome comes back later through the rewarded callbacks in
                            // dragons, not here.
                            ProviderManager.getInstance().showRewardedAd(m_activity, "default");
                        }
                    });
                    builder.setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining sends the same code as a failed show, so "Maybe Later"
                            // looks to the game like no video.
                            KanjiGameLib.onAdsorbEvent(AD_VIDEO_NO_FILL_USER_SAW);
                        }
                    });
                    // Back cancels the dialog, and this listener gives that the same outcome as
                    // "Maybe Later".
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialogInterface) {
                           KanjiGameLib.onAdsorbEvent(AD_VIDEO_NO_FILL_USER_SAW);
                       }
                    });
                    AlertDialog dialog = builder.create();
                    // Outside taps are ignored, so the dialog closes only through a button or
                    // Back, each handled above.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

	public static void loadHelperVideo()
    {
    }

    public static void showHelperVideo()
    {
    }

    public static void loadNeutralVideoNoHUD()
    {
    }

    public static void showNeutralVideoNoHUD()
    {
    }

    public static void showActuallyFreeGames()
    {
        if (m_activity != null) {
            android.util.Log.v("Kanji", "System: show actually free games page");
        }
    }
    
    /**
     * Sends title and url as one plain-text share, separated by a newline, through a system
     * chooser.
     */
    public static void shareStory(String title, String url)
    {
        if (m_activity != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
            m_activity.startActivity(Intent.createChooser(sendIntent, "Share..."));
        }
    }

    private static dragons m_activity;
    private static KanjiGLSurfaceView m_view;
    private static androidStore m_store;

    /**
     * Same values as AD_EVENT_VIDEO_READY, AD_EVENT_VIDEO_NO_FILL and
     * AD_EVENT_VIDEO_NO_FILL_USER_SAW in dragons, so both paths send the game identical codes.
     */
    private static final int AD_VIDEO_READY = 11;
    private static final int AD_VIDEO_NO_FILL = 12;
    private static final int AD_VIDEO_NO_FILL_USER_SAW = 6;
}
