/*
 * Draws a ring of twelve icon views that the user turns by dragging or flinging in the lower part
 * of the layout; the whole child layer is rotated through the canvas matrix in dispatchDraw rather
 * than by moving the views. A drag sets deltaDeg through onScroll and rotate, while release and
 * fling add to mInertia. Each frame, handleInertia decays that inertia into deltaDeg until it runs
 * out, and then startAutomaticAlignment folds the offset into rotFinalStatus. handleAutoAlign then
 * steps rotFinalStatus to the nearest 30° slot, after which the OnSelectedListener gets that
 * slot's index. Icons switch between grey and white looks, with or without a plus, based on the
 * selected slot and the list given to setActiveSounds, and setup runs lazily on the first draw.
 */
package com.ixtafen.cocacola.londonbeat.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtafen.cocacola.londonbeat.FGTracks;
import com.ixtafen.cocacola.londonbeat.R;
import com.elnerio.mttb.android.Track;

import java.lang.reflect.Method;
import java.util.ArrayList;

import utils.FPSUtils;

/**
 * Listener callbacks come from the GestureDetector built in the constructor, which onTouchEvent
 * feeds with every event; of them, only onDown, onScroll and onFling change the wheel's state.
 */
public class SpinningWheel extends RelativeLayout implements
		GestureDetector.OnGestureListener {

	/**
	 * When true, initAndScaleIcons uses a fixed 0.79 icon scale instead of one derived from the
	 * background width; being static, it applies to any wheel whose icons are scaled while it is
	 * set.
	 */
	public static boolean mForcebigsize = false;
	/**
	 * Tracks last passed to setActiveSounds; while null, highLightOff leaves every icon as it is.
	 */
	private ArrayList<Track> mActiveSounds;

	/**
	 * Builds a composite of the base circle with the selection circle turned about its centre; its
	 * bitmaps are decoded when a HighLight is created, which the wheel's constructor does.
	 */
	class HighLight {
		Bitmap bmpHighLight = BitmapFactory.decodeResource(getResources(),
				R.drawable.circlesel);
		Bitmap bmpbase = BitmapFactory.decodeResource(getResources(),
				R.drawable.circle);

		/**
		 * Sized from the highlight bitmap, so both pieces of art are drawn at 0,0 into a canvas of
		 * that size.
		 */
		Bitmap bmHighRotated = Bitmap.createBitmap(bmpHighLight.getWidth(),
				bmpHighLight.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas highLightCanvas = new Canvas(bmHighRotated);
		Integer oldAngle; // start with no angle
		Paint drawPaint = new Paint();

		public HighLight() {
			drawPaint.setAntiAlias(true);
			drawPaint.setFilterBitmap(true);

		}
		
		/**
		 * Returns the same bitmap object on every call, so each redraw overwrites what an earlier
		 * caller received. The CLEAR fill and the identity matrix are needed because the canvas
		 * keeps both its pixels and its previous rotation between calls.
		 */
		Bitmap get(float angle) {
			if (oldAngle == null || angle != oldAngle) {
				highLightCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR) ;
				highLightCanvas.setMatrix(new Matrix());
				highLightCanvas.drawBitmap(bmpbase, 0.f, 0.f, drawPaint);
				// The rotation only affects the highlight drawn next, not the base already drawn.
				highLightCanvas.rotate(-angle, bmpHighLight.getWidth() / 2,
						bmpHighLight.getHeight() / 2);
				highLightCanvas.drawBitmap(bmpHighLight, 0.f, 0.f, drawPaint);
			}
			return bmHighRotated;
		}

	}

	HighLight mHighLight;

	/**
	 * Only the gesture detector and highlight are created here; everything that needs child views
	 * or measured sizes waits for initWheel on the first draw.
	 */
	public SpinningWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		gestureDetector = new GestureDetector(getContext(), this);
		mHighLight = new HighLight();
		
	}

	ImageView mSelectedImageView;
	Matrix baseRotateMatrix;
	Handler handler;
	/**
	 * Updated once per frame in dispatchDraw and asked for the per-frame steps of inertia decay
	 * and alignment.
	 */
	FPSUtils mFPSUtils = new FPSUtils();

	/**
	 * Angle of the touch at drag start from xyToDegrees, or NaN when the drag began off the ring,
	 * which makes onScroll ignore the whole drag.
	 */
	private float dragStartDeg = Float.NaN;

	/**
	 * Found in initWheel: the selector and record button in the parent, the background images in
	 * this layout.
	 */
	private ImageView mWhiteSelector;
	private ImageView mBgImage;
	private StaticImageView mBgImageSel;
	private GestureDetector gestureDetector;

	/**
	 * Degrees added to deltaDeg each frame while coasting; the sign gives the direction and
	 * startInertia caps the magnitude at 3.
	 */
	private float mInertia;
	/**
	 * Set by startInertia and cleared by handleInertia once the coast has decayed to zero, which
	 * is what triggers alignment.
	 */
	private boolean mInertiaON;
	private CocaRecordButton mRecordImage;
	/**
	 * Set at the end of initWheel; dispatchDraw runs setup while it is false.
	 */
	public boolean mInit = false;

	/**
	 * Rotation from the current drag or coast not yet folded into rotFinalStatus;
	 * startAutomaticAlignment resets it to zero.
	 */
	float deltaDeg = 0f;
	/**
	 * Per-frame amounts passed through mFPSUtils.getFPSindependentSpeed before use: how much
	 * inertia shrinks by and the step taken toward the aligned slot.
	 */
	final float INERTIADECREASESPEED = 0.2f;
	final float AUTOALIGNSPEED = 3.5f;

	final float ROTATIONSPEEDMULT = 0.7f;
	/**
	 * Slot spacing in degrees; 360 / 30 gives twelve slots, one per icon, and a slot number is an
	 * angle divided by this.
	 */
	final float BOUNDARY = 30f;
	final int BACKANIMATIONSPEED = 100;
	/**
	 * Reference width for getCurrentRescaleratio: a background 572 px wide or narrower gives the
	 * largest allowed scale.
	 */
	final int BGIMAGESIZE = 572;

	// The icon views placed around the wheel
	ImageView mView0;
	ImageView mView1;
	ImageView mView2;
	ImageView mView3;
	ImageView mView4;
	ImageView mView5;
	ImageView mView6;
	ImageView mView7;
	ImageView mView8;
	ImageView mView9;
	ImageView mView10;
	ImageView mView11;

	/**
	 * Indexed by slot: entry i is the view for slot i.
	 */
	ImageView[] mItemsViewArray;
	/**
	 * Filled by initAndScaleIcons; highLightOff uses the grey looks, highLightOn the white ones,
	 * and the plus versions mark slots whose track is active.
	 */
	Bitmap[] mImagesUnselected;
	Bitmap[] mImagesSelected;
	Bitmap[] mImagesSelectedPlus;
	Bitmap[] mImagesUnselectedPlus;
	/**
	 * Slot angle the wheel is settling to or resting at, a multiple of BOUNDARY from 0 to 360 as
	 * returned by findNearestAngle.
	 */
	float mNearest = 0;

	/**
	 * Callback held by setRecordingCallback until initRecordButton can hand it to the record
	 * button.
	 */
	private CocaRecordButton.OnRecordingStatusChange mTmpRecordingCallBack;

	/**
	 * The four resource arrays are parallel, one entry per slot in the same order, and initWheel
	 * sizes the view array from this one, so each must keep twelve entries.
	 */
	int[] mResImagesUnselected = { R.drawable.hurdle_grey,
			R.drawable.tabletennis_grey, R.drawable.running_grey,
			R.drawable.karate_grey, R.drawable.arrow_grey,
			R.drawable.gymnastics_grey, R.drawable.guitar_grey,
			R.drawable.eq_1_grey, R.drawable.eq_2_grey, R.drawable.eq_3_grey,
			R.drawable.mic_grey1, R.drawable.mic_grey2, };
	int[] mResImagesUnselectedPlus = { R.drawable.hurdle_grey_plus,
			R.drawable.tabletennis_grey_plus, R.drawable.running_grey_plus,
			R.drawable.karate_grey_plus, R.drawable.arrow_grey_plus,
			R.drawable.gymnastics_grey_plus, R.drawable.guitar_grey_plus,
			R.drawable.eq_1_grey_plus, R.drawable.eq_2_grey_plus,
			R.drawable.eq_3_grey_plus, R.drawable.mic_grey1_plus,
			R.drawable.mic_grey2_plus, };
	int[] mResImagesSelected = { R.drawable.hurdle_white,
			R.drawable.tabletennis_white, R.drawable.running_white,
			R.drawable.karate_white, R.drawable.arrow_white,
			R.drawable.gymnastics_white, R.drawable.guitar_white,
			R.drawable.eq_1_white, R.drawable.eq_2_white,
			R.drawable.eq_3_white, R.drawable.mic_white1,
			R.drawable.mic_white2 };
	int[] mResImagesSelectedPlus = { R.drawable.hurdle_white_plus,
			R.drawable.tabletennis_white_plus, R.drawable.running_white_plus,
			R.drawable.karate_white_plus, R.drawable.arrow_white_plus,
			R.drawable.gymnastics_white_plus, R.drawable.guitar_white_plus,
			R.drawable.eq_1_white_plus, R.drawable.eq_2_white_plus,
			R.drawable.eq_3_white_plus, R.drawable.mic_white1_plus,
			R.drawable.mic_white2_plus };

	/**
	 * Touch area tested in onDown, in density-scaled pixels.
	 */
	Rect mClipRegion;
	/**
	 * Angle in degrees the wheel rests at or aligns from; startAutomaticAlignment wraps it into
	 * 0..360 and handleAutoAlign moves it to mNearest.
	 */
	float rotFinalStatus = 0f;
	/**
	 * Unwrapped slot number mNearest / BOUNDARY, which can reach 12; pass it through
	 * getWrappedindex before indexing.
	 */
	int mCurrIndex = 0;

	/**
	 * Whole degrees, snapped to a multiple of BOUNDARY from 0 to 360 after each alignment.
	 */
	int mDegreeAccumulator = 0;
	/**
	 * Counts rePositionItems runs so the icons are laid out on the first sixteen draws only.
	 */
	int mReposCounter = 0;

	/**
	 * Later calls return at once because of the mInit guard. It reads measured widths, so it is
	 * called from dispatchDraw after layout, and the parent must be a FrameLayout that holds the
	 * selector and record button.
	 */
	public void initWheel() {
		if (mInit)
			return;

		mClipRegion = initClipRegion();
		mWhiteSelector = (ImageView) ((FrameLayout) getParent())
				.findViewById(R.id.whiteselector);
		mBgImage = (ImageView) findViewById(R.id.backgroundimage);
		mBgImageSel = (StaticImageView) findViewById(R.id.backgroundimagesel);
		mRecordImage = (CocaRecordButton) ((FrameLayout) getParent())
				.findViewById(R.id.logoimage);
		// Must come after mBgImage and mRecordImage are found, as it scales from their widths.
		initRecordButton();
		initSelectorImage();
		// Skips this layout's own onDraw; children are still drawn through dispatchDraw.
		setWillNotDraw(true);

		mView0 = (ImageView) findViewById(R.id.textView0);
		mView1 = (ImageView) findViewById(R.id.textView1);
		mView2 = (ImageView) findViewById(R.id.textView2);
		mView3 = (ImageView) findViewById(R.id.textView3);
		mView4 = (ImageView) findViewById(R.id.textView4);
		mView5 = (ImageView) findViewById(R.id.textView5);
		mView6 = (ImageView) findViewById(R.id.textView6);
		mView7 = (ImageView) findViewById(R.id.textView7);
		mView8 = (ImageView) findViewById(R.id.textView8);
		mView9 = (ImageView) findViewById(R.id.textView9);
		mView10 = (ImageView) findViewById(R.id.textView10);
		mView11 = (ImageView) findViewById(R.id.textView11);

		mItemsViewArray = new ImageView[mResImagesUnselected.length];
		ImageView[] tmp = { mView0, mView1, mView2, mView3, mView4, mView5,
				mView6, mView7, mView8, mView9, mView10, mView11 };
		// Copies mItemsViewArray.length views, which must not exceed the twelve in tmp.
		System.arraycopy(tmp, 0, mItemsViewArray, 0, mItemsViewArray.length);

		initAndScaleIcons();
		for (int i = 0; i < mItemsViewArray.length; i++) {
			mItemsViewArray[i].setImageBitmap(mImagesUnselected[i]);
		}
		mInit = true;
	}

	/**
	 * Scales all four looks of every icon with one matrix at 0.1 below the background ratio. A
	 * background 1144 px wide gives 572 / 1144 = 0.5, minus 0.1, so 0.4; one 572 px or narrower
	 * gives 0.79 - 0.1 = 0.69.
	 */
	public void initAndScaleIcons() {
		float ratio = getCurrentRescaleratio();
		ratio -= 0.1;
		if (mForcebigsize)
			ratio = 0.79f;

		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);

		mImagesUnselected = new Bitmap[mResImagesUnselected.length];
		mImagesSelected = new Bitmap[mResImagesUnselected.length];
		mImagesSelectedPlus = new Bitmap[mResImagesUnselected.length];
		mImagesUnselectedPlus = new Bitmap[mResImagesUnselected.length];

		for (int i = 0; i < mImagesUnselected.length; i++) {
			Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
					mResImagesUnselected[i]);
			// A missing resource stops the whole loop, leaving this slot and every later one
			// without bitmaps.
			if (bitmapOrg == null) {
				break;
			}

			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			bitmapOrg.recycle();
			mImagesUnselected[i] = resizedBitmap;

			bitmapOrg = BitmapFactory.decodeResource(getResources(),
					mResImagesUnselectedPlus[i]);
			if (bitmapOrg == null) {
				break;
			}
			resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			bitmapOrg.recycle();
			mImagesUnselectedPlus[i] = resizedBitmap;

			bitmapOrg = BitmapFactory.decodeResource(getResources(),
					mResImagesSelected[i]);
			if (bitmapOrg == null) {
				break;
			}
			resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			bitmapOrg.recycle();
			mImagesSelected[i] = resizedBitmap;

			bitmapOrg = BitmapFactory.decodeResource(getResources(),
					mResImagesSelectedPlus[i]);
			if (bitmapOrg == null) {
				break;
			}
			resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			bitmapOrg.recycle();
			mImagesSelectedPlus[i] = resizedBitmap;
		}

	}

	/**
	 * Ratio of the 572 reference to the background's current width, capped at 0.79. A width of 0
	 * before layout gives Infinity under float division, which the cap turns into 0.79.
	 */
	public float getCurrentRescaleratio() {
		float width = mBgImage.getWidth();
		float ratio = BGIMAGESIZE / width;
		if (ratio > 0.79f)
			ratio = 0.79f;
		return ratio;

	}

	private void initSelectorImage() {

		// Unlike the icons, the selector uses this ratio without the 0.1 reduction.
		float ratio = getCurrentRescaleratio();

		int width = 0;
		WindowManager wm = (WindowManager) mCtx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Display.getSize is looked up by reflection with getWidth as the fallback; if both fail,
		// width stays 0 and the selector stays visible.
		try {
			Point size = new Point();
			Method getSizeMethod = Display.class.getMethod("getSize",
					Point.class);
			getSizeMethod.invoke(display, size);

			width = size.x;
		} catch (Exception e) {
			try {
				Method getWidthMethod = Display.class.getMethod("getWidth");
				width = (Integer) getWidthMethod.invoke(display);
			} catch (Exception e2) {
				Log.e("SpinningWheel",
						"Failed to find getSize or getWidth methods on type Display.",
						e2);
			}
		}
		// Hidden on displays wider than 480 px, but it still gets its scaled bitmap below.
		if (width > 480) {
			mWhiteSelector.setVisibility(View.INVISIBLE);
		}

		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);

		Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
				R.drawable.whiteselector);
		if (bitmapOrg != null) 
		{
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			bitmapOrg.recycle();
			mWhiteSelector.setImageBitmap(resizedBitmap);
		}
	}

	/**
	 * Scales three button bitmaps by one factor so the button ends up 52% as wide as the
	 * background: for a 1000 px background and a 400 px wide button view, 520 / 400 gives 1.3.
	 */
	private void initRecordButton() 
	{
		int origwidth = mRecordImage.getWidth();
		float width = mBgImage.getWidth();
		float height = mBgImage.getHeight();

		float newWidth = (width * 0.52f);

		float scaleWidth = newWidth / origwidth;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);

		Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
				R.drawable.circlelogo);
		if (bitmapOrg != null) 
		{
			// Only checked when Java assertions are enabled at run time.
			assert (width == height) : "BGimage is not a square width!=height";
			assert (bitmapOrg.getWidth() == bitmapOrg.getHeight()) : "logo push button is not a square width!=height";

			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			bitmapOrg.recycle();
			mRecordImage.setImageBitmap(resizedBitmap);
			// The same scaled bitmap is both the one shown now and the button's unselected look.
			mRecordImage.bmpUnselected = resizedBitmap;
			
			Bitmap bitmapPushed = BitmapFactory.decodeResource(getResources(),
					R.drawable.circlelogoselected);
			
			Bitmap resizedBitmapPushed = Bitmap.createBitmap(bitmapPushed, 0, 0,
					bitmapPushed.getWidth(), bitmapPushed.getHeight(), matrix, true);
			bitmapPushed.recycle();
			
			mRecordImage.bmpSelected = resizedBitmapPushed;
			
			Bitmap bitmapspinning = BitmapFactory.decodeResource(getResources(),
					R.drawable.circlelogoinner);
			
			Bitmap resizedbitmapspinning = Bitmap.createBitmap(bitmapspinning, 0, 0,
					bitmapspinning.getWidth(), bitmapspinning.getHeight(), matrix, true);
			bitmapspinning.recycle();
			
			mRecordImage.mCocacola = resizedbitmapspinning;

			
			// here we check if someone has set a callback for the thing I have just created 
			if (mTmpRecordingCallBack != null)
			{
				mRecordImage.setRecordingCallback(mTmpRecordingCallBack);
			}
		}

	}

	/**
	 * Needs initWheel to have found the record button.
	 */
	public boolean isRecording() {
		return mRecordImage.isRecording;
	}

	/**
	 * Each icon gets margins scaled by half the layout size less one icon and by the icon ratio,
	 * plus a RotateAnimation whose start and end match, so with setFillAfter it just holds the
	 * icon turned 30° per slot, slot 11 at -330°. For a 600x600 layout with 80 px icons, w and h
	 * are 220, and at ratio 0.79 slot 0 gets a bottom margin of (int)(220 × 0.1 × 0.79) = 17.
	 */
	public void rePositionItems() 
	{
		// Called after every draw, so this limit recomputes margins from the sizes the views
		// report over the first sixteen frames, then stops the per-frame work.
		if (mReposCounter <= 15)
		{
			mReposCounter++;

			int w = this.getWidth() / 2 - mView1.getWidth();
			int h = this.getHeight() / 2 - mView1.getHeight();

			float ratio = getCurrentRescaleratio();
			Animation rotanim;

			LayoutParams lp0, lp1, lp2, lp3, lp4, lp5, lp6, lp7, lp8, lp9, lp10, lp11;

			lp0 = (LayoutParams) mView0.getLayoutParams();
			lp0.setMargins(0, 0, 0, (int) (h * 0.1f * ratio));
			mView0.setLayoutParams(lp0);

			rotanim = new RotateAnimation(-30.0f, -30.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mView1.setAnimation(rotanim);
			lp1 = (LayoutParams) mView1.getLayoutParams();
			lp1.setMargins(0, 0, (int) (w * 0.85 * ratio), (int) (h * 0.3f * ratio));
			mView1.setLayoutParams(lp1);
			rotanim.setFillAfter(true);

			rotanim = new RotateAnimation(-60.0f, -60.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			lp2 = (LayoutParams) mView2.getLayoutParams();
			lp2.setMargins(0, 0, (int) (w * 0.4 * ratio), (int) (h * 0.9f * ratio));
			mView2.setLayoutParams(lp2);
			mView2.setAnimation(rotanim);

			rotanim = new RotateAnimation(-90.0f, -90.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			lp3 = (LayoutParams) mView3.getLayoutParams();
			lp3.setMargins(0, 0, (int) (w * 0.2 * ratio), 0);
			mView3.setLayoutParams(lp3);
			mView3.setAnimation(rotanim);

			lp4 = (LayoutParams) mView4.getLayoutParams();
			lp4.setMargins(0, (int) (w * 0.75f * ratio),
					(int) (h * 0.45f * ratio), 0);
			mView4.setLayoutParams(lp4);

			rotanim = new RotateAnimation(-120.0f, -120.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView4.setAnimation(rotanim);

			lp5 = (LayoutParams) mView5.getLayoutParams();
			lp5.setMargins(0, (int) (w * 0.25f * ratio),
					(int) (h * 1.09f * ratio), 0);
			mView5.setLayoutParams(lp5);

			rotanim = new RotateAnimation(-150.0f, -150.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView5.setAnimation(rotanim);

			rotanim = new RotateAnimation(-180.0f, -180.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView6.setAnimation(rotanim);

			lp6 = (LayoutParams) mView6.getLayoutParams();
			lp6.setMargins(0, (int) (w * 0.1f * ratio), 0, 0);
			mView6.setLayoutParams(lp6);

			lp7 = (LayoutParams) mView7.getLayoutParams();
			lp7.setMargins((int) (w * 0.85f * ratio),
					(int) (h * 0.35f * ratio), 0, 0);
			mView7.setLayoutParams(lp7);

			rotanim = new RotateAnimation(-210.0f, -210.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView7.setAnimation(rotanim);

			lp8 = (LayoutParams) mView8.getLayoutParams();
			lp8.setMargins((int) (w * 0.35f * ratio), (int) (h * 0.95f * ratio),
					0, 0);
			mView8.setLayoutParams(lp8);

			rotanim = new RotateAnimation(-240.0f, -240.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView8.setAnimation(rotanim);

			lp9 = (LayoutParams) mView9.getLayoutParams();
			lp9.setMargins((int) (w * 0.2f * ratio), 0, 0, 0);
			mView9.setLayoutParams(lp9);

			rotanim = new RotateAnimation(-270.0f, -270.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView9.setAnimation(rotanim);

			lp10 = (LayoutParams) mView10.getLayoutParams();
			lp10.setMargins((int) (w * 0.35f * ratio), 0, 0,
					(int) (h * 0.9f * ratio));
			mView10.setLayoutParams(lp10);

			rotanim = new RotateAnimation(-300.0f, -300.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView10.setAnimation(rotanim);

			lp11 = (LayoutParams) mView11.getLayoutParams();
			lp11.setMargins((int) (w * 0.85f * ratio), 0, 0,
					(int) (h * 0.3f * ratio));
			mView11.setLayoutParams(lp11);

			rotanim = new RotateAnimation(-330.0f, -330.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotanim.setFillAfter(true);
			mView11.setAnimation(rotanim);
		}
	}

	/**
	 * Covers from 45% of the height to the bottom at full width. onDown scales the touch by the
	 * same density, so for a 600 px tall view any touch at y 270 or below passes and only the
	 * lower part of the wheel starts a drag.
	 */
	Rect initClipRegion() {
		float density = getResources().getDisplayMetrics().density;

		Rect bounds = new Rect(0, (int) (getHeight() * 0.45f * density),
				(int) (getWidth() * density), (int) (getHeight() * (density)));

		return bounds;
	}

	Rect mCanvasClipRegion;

	/**
	 * Clips drawing from 45% of the view height down, so only the lower part of the rotated wheel
	 * is painted.
	 */
	Rect initCanvasClipRegion(Canvas cv) {
		float density = getResources().getDisplayMetrics().density;

		Rect bounds = new Rect(0, (int) ((getBottom() - getTop()) * 0.45f),
				cv.getWidth(), getBottom());

		return bounds;
	}

	protected void dispatchDraw(Canvas canvas) {
		
		mFPSUtils.update();
		
		if (!mInit) {
			initWheel();
			mCanvasClipRegion = initCanvasClipRegion(canvas);

			// First-frame highlight of the slot at mNearest, which is 0 before any turn.
			highLightOn(false);

		}

		// The first draw's matrix is kept as the unrotated base, and each frame rotates a copy so
		// rotations never pile up.
		if (baseRotateMatrix == null) {
			baseRotateMatrix = canvas.getMatrix();

		}

		// Clipping before the matrix is replaced keeps the clip in unrotated coordinates, so it
		// does not turn with the wheel.
		canvas.clipRect(mCanvasClipRegion);

		Matrix mx = new Matrix(baseRotateMatrix);

		//start inertia fading and one-off check for automatic alignment
		handleInertia();
		
		// rotate the UI layout smoothly after user lifts finger
		// OR perform automatic alignment if in proximity of a NearestAngle
		if (deltaDeg != 0 && !mAutomaticAlignON) 
		{
			// The live angle is the resting angle plus the pending drag or coast offset, turned
			// about the view centre; the selection background gets the same angle so it turns with
			// the icons.
			mx.preRotate(rotFinalStatus + deltaDeg, getWidth() / 2,
					getHeight() / 2);
			mBgImageSel.mAngle = (rotFinalStatus + deltaDeg);
			mMoving = true;
		} 
		else 
		{
			handleAutoAlign();

			// Fires once per settle, because mMoving is cleared here even without a listener.
			// Example: mNearest 330 gives index 11, while 360 gives 12, which getWrappedindex
			// turns into 0.
			if ((rotFinalStatus == mNearest) 
					&& (mMoving == true)) 
			{
				mMoving = false;
				if (mOnSelectedListener != null) {
					mCurrIndex = (int) ((mNearest) / BOUNDARY);
					mOnSelectedListener
							.onSelected(getWrappedindex(mCurrIndex));
				}
			}
			mBgImageSel.mAngle = (rotFinalStatus);
			mx.preRotate(rotFinalStatus, getWidth() / 2, getHeight() / 2);
		}

		// Keeps requesting frames until movement and alignment have both stopped; after that
		// nothing redraws until something calls invalidate again.
		if (mMoving || mAutomaticAlignON)
			this.invalidate();

		canvas.setMatrix(mx);
		super.dispatchDraw(canvas);

		// Runs after the children are drawn, so it reads their measured sizes.
		rePositionItems();
	}

	/**
	 * Example with a step of 3.5: from 320 toward 330 it goes 323.5, 327, 330.5 and is clamped to
	 * 330; from 335 it goes 331.5, then 328, which is within 0.5 and snaps to 330.
	 */
	private void handleAutoAlign() 
	{
		// Equality falls into this branch on purpose. The step overshoots and is clamped straight
		// back, and this is the only branch that clears mAutomaticAlignON. The downward branch only
		// snaps within 0.5°, so the flag clears on the following frame.
		if (mNearest >= rotFinalStatus) // automatically align after movement
		{
			rotFinalStatus += mFPSUtils.getFPSindependentSpeed(AUTOALIGNSPEED);
			if (rotFinalStatus >= mNearest) 
			{
				rotFinalStatus = mNearest;
				mAutomaticAlignON = false;
			}
		} 
		else if (mNearest < rotFinalStatus) //mNearest < rotFinalStatus
		{
			rotFinalStatus -= mFPSUtils.getFPSindependentSpeed(AUTOALIGNSPEED);
			if (rotFinalStatus <= mNearest + 0.5) 
			{
				rotFinalStatus = mNearest;
			}
		}
	}

	/**
	 * Shrinks the coast speed by one step per frame, keeping its sign, and adds it to deltaDeg;
	 * any frame with inertia left also cancels alignment, so coasting beats snapping. Starting at
	 * 3 with a step of 0.2, it adds 2.8, 2.6 and so on down to 0.2, about 21° in all.
	 */
	private void handleInertia() 
	{
		//calculate inertia step for this frame
		float tmpinertia = mFPSUtils.getFPSindependentSpeed(INERTIADECREASESPEED);
		
		//calculate inertia and angular displacement for current frame
		if (Math.abs(mInertia) - tmpinertia > 0) 
		{
			mInertia = (Math.abs(mInertia) - tmpinertia) * Math.signum(mInertia);
			mAutomaticAlignON = false;
			mMoving = true;					
			deltaDeg += mInertia;
		} 
		else 
		{
			mInertia = 0;
		}
		
		//retrigger automatic alignment after inertia decrease
		if ((mInertiaON == true) && mInertia == 0) 
		{
			// Clearing the flag first makes alignment start once per release, even though inertia
			// stays at zero on later frames.
			mInertiaON = false;
			startAutomaticAlignment();
		}
	}

	/**
	 * Java's % keeps the sign of the left operand, so -15 % 360 is -15, shifted to 345; 725 gives
	 * 5.
	 */
	float wrapAngle(float angle)
	{
	    float res = angle % 360;
	    if(res<0)
	    {
	    	res = res + 360;
	    }
	    return res;
	}	
	
	OnSelectedListener mOnSelectedListener;
	/**
	 * Set by scrolling, coasting and live rotation, and cleared by dispatchDraw once the wheel
	 * rests on mNearest; while set, highLightOn does nothing and frames keep being requested.
	 */
	boolean mMoving;
	/**
	 * True while handleAutoAlign steps toward mNearest; inertia cancels it, and while set
	 * dispatchDraw skips the live-rotation branch.
	 */
	boolean mAutomaticAlignON = false;
	Context mCtx;

	/**
	 * Runs once per release. The int cast in the compound assignment truncates deltaDeg into the
	 * accumulator. For example, 60 + (-75.4) gives -15. The accumulator is then wrapped to 0..360
	 * and snapped to the slot that the wheel aligns to, while rotFinalStatus takes the unsnapped
	 * value wrapped to 0..360 (-15 gives 345, and both settle on 330).
	 */
	void startAutomaticAlignment() 
	{
		if (!mAutomaticAlignON) 
		{
			Log.d("wheel",
					"Entering automatic Alignment - mDegreeAccumulator:"
							+ mDegreeAccumulator + " deltaDeg:" + deltaDeg
							+ " rotFinalStatus:" + rotFinalStatus);
			// The compound assignment updates the accumulator in place, and the pre-snap total is
			// kept so rotFinalStatus itself is not snapped.
			int degbeforebounding = ((int) (mDegreeAccumulator += deltaDeg));

			mDegreeAccumulator = (int) findNearestAngle(wrapAngle(mDegreeAccumulator));

			//final value must remain 0-360
			rotFinalStatus = wrapAngle(degbeforebounding);
			
			deltaDeg = 0;
			// The int cast drops the fraction before the search, so 344.6 is searched as 344 and
			// gives 330, and 345.9 becomes 345, a tie that settles down to 330.
			mNearest = findNearestAngle( (int) rotFinalStatus );
			// Already on a slot means no stepping; dispatchDraw then sees rotFinalStatus equal to
			// mNearest and reports the slot on the next frame if mMoving is set.
			if (mNearest != rotFinalStatus)
				mAutomaticAlignON = true;

			Log.d("wheel", "Starting automatic Alignment - mNearest:"
					+ mNearest + " rotFinalStatus:" + rotFinalStatus);
		}
	}

	/**
	 * Speed divided by 20 becomes degrees per frame, added to any inertia left and capped at 3
	 * either way; a fling velocity of 2000 gives 100, cut to 3. A speed of 0 still adds 0.05, so
	 * the release goes through the inertia path to alignment.
	 */
	void startInertia(float speed) 
	{
		mInertiaON = true;
		float f = (speed == 0.f) ? 1.f : speed;
		mInertia += f / 20;
		if (Math.abs(mInertia) > 3) {
			mInertia = Math.signum(mInertia) * 3;
		}
	}

	/**
	 * ACTION_UP starts inertia before the detector sees the event, so a plain release decays its
	 * 0.05 on the next frame and aligns, while a fling the detector reports on the same event adds
	 * its speed on top.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_UP) {

			startInertia(0);
		}
		if (gestureDetector.onTouchEvent(event))
			return true;
		else
			return super.onTouchEvent(event);
	}

	/**
	 * Scans multiples of BOUNDARY from 0 to the first one past the angle and keeps the closest;
	 * the strict comparison sends ties down, so 15 gives 0, 45 gives 30 and 355 gives 360. An
	 * angle of -30 or less skips the loop and gives 0, so callers pass wrapped angles.
	 */
	private float findNearestAngle(float angle) 
	{
		float nearest = 0;
		float smallerdelta = BOUNDARY;

		for (int i = 0; i * BOUNDARY <(angle+BOUNDARY); i++) 
		{
			float temp = Math.abs(angle - (i * BOUNDARY));
			if (temp < smallerdelta) 
			{
				smallerdelta = temp;
				nearest = (i * BOUNDARY);
			}
		}
		return nearest;
	}

	/**
	 * Wraps a slot number into the array range, negatives included: -1 gives 11 and 12 gives 0;
	 * before initWheel it returns 0.
	 */
	public int getWrappedindex(int idx) 
	{
		int res;
		if (mItemsViewArray == null) {
			res = 0;
		} else {
			res = idx % mItemsViewArray.length;
			if (res < 0) {
				res += mItemsViewArray.length;
			}
		}
		return res;
	}

	/**
	 * Repaints every icon from the active list, then whites the selected slot without the plus;
	 * that second step does nothing while the wheel moves.
	 */
	public void resetIcons() 
	{
		highLightOff();
		highLightOn(false);
	}
	/**
	 * Gives each slot the grey plus look when any active track maps to it through
	 * FGTracks.getTrackIndexFromID, and plain grey otherwise; nothing changes before
	 * setActiveSounds has a list or before initWheel.
	 */
	public void highLightOff() 
	{
		//check if mItemsViewArray is initialized
		ArrayList<Track> actv = getActiveSounds();
		if ( (actv != null) && (mItemsViewArray != null)) 
		{
			for (int i = 0; i < mItemsViewArray.length; i++) 
			{
				boolean found= false;
				for(int k= 0;k< actv.size();k++) 
				{	
					int id= actv.get(k).getStemID();
					if (FGTracks.getTrackIndexFromID(id) == i) 
					{
						found = true;
						break;
					}
				}	
				if (found)
					mItemsViewArray[i].setImageBitmap(mImagesUnselectedPlus[i]);
				else
					mItemsViewArray[i].setImageBitmap(mImagesUnselected[i]);
			}
		}
	}

	/**
	 * Ignored while moving, so the white look only appears once the wheel is still; all slots are
	 * reset first so only one icon is white, and plussign picks the white plus look.
	 */
	public void highLightOn(boolean plussign) 
	{
		if (false == mMoving) 
		{
			if (mItemsViewArray != null) 
			{
				// End the actual highlight
				highLightOff();
				
				// get new imageview and set the highlight
				mCurrIndex = (int) ((mNearest) / BOUNDARY);

				int idx = getWrappedindex(mCurrIndex);
				mSelectedImageView = mItemsViewArray[idx];
				if (plussign)
					mSelectedImageView.setImageBitmap(mImagesSelectedPlus[idx]);
				else
					mSelectedImageView.setImageBitmap(mImagesSelected[idx]);
				invalidate();
			}
		}
	}

	/**
	 * Only a press inside mClipRegion is accepted; returning false makes onTouchEvent fall back to
	 * the layout's own handling. A press in the region but off the ring still returns true with
	 * dragStartDeg NaN, so later scrolls turn nothing.
	 */
	public boolean onDown(MotionEvent e) 
	{
		float x = e.getX() / getWidth();
		float y = e.getY() / getHeight();

		float density = getResources().getDisplayMetrics().density;

		// Both the touch point and mClipRegion are multiplied by density, so the test compares
		// like with like.
		float tx = e.getX() * density;
		float ty = e.getY() * density;
		if (!mClipRegion.contains((int) tx, (int) ty)) {
			return false;
		}

		dragStartDeg = xyToDegrees(x, y);
		if (!Float.isNaN(dragStartDeg)) {
		}

		return true;
	}

	/**
	 * Takes coordinates as fractions of the view size, and the ring lies 0.1 to 0.49 from the
	 * centre in those units. atan2 gets the x offset first, so angles run from straight below the
	 * centre: x 0.8, y 0.5 gives 90, the mirror point gives -90, and the range is -180 to 180.
	 */
	private float xyToDegrees(float x, float y) 
	{
		final float centerX = 0.5f;
		final float centerY = 0.5f;
		// angle of the point around the wheel centre, NaN outside the ring
		float distanceFromCenter = PointF.length(x - centerX, y - centerY);
		if (distanceFromCenter < 0.1f || distanceFromCenter > 0.49f) {
			return Float.NaN;
		} else {
			return (float) Math.toDegrees(Math.atan2(x - centerX, y - centerY));
		}
	}

	/**
	 * Signs are chosen to match rotate: on the right half a downward fling gives a positive speed,
	 * as a downward drag there gives a positive deltaDeg, and a rightward fling gives a negative
	 * one, as a rightward drag at the bottom does.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		float cx = e2.getX();

		// on the left half of the wheel vertical motion turns it the other way
		float tmpspeed = -velocityX + (cx < (this.getWidth() / 2) ? -velocityY : velocityY);
		
		startInertia(tmpspeed);
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Any scroll marks the wheel moving and drops the white highlight until it settles; a point
	 * that leaves the ring keeps the last rotation, and a drag that did not start on the ring
	 * returns false.
	 */
	public boolean onScroll(MotionEvent eventA, MotionEvent eventB,
			float distanceX, float distanceY) 
	{
		mMoving = true;
		boolean handled = true;
		if (null != mSelectedImageView) 
		{
			highLightOff();
		}

		if (!Float.isNaN(dragStartDeg)) 
		{
			float degrees = xyToDegrees(eventB.getX() / getWidth(),
					eventB.getY() / getHeight());
			if (!Float.isNaN(degrees)) 
			{
				rotate(degrees);
			}
		} 
		else 
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * The angle is relative to the drag start, scaled so 10° of finger movement turns the wheel
	 * 7°. While coasting or aligning, it adds the movement since the last event to the existing
	 * offset instead of replacing it.
	 */
	private void rotate(float newDeg) 
	{
		// Example outside coasting: a drag from 90° to 60° gives (90 - 60) × 0.7 = 21 as the whole
		// offset, since dragStartDeg stays fixed for the gesture.
		if (mAutomaticAlignON || mInertiaON) {
			deltaDeg += (dragStartDeg - newDeg)*ROTATIONSPEEDMULT;
			dragStartDeg = newDeg;
		} else {
			deltaDeg = (dragStartDeg - newDeg)*ROTATIONSPEEDMULT;
		}
		
		// Starts the frame loop; dispatchDraw keeps invalidating while mMoving is set.
		invalidate();
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * The tap is only logged; returning false makes onTouchEvent fall back to the layout's own
	 * handling.
	 */
	public boolean onSingleTapUp(MotionEvent e) 
	{
		Log.d("wheel", "onSingleTapUp onSingleTapUp onSingleTapUp onSingleTapUp");
		
		return false;
	}

	/**
	 * One listener at a time: a later call replaces it, and null stops notifications.
	 */
	public void SetOnSelectedListener(OnSelectedListener lst) {
		mOnSelectedListener = lst;
	}

	/**
	 * Receives a wrapped slot index each time the wheel settles after moving.
	 */
	public static interface OnSelectedListener {
		public void onSelected(int idx);
	}

	/**
	 * Before initWheel finds the record button, the callback is held and handed over in
	 * initRecordButton; only the latest held one is kept.
	 */
	public void setRecordingCallback(CocaRecordButton.OnRecordingStatusChange rcb) 
	{
		if (mRecordImage != null)
		{
			mRecordImage.setRecordingCallback(rcb);
		}
		else
		{
			mTmpRecordingCallBack = rcb;
		}
	}

	/**
	 * Needs initWheel to have run, since mRecordImage is only set there.
	 */
	public void recycle() 
	{
		mRecordImage.recycle();
	}

	/**
	 * Before the record button exists the beat is dropped.
	 */
	public void beat() 
	{
		if (mRecordImage != null)
			mRecordImage.beat();
	}

	/**
	 * Synchronised with getActiveSounds, through which highLightOff reads the list. The list is
	 * stored by reference, so later changes by the caller show through. The same stem IDs in the
	 * same order count as unchanged and cause no repaint; the same IDs in another order count as
	 * changed.
	 */
	public synchronized void setActiveSounds(ArrayList<Track> mSoundsList) 
	{
		if (mSoundsList != null)
		{
			boolean arethesame=true;
			
			if ((mActiveSounds == null) || (mSoundsList.size()!=mActiveSounds.size()) ) 
			{
				arethesame = false;
			}
			else 
			{
				for (int i = 0; i < mSoundsList.size(); i++) 
				{
					if (mActiveSounds.get(i).getStemID() != mSoundsList.get(i).getStemID()) 
					{
						arethesame = false;
						break;
					}
				}
			}
			if (arethesame == false) 
			{
				mActiveSounds = mSoundsList;
				boolean alreadypresent = false;
				// The current slot comes from mNearest and picks its track from
				// FGTracks.mAudiotrack, which needs an entry for every slot.
				mCurrIndex = getWrappedindex((int) ((mNearest) / BOUNDARY));
				for (int i = 0; i < mActiveSounds.size(); i++) 
				{
					if(mActiveSounds.get(i).getStemID() == FGTracks.mAudiotrack[mCurrIndex].getStemID()) 
					{
						alreadypresent = true;
						break;
					}
				}
				
				// The plus marks the selected slot when its track is in the new list; highLightOn
				// repaints every icon first and does nothing while the wheel moves.
				highLightOn(alreadypresent);
			}
		}
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public synchronized ArrayList<Track> getActiveSounds() {
		return mActiveSounds;
	}

}// class end
