/*
 * Exercises the service layer through the DI injectors: S3Service against the endpoint and bucket
 * named in ConfigurationService, XmlService's include expansion, and UserDataService persistence.
 * The S3 tests start the activity, use the root injector and seed objects with raw HTTP PUTs. They
 * then watch Phone's recorded output for the game's notices. The other two tests build their own
 * injector from the application context.
 */
package com.privotec.fairytaleprincessdressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.inject.Injector;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.di.DI;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The S3 tests need the S3 stand-in running where the settings point (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private static final String CASTLE = "levels/castle/scene.xml";

	/** Puts an object into the configured bucket, as the game's publisher would. */
	private static void seed(String key, String content) throws IOException {
		ConfigurationService settings = DI.getRootInjector().getInstance(ConfigurationService.class);
		// Path-style address: the bucket is the first path segment and the key follows with its
		// slashes, as in endpoint/bucket/levels/castle/scene.xml.
		URL url = new URL(settings.getS3Endpoint() + "/" + settings.getS3BucketName() + "/" + key);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(content.getBytes("UTF-8"));
		}
		assertEquals(200, connection.getResponseCode());
	}

	private static File stored(String name) {
		// Keys are stored under the app's files directory at the same relative path, so
		// stored(CASTLE) is where the download is expected.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	@Test
	public void remoteResourceIsDownloadedAndBucketListed() throws Exception {
		Phone.start();
		seed(CASTLE, "<scene>castle</scene>");
		seed("levels/garden/scene.xml", "<scene>garden</scene>");
		S3Service s3 = DI.getRootInjector().getInstance(S3Service.class);
		assertTrue(s3.hasNetwork());

		s3.loadRemoteResource(CASTLE, stored(CASTLE).getPath());
		// The download finishes on its own, so the test waits for the fileLoaded notice before
		// reading the file.
		Phone.await(() -> Phone.printed().contains("Game: notifyWrapper fileLoaded " + CASTLE));
		assertEquals("<scene>castle</scene>", FileUtils.readFileToString(stored(CASTLE), "UTF-8"));

		List<String> levels = new ArrayList<String>();
		// Prefix levels/ with delimiter / groups keys by their next segment. The two seeded scenes
		// therefore come back as the common prefixes levels/castle/ and levels/garden/, appended
		// to the given list.
		s3.listObjectsInBucket("levels/", "/", levels);
		assertEquals(Arrays.asList("levels/castle/", "levels/garden/"), levels);
	}

	@Test
	public void aMissingObjectStopsLaterRequests() throws Exception {
		Phone.start();
		seed(CASTLE, "<scene>castle</scene>");
		S3Service s3 = DI.getRootInjector().getInstance(S3Service.class);
		s3.loadRemoteResource("levels/none.xml", stored("levels/none.xml").getPath());
		// Asserted without waiting, so the missing-object notice must be printed before
		// loadRemoteResource returns.
		assertTrue(Phone.printed().contains("Game: notifyWrapper fileDoesntExist levels/none.xml"));

		s3.loadRemoteResource(CASTLE, stored(CASTLE).getPath());
		// CASTLE exists in the bucket, yet after the miss this load also reports fileDoesntExist
		// and writes no file.
		assertTrue(Phone.printed().contains("Game: notifyWrapper fileDoesntExist " + CASTLE));
		assertFalse(stored(CASTLE).exists());
	}

	@Test
	public void effectiveXmlInlinesStoredAndAssetIncludes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		XmlService xml = DI.createInjector(context).getInstance(XmlService.class);
		FileUtils.writeStringToFile(stored("scene.xml"),
				"<scene><ttSettings include=\"config.properties\"/>\n<ttDress include=\"parts/dress.xml\" /></scene>", "UTF-8");
		FileUtils.writeStringToFile(stored("parts/dress.xml"), "<dress><ttShoes include=\"shoes.xml\"/></dress>", "UTF-8");
		String settings = IOUtils.toString(context.getAssets().open("config.properties"), "UTF-8");

		// Each include element is replaced by the included text: ttSettings by the asset's
		// contents and ttDress by dress.xml. The unresolved ttShoes include inside dress.xml
		// leaves nothing, giving <dress></dress>, and the newline between them stays.
		assertEquals("<scene>" + settings + "\n<dress></dress></scene>", xml.generateEffectiveXml("scene.xml"));
		// A missing top-level file gives null rather than an exception.
		assertNull(xml.generateEffectiveXml("none.xml"));
	}

	@Test
	public void userDataIsKeptAcrossLaunchesOnceSaved() {
		Context context = RuntimeEnvironment.getApplication();
		UserDataService userData = DI.createInjector(context).getInstance(UserDataService.class);
		userData.put("dress", "blue");
		userData.save();
		userData.put("shoes", "red");
		assertEquals("red", userData.get("shoes"));

		// A new injector reads what a next launch would: the saved dress but not the unsaved
		// shoes.
		Injector nextLaunch = DI.createInjector(context);
		assertEquals("blue", nextLaunch.getInstance(UserDataService.class).get("dress"));
		assertNull(nextLaunch.getInstance(UserDataService.class).get("shoes"));
	}
}
