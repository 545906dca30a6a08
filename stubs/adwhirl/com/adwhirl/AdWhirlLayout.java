/*
 * Stand-in for the AdWhirl ad SDK's layout (the SDK is on no registry and an ad service is not
 * rebuilt): an empty view that shows no ad, with only the members the app calls.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
	/** What the layout reports its custom events to. */
	public interface AdWhirlInterface {
	}

	final String mKey;
	AdWhirlInterface mAdWhirlInterface;
	int mMaxWidth;
	int mMaxHeight;

	public AdWhirlLayout(Activity context, String key) {
		super(context);
		mKey = key;
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		mAdWhirlInterface = adWhirlInterface;
	}

	public void setMaxWidth(int width) {
		mMaxWidth = width;
	}

	public void setMaxHeight(int height) {
		mMaxHeight = height;
	}
}
