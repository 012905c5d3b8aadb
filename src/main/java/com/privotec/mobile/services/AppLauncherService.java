/*
 * Starts another app from the activity given to setMainActivity, which must be set before any
 * openAppImpl call because both the launch and the installed-app lookup go through it. openAppImpl
 * picks the installed app's launch intent when there is one and otherwise views the URL. It
 * chooses the analytics event to match that choice, then logs the event with the shelf position
 * and package name when asked.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Opens other apps from the main activity, as the application shelf and the own ads do.
 */
@Singleton
public class AppLauncherService {
	@Inject AnalyticsService analyticsService;
	private Activity mMainActivity;

	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
	}

	/**
	 * Opens the app with the package appName when it is installed, else appUrl (its store page).
	 * appNumber is its place on the shelf; logShelfEvent logs the application shelf event, which
	 * a caller that logs its own event leaves out.
	 */
	public void openAppImpl(String appName, String appUrl, int appNumber, boolean logShelfEvent) {
		Intent intent = null;
		String event = AnalyticsService.FLURRY_EVENT_APPLICATION_SHELF_INSTALLED;
		if (appName != null && appName.length() > 0) {
			intent = mMainActivity.getPackageManager().getLaunchIntentForPackage(appName);
		}
		// A null, empty or uninstalled package leaves the intent null, so the URL is viewed and
		// the store event replaces the installed one.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
			event = AnalyticsService.FLURRY_EVENT_APPLICATION_SHELF_APP_STORE;
		}
		try {
			mMainActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("Nothing can open " + appUrl);
			}
		}
		if (logShelfEvent) {
			analyticsService.logEventWithParam2(event,
					AnalyticsService.FLURRY_PARAM_APP_NUMBER, Integer.toString(appNumber),
					AnalyticsService.FLURRY_PARAM_APP_NAME, appName, false);
		}
	}
}
