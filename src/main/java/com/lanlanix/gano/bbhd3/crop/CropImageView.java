package com.lanlanix.gano.bbhd3.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the bitmap fitted and centred in the view, with the crop frames over it; a frame is
 * dragged with one finger.
 */
public class CropImageView extends ImageView {
	final ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
	Context mContext;
	Bitmap mBitmapDisplayed;
	// The fit of the bitmap in the view, and what the user added on top of it.
	final Matrix mBaseMatrix = new Matrix();
	final Matrix mSuppMatrix = new Matrix();
	HighlightView mMotionHighlightView;
	float mLastX;
	float mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	/**
	 * Drops the frames.
	 */
	public void cleanUp() {
		mHighlightViews.clear();
		mMotionHighlightView = null;
	}

	/**
	 * Lets go of the bitmap.
	 */
	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap);
		if (resetSupp)
			mSuppMatrix.reset();
		resetMatrix();
	}

	/**
	 * The zoom the user added over the fitted image; 1 when there is none.
	 */
	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Moves the shown image to the middle of the view on the axes asked for.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed == null || getWidth() == 0)
			return;
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		float dx = 0;
		float dy = 0;
		if (horizontal)
			dx = (getWidth() - mBitmapDisplayed.getWidth() * values[Matrix.MSCALE_X]) / 2 - values[Matrix.MTRANS_X];
		if (vertical)
			dy = (getHeight() - mBitmapDisplayed.getHeight() * values[Matrix.MSCALE_Y]) / 2 - values[Matrix.MTRANS_Y];
		mSuppMatrix.postTranslate(dx, dy);
		resetMatrix();
	}

	/**
	 * Fits the bitmap inside the view, centred, and hands the resulting matrix to the frames.
	 */
	void resetMatrix() {
		mBaseMatrix.reset();
		if (mBitmapDisplayed != null && getWidth() > 0 && getHeight() > 0) {
			float scale = Math.min((float) getWidth() / mBitmapDisplayed.getWidth(), (float) getHeight() / mBitmapDisplayed.getHeight());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((getWidth() - mBitmapDisplayed.getWidth() * scale) / 2F, (getHeight() - mBitmapDisplayed.getHeight() * scale) / 2F);
		}
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		setImageMatrix(m);
		for (HighlightView hv : mHighlightViews)
			hv.mMatrix.set(m);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			resetMatrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews)
			hv.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (((CropActivity) mContext).mSaving)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			for (HighlightView hv : mHighlightViews) {
				if (hv.getDisplayRect().contains(event.getX(), event.getY())) {
					mMotionHighlightView = hv;
					mLastX = event.getX();
					mLastY = event.getY();
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMotionHighlightView != null) {
				mMotionHighlightView.moveBy(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMotionHighlightView = null;
			break;
		}
		return true;
	}
}
