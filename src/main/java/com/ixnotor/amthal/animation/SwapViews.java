/*
 * Runnable that completes a two-sided flip. It hides the view currently shown, reveals the other,
 * and rotates the revealed view back to flat with a 500 ms decelerating Flip3dAnimation.
 * mIsFirstView picks the direction, from image1 to image2 or back. The caller's listener receives
 * the animation callbacks.
 */
package com.ixnotor.amthal.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public final class SwapViews implements Runnable{
	private boolean mIsFirstView;
	View image1;
	View image2;
	Animation.AnimationListener animationListener;
	
    public SwapViews(boolean isFirstView, View image1, View image2, Animation.AnimationListener animationListener) {
        mIsFirstView = isFirstView;
        this.image1 = image1;
        this.image2 = image2;
        this.animationListener = animationListener;
    }

    @Override
    public void run() {
        // The pivot is taken from image1 even when image2 is animated, so it is centered on image2
        // only when both views have the same size; for example, a 200x100 view gives a pivot of
        // (100, 50). Before layout, the width and height are 0 and the pivot falls at the corner.
        final float centerX = image1.getWidth() / 2.0f;
        final float centerY = image1.getHeight() / 2.0f;
        Flip3dAnimation rotation;

        if (mIsFirstView) {
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.VISIBLE);
            image2.requestFocus();

            // Showing image2 rotates it from -90 to 0 degrees. The other branch rotates image1
            // from 90 to 0 degrees.
            rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
        } else {
            image2.setVisibility(View.GONE);
            image1.setVisibility(View.VISIBLE);
            image1.requestFocus();

            rotation = new Flip3dAnimation(90, 0, centerX, centerY);
        }

        rotation.setDuration(500);
        // Fill-after keeps the final 0-degree transform once the animation ends, so the revealed
        // view stays flat.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        
        rotation.setAnimationListener(animationListener);

        if (mIsFirstView) {
        	image2.startAnimation(rotation);
        } else {
        	image1.startAnimation(rotation);
        }
    }
}
