/*
 * Checks the store against the PlayStoreBillingService that AppTestBase registers with four coin
 * packs, where pack i costs $(2i-1).99, so index 0, pack 1, is $1.99. Before the inventory arrives
 * a price reads 0.01; after that, a query, a cancelled buy, a buy whose signature fails and a buy
 * of an owned pack each leave user event codes in order. androidStoreNone answers no for
 * everything.
 */
package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

public class StoreTest extends AppTestBase {
    @Test
    public void productInfoPricesAndPurchasesFromTheBridge() {
        dragons activity = start().get();
        idle();
        assertEquals("0.01", jniBridge.getStoreProductPrice("0"));
        assertEquals(Integer.valueOf(1), jniBridge.requestStoreProductInfo("0"));
        // Waits for the query's first user event before the next request, so the codes come in a
        // known order.
        idleUntil(() -> !userEvents().isEmpty());
        assertEquals(Integer.valueOf(1), jniBridge.requestStoreProductInfo("5"));
        assertEquals(Arrays.asList("200000", "210000"), userEvents());
        assertEquals("$1.99", jniBridge.getStoreProductPrice("0"));
        assertEquals(Integer.valueOf(0), jniBridge.requestStoreProductInfo("x"));

        // Nobody pays the stand-in's buy intent: the host answers cancelled.
        assertEquals(Integer.valueOf(1), jniBridge.purchaseStoreProduct("1"));
        idle();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // The buy intent is answered directly through onActivityResult with request code 10001, as
        // if the user had backed out.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        idle();

        // Purchase data that the app's key does not verify is refused, and nothing is consumed.
        jniBridge.purchaseStoreProduct("1");
        idle();
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.dorrelio.dragons.coinpack2\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        idle();

        billing.setOwned("com.dorrelio.dragons.coinpack2");
        jniBridge.purchaseStoreProduct("1");
        idle();
        // The three purchase attempts add 230000, 230000 and 240000 after the two query codes.
        assertEquals(Arrays.asList("200000", "210000", "230000", "230000", "240000"), userEvents());
        assertEquals(Integer.valueOf(0), jniBridge.needProductInfoBeforePurchase());
    }

    @Test
    public void theStoreWithoutBackendAnswersNoAndTheFallbackPrice() {
        androidStore store = new androidStoreNone(start().get());
        assertTrue(store.isStoreSupported());
        assertEquals(Integer.valueOf(0), store.requestStoreProductInfo("0"));
        assertEquals(Integer.valueOf(0), store.purchaseStoreProduct("0"));
        assertEquals("0.01", store.getStoreProductPrice("0"));
        assertNull(store.getDeviceSpecificCloudData());
        // Answers false for request 10001 even with RESULT_OK, since this store claims no result.
        assertFalse(store.onActivityResult(10001, Activity.RESULT_OK, null));
    }
}
