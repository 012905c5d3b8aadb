/*
 * Wraps one MarketBillingService with this object as its listener; bind makes it on the first
 * request and unbind drops it, so the next request binds again. Each request stores its request
 * object in a field so that the matching response callback can pass it to ResponseHandler. Only
 * the latest purchase or restore request is kept, and a response that comes before any request
 * passes null. setContext must come before requestPurchase whenever purchaseFlag is unset.
 */
package com.privotec.mobile.services.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

/**
 * Sends the app's requests to the store's billing service, binding to it on the first request,
 * and hands the store's answers to ResponseHandler.
 */
public class BillingService implements MarketBillingService.Listener {
	/**
	 * The prefix of the product ids that the skus complete; the package name until the game
	 * sets another.
	 */
	public String purchaseFlag = null;

	private Context mContext = null;
	private MarketBillingService mService = null;
	private RequestPurchase mPurchaseRequest = null;
	private RestoreTransactions mRestoreRequest = null;

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	private MarketBillingService bind() {
		if (mService == null) {
			mService = new MarketBillingService(this);
		}
		return mService;
	}

	public boolean checkBillingSupported() {
		// The answer goes both to the caller, at once, and to the observer, later on its Handler.
		boolean supported = bind().isBillingSupported("inapp");
		ResponseHandler.checkBillingSupportedResponse(supported, "inapp");
		return supported;
	}

	/**
	 * Returns false when the request could not be sent to the store.
	 */
	public boolean requestPurchase(String sku, String type, String developerPayload) {
		// The prefix and sku are joined with nothing in between: with no purchaseFlag, package
		// com.example.game and sku .full, the product id is com.example.game.full.
		String prefix = (purchaseFlag != null) ? purchaseFlag : mContext.getPackageName();
		mPurchaseRequest = new RequestPurchase(prefix + sku);
		return bind().requestPurchase(mPurchaseRequest.mProductId, type, developerPayload);
	}

	public boolean restoreTransactions() {
		mRestoreRequest = new RestoreTransactions();
		return bind().restoreTransactions();
	}

	public void unbind() {
		if (mService != null) {
			mService.unbind();
			mService = null;
		}
	}

	public void onPurchaseResponse(int responseCode) {
		// The int code goes through Consts, so a code outside the known range reaches the observer
		// as RESULT_ERROR.
		ResponseHandler.responseCodeReceived(mPurchaseRequest, Consts.ResponseCode.valueOf(responseCode));
	}

	public void onRestoreResponse(int responseCode) {
		ResponseHandler.responseCodeReceived(mRestoreRequest, Consts.ResponseCode.valueOf(responseCode));
	}

	public void onPurchaseStateChanged(String productId, int purchaseState, long purchaseTime, String developerPayload) {
		ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(purchaseState), productId, purchaseTime,
				developerPayload);
	}
}
