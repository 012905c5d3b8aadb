/*
 * Gives services the injector's bound Context, for assets, files and preferences.
 */
package com.privotec.mobile.services;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ApplicationService {
	@Inject Context context;

	public Context getContext() {
		return context;
	}
}
