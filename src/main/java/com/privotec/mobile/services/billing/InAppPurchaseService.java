/*
 * Sells a single in-app item that unlocks the full version and switches ads off. start() creates
 * the handler, billing service and a shared observer, registers the observer with ResponseHandler,
 * and asks whether billing is supported; it also enables ads unless the stored purchase flag says
 * the item was bought. The observer's callbacks set the static mIsBillingSupported flag that
 * purchase() checks, send a one-time restore on a fresh install, and turn purchase-state changes
 * into stored flag updates, ad switching and analytics events labelled by mRequestType. stop()
 * unregisters the observer and destroy() unbinds the service.
 */
package com.privotec.mobile.services.billing;

import android.os.Handler;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class InAppPurchaseService {
	private static final String							TAG							= "InAppBilling";
	/**
	 * Product id that purchaseImpl passes to requestPurchase.
	 */
	private static String								mSku						    = "_full_version";

	/**
	 * Static, so one observer instance is reused by every start() call, and stop() unregisters
	 * that same instance.
	 */
	private static DungeonsPurchaseObserver 	mDungeonsPurchaseObserver 	= null;

	/**
	 * Written only by onBillingSupported and false until that callback runs, so a purchase() made
	 * before the service answers shows the not-supported dialog.
	 */
	private static boolean								mIsBillingSupported			= false;
	/**
	 * Set by init(). start(), the observer constructor and the purchase callbacks all dereference
	 * it, so init must run before start.
	 */
	public static Cocos2dxActivity						mMainActivity 				= null;
	/**
	 * Records which request last succeeded so that later purchase-state events can be labelled.
	 * The response callbacks set it, and each handled state change resets it to REQUEST_NONE.
	 */
	public RequestType			                        mRequestType 				= RequestType.REQUEST_NONE;
	String NOT_FIRST_LOAD_ID	 				        = "notFirstLoad";
	String NOT_FIRST_LOAD_YES					        = "1";

	@Inject
	UserDataService userDataService;

	@Inject
	AnalyticsService analyticsService;

	public void init(Cocos2dxActivity mainActivity){
		mMainActivity = mainActivity;
	}	

	/**
	 * Prefix for the location-specific analytics event names; purchase() sets it.
	 */
	private String										mInGameLocation = " ";

	private Handler 									mHandler = null;
	private BillingService 								mBillingService = null;
	/**
	 * Static guard so that restoreDatabase issues at most one restore per process. A failed
	 * restore response clears it so the restore can be tried again.
	 */
	private static boolean									mRestoreRequestSent			= false;
	/**
	 * Never assigned in this class, so requestPurchase receives null as the payload.
	 */
	private static String									mPayloadContents			= null;

	public enum RequestType {
		REQUEST_NONE,
		REQUEST_PURCHASE,
		REQUEST_RESTORE
	}
	
	/**
	 * The null checks make repeated calls reuse the existing handler, service and observer, but
	 * the observer is registered again on every call.
	 */
	public void start() {
		//=========================================================================================
		// START BILLING
		//=========================================================================================

		// 1. REGISTER AN OBSERVER TO THE BILLING SERVICE	
		if (mHandler == null)
			mHandler = new Handler();
		
		if(mBillingService == null) {
			mBillingService = new BillingService();
			mBillingService.setContext(mMainActivity);
		}

		if(mDungeonsPurchaseObserver == null)
			mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);	

		ResponseHandler.register(mDungeonsPurchaseObserver);

		// 2. CONNECTS TO THE GOOGLE BILLING SERVICE
		mBillingService.checkBillingSupported();

		//Is the app purchased???
		userDataService = DI.getRootInjector().getInstance(UserDataService.class);
		// Ads are enabled when the flag is missing (first run) or holds the "no" value; a "yes"
		// value leaves the ad state untouched.
		String purchasedAppVal = userDataService.get(Cocos2dxActivity.PURCHASED_APPLICATION_ID);
		if ((purchasedAppVal == null) || (Cocos2dxActivity.PURCHASED_APPLICATION_NO.equals(purchasedAppVal))) { //Not purchased
			onApplyAds();
		}
	
	}

	//=========================================================================================
	// START PURCHASE ROUTINE
	//=========================================================================================
	public void purchase(String inGameLocation) {
		// Stored before the checks so that the failure events below are also logged under this
		// location.
		mInGameLocation = inGameLocation;
		S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
		// Network is checked first and billing support second; control passes to the activity's
		// purchase() only when both pass.
		if (!s3Service.hasNetwork()) {
			Cocos2dxActivity.showMessageBox(no_internet_title, no_internet_message);
			logAnalytics(AnalyticsService.FLURRY_VALUE_NO_INTERNET);
		}
		else if (!mIsBillingSupported) {
			Cocos2dxActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
			logAnalytics(AnalyticsService.FLURRY_VALUE_BILLING_NOT_SUPPORTED);
		}
		else {
			mMainActivity.purchase();
		}
	}

	/**
	 * Each result is logged twice under the same parameter: once under an event named after the
	 * location, and once under the total event. For example, the location "menu" gives "menu: "
	 * followed by the suffix.
	 */
	public void logAnalytics (String msg) {

		// Log the event param in the specific event name
		String locationSpecificEventName = mInGameLocation + ": " + AnalyticsService.FLURRY_EVENT_INAPP_PURCHASE_SUFFIX;
		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		analyticsService.logEventWithParam(locationSpecificEventName, AnalyticsService.FLURRY_PARAM_INAPP_PURCHASE, msg, false);

		//Log event param on total purchase event name
		analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_TOTAL_INAPP_PURCHASE, AnalyticsService.FLURRY_PARAM_INAPP_PURCHASE, msg, false);
	}

	/**
	 * Has no effect if start() has not yet created the billing service.
	 */
	public void setPurchaseFlag(String flag) {
		if (mBillingService != null)
			mBillingService.purchaseFlag = flag;
	}

	public void purchaseImpl() {
		try {
			// Requests the fixed SKU as an "inapp" item. A false return means the request could
			// not be sent, and a dialog is shown. This call relies on start() having created
			// mBillingService.
			if (!mBillingService.requestPurchase(mSku, "inapp", mPayloadContents)) {
				Cocos2dxActivity.showMessageBox("Google Play Error", "Billing is not supported");
			}
		} catch (Exception e) {
		}
	}

	public void onPurchaseRequestSent() {
	}

	//=========================================================================================
	// ON PURCHASE SUCCESSFUL
	//=========================================================================================
	public void onItemPurchased() {
		// The "yes" flag is persisted before ads are turned off, so the next start() also skips
		// enabling ads.
		userDataService.put(Cocos2dxActivity.PURCHASED_APPLICATION_ID, Cocos2dxActivity.PURCHASED_APPLICATION_YES);
		userDataService.save();
		mMainActivity.applyAds(false);
	}

	public void onApplyAds()
	{
		mMainActivity.applyAds(true);
	}

	//=========================================================================================
	// ON PURCHASE REFUND
	//=========================================================================================
	public void onItemPurchaseRefund() {
		// Shared by the CANCELED and REFUNDED states. It stores the "no" value, turns ads back on
		// and informs the activity.
		userDataService.put(Cocos2dxActivity.PURCHASED_APPLICATION_ID, Cocos2dxActivity.PURCHASED_APPLICATION_NO);
		userDataService.save();

		mMainActivity.applyAds(true);
		mMainActivity.billingRefund();
	}

	private void restoreDatabase() {
		// A restore is sent only when the purchase flag has never been written, which is the case
		// on first launch. On later launches the flag has already been set by a restore response
		// or a purchase-state event.
		if (!mRestoreRequestSent) {
			//Is this first launch??
			userDataService = DI.getRootInjector().getInstance(UserDataService.class);
			String purchasedAppVal = userDataService.get(Cocos2dxActivity.PURCHASED_APPLICATION_ID);

			if ((purchasedAppVal == null) && (mBillingService != null)) {
				mBillingService.restoreTransactions();
			}

			// Set even when no restore was sent, so the stored-flag check happens only once per
			// process.
			mRestoreRequestSent = true;
		}
	}

	//=========================================================================================
	// STOP BILLING
	//=========================================================================================
	public void stop() {
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}
	
	//=========================================================================================
	// DESTROY BILLING
	//=========================================================================================
	public void destroy() {
		// Guarded because start() may never have created the service.
		if (mBillingService != null)
			mBillingService.unbind();		
	}
	
	String billing_not_supported_title = "Can't make purchases";
	String billing_not_supported_message = "The Google Play billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";

	String no_internet_title = "Internet Connection Not Found";
	String no_internet_message = "Please connect to the internet to complete your purchase";


	String restoring_transactions = "Restoring Transactions";
	String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";

	//=========================================================================================
	// BILLING RESPONSE OBSERVER
	//=========================================================================================
	private class DungeonsPurchaseObserver extends PurchaseObserver
	{
		public DungeonsPurchaseObserver(Handler handler) {
			super(mMainActivity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if(Cocos2dxActivity.LOG_ENABLE)
				Log.i(TAG, "supported: " + supported);

			// Only the "inapp" type counts. A reply for any other type clears the flag even when
			// it reports support, and a supported "inapp" reply also triggers the first-launch
			// restore.
			if (type != null && !type.equals("inapp")) {
				mIsBillingSupported = false;
			} else if (supported) {
				mIsBillingSupported = true;
				restoreDatabase();
			} else {
				mIsBillingSupported = false;
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if(Cocos2dxActivity.LOG_ENABLE)
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			if (developerPayload == null) {
				Log.i("InAppBilling", "developerPayload is null" + itemId + " " + purchaseState.toString());
			} else {
				Log.i("InAppBilling", "developerPayload" + itemId + " " + purchaseState.toString() + " " + developerPayload);
			}


			// All three states follow one pattern: log an event chosen by mRequestType, reset it
			// to REQUEST_NONE, then update the stored flag. For example, PURCHASED arriving after
			// a RESULT_OK purchase response logs "completed after purchase" and stores "yes".
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				if (RequestType.REQUEST_PURCHASE.equals(mRequestType)) {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
				}
				else if (RequestType.REQUEST_RESTORE.equals(mRequestType)) {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_RESTORE);
				}
				else {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_REQUEST_NONE);
				}

				mRequestType = RequestType.REQUEST_NONE;
				onItemPurchased();
			}
			else if (purchaseState == Consts.PurchaseState.CANCELED) {
				if (RequestType.REQUEST_PURCHASE.equals(mRequestType)) {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_CANCELED_ON_SERVER_AFTER_PURCHASE);
				}
				else if (RequestType.REQUEST_RESTORE.equals(mRequestType)) {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_CANCELED_ON_SERVER_AFTER_RESTORE);
				}
				else {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_CANCELED_ON_SERVER_AFTER_REQUEST_NONE);
				}

				mRequestType = RequestType.REQUEST_NONE;
				onItemPurchaseRefund();
			}
			else if (purchaseState == Consts.PurchaseState.REFUNDED) {
				if (RequestType.REQUEST_PURCHASE.equals(mRequestType)) {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_REFUNDED_AFTER_PURCHASE);
				}
				else if (RequestType.REQUEST_RESTORE.equals(mRequestType)) {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_REFUNDED_AFTER_RESTORE);
				}
				else {
					logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_REFUNDED_REQUEST_NONE);
				}

				mRequestType = RequestType.REQUEST_NONE;
				onItemPurchaseRefund();
			}
		}
    
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if(Cocos2dxActivity.LOG_ENABLE)
				Log.d(TAG, request.mProductId + ": " + responseCode);
			
			// RESULT_OK only means the request reached the server. The real outcome arrives later
			// through onPurchaseStateChange, which reads the REQUEST_PURCHASE value set here.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_REQUEST_SENT_SUCCESSFULLY);
				mRequestType = RequestType.REQUEST_PURCHASE;
				if(Cocos2dxActivity.LOG_ENABLE)
					Log.i(TAG, "purchase was successfully sent to server");
			    // Nothing changed in the UI, wait for the Broadcast from the server     
				onPurchaseRequestSent();
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				// A user cancel leaves mRequestType unchanged, so it keeps its earlier value.
				logAnalytics(AnalyticsService.FLURRY_VALUE_GOOGLE_PLAY_DIALOG_CANCELED);
				if(Cocos2dxActivity.LOG_ENABLE)
					Log.i(TAG, "user canceled purchase");
			} else {
				logAnalytics(AnalyticsService.FLURRY_VALUE_PURCHASE_FAILED);
				if(Cocos2dxActivity.LOG_ENABLE)
					Log.i(TAG, "purchase failed");
			}
			
		}
    
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// A successful restore sets REQUEST_RESTORE, so purchase states replayed by the
			// restore are logged as "after restore".
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				logAnalytics(AnalyticsService.FLURRY_VALUE_RESTORE_SENT_SUCCESSFULLY);
				mRequestType = RequestType.REQUEST_RESTORE;
				if(Cocos2dxActivity.LOG_ENABLE)
					Log.d(TAG, "completed RestoreTransactions request");
				// Update the user data so that we don't perform
				// a RestoreTransactions again.
				userDataService = DI.getRootInjector().getInstance(UserDataService.class);
				String purchasedAppVal = userDataService.get(Cocos2dxActivity.PURCHASED_APPLICATION_ID);

				// The "no" value is written only when the flag is absent. This marks the restore
				// as done, so restoreDatabase sends no more restores on later launches, and it
				// never overwrites a "yes" stored by a purchase.
				if (purchasedAppVal == null) {
					userDataService.put(Cocos2dxActivity.PURCHASED_APPLICATION_ID, Cocos2dxActivity.PURCHASED_APPLICATION_NO);
					userDataService.save();
				}
			} else {
				logAnalytics(AnalyticsService.FLURRY_VALUE_RESTORE_REQUEST_FAILED);
				if(Cocos2dxActivity.LOG_ENABLE)
					Log.d(TAG, "RestoreTransactions error: " + responseCode);
				// Clearing the guard lets the next supported onBillingSupported callback try the
				// restore again.
				mRestoreRequestSent = false;
			}
		}	
	}
}
