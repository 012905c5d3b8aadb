package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here): a plain layout
 * that shows no ads.
 */
public class AdView extends RelativeLayout {

	public AdView(Context context, AttributeSet attrs) {
		// No ad is ever requested or shown, unlike the real AdView.
		super(context, attrs);
	}
}
