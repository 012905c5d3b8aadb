package com.privotec.mobile.services.billing;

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

	static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
		final PurchaseObserver observer = mPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onBillingSupported(supported, type));
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = mPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = mPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onRestoreTransactionsResponse(request, responseCode));
		}
	}

	static synchronized void purchaseResponse(final Consts.PurchaseState purchaseState,
			final String productId, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = mPurchaseObserver;
		if (observer != null) {
			observer.post(() -> observer.onPurchaseStateChange(purchaseState, productId, 1,
					purchaseTime, developerPayload));
		}
	}
}
