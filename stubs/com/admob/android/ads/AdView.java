/*
 * Stand-in for the AdMob ad banner view (com.admob.android.ads.AdView). The ad service is not
 * rebuilt here: this view only lets the layouts that hold an ad banner inflate and the screens
 * call requestFreshAd(). It serves no ads, fetches nothing, and draws a plain grey box.
 */
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	/** Asks for a new ad; the stand-in has none to show, so the box stays as it is. */
	public void requestFreshAd() {
	}
}
