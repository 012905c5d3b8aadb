/*
 * Loads the settings file from assets once, in the constructor, so every getter reads the same
 * Properties. A missing or unreadable file is only logged and leaves them empty, and then every
 * get returns null. The named getters are fixed keys over get. fileLoaded and fileDoesNotExists
 * record, per resource key, whether the remote copy was found; a later call for the same key
 * replaces the earlier answer. Both are synchronized so calls from several threads don't share the
 * HashMap unguarded.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's settings, read once from a properties file in assets, and what became of each
 * remote resource that S3Service loaded.
 */
@Singleton
public class ConfigurationService {
	private static final String SETTINGS_FILE = "config.properties";

	private final Properties mSettings = new Properties();
	private final Map<String, Boolean> mRemoteFiles = new HashMap<String, Boolean>();

	@Inject
	public ConfigurationService(ApplicationService applicationService) {
		try {
			InputStream is = applicationService.getContext().getAssets().open(SETTINGS_FILE);
			mSettings.load(is);
			is.close();
		} catch (IOException e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("Could not read the settings file " + SETTINGS_FILE);
			}
		}
	}

	/**
	 * Returns null for a key that the settings file doesn't have.
	 */
	public String get(String key) {
		return mSettings.getProperty(key);
	}

	public String getAwsAccessKey() {
		return get("awsAccessKey");
	}

	public String getAwsSecretKey() {
		return get("awsSecretKey");
	}

	public String getS3Endpoint() {
		return get("s3Endpoint");
	}

	public String getS3BucketName() {
		return get("s3BucketName");
	}

	public synchronized void fileLoaded(String key) {
		mRemoteFiles.put(key, true);
	}

	public synchronized void fileDoesNotExists(String key) {
		mRemoteFiles.put(key, false);
	}
}
