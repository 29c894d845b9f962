/*
 * Declares the store contract that each backend implements: activity lifecycle hooks,
 * achievements, per-device cloud storage and in-app purchases. Several queries return Integer
 * flags where the implementations use 0 for no or refused and 1 for yes or accepted. Product ids
 * arrive as numeric strings, and a purchase's outcome is reported later rather than returned.
 */
package com.dg.dorrelio.dragons;

import android.app.Activity;
import android.content.Intent;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

public abstract class androidStore
{
	public androidStore(Activity activity)
	{
	}

	public abstract void onDestroy();
	public abstract void onStart(KanjiGLSurfaceView view);
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	
	public abstract boolean isStoreSupported();
	
	public abstract Integer areAchievementsSupported();
	public abstract Integer isLoggedIntoAchievementsServer();
	public abstract void showAchievements();
	public abstract void unlockAchievement(String id);
	
	public abstract void enableDeviceSpecificCloud();
	public abstract void saveToDeviceSpecificCloud(byte[] data);
	public abstract byte[] getDeviceSpecificCloudData();
	
	abstract public Integer requestStoreProductInfo(String id);
	abstract public Integer purchaseStoreProduct(String id);
	abstract public String getStoreProductPrice(String id);
	abstract public Integer needProductInfoBeforePurchase();
	
}
// class androidStore
