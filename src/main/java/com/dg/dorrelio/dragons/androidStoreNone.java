/*
 * Store backend with no service behind it: each method is a no-op or returns a fixed value. It
 * claims store support but reports achievements as unsupported, has no cloud data, refuses product
 * info and purchase requests with 0, and quotes every price as "0.01", which matches the Google
 * backend's fallback price.
 */
package com.dg.dorrelio.dragons;

import android.app.Activity;
import android.content.Intent;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

public class androidStoreNone extends androidStore 
{
	public androidStoreNone(Activity activity)
	{
		super(activity);
	}

	public boolean isStoreSupported()
	{
		// Returns true even though every request below is refused with 0, so callers must check
		// each call's own result.
		return true;
	}
	
	public void onDestroy()
	{
	}
	
	public void onStart(KanjiGLSurfaceView view)
	{
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
	
	// ----- achievement interface ----------------
	
	public Integer areAchievementsSupported() // 0=no, 1=yes
	{
		return 0;
	}
	
	public Integer isLoggedIntoAchievementsServer() // 0=no, 1=yes
	{
		return 0;
	}

	public void showAchievements()
	{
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
		return null;
	}
	
	// ----- store interface ----------------
	
	public Integer requestStoreProductInfo(String id)
	{
		return 0;
	}

	public Integer purchaseStoreProduct(String id)
	{
		return 0;
	}
	
	public String getStoreProductPrice(String id)
	{
		return "0.01";
	}
	
	public Integer needProductInfoBeforePurchase()
	{
		return 0;
	}
	
}
// class androidStoreNone
