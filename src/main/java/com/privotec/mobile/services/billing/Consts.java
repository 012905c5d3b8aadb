/*
 * Turns the store's integer codes into enums by ordinal, so the order of the constants must match
 * the numbers sent. An out-of-range response code becomes RESULT_ERROR, and an out-of-range
 * purchase state becomes CANCELED.
 */
package com.privotec.mobile.services.billing;

/**
 * The store's answers, in the order of the numbers it sends.
 */
public class Consts {

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return (index < 0 || index >= values.length) ? CANCELED : values[index];
		}
	}
}
