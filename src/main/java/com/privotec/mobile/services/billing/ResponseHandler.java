/*
 * Static relay between BillingService and the single PurchaseObserver. register replaces any
 * earlier observer. unregister clears it only when given that same instance, so an old observer
 * that unregisters late can't remove a newer one. Each answer method wraps its observer call in a
 * Consumer, and deliver posts that Consumer to the observer's Handler, so callbacks run later on
 * that Handler rather than inline.
 */
package com.privotec.mobile.services.billing;

import java.util.function.Consumer;

/**
 * Hands the store's answers, as BillingService receives them, to the one registered observer.
 * Answers that come while none is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver mPurchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer) {
		mPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (mPurchaseObserver == observer) {
			mPurchaseObserver = null;
		}
	}

	private static synchronized void deliver(final Consumer<PurchaseObserver> answer) {
		// The observer is read once under the lock, and the posted call keeps that instance. An
		// observer that unregisters after delivery still gets the callback.
		final PurchaseObserver observer = mPurchaseObserver;
		if (observer != null) {
			observer.post(() -> answer.accept(observer));
		}
	}

	static void checkBillingSupportedResponse(boolean supported, String type) {
		deliver(observer -> observer.onBillingSupported(supported, type));
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		deliver(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		deliver(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	static void purchaseResponse(Consts.PurchaseState purchaseState, String productId, long purchaseTime,
			String developerPayload) {
		// purchaseResponse has no quantity, so observers always see 1.
		deliver(observer -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
				developerPayload));
	}
}
