/*
 * Checks MainActivity's in-app purchase flow against the billing stub. Each test starts a fresh
 * activity through Phone, calls InAppPurchaseService.purchase and drains the looper. It then
 * asserts on the stored purchase flag, the ad views, the dialogs and the log lines Phone recorded.
 * Store behaviour is set per test through MarketBillingService's static setters, which Phone.start
 * resets, so the tests don't depend on their order.
 */
package com.privotec.fairytaleprincessdressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.MarketBillingService;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.billing.InAppPurchaseService;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The product id that purchase("Shop") requests; setItemPaid and setItemRefunded must use this
	 * exact string for the stub to answer for it.
	 */
	private static final String FULL_VERSION = "com.privotec.fairytaleprincessdressup_full_version";

	private static String purchaseFlag() {
		return DI.getRootInjector().getInstance(UserDataService.class).get(Cocos2dxActivity.PURCHASED_APPLICATION_ID);
	}

	private static InAppPurchaseService purchases() {
		return DI.getRootInjector().getInstance(InAppPurchaseService.class);
	}

	@Test
	public void firstLaunchRestoresAndShowsAds() throws Exception {
		MainActivity activity = Phone.start().get();
		// Nothing is paid, so the restore run during start finds no owned item and the flag reads
		// NO.
		assertEquals(Cocos2dxActivity.PURCHASED_APPLICATION_NO, purchaseFlag());
		assertTrue(Phone.printed().contains("{In-App Purchase=Restore completed successfully}"));
		RelativeLayout adLayout = activity.findViewById(R.id.ADLayout);
		// The own ad arrives after start returns, so the test waits for a second child instead of
		// checking at once.
		Phone.await(() -> adLayout.getChildCount() == 2);
	}

	@Test
	public void purchaseWithoutNetworkSaysSo() throws Exception {
		MainActivity activity = Phone.start().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network stands for a phone with no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		purchases().purchase("Shop");
		Phone.idle();
		assertEquals("Internet Connection Not Found",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(Phone.printed().contains("\"Shop: In-App Purchase\" {In-App Purchase=no Internet connection}"));
	}

	@Test
	public void purchaseWithoutBillingShowsTheHelpLink() throws Exception {
		// Phone.start resets billing to supported, so it is switched off only after the stop; the
		// activity then starts and resumes with billing off.
		ActivityController<MainActivity> controller = Phone.start().pause().stop();
		MarketBillingService.setBillingSupported(false);
		MainActivity activity = controller.start().resume().get();
		Phone.idle();
		purchases().purchase("Shop");
		Phone.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't make purchases", shadowOf(dialog).getTitle().toString());
		// The neutral button opens the help link, seen here as the data of the next started
		// activity.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Phone.idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("googleplay"));
		assertTrue(Phone.printed().contains("{In-App Purchase=Google Play billing not supported}"));
	}

	@Test
	public void unpaidPurchaseIsCancelledAndKeepsTheAds() throws Exception {
		MainActivity activity = Phone.start().get();
		// Nothing was marked paid, so the stub answers RESULT_USER_CANCELED.
		purchases().purchase("Shop");
		Phone.idle();
		assertTrue(Phone.printed().contains("{In-App Purchase=Google Play dialog canceled}"));
		assertEquals(Cocos2dxActivity.PURCHASED_APPLICATION_NO, purchaseFlag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void paidPurchaseRemovesTheAdsAndARefundBringsThemBack() throws Exception {
		MainActivity activity = Phone.start().get();
		RelativeLayout adLayout = activity.findViewById(R.id.ADLayout);
		// Marked before the purchase, so the stub answers RESULT_OK and then reports the item
		// PURCHASED.
		MarketBillingService.setItemPaid(FULL_VERSION);
		purchases().purchase("Shop");
		Phone.idle();
		assertTrue(Phone.printed().contains(
				"{In-App Purchase=Purchase completed successfully - after purchase request}"));
		assertEquals(Cocos2dxActivity.PURCHASED_APPLICATION_YES, purchaseFlag());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		// Down to one child, from the two the own ad brings.
		assertEquals(1, adLayout.getChildCount());

		// The stub tells the bound listener of the refund at once; the idle then runs any
		// main-thread work that queued.
		MarketBillingService.setItemRefunded(FULL_VERSION);
		Phone.idle();
		assertEquals(Cocos2dxActivity.PURCHASED_APPLICATION_NO, purchaseFlag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertTrue(Phone.printed().contains("Game: inAppPurchaseRefund"));
		Phone.await(() -> adLayout.getChildCount() == 2);
	}
}
