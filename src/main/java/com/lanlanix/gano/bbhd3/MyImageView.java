package com.lanlanix.gano.bbhd3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The viewer's image view (flipper's iv_wallpaper).
 */
public class MyImageView extends ImageView {
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
