package com.ixnotor.amthal.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Once the first half of a flip ends, posts SwapViews to show the other view and finish the flip.
 */
public final class DisplayNextView implements Animation.AnimationListener {
	private boolean mCurrentView;
	View image1;
	View image2;
	Animation.AnimationListener animationListener;

	public DisplayNextView(boolean currentView, View image1, View image2, Animation.AnimationListener animationListener) {
		mCurrentView = currentView;
		this.image1 = image1;
		this.image2 = image2;
		this.animationListener = animationListener;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		image1.post(new SwapViews(mCurrentView, image1, image2, animationListener));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
