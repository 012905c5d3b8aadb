/*
 * Base for the object to which ResponseHandler delivers billing answers. Subclasses implement the
 * four callbacks, and ResponseHandler schedules each one through post. Each callback therefore
 * runs on the looper of the Handler passed in, not on the thread that received the answer. The
 * activity argument is accepted but not kept. post is package-private, so only the billing package
 * can schedule work here.
 */
package com.privotec.mobile.services.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers through ResponseHandler. Each callback runs on the observer's
 * Handler, so it may change the UI.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The activity is the one the store's purchase page would open over; the store's stand-in
	 * shows none.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
