package com.privotec.fairytaleprincessdressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void gameStarts() throws Exception {
		ActivityController<MainActivity> controller = Phone.start();
		MainActivity activity = controller.get();
		Cocos2dxGLSurfaceView glView = activity.findViewById(R.id.game_gl_surfaceview);
		RelativeLayout adLayout = activity.findViewById(R.id.ADLayout);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertSame(glView.getRenderer(), getField(activity.mailService, "screenShotInterface"));
		Phone.await(() -> adLayout.getChildCount() == 2);
		Button ad = (Button) adLayout.getChildAt(1);
		int colour = ((BitmapDrawable) ad.getBackground()).getBitmap().getPixel(1, 1);
		assertEquals(0xffc2185b, colour);
		controller.pause().stop().destroy();
	}

	static Object getField(Object object, String name) throws Exception {
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
