package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service (the service is not rebuilt here): it keeps the
 * session's key and prints the session and each event with its parameters.
 */
public class FlurryAgent {
	private static String mSessionKey = null;
	private static boolean mLogEvents = false;

	public static synchronized void setLogEvents(boolean logEvents) {
		mLogEvents = logEvents;
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		mSessionKey = apiKey;
		System.out.println("Flurry: session started, key " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		System.out.println("Flurry: session ended, key " + mSessionKey);
		mSessionKey = null;
	}

	public static void logEvent(String eventId, boolean timed) {
		logEvent(eventId, null, timed);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		if (mLogEvents) {
			// Events are only printed to standard output; the real agent sends them to Flurry's
			// servers.
			System.out.println("Flurry: event \"" + eventId + "\" " + (parameters != null ? parameters : "{}")
					+ (timed ? " timed" : "") + " in session " + mSessionKey);
		}
	}

	public static synchronized void endTimedEvent(String eventId) {
		if (mLogEvents) {
			System.out.println("Flurry: event \"" + eventId + "\" ended in session " + mSessionKey);
		}
	}
}
