/*
 * Keeps the AdWhirl layout and its activity, both set once by the constructor, for
 * AdWhirlInterface callbacks.
 */
package com.lanlanix.gano.bbhd3;

import android.app.Activity;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlLayout.AdWhirlInterface;

/**
 * Receives the ad layout's events for one activity.
 */
public class CustomEvent implements AdWhirlInterface {
	final AdWhirlLayout mAdWhirlLayout;
	final Activity mActivity;

	public CustomEvent(AdWhirlLayout adWhirlLayout, Activity activity) {
		mAdWhirlLayout = adWhirlLayout;
		mActivity = activity;
	}
}
