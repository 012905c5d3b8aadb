package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the store app's billing service, which is not rebuilt here. Billing is supported
 * and nothing is paid: a purchase ends with the user cancelling, and a restore finds nothing
 * owned. Only a test's own call sets billing unsupported, an item paid or an item refunded. It
 * answers through the Listener that bound it, as the store's broadcasts would.
 */
public class MarketBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int PURCHASED = 0;
	public static final int REFUNDED = 2;

	public interface Listener {
		void onPurchaseResponse(int responseCode);

		void onRestoreResponse(int responseCode);

		void onPurchaseStateChanged(String productId, int purchaseState, long purchaseTime, String developerPayload);
	}

	/**
	 * Billing support and paid items are process-wide statics set by tests, not the account's
	 * purchases held by the store.
	 */
	private static boolean mBillingSupported = true;
	private static final Set<String> mPaidItems = new LinkedHashSet<String>();
	private static Listener mBoundListener = null;

	private final Listener mListener;

	/** For tests only. */
	public static synchronized void setBillingSupported(boolean supported) {
		mBillingSupported = supported;
	}

	/** For tests only: the next purchase of the item is paid. */
	public static synchronized void setItemPaid(String productId) {
		mPaidItems.add(productId);
	}

	/** For tests only: the store refunds the item and tells the app bound to it. */
	public static synchronized void setItemRefunded(String productId) {
		mPaidItems.remove(productId);
		if (mBoundListener != null) {
			mBoundListener.onPurchaseStateChanged(productId, REFUNDED, System.currentTimeMillis(), null);
		}
	}

	/** For tests only: the store as a new phone has it. */
	public static synchronized void reset() {
		mBillingSupported = true;
		mPaidItems.clear();
	}

	public MarketBillingService(Listener listener) {
		mListener = listener;
		synchronized (MarketBillingService.class) {
			mBoundListener = listener;
		}
	}

	public void unbind() {
		synchronized (MarketBillingService.class) {
			if (mBoundListener == mListener) {
				mBoundListener = null;
			}
		}
	}

	public boolean isBillingSupported(String type) {
		synchronized (MarketBillingService.class) {
			return mBillingSupported && "inapp".equals(type);
		}
	}

	/**
	 * Returns false when the request can't be sent; the answer comes through the Listener.
	 */
	public boolean requestPurchase(String productId, String type, String developerPayload) {
		if (!isBillingSupported(type)) {
			return false;
		}
		boolean paid;
		synchronized (MarketBillingService.class) {
			paid = mPaidItems.contains(productId);
		}
		// The answer reaches the listener on the caller's thread before requestPurchase returns,
		// and no checkout screen appears. The store answers later, through broadcasts.
		mListener.onPurchaseResponse(paid ? RESULT_OK : RESULT_USER_CANCELED);
		if (paid) {
			mListener.onPurchaseStateChanged(productId, PURCHASED, System.currentTimeMillis(), developerPayload);
		}
		return true;
	}

	public boolean restoreTransactions() {
		if (!isBillingSupported("inapp")) {
			return false;
		}
		ArrayList<String> owned;
		synchronized (MarketBillingService.class) {
			owned = new ArrayList<String>(mPaidItems);
		}
		mListener.onRestoreResponse(RESULT_OK);
		for (String productId : owned) {
			mListener.onPurchaseStateChanged(productId, PURCHASED, System.currentTimeMillis(), null);
		}
		return true;
	}
}
