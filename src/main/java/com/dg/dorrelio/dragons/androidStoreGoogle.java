/*
 * Implements the store contract with Google Play in-app billing through IabHelper, mapping numeric
 * game ids to coin-pack SKUs and reporting outcomes to the GL view as numeric user events. The
 * constructor starts helper setup. Once setup has succeeded, requestStoreProductInfo queues SKUs
 * and starts a single inventory query, whose listener fills a SKU-to-price map and answers the
 * queue through executeProductInfoRequests. purchaseStoreProduct launches the purchase flow on the
 * UI thread, the purchase listener consumes coin-pack SKUs, and the consume listener reports the
 * product index. The queue and refresh state are guarded by the m_iabHelper monitor, and events
 * are dropped while no view is attached.
 */
package com.dg.dorrelio.dragons;

import android.content.Intent;
import android.util.Log;

import com.bigfishgames.kanji.KanjiGLSurfaceView;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.dragons.util.IabHelper;
import com.dorrelio.dragons.util.IabResult;
import com.dorrelio.dragons.util.Inventory;
import com.dorrelio.dragons.util.Purchase;
import com.dorrelio.dragons.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class androidStoreGoogle extends androidStore 
{
	
	private static final String m_base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Prefix of every SKU handled here: game id n maps to this prefix plus n+1, so id "0" becomes
	 * coinpack1, and the reverse parse subtracts 1.
	 */
	private static final String m_skuBase = "com.dorrelio.dragons.coinpack";
	private dragons      		m_activity = null;
	private KanjiGLSurfaceView 	m_view = null;
	
	private byte[] 				m_gmsCloudData;
	private boolean 			m_cloudSyncEnabled = false;
	private boolean 			m_cloudSynchronized = false;
	private boolean 			m_cloudSyncConflict = false;
	private String 				m_cloudSyncConflictingVersion;
	
	/**
	 * Volatile so that flags written from callbacks are visible on other threads; isStoreSupported
	 * returns m_gmsAvailable, which this class only ever sets to false.
	 */
	private volatile boolean		m_gmsAvailable = false;
	private volatile boolean		m_gmsAutoLoginAttempted = false;
	private volatile boolean		m_gmsLoggedIn = false;
	
	/**
	 * Written by the setup callback; while it is false, product info and purchase requests return
	 * 0 without touching the helper.
	 */
	private volatile boolean		m_iabAvailable = false;
	private IabHelper				m_iabHelper = null;
	/**
	 * Refresh state shared with the inventory listener: 0 not started, 1 pending, 2 failed, 3
	 * prices loaded. It only leaves 0 once, so at most one inventory query is issued.
	 */
	private volatile int			m_iabInventoryRefreshState = 0;
	/**
	 * Queued SKUs awaiting an answer; duplicates are each reported, and every access holds the
	 * m_iabHelper lock.
	 */
	private List<String> 			m_productInfoRequestList = new ArrayList<String>();
	private Map<String, String>		m_localizedPriceMap = new HashMap<String, String>();
	
	public androidStoreGoogle(dragons activity)
	{
		super(activity);
		m_activity = activity;
		
		m_gmsAvailable = false;

		// Purchasing is available once the billing service is bound and supports in-app items.
		m_iabHelper = new IabHelper(activity, m_base64EncodedPublicKey);
		// Setup completes asynchronously, so store calls made before the callback runs see
		// m_iabAvailable false and return 0.
		m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				m_iabAvailable = result.isSuccess();
			}
		});
	}
	
	public boolean isStoreSupported()
	{
		return m_gmsAvailable;
	}
	
	public void onDestroy()
	{
		// After this, store calls fail the null checks and return 0, and callbacks still in flight
		// skip their UI posts because m_activity is null.
		if (m_iabHelper != null) 
		{
			m_iabHelper.dispose();
			m_iabHelper = null;
		}
		
		m_activity = null;
		m_view = null;
	}
	
	public void onStart(KanjiGLSurfaceView view)
	{
		// Each posted runnable rechecks m_view before calling onUserEvent, so events raised after
		// onStop are dropped.
		m_view = view;
	}

	public void onStop()
	{
		m_view = null;
	}

	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean result = false;

	    if (m_iabHelper != null) 
	    	result = m_iabHelper.handleActivityResult(requestCode, resultCode, data);
	    
	    return result;
	}
	
	// ----- achievement interface ----------------
	
	public Integer areAchievementsSupported() // 0=no, 1=yes
	{
		// Returns 1 only when ProviderManager reports the user as a GDPR subject.
		return ProviderManager.getInstance().getIsGDPRSubject() ? 1 : 0;
	}
	
	public Integer isLoggedIntoAchievementsServer() // 0=no, 1=yes
	{
		return 0;
	}

	public void showAchievements()
	{
		try
		{
			// Shows the ProviderManager consent dialog; any Throwable is swallowed.
			if (m_activity != null) 
			{
				ProviderManager.getInstance().showConsentDialog(m_activity);
			}
		}
        catch (Throwable e)
        {
        }
	}

	public void unlockAchievement(String id)
	{
	}
	
	// ----- device-specific cloud interface ----------------
	
	public void enableDeviceSpecificCloud()
	{
	}
	
	public void saveToDeviceSpecificCloud(byte[] data)
	{
	}
	
	public byte[] getDeviceSpecificCloudData()
	{
		// m_gmsCloudData is never assigned in this class, so this returns null.
		return m_gmsCloudData;
	}
	
	// ----- store interface ----------------
	
	public Integer requestStoreProductInfo(String id)
	{
		if ((m_iabAvailable == false) || (m_activity == null) || (m_iabHelper == null))
		{
			Log.v("androidStoreGoogle", "purchasing is not available");
			return 0;
		}
		
		synchronized (m_iabHelper) 
		{
			try
			{
				// A non-numeric id throws here before anything is queued, and the catch returns 0.
				String curSku = m_skuBase + (Integer.parseInt(id) + 1);
				m_productInfoRequestList.add(curSku);
	
				// Once the query has finished, whether it succeeded or not, the queue is answered
				// at once; the nested lock on m_iabHelper is reentrant for this thread.
				if (m_iabInventoryRefreshState >= 2) // success or failed
				{
					executeProductInfoRequests();
				}
				else if (m_iabInventoryRefreshState == 0)
				{
					m_iabInventoryRefreshState = 1; // pending
					
					m_activity.runOnUiThread(new Runnable() 
					{
				        public void run() 
				        {
				        	// The query always covers coinpack1 to coinpack4, so id 4 maps to
				        	// coinpack5, has no price, and is answered with 210000.
				        	List<String> skus = new ArrayList<String>();
				        	skus.add(m_skuBase + "1");
				        	skus.add(m_skuBase + "2");
				        	skus.add(m_skuBase + "3");
				        	skus.add(m_skuBase + "4");
				        	
		                    m_iabHelper.queryInventoryAsync(true, skus, m_onGotInventoryListener);
				        	Log.v("androidStoreGoogle", "begin inventory refresh request");
				        }
					});
						
				}

				// 1 means only that the request was accepted; the answer arrives later as a user
				// event.
				return 1;
			}
			catch (Exception e)
			{
				Log.v("androidStoreGoogle", "exception in requestStoreProductInfo: " + e.toString());
				return 0;
			}
		}
	}

	public Integer purchaseStoreProduct(String id)
	{
		if ((m_iabAvailable == false) || (m_activity == null) || (m_iabHelper == null))
		{
			Log.v("androidStoreGoogle", "purchasing is not available");
			return 0;
		}
		
		try
		{
			// Example: id "2" gives coinpack3; the method returns 1 before the outcome is known.
			final String curSku = m_skuBase + (Integer.parseInt(id) + 1);

			m_activity.runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	Log.v("androidStoreGoogle", "begin purchase request for " + curSku);
		            // 10001 is the request code that comes back through onActivityResult to the
		            // helper.
		            m_iabHelper.launchPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
		        }
			});

			
			return 1;
		}
		catch (Exception e)
		{
			Log.v("androidStoreGoogle", "exception in purchaseStoreProduct: " + e.toString());
			return 0;
		}
	}
	
	public String getStoreProductPrice(String id)
	{
		try
		{
			String curSku = m_skuBase + (Integer.parseInt(id) + 1);
			// Falls back to "0.01" for a non-numeric id, an unknown SKU, or before the inventory
			// arrives.
			String price = m_localizedPriceMap.get(curSku);
			if (price != null)
				return price;
		}
		catch (Exception e)
		{
			Log.v("androidStoreGoogle", "exception in getStoreProductPrice: " + e.toString());
		}

		return "0.01";
	}
	
	public Integer needProductInfoBeforePurchase()
	{
		return 0;
	}
	
	// ----- in-app billing helpers ----------------
	
	IabHelper.QueryInventoryFinishedListener m_onGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			synchronized (m_iabHelper) 
			{
		        Log.v("androidStoreGoogle", "product information result: " + result);
		        if (result.isFailure()) 
		        {
		        	Log.v("androidStoreGoogle", "request for product inventory failed");
		        	m_iabInventoryRefreshState = 2; // failed;
		        }
		        else
		        {
			        try
			        {
			            Map<String, SkuDetails> skuDetailsMap = inventory.getSkuMap();

			        	Log.v("androidStoreGoogle", "inventory received");

				        // Prices are keyed by each SkuDetails' own SKU, for example coinpack1.
				        for(Map.Entry<String, SkuDetails> entry : skuDetailsMap.entrySet()) 
				        {
				        	String sku = entry.getValue().getSku();
				        	String price = entry.getValue().getPrice();
				        	Log.v("androidStoreGoogle", "received data for " + sku + ", price is " + price);
				        	m_localizedPriceMap.put(sku, price);
				        }
				        
			        	Log.v("androidStoreGoogle", "inventory processed");
				        m_iabInventoryRefreshState = 3; // success
			        } 
			        catch (Exception e) 
			        {
			        	Log.v("androidStoreGoogle", "exception processing inventory response: " + e.toString());
			        	m_iabInventoryRefreshState = 2; // failed;
			        }
		        }
			
				// The queue is answered later on the UI thread; if the activity is gone, the
				// queued SKUs stay queued.
				if (m_activity != null)
				{
					m_activity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// report the pending product requests on the UI thread
							executeProductInfoRequests();
						}
					});
				}
			}
		}
	};

	// Listener that's called when we finish a purchase flow
	IabHelper.OnIabPurchaseFinishedListener m_onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
		    Log.v("androidStoreGoogle", "Purchase result: " + result + ", purchase: " + purchase);

			// A failure posts one event: 240000 for response 7, logged as already owned, and
			// 230000 otherwise.
			if (result.isFailure())
			{
				if (result.getResponse() == 7)
				{
					Log.v("androidStoreGoogle", "product already owned");
					if (m_activity != null)
					{
						m_activity.runOnUiThread(new Runnable() 
						{
					        public void run() 
					        {
								if (m_view != null)
									m_view.onUserEvent(240000);
					        }
						});
					}
				}
				else
				{
					Log.v("androidStoreGoogle", "purchasing failure");
					if (m_activity != null)
					{
						m_activity.runOnUiThread(new Runnable() 
						{
					        public void run() 
					        {
								if (m_view != null)
									m_view.onUserEvent(230000);
					        }
						});
					}
				}
				return;
			}

			Log.v("androidStoreGoogle", "successful purchase response received");
			
			try
			{
				// A null purchase throws here and is reported as 230000.
				final String curSku = purchase.getSku();
				
				Log.v("androidStoreGoogle", "purchase successful for " + curSku);
				
				// Only coin-pack SKUs are consumed; any other SKU gets no event.
				if (curSku.startsWith(m_skuBase))
				{
					Log.v("androidStoreGoogle", "consuming " + curSku);
					m_iabHelper.consumeAsync(purchase, m_purchaseConsumedListener);
				}
			}
			catch (Exception e)
			{
				Log.v("androidStoreGoogle", "exception processing successful purchase response: " + e.toString());

				if (m_activity != null)
				{
					m_activity.runOnUiThread(new Runnable() 
					{
				        public void run() 
				        {
							if (m_view != null)
								m_view.onUserEvent(230000);
				        }
					});
				}
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener m_purchaseConsumedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			final String curSku = purchase.getSku();
			Log.v("androidStoreGoogle", "purchase consumed: " + curSku);

			if (curSku.startsWith(m_skuBase))
			{		
				// Example: coinpack3 gives index 2 and event 220002, the id that was passed to
				// purchaseStoreProduct.
				final int nProductIdx = Integer.parseInt(curSku.substring(m_skuBase.length())) - 1;
				
				if (m_activity != null)
				{
					m_activity.runOnUiThread(new Runnable() 
					{
				        public void run() 
				        {
							if (m_view != null)
								m_view.onUserEvent(220000 + nProductIdx);
				        }
					});
				}
			}
		}
	};
	
	/**
	 * Callers reach this only with the refresh state at 2 or 3, after the query has finished.
	 */
	void executeProductInfoRequests()
	{
		synchronized (m_iabHelper) 
		{
			// On failure, a single 210000 stands for the whole queue, and the queue is kept.
			if (m_iabInventoryRefreshState == 2)
			{
				if (m_view != null)
					m_view.onUserEvent(210000); // product info not available
			}
			else
			{
				for (String sku : m_productInfoRequestList)
				{
					String price = null;
			        try
			        {
			        	price = m_localizedPriceMap.get(sku);
			        }
			        catch (Exception e)
			        {
			        }
			        
					if (price != null)
					{
						if (sku.startsWith(m_skuBase))
						{
							// Example: coinpack1 gives index 0 and event 200000.
							int productIndex = Integer.parseInt(sku.substring(m_skuBase.length())) - 1;
							
							Log.v("androidStoreGoogle", "report information for product " + sku);

							if (m_view != null)
								m_view.onUserEvent(200000 + productIndex); // product info available
						}
					}
					else
					{
						Log.v("androidStoreGoogle", "missing information for product " + sku);
						if (m_view != null)
							m_view.onUserEvent(210000); // product info not available
					}
				}
				// Clearing after the loop means each queued SKU is reported once.
				m_productInfoRequestList.clear();
			}
		}
	}

}
// class androidStoreGoogle
