/*
 * Wraps Google Play's in-app billing service, API version 3, for one-time "inapp" products.
 * startSetup binds the service and reports whether it supports billing. Once connected, mService
 * serves queryInventoryAsync and consumeAsync, which call it on a new thread and post their result
 * to the main thread. It also serves launchPurchaseFlow, whose outcome arrives later through
 * handleActivityResult and is handed over only after its signature verifies against the
 * constructor's key. dispose unbinds the service and drops any pending purchase listener.
 */
package com.dorrelio.dragons.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play's in-app billing service, version 3, for "inapp" products. Set it up with
 * startSetup; a purchase counts only where its signature verifies against the app's public key.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Success code from the billing service; the negative codes below are produced by this class
     * for its own failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SETUP_FAILED = -1011;

    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping only the application context means the helper holds no reference to an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service and checks that it supports "inapp" billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is kept so dispose can unbind it; setup finishes asynchronously in
        // onServiceConnected.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Asks for version 3 support for "inapp" items, the same version every service
                    // call in this class uses.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported.");
                } catch (Exception e) {
                    // Any exception from the support check, remote or not, is reported as
                    // IABHELPER_REMOTE_EXCEPTION.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                Log.v(TAG, "setup: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, queryInventory and launchPurchaseFlow find mService null and
                // fail with IABHELPER_SETUP_FAILED.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind intent to the Play Store package, so only its billing service can
        // answer.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection follows, so the listener is answered at
        // once and dispose will not unbind.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service. */
    public void dispose() {
        // Clearing the listener makes a late handleActivityResult return false instead of calling
        // it.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Reads the owned items and, where asked, the details of them and of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The service calls block, so they run on a new thread, and the listener gets its answer
        // on the main thread whether the query succeeded or failed.
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced only if the query throws; in that case the
                // inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (mService == null) {
            throw new IabException(IABHELPER_SETUP_FAILED, "In-app billing is not set up.");
        }
        try {
            Inventory inventory = new Inventory();
            String continuationToken = null;
            // Owned items arrive in pages, and each page's continuation token is passed back until
            // the service returns none.
            do {
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                checkResponse(owned, "Error refreshing inventory (querying owned items).");
                // A later entry with the same sku replaces the earlier one in the map.
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i = 0; i < purchases.size(); ++i) {
                    Purchase purchase = new Purchase(purchases.get(i));
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                }
                // TextUtils.isEmpty ends the loop for both a null and an empty token.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));

            if (querySkuDetails) {
                // Details are asked for every owned sku plus moreSkus; a sku in both is sent
                // twice, and the map keeps one entry for it.
                ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
                if (moreSkus != null) {
                    skus.addAll(moreSkus);
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                checkResponse(details, "Error refreshing inventory (querying prices of items).");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails skuDetails = new SkuDetails(json);
                    inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
                }
            }
            return inventory;
        } catch (IabException e) {
            // An IabException keeps its own code; anything else thrown by the service calls or by
            // parsing becomes IABHELPER_REMOTE_EXCEPTION.
            throw e;
        } catch (Exception e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.", e);
        }
    }

    private static void checkResponse(Bundle bundle, String message) throws IabException {
        // Bundle.getInt returns 0, the OK code, when RESPONSE_CODE is absent, so a bundle without
        // it passes.
        int response = bundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * Asks for a buy intent and starts it for the activity's result, which handleActivityResult
     * takes; any failure to start is answered at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            if (mService == null) {
                throw new IabException(IABHELPER_SETUP_FAILED, "In-app billing is not set up.");
            }
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            checkResponse(buyIntentBundle, "Unable to buy item");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored only after a buy intent was obtained, so a
            // failed start leaves the earlier values in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result reaches the activity's onActivityResult, which must pass it to
            // handleActivityResult for the listener to hear of it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return;
        } catch (IabException e) {
            result = e.getResult();
        } catch (Exception e) {
            // This also covers a missing BUY_INTENT, whose getIntentSender call throws.
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        Log.v(TAG, "purchase flow: " + result);
        // Failures before the flow starts are answered here, synchronously on the caller's thread.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the result of the purchase flow started with requestCode, and answers its listener.
     * Returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is taken only once: the listener is cleared before it is called, so a repeated
        // result with the same code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Cases: an OK result with an OK code is verified and parsed; an OK result with a service
        // error passes that code on; a cancel becomes IABHELPER_USER_CANCELLED; any other result
        // code becomes IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            // If building the Purchase from the data throws, the listener gets
            // IABHELPER_BAD_RESPONSE and no purchase.
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(purchaseData));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** True only where the signature of the purchase data verifies against the public key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Missing data or a missing signature fails verification before the key is touched.
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded from its base64 X.509 form on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            // Checks a SHA1withRSA signature over the UTF-8 bytes of the purchase JSON, the scheme
            // Play uses to sign purchase data.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any decoding, key or crypto error counts as a failed verification.
            Log.v(TAG, "signature verification failed: " + e);
            return false;
        }
    }

    /** Consumes the purchase, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token selects what is consumed; the sku appears only in the
                    // result message.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so runnables posted from the worker threads run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    /**
     * volatile because worker threads read it while the main thread sets and clears it in the
     * connection callbacks and dispose.
     */
    private volatile IInAppBillingService mService;
    /**
     * Compared in handleActivityResult with the incoming request code to find the pending purchase
     * flow.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
}
