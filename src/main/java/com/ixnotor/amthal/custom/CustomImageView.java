/*
 * ImageView that draws its image rotated by degree around its center. While its window has focus,
 * it advances degree by 0.1 every 200 ms through a Handler. onWindowFocusChanged starts and stops
 * this self-posting loop; run bumps the angle, wraps it, invalidates and reposts itself.
 */
package com.ixnotor.amthal.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView implements Runnable{

	Handler handler;
	float degree;
	long animationInterval;
	
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		animationInterval = 200;
		handler = new Handler();
	}
	
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		animationInterval = 200;
		handler = new Handler();
		
	}
	
	public CustomImageView(Context context) {
		super(context);
		
		animationInterval = 200;
		handler = new Handler();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		if(hasWindowFocus){
			// Gaining focus starts the loop and losing it removes pending posts, so the view does
			// not keep redrawing in the background.
			handler.postDelayed(this, animationInterval);
		}else{
			handler.removeCallbacks(this);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore confine the rotation to this view's image so later drawing on the same
		// canvas is unaffected.
		canvas.save();
		canvas.rotate(degree, getWidth()/2, getHeight()/2);
		super.onDraw(canvas);
		canvas.restore();
	}

	// Slowly rotates the image while the window has focus.
	@Override
	public void run() {
		degree += 0.1;
		// At 0.1 per tick, reaching 359 takes about 3590 ticks, roughly 12 minutes at 200 ms per
		// tick, before the angle wraps to 0.
		if(degree > 359){
			degree = 0;
		}
		invalidate();
		handler.postDelayed(this, animationInterval);
	}
}
