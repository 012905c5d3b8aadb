/*
 * Declares native game-side actions and queries that are implemented in the loaded libraries.
 */
package com.privotec.mobile.services;

public class ActionUtilsWrapperJni {

	public native void showExitDialog();
	public native void startBookshelf();
	public native int getSceneIndex();
	public native void hideExitDialog();
	public native void inAppPurchaseComplete();
	public native void inAppPurchaseRefund();
}
