/*
 * Looks up a game file in the app's files folder first and in assets second. resolveFilename tells
 * the two apart by giving an absolute path for a stored file and the bare asset name otherwise.
 * lookForFile builds on that to give a path that plain file APIs can open. On first use it copies
 * an asset into the files folder under the same name, so later calls find the stored copy and skip
 * the copy.
 */
package com.privotec.mobile.services;

import android.content.res.AssetManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Finds the game's files: first in storage (the app's files folder, where remote resources are
 * downloaded), then in assets.
 */
@Singleton
public class RepositoryService {
	@Inject ApplicationService applicationService;

	/**
	 * Returns the absolute path of a stored file, else the asset path when that asset exists,
	 * else null.
	 */
	public String resolveFilename(String name) {
		File file = stored(name);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		try {
			// Opening and closing the asset is only an existence test; an IOException means there
			// is no such asset.
			getAssets().open(name).close();
			return name;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the path of a file that can be read directly: the stored file, or the asset copied
	 * out to storage. Returns null when neither exists.
	 */
	public String lookForFile(String name) {
		String path = resolveFilename(name);
		// Asset names are relative, so a leading slash marks a stored file that needs no copy, and
		// null passes through unchanged.
		if (path == null || path.startsWith("/")) {
			return path;
		}
		File file = stored(name);
		try {
			FileUtils.copyInputStreamToFile(getAssets().open(name), file);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private File stored(String name) {
		return new File(applicationService.getContext().getFilesDir(), name);
	}

	private AssetManager getAssets() {
		return applicationService.getContext().getAssets();
	}
}
