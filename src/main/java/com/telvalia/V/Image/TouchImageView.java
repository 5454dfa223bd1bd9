package com.telvalia.V.Image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView that zooms by touch: pinch zooms between the fitted size and MAX_SCALE times it, a
 * drag pans the zoomed image, a double tap zooms in to DOUBLE_TAP_SCALE or back out to the fitted
 * size, and a single tap counts as a click. The image is always fitted centred first; the zoom and
 * pan are kept in a second matrix applied on top.
 */
public class TouchImageView extends AppCompatImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/** Fits the drawable into the view, centred. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and pan, relative to the fitted image. */
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] values = new float[9];

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is clamped so the total zoom stays between 1 and MAX_SCALE.
				float scale = getZoom();
				float factor = detector.getScaleFactor();
				if (scale * factor < 1f) {
					factor = 1f / scale;
				} else if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				}
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getZoom() > 1f) {
					zoomMatrix.reset();
				} else {
					zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getZoom() > 1f) {
					zoomMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}

	/**
	 * A new image starts fitted, without zoom.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A superclass constructor may set a drawable before the fields here exist.
		if (zoomMatrix != null) {
			zoomMatrix.reset();
			updateBaseMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While two fingers pinch, the pager must not take the gesture as a swipe.
		if (event.getPointerCount() > 1 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * ViewPager asks this before it starts a swipe: while the zoomed image can still pan in that
	 * direction, the drag stays with the image; at its edge the pager turns the page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getZoom() <= 1f || !getDisplayRect()) {
			return false;
		}
		if (direction < 0) {
			return (int) displayRect.left < 0;
		}
		return (int) displayRect.right > getWidth();
	}

	private float getZoom() {
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		baseMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Maps the drawable's bounds through the current matrices into displayRect; false without a
	 * drawable.
	 */
	private boolean getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);
		return true;
	}

	/**
	 * Keeps the image in view, then draws it: an axis smaller than the view is centred, a larger
	 * one may not leave a gap at either edge.
	 */
	private void applyMatrix() {
		if (getDisplayRect()) {
			float dx = 0;
			float dy = 0;
			if (displayRect.width() <= getWidth()) {
				dx = (getWidth() - displayRect.width()) / 2 - displayRect.left;
			} else if (displayRect.left > 0) {
				dx = -displayRect.left;
			} else if (displayRect.right < getWidth()) {
				dx = getWidth() - displayRect.right;
			}
			if (displayRect.height() <= getHeight()) {
				dy = (getHeight() - displayRect.height()) / 2 - displayRect.top;
			} else if (displayRect.top > 0) {
				dy = -displayRect.top;
			} else if (displayRect.bottom < getHeight()) {
				dy = getHeight() - displayRect.bottom;
			}
			zoomMatrix.postTranslate(dx, dy);
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(zoomMatrix);
		}
		setImageMatrix(drawMatrix);
	}
}
