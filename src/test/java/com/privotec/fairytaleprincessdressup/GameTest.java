/*
 * Robolectric tests that start MainActivity through Phone and check the services end to end. They
 * cover the injector and analytics session, screenshots from the renderer, rotation and clicks of
 * the own ads, the conditions under which ads show, the dialogs, the mail intent and the app
 * rater. Analytics calls are checked through the text from Phone.printed. Phone.await and
 * Phone.idle let work on the main looper or on other threads finish before the assertions run.
 */
package com.privotec.fairytaleprincessdressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.privotec.mobile.services.AdGeneratorService;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.di.DI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import device.GpuStandIn;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void gameStartsWithItsServicesAndAnalyticsSession() throws Exception {
		ActivityController<MainActivity> controller = Phone.start();
		MainActivity activity = controller.get();
		Cocos2dxGLSurfaceView glView = activity.findViewById(R.id.game_gl_surfaceview);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		// The activity's injected analytics service must be the root injector's singleton, which
		// shows the activity was injected from DI.
		assertSame(DI.getRootInjector().getInstance(AnalyticsService.class), activity.analyticsService);
		// onSurfaceChanged gives the renderer a GL from GpuStandIn and an 8 by 4 size; the saved
		// screenshot's width of 8 proves that size was used.
		glView.getRenderer().onSurfaceChanged(GpuStandIn.create(0, 0, 255), 8, 4);
		File shot = File.createTempFile("shot", ".jpg");
		assertTrue(activity.mailService.takeScreenShot(shot));
		assertEquals(8, BitmapFactory.decodeFile(shot.getPath()).getWidth());
		// The analytics session has already started by the time the activity is running.
		assertTrue(Phone.printed().contains("Flurry: session started, key LOCAL-FLURRY-KEY"));

		// The trailing true makes this a timed event, as the printed line ending in timed shows;
		// endTimedEvent then closes it by name.
		activity.analyticsService.logEventWithParam2("Dress Chosen", "Dress", "blue", "Page Number", "2", true);
		activity.analyticsService.endTimedEvent("Dress Chosen");
		// Pausing and stopping the activity ends the analytics session, which the last assertion
		// checks.
		controller.pause().stop();
		String printed = Phone.printed();
		assertTrue(printed.contains("Flurry: event \"Dress Chosen\" {Dress=blue, Page Number=2} timed"));
		assertTrue(printed.contains("Flurry: event \"Dress Chosen\" ended"));
		assertTrue(printed.contains("Flurry: session ended, key LOCAL-FLURRY-KEY"));
		controller.destroy();
	}

	@Test
	public void ownAdsTurnAndAClickOpensThePairedUrl() throws Exception {
		MainActivity activity = Phone.start().get();
		RelativeLayout adLayout = activity.findViewById(R.id.ADLayout);
		// Seeing two button colours in turn shows the ad image changing over time; adColour reads
		// 0 until the button exists.
		Phone.await(() -> adColour(adLayout) == 0xffc2185b);
		Phone.await(() -> adColour(adLayout) == 0xff1565c0);

		// Child 1 is the ad button; clicking it opens the URL paired with the image shown, the
		// second in the list, and logs that URL with page number 1.
		adLayout.getChildAt(1).performClick();
		assertEquals(Uri.parse("http://www.example.com/games/2"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(Phone.printed().contains(
				"Flurry: event \"Own Ads Button Clicked\" {Ad Image Name=http://www.example.com/games/2, Page Number=1}"));

		// Turning ads off removes the button, leaving the layout's single first child, and hides
		// the banner view.
		activity.applyAds(false);
		assertEquals(1, adLayout.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	private static int adColour(RelativeLayout adLayout) {
		// Returns 0 while there is no button, so the awaits keep waiting rather than failing.
		if (adLayout.getChildCount() < 2) {
			return 0;
		}
		Button ad = (Button) adLayout.getChildAt(1);
		// Pixel (1,1) of the button's bitmap tells the two ad images apart.
		return ((BitmapDrawable) ad.getBackground()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void ownAdsShowOnlyUnpurchasedWithPairedListsAndAnImage() throws Exception {
		// With the purchased flag stored before the start, the game starts with its banner hidden.
		RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).edit()
				.putString(Cocos2dxActivity.PURCHASED_APPLICATION_ID, Cocos2dxActivity.PURCHASED_APPLICATION_YES).commit();
		final MainActivity activity = Phone.start().get();
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		// The rotation threads of earlier games end within one display time once the ads stop.
		AdGeneratorService.removeBannerAds();
		Thread.sleep(3500);
		// Collects the what of every message the test generators send, on the main looper, in
		// place of the activity's Handler.
		final List<Integer> messages = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
		RelativeLayout adLayout = activity.findViewById(R.id.ADLayout);

		// Two images but only one URL: the lists don't pair, and the test expects nothing to be
		// sent within 300 ms.
		new AdGeneratorService(activity, adLayout, activity.findViewById(R.id.adView), repository(),
				settings("[\"own_ad_1.png\",\"own_ad_2.png\"]", "[\"http://www.example.com/games/1\"]"), null, handler);
		Thread.sleep(300);
		Phone.idle();
		assertTrue(messages.isEmpty());

		// A single image that doesn't exist: the generator still sends a show message,
		// createButton then adds no button, so the layout keeps one child, and a remove message
		// follows.
		AdGeneratorService generator = new AdGeneratorService(activity, adLayout, activity.findViewById(R.id.adView),
				repository(), settings("[\"gone.png\"]", "[\"http://www.example.com/games/1\"]"), null, handler);
		Phone.await(() -> messages.contains(Cocos2dxActivity.HANDLER_SHOW_AD));
		generator.createButton();
		assertEquals(1, adLayout.getChildCount());
		Phone.await(() -> messages.contains(Cocos2dxActivity.HANDLER_REMOVE_AD));
	}

	private static RepositoryService repository() {
		return DI.getRootInjector().getInstance(RepositoryService.class);
	}

	private static ConfigurationService settings(final String images, final String urls) {
		// A settings object whose get answers only the three ad keys, with a display time of 1;
		// every other key reads as missing, as for an absent setting.
		return new ConfigurationService(DI.getRootInjector().getInstance(ApplicationService.class)) {
			@Override
			public String get(String key) {
				return key.equals("ownAdImages") ? images : key.equals("ownAdURLs") ? urls
						: key.equals("adDisplayTime") ? "1" : null;
			}
		};
	}

	@Test
	public void dialogsShowTheirTextsAndTheLinkButtonOpensTheLink() throws Exception {
		MainActivity activity = Phone.start().get();
		Cocos2dxActivity.showMessageBox("Saved", "Your princess is saved");
		Phone.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getTitle().toString());
		assertEquals("Your princess is saved", shadowOf(dialog).getMessage().toString());
		// A plain message box has no link, so its neutral button is not shown.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());

		Cocos2dxActivity.showInfoMessage("Help", "Read more online", "http://www.example.com/help");
		Phone.idle();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Read more online", shadowOf(dialog).getMessage().toString());
		// Pressing the neutral button of the link dialog opens the link it was given.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Phone.idle();
		assertEquals(Uri.parse("http://www.example.com/help"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void mailCarriesTheScreenshotOnlyWhenAsked() throws Exception {
		MainActivity activity = Phone.start().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Cocos2dxGLSurfaceView glView = activity.findViewById(R.id.game_gl_surfaceview);
		// onSurfaceCreated gives the renderer its GL, and onSurfaceChanged reuses the same GL
		// through getGL with a 40 by 20 size.
		glView.getRenderer().onSurfaceCreated(GpuStandIn.create(0, 200, 0), null);
		glView.getRenderer().onSurfaceChanged(glView.getRenderer().getGL(), 40, 20);

		activity.mailService.sendMail("mum@example.com", "My princess", "<b>Look</b>", true);
		Intent mail = awaitMail(activity);
		assertEquals("mum@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("My princess", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body arrives as plain text with its tags removed.
		assertEquals("Look", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		File shot = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		byte[] jpeg = FileUtils.readFileToByteArray(shot);
		// The attachment starts with the JPEG start marker and keeps the surface's width of 40.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		assertEquals(40, BitmapFactory.decodeFile(shot.getPath()).getWidth());

		activity.mailService.sendMail("mum@example.com", "My princess", "Look", false);
		// Without the screenshot flag, the mail carries no stream extra.
		assertNull(awaitMail(activity).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * The mail is started wrapped in a chooser; this waits for the next started activity, checks
	 * that it is a chooser and returns the intent inside it.
	 */
	private static Intent awaitMail(MainActivity activity) throws InterruptedException {
		final Intent[] chooser = new Intent[1];
		Phone.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void appRaterAsksAtTheThirdLaunchAndRateOpensTheStorePage() throws Exception {
		// Two full start-to-destroy cycles raise the stored launch count to 1 and 2, and neither
		// shows a dialog; the third start shows it.
		Phone.start().pause().stop().destroy();
		Phone.start().pause().stop().destroy();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MainActivity activity = Phone.start().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate this game", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// The store page opened ends with the package name the game set, and the rating event is
		// logged.
		assertEquals(Uri.parse("market://details?id=com.privotec.fairytaleprincessdressup"),
				shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(Phone.printed().contains("Flurry: event \"App Rater Google Play\""));
	}
}
