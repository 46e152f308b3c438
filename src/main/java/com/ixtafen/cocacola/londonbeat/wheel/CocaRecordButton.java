/*
 * Draws a record button whose inner logo bitmap turns in 22.5-degree steps around the view centre,
 * with the image for the recording state drawn unrotated on top. Touches call record, which swaps
 * between bmpSelected and bmpUnselected and tells the listener. The beat calls advance or set the
 * step and redraw. bmpSelected and bmpUnselected are public fields set from outside, and recycle
 * frees all three bitmaps.
 */
package com.ixtafen.cocacola.londonbeat.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixtafen.cocacola.londonbeat.R;

/**
 * Press-and-hold record button: ACTION_DOWN starts recording and ACTION_UP or ACTION_CANCEL stops
 * it. An inner logo bitmap rotates one step per beat.
 */
public class CocaRecordButton extends ImageView {
	public interface OnRecordingStatusChange {
		public void onChange(boolean isRecording);
	}

	public boolean isRecording;
	private OnRecordingStatusChange mRecordingCallback;

	public Bitmap bmpSelected;
	public Bitmap bmpUnselected;
	public Bitmap mCocacola;
	/**
	 * Rotation step count; the start value 2 gives 2 × 22.5 = 45 degrees.
	 */
	private int mRotAccumulator = 2;
	private boolean mHidelogo = false;
	private Context mContext;
	private Paint pt;
	private Matrix identityMatrix;

	public CocaRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					record(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					record(false);
				}
				// Returning true consumes ACTION_DOWN, so the view keeps receiving the UP or
				// CANCEL that stops recording.
				return true;
			}
		});

		mContext = context;
		identityMatrix = new Matrix();
		mCocacola = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.circlelogoinner);

		pt = new Paint();
		pt.setFilterBitmap(true);
	}

	public void setRecordingCallback(OnRecordingStatusChange cb) {
		mRecordingCallback = cb;
	}

	public void setHidelogo(boolean hide) {
		mHidelogo = hide;
	}

	public void recycle() {
		if (mCocacola != null) {
			mCocacola.recycle();
			// Nulling lets onDraw skip the logo once it is recycled.
			mCocacola = null;
		}

		if (bmpSelected != null) {
			bmpSelected.recycle();
			bmpSelected = null;
		}

		if (bmpUnselected != null) {
			bmpUnselected.recycle();
			bmpUnselected = null;
		}
	}

	public void record(boolean isrecording) {
		isRecording = isrecording;
		// With the logo hidden, state and callback still update but the image is not changed.
		if (!mHidelogo) {
			if (!isrecording) {
				setImageBitmap(bmpUnselected);
			} else {
				setImageBitmap(bmpSelected);
			}

		}
		if (mRecordingCallback != null)
			mRecordingCallback.onChange(isRecording);
	}

	public void beat() {
		mRotAccumulator++;
		invalidate();
	}

	/**
	 * Sets an absolute step: beat(4) gives 4 × 22.5 = 90 degrees.
	 */
	public void beat(int beat) {
		mRotAccumulator = beat;
		invalidate();
	}

	/**
	 * 16 steps make a full turn.
	 */
	static final float ROTDEGREES = 360.0f / 16.0f;
	private Matrix mBaseMatrix;

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();
		// The rotation goes on top of the canvas's current matrix, about the view centre; save and
		// restore keep it off the later drawable draw.
		mBaseMatrix = canvas.getMatrix();
		mBaseMatrix.preRotate((mRotAccumulator * ROTDEGREES), getWidth() / 2,
				getHeight() / 2);
		canvas.setMatrix(mBaseMatrix);
		// The identity matrix places the logo at the view's top-left, unscaled.
		if (mCocacola != null)
			canvas.drawBitmap(mCocacola, identityMatrix, pt);

		canvas.restore();

		if (!mHidelogo)
			getDrawable().draw(canvas);
	}
}
