package com.privotec.fairytaleprincessdressup;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.RelativeLayout;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import device.GpuStandIn;

/**
 * The start: runs the game under Robolectric as a phone does, with the GPU's stand-in, through a
 * few own-ad turns, printing what it shows. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void startGame() throws Exception {
		Cocos2dxActivity.LOG_ENABLE = true;
		ActivityController<MainActivity> controller = Phone.start();
		MainActivity activity = controller.get();
		Cocos2dxRenderer renderer = ((Cocos2dxGLSurfaceView) activity.findViewById(R.id.game_gl_surfaceview)).getRenderer();
		GL10 gpu = GpuStandIn.create(250, 200, 230);
		renderer.onSurfaceCreated(gpu, null);
		renderer.onSurfaceChanged(gpu, 800, 480);
		renderer.onDrawFrame(gpu);
		System.out.println("Shown: the game's view, " + renderer.getScreenWidth() + "x" + renderer.getScreenHeight());

		RelativeLayout adLayout = activity.findViewById(R.id.ADLayout);
		// Read as whole seconds: a value of 5 makes each turn sleep 5000 ms.
		int adDisplayTime = Integer.parseInt(activity.configurationService.get("adDisplayTime"));
		for (int turn = 1; turn <= 3; turn++) {
			Phone.idle();
			// A second child is taken to be the own ad's Button, and its background colour is
			// sampled at pixel (1, 1).
			if (adLayout.getChildCount() > 1) {
				Button ad = (Button) adLayout.getChildAt(1);
				int colour = ((BitmapDrawable) ad.getBackground()).getBitmap().getPixel(1, 1);
				// The mask drops the alpha byte, so 0xff3366cc prints as #3366cc.
				System.out.printf("Shown: own ad, colour #%06x%n", colour & 0xffffff);
			}
			Thread.sleep(adDisplayTime * 1000L);
		}
		controller.pause().stop().destroy();
		System.out.println("The game stopped.");
	}
}
