/*
 * Rotates in-house banner ads over the game layout. The constructor reads the display time and two
 * JSON arrays, image names and target URLs, from the configuration. It starts a background thread
 * only when both arrays parse and have the same length. That thread posts HANDLER_SHOW_AD to the
 * main-thread handler every adDisplayTime seconds while the static flag stays true. When the flag
 * clears, the thread posts HANDLER_REMOVE_AD once. createButton and removeButton modify the view
 * tree, so they belong on the main thread. Every instance shares the handler, the views and the
 * flag, because they are static.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;

@Singleton
public class AdGeneratorService implements Runnable{

	private static Handler mMainThreadHandler = null;
	private static AdView mAdView;
	private static Activity mActivity;
	private static RelativeLayout mRelativeView;
	private RepositoryService mRepositoryService = null;
	private ConfigurationService mConfigurationService = null;	
	private AppLauncherService mAppLauncherService = null;
	private Button mButton = null;
	private List<String> mOwnAdImages = null;
	private List<String> mOwnAdURLs = null;
	/**
	 * The display interval is in seconds, with a default of 20, and can be overridden by the
	 * adDisplayTime configuration entry.
	 */
	private int mAdDisplayTime = 20;
	/**
	 * This is a running position in the image list; after createButton it points one past the
	 * image that is showing.
	 */
	private int mCount = 0;
	/**
	 * The flag is volatile because the rotation thread reads it while other threads clear it.
	 */
	private static volatile Boolean mShowBannerAds=false;
	private AnalyticsService analyticsService;

	private AppLauncherService appLauncherService;

	public static void removeBannerAds() {
		mShowBannerAds=false;
	}

	public AdGeneratorService(Activity activity, RelativeLayout relativeView, AdView adView, RepositoryService repositoryService, ConfigurationService configurationService, AppLauncherService appLauncherService, Handler mainThreadHandler) {
		mMainThreadHandler=mainThreadHandler;

		mRelativeView=relativeView;
		mAdView=adView;
		mActivity=activity;
		mRepositoryService=repositoryService;
		mConfigurationService=configurationService;
		mAppLauncherService=appLauncherService;

		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		
		mShowBannerAds=true;

		String adDisplayTime=mConfigurationService.get("adDisplayTime");
		// A non-numeric value makes parseInt throw NumberFormatException out of the constructor.
		if (adDisplayTime!=null)
			mAdDisplayTime=Integer.parseInt(adDisplayTime);
		
		String sOwnAdImages=mConfigurationService.get("ownAdImages");
		mOwnAdImages=jsonArrayStringToListArray(sOwnAdImages);
		if (mOwnAdImages==null || mOwnAdImages.size()==0) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("No own ad images found in config file.");
			}
		} else {
			String sOwnAdURLs=mConfigurationService.get("ownAdURLs");
			mOwnAdURLs=jsonArrayStringToListArray(sOwnAdURLs);

			// For example, 3 images and 2 URLs produce a log line and no rotation thread, so no
			// ads rotate.
			if (mOwnAdURLs==null || mOwnAdImages.size()!=mOwnAdURLs.size()) {
				if (Cocos2dxActivity.LOG_ENABLE) {
					System.out.println("The numbers of own ad images and URLs must match.");
				}
			} else {
				Thread t = new Thread(this);
				t.start();
			}
		}

	}

	/**
	 * Returns null for null or empty input and for invalid JSON; otherwise it returns the array's
	 * elements as strings, in order.
	 */
	private List<String> jsonArrayStringToListArray(String jsonArrayString) {
		List<String> listArray=null;
		if (jsonArrayString==null || jsonArrayString.length()==0)
			return listArray;
		listArray = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(jsonArrayString);
			for (int i = 0; i < jsonArray.length(); i++) {
				listArray.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			listArray=null;
		}
		return listArray;
	}


	public void createButton() {
		// The previous button is removed first, so at most one button is in the layout at a time.
		if (mButton != null) {
			mRelativeView.removeView(mButton);
		}

		mButton = new Button(mActivity);

		String file = null;
		Boolean bContinue = true;

		// Each image is tried at most once, starting from mCount. For example, with 3 images and
		// mCount 4, indexes 1, 2 and 0 are tried in turn until one resolves to a file.
		for (int i=0; i< mOwnAdImages.size() && bContinue; i++)
		{
			file=mRepositoryService.lookForFile(mOwnAdImages.get(mCount%mOwnAdImages.size()));
			if (file != null)
				bContinue=false;
			mCount++;
		}
		if (file == null) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("No own ad images found in assets.");
			}
			// If no image is found, clearing the flag ends the run loop, which then posts
			// HANDLER_REMOVE_AD.
			mShowBannerAds=false;
		} else {
			Drawable ownAd= Drawable.createFromPath(file);
			// A file that cannot be decoded still yields a button, just without a background.
			if (ownAd!=null)
				mButton.setBackgroundDrawable(ownAd);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mAdView.getLayoutParams();
			// For a 1000x600 parent this gives a 700x90 button with a left margin of 150, which
			// centres it horizontally.
			params.width = (int) (mRelativeView.getWidth()*0.7f);
			params.height = (int) (mRelativeView.getHeight()*0.15f);
			params.leftMargin = (int)((mRelativeView.getWidth()*0.3f)/2);

			mButton.setLayoutParams(params);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mAppLauncherService != null) {

						// Indexing with mCount-1 picks the URL paired with the image shown. For
						// example, mCount 5 with 3 URLs gives index 1.
						String appUrl=mOwnAdURLs.get((mCount-1)%mOwnAdURLs.size());

						ActionUtilsWrapperJni aw = new ActionUtilsWrapperJni();
						// The native scene index is used both to open the app and as the logged
						// page number.
						int sceneIndex = aw.getSceneIndex();
						String sceneIndexStr = Integer.toString(sceneIndex);

						mAppLauncherService.openAppImpl(
								"",
								appUrl,
								sceneIndex,
								false);

						analyticsService.logEventWithParam2(
								AnalyticsService.FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED,
								AnalyticsService.FLURRY_PARAM_AD_IMAGE_NAME,
								appUrl,
								AnalyticsService.FLURRY_PARAM_PAGE_NUMBER,
								sceneIndexStr,
								false);
					}
				}
			});

			mRelativeView.addView(mButton);
		}

	}

	public void removeButton() {
		if (mButton != null) {
			mRelativeView.removeView(mButton);
		}
	}

	public void run() {
		while (mShowBannerAds) {
			try {
				Message msg=new Message();
				msg.what=Cocos2dxActivity.HANDLER_SHOW_AD;
				mMainThreadHandler.sendMessage(msg);
				// Sleep takes milliseconds. An interrupt is printed and the loop simply re-checks
				// the flag.
				Thread.sleep(mAdDisplayTime*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		Message msg=new Message();
		msg.what=Cocos2dxActivity.HANDLER_REMOVE_AD;
		mMainThreadHandler.sendMessage(msg);
	}

}
