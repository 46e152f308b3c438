/*
 * Draws the view's image rotated by -mAngle degrees about its centre; callers must trigger a
 * redraw after changing mAngle.
 */
package com.ixtafen.cocacola.londonbeat.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixtafen.cocacola.londonbeat.R;

public class StaticImageView extends ImageView
{
	Bitmap mImage;
	Paint pt;
	Matrix identityMatrix;
	public float mAngle = 0;
	public StaticImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mImage = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.circlesel);
		pt = new Paint();
		identityMatrix = new Matrix();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{	
		canvas.save();
		
		Matrix mt = canvas.getMatrix();
		// The sign is flipped, so an mAngle of 30 turns the image 30 degrees against the direction
		// of a positive rotate.
		mt.preRotate(-mAngle, getWidth()/2, getHeight()/2);
		canvas.setMatrix(mt);
		
		super.onDraw(canvas);
		
		canvas.restore();
	}
}
