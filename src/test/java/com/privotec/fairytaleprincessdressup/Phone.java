/*
 * Shared harness for the Robolectric tests. start() resets the billing stub and the purchase
 * service's statics, tees System.out so output is both printed and recorded, builds MainActivity
 * through to window focus and drains the main looper. idle() and await() drain queued main-thread
 * work, and printed() returns what was recorded since the last start().
 */
package com.privotec.fairytaleprincessdressup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.privotec.mobile.services.billing.InAppPurchaseService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.output.TeeOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as a phone does, runs its main looper and keeps what it prints.
 */
class Phone {
	/**
	 * Captured at class load, so each new tee writes to the real console rather than into an
	 * earlier tee.
	 */
	private static final PrintStream mConsole = System.out;
	private static ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();

	/**
	 * A new process each time: the store as on a new phone, and the purchase service's statics
	 * as a new process has them.
	 */
	static ActivityController<MainActivity> start() throws Exception {
		MarketBillingService.reset();
		for (String name : new String[] { "mDungeonsPurchaseObserver", "mMainActivity" }) {
			Field field = InAppPurchaseService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field restored = InAppPurchaseService.class.getDeclaredField("mRestoreRequestSent");
		restored.setAccessible(true);
		restored.set(null, false);
		// A fresh buffer, so printed() holds only output from this start onward.
		mPrinted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new TeeOutputStream(mConsole, mPrinted), true));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume().visible().windowFocusChanged(true);
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for 10 seconds at most.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of a 50 ms sleep give the 10-second bound, with idle time not counted.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out; printed:\n" + printed());
	}

	static String printed() {
		return mPrinted.toString();
	}
}
