/*
 * Base activity for the game. onCreate records the instance for the static dialog methods and
 * builds a main-thread Handler that turns the ad thread's messages into button changes. onStart
 * gets the purchase service from the root injector once and starts it; onStop stops it and
 * onDestroy destroys it. Ads follow mShowAds: applyAds sets the flag, initAds applies it to the
 * banner, and startAds builds the AdGeneratorService only once both the flag and the layout are
 * present. initAppRater stores a launch count through UserDataService and asks for a rating at one
 * launch.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.google.inject.Injector;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AdGeneratorService;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.billing.InAppPurchaseService;
import com.privotec.mobile.services.di.DI;

/**
 * The game's activity: it holds the GL view, the own ads, the dialogs, the app rater and the
 * purchase service. The subclass makes the injector in its onCreate, so the services are
 * reached from onStart on.
 */
public class Cocos2dxActivity extends Activity {
	/**
	 * Turns the console logging in the game's Java code on or off; it starts off.
	 */
	public static boolean LOG_ENABLE = false;

	/**
	 * The user-data key and its two values for the purchased flag; the tests store YES under this
	 * key and then expect the banner hidden.
	 */
	public static final String PURCHASED_APPLICATION_ID = "purchasedApplication";
	public static final String PURCHASED_APPLICATION_YES = "1";
	public static final String PURCHASED_APPLICATION_NO = "0";

	/**
	 * User-data key of the launch counter that initAppRater raises and saves.
	 */
	private static final String LAUNCH_COUNT_ID = "launchCount";
	// The app rater asks once, at this launch.
	private static final int APP_RATER_LAUNCH = 3;
	/**
	 * Prefix of the store page address; the package name from setPackageName completes it.
	 */
	private static final String MARKET_DETAILS_URL = "market://details?id=";

	// The messages of AdGeneratorService's thread.
	public static final int HANDLER_SHOW_AD = 2;
	/**
	 * HANDLER_SHOW_AD makes the generator build its button and HANDLER_REMOVE_AD makes it take the
	 * button off; any other message is ignored.
	 */
	public static final int HANDLER_REMOVE_AD = 10;

	/**
	 * Set in onCreate and read by the static dialog methods, which therefore need an activity that
	 * has been created.
	 */
	private static Cocos2dxActivity mActivity = null;

