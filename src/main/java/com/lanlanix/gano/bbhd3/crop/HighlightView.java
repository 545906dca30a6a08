package com.lanlanix.gano.bbhd3.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame: a rectangle in bitmap pixels that stays inside the image, drawn over it through
 * the image matrix and moved by dragging.
 */
public class HighlightView {
	final View mContext; // the view that shows the frame
	Matrix mMatrix; // bitmap to screen
	Rect mImageRect; // the whole bitmap
	RectF mCropRect; // the frame, in bitmap pixels
	boolean mIsFocused;
	private final Paint mFocusPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public HighlightView(View context) {
		mContext = context;
	}

	/**
	 * The frame keeps its size, so its aspect ratio holds; it is drawn as a rectangle.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		mMatrix = new Matrix(m);
		mImageRect = imageRect;
		mCropRect = cropRect;
		mFocusPaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	/**
	 * The part of the bitmap under the frame.
	 */
	public Rect getCropRect() {
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	/**
	 * The frame in view coordinates.
	 */
	RectF getDisplayRect() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return r;
	}

	/**
	 * Moves the frame by a distance given in view pixels, as far as the image lets it; on an axis
	 * where the frame is larger than the image it stays put.
	 */
	void moveBy(float dx, float dy) {
		float[] values = new float[9];
		mMatrix.getValues(values);
		mCropRect.offset(clamp(dx / values[Matrix.MSCALE_X], mImageRect.left - mCropRect.left, mImageRect.right - mCropRect.right),
				clamp(dy / values[Matrix.MSCALE_Y], mImageRect.top - mCropRect.top, mImageRect.bottom - mCropRect.bottom));
		mContext.invalidate();
	}

	static float clamp(float d, float min, float max) {
		return min > max ? 0 : Math.max(min, Math.min(max, d));
	}

	/**
	 * Dims the image outside the frame and outlines the frame, white while focused.
	 */
	void draw(Canvas canvas) {
		RectF image = new RectF(mImageRect);
		mMatrix.mapRect(image);
		RectF frame = getDisplayRect();
		canvas.drawRect(image.left, image.top, image.right, frame.top, mFocusPaint);
		canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, mFocusPaint);
		canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, mFocusPaint);
		canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, mFocusPaint);
		mOutlinePaint.setColor(mIsFocused ? Color.WHITE : Color.GRAY);
		canvas.drawRect(frame, mOutlinePaint);
	}
}
