/*
 * Makes its renderer in the constructor and installs it at once, so getRenderer returns the same
 * object that GL calls. The Context and AttributeSet constructor is the one layout inflation uses.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The game's GL view, inflated from the layout, with its renderer.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final Cocos2dxRenderer mRenderer;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRenderer = new Cocos2dxRenderer();
		setRenderer(mRenderer);
	}

	public Cocos2dxRenderer getRenderer() {
		return mRenderer;
	}
}
