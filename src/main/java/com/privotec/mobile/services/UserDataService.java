/*
 * Copies every stored preference into a string map when constructed, so get and put work only on
 * memory until save. save writes the whole map back as strings and commits synchronously. A
 * non-string preference becomes its String.valueOf text on load and is saved back as a string. All
 * three methods share the object lock, so a save never sees half of a put.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's data, kept across launches. put changes the values at once; save writes them.
 */
@Singleton
public class UserDataService {
	private static final String PREFERENCES_NAME = "userData";

	private final SharedPreferences mPreferences;
	private final Map<String, String> mValues = new HashMap<String, String>();

	@Inject
	public UserDataService(ApplicationService applicationService) {
		mPreferences = applicationService.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			mValues.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
	}

	public synchronized String get(String key) {
		return mValues.get(key);
	}

	public synchronized void put(String key, String value) {
		mValues.put(key, value);
	}

	public synchronized void save() {
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<String, String> entry : mValues.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
}
