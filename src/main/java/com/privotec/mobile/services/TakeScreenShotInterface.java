/*
 * Supplies a screen capture as a bitmap, plus the screen dimensions and a GL10 handle.
 */
package com.privotec.mobile.services;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public interface TakeScreenShotInterface {
	public Bitmap takeScreenShot();
	public int getScreenWidth();
	public int getScreenHeight();
	public GL10 getGL();
}
