/*
 * Builds a Guice injector whose only explicit binding is the given Context, and keeps it in a
 * static field for code that isn't injected. getRootInjector returns null until createInjector
 * runs, and each createInjector call replaces the earlier injector.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Keeps the root injector, made by the main activity, from which every service comes.
 */
public class DI {

	private static Injector mRootInjector = null;

	public static Injector createInjector(final Context context) {
		mRootInjector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Context.class).toInstance(context);
			}
		});
		return mRootInjector;
	}

	public static Injector getRootInjector() {
		return mRootInjector;
	}
}