	private String mPackageName = null;
	private Cocos2dxGLSurfaceView mGLView = null;
	private AdView mAdView = null;
	private RelativeLayout mAdLayout = null;
	private AdGeneratorService mAdGeneratorService = null;
	private boolean mShowAds = false;
	private InAppPurchaseService mInAppPurchaseService = null;
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Bound to the main looper, so createButton and removeButton always touch views on the UI
		// thread, whatever thread sends the message.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages that come before a generator exists, or after applyAds(false) has
				// cleared it, are dropped.
				if (mAdGeneratorService == null) {
					return;
				}
				if (msg.what == HANDLER_SHOW_AD) {
					mAdGeneratorService.createButton();
				} else if (msg.what == HANDLER_REMOVE_AD) {
					mAdGeneratorService.removeButton();
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is made and initialised on the first start of this activity; later starts
		// only start it again. The root injector must exist by then.
		if (mInAppPurchaseService == null) {
			mInAppPurchaseService = DI.getRootInjector().getInstance(InAppPurchaseService.class);
			mInAppPurchaseService.init(this);
		}
		mInAppPurchaseService.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mInAppPurchaseService.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when the activity is destroyed without ever having started.
		if (mInAppPurchaseService != null) {
			mInAppPurchaseService.destroy();
		}
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void initView(Cocos2dxGLSurfaceView view) {
		mGLView = view;
	}

	/**
	 * Called on every focus change: the own ads start once, when they are to be shown.
	 */
	public void initAds(AdView adView, RelativeLayout adLayout) {
		mAdView = adView;
		mAdLayout = adLayout;
		mAdView.setVisibility(mShowAds ? View.VISIBLE : View.GONE);
		if (mShowAds) {
			startAds();
		}
	}

	private void startAds() {
		// Both checks matter: an existing generator is never replaced, and nothing is built before
		// initAds has supplied the layout; initAds calls this again once it has.
		if (mAdGeneratorService == null && mAdLayout != null) {
			Injector injector = DI.getRootInjector();
			mAdGeneratorService = new AdGeneratorService(this, mAdLayout, mAdView,
					injector.getInstance(RepositoryService.class),
					injector.getInstance(ConfigurationService.class),
					injector.getInstance(AppLauncherService.class), mHandler);
		}
	}

	/**
	 * Shows the ads, now or when initAds comes, or removes them.
	 */
	public void applyAds(boolean show) {
		if (LOG_ENABLE) {
			System.out.println("applyAds: " + show);
		}
		// The flag is kept so that a later initAds applies the same choice to the banner.
		mShowAds = show;
		if (mAdView != null) {
			mAdView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (show) {
			startAds();
		} else {
			// Turning ads off clears the banner ads through the static call and removes the
			// current button. Dropping the generator lets a later applyAds(true) build a fresh
			// one.
			AdGeneratorService.removeBannerAds();
			if (mAdGeneratorService != null) {
				mAdGeneratorService.removeButton();
				mAdGeneratorService = null;
			}
		}
	}

	public static void showMessageBox(String title, String message) {
		showDialog(new DialogInfoMessage(title, message, null));
	}

	public static void showInfoMessage(String title, String message, String detailsLink) {
		showDialog(new DialogInfoMessage(title, message, detailsLink));
	}

	private static void showDialog(final DialogInfoMessage info) {
		final Cocos2dxActivity activity = mActivity;
		// Dialogs are built on the UI thread, so these static methods can be called from any
		// thread once an activity exists.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(info.title)
						.setMessage(info.message)
						.setPositiveButton("OK", null);
				// Only a dialog with a link gets the neutral button, and that button opens the
				// link through the same activity.
				if (info.detailsLink != null) {
					builder.setNeutralButton("Learn more", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.openUrl(info.detailsLink);
						}
					});
				}
				builder.show();
			}
		});
	}

	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void purchase() {
		// purchaseImpl always runs on the UI thread, whichever thread calls purchase.
		runOnUiThread(new Runnable() {
			public void run() {
				mInAppPurchaseService.purchaseImpl();
			}
		});
	}

	public void billingRefund() {
		new ActionUtilsWrapperJni().inAppPurchaseRefund();
	}

	/**
	 * Counts the launches, and at one early launch asks the player to rate the game.
	 */
	public void initAppRater() {
		UserDataService userDataService = DI.getRootInjector().getInstance(UserDataService.class);
		String launchCount = userDataService.get(LAUNCH_COUNT_ID);
		// A missing count reads as 0, so the first launch stores 1 and the third stores 3, the
		// only value that shows the dialog; later launches go on counting past it. A stored value
		// that isn't a number makes parseInt throw.
		int launches = (launchCount == null ? 0 : Integer.parseInt(launchCount)) + 1;
		userDataService.put(LAUNCH_COUNT_ID, Integer.toString(launches));
		// The count is saved before the check, so it grows whether or not the dialog shows or is
		// answered.
		userDataService.save();
		if (launches != APP_RATER_LAUNCH) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("Rate this game")
				.setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the store page for the package given to setPackageName, then logs
						// the rating event; No, thanks closes the dialog with nothing logged.
						openUrl(MARKET_DETAILS_URL + mPackageName);
						DI.getRootInjector().getInstance(AnalyticsService.class)
								.logEvent(AnalyticsService.FLURRY_EVENT_APP_RATER_GOOGLE, false);
					}
				})
				.setNegativeButton("No, thanks", null)
				.show();
	}
}
