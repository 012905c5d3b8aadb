/*
 * Records the GL10 and the surface size on every callback and draws nothing itself. takeScreenShot
 * later reads these to copy the current framebuffer into a Bitmap. The width and height stay 0
 * until onSurfaceChanged, and until then takeScreenShot returns null.
 */
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.privotec.mobile.services.TakeScreenShotInterface;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view's renderer. It keeps the GL and the surface's size, which the screenshot reads.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer, TakeScreenShotInterface {
	private GL10 mGL = null;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mGL = gl;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mGL = gl;
		mScreenWidth = width;
		mScreenHeight = height;
	}

	public void onDrawFrame(GL10 gl) {
		mGL = gl;
	}

	/**
	 * Reads the frame's pixels; GL's rows run bottom up, so they are flipped. Returns null before
	 * there is a surface.
	 */
	public Bitmap takeScreenShot() {
		if (mGL == null || mScreenWidth <= 0 || mScreenHeight <= 0) {
			return null;
		}
		// Four bytes per pixel, in RGBA order, so an 8 by 4 surface needs 128 bytes. glReadPixels
		// fills the buffer without moving its position, so the reads below start at byte 0.
		ByteBuffer buffer = ByteBuffer.allocateDirect(mScreenWidth * mScreenHeight * 4);
		mGL.glReadPixels(0, 0, mScreenWidth, mScreenHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[mScreenWidth * mScreenHeight];
		for (int y = 0; y < mScreenHeight; y++) {
			for (int x = 0; x < mScreenWidth; x++) {
				int r = buffer.get() & 0xff, g = buffer.get() & 0xff, b = buffer.get() & 0xff, a = buffer.get() & 0xff;
				// GL row y counts from the bottom, so it lands at bitmap row height-1-y: with a
				// height of 4, GL row 0 becomes bitmap row 3 and GL row 3 becomes row 0.
				pixels[(mScreenHeight - 1 - y) * mScreenWidth + x] = Color.argb(a, r, g, b);
			}
		}
		return Bitmap.createBitmap(pixels, mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public GL10 getGL() {
		return mGL;
	}
}
