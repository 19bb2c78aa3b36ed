/*
 * Gallery that moves exactly one item per fling, playing slide animations on the outgoing and
 * incoming item views, and that lets mostly vertical drags reach its children. canNavigate gates
 * moves: each move clears it, and the shared listener sets it back when the incoming view's
 * animation ends, so flings made during a transition are ignored. onScroll is overridden to return
 * false, so Gallery's own drag scrolling is skipped and items change only through flings.
 */
package com.ixnotor.amthal.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;

import com.ixnotor.amthal.R;

public class CustomGallery extends Gallery {
	private Animation slideIn;
	private Animation slideIn2;
	private Animation slideOut;
	private Animation slideOut2;

	boolean canNavigate = true;

	/**
	 * Attached only to the animations that play on the newly selected view, so navigation re-opens
	 * only when the incoming slide has finished.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			canNavigate = true;
		}
	};

	boolean isDown = false;
	float oldX,oldY;

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimations();
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations();
	}

	public CustomGallery(Context context) {
		super(context);
		initAnimations();
	}

	private void initAnimations() {
		slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.gallery_item_slide_in);
		slideIn.setAnimationListener(animationListener);
		slideIn2 = AnimationUtils.loadAnimation(getContext(), R.anim.gallery_item_slide_in2);

		slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.gallery_item_slide_out);
		slideOut2 = AnimationUtils.loadAnimation(getContext(), R.anim.gallery_item_slide_out2);
		slideOut2.setAnimationListener(animationListener);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A positive X velocity means the finger moved right, which shows the previous item; any
		// other value, including zero, moves to the next one.
		if(velocityX > 0){
			movePrevious();
		}else{
			moveNext();
		}
		return true;
	}

	public void moveNext() {
		// With 5 items and item 4 selected, nothing happens, because there is no item after the
		// last.
		if (getSelectedItemPosition() < getCount() - 1 && canNavigate) {
			canNavigate = false;
			// The old view is animated before setSelection; after setSelection, getSelectedView
			// returns the new item, which gets the second animation.
			getSelectedView().startAnimation(slideOut);
			
			setSelection(getSelectedItemPosition() + 1, true);
			
			getSelectedView().startAnimation(slideOut2);
			
		}
	}

	public void movePrevious() {
		if (getSelectedItemPosition() > 0 && canNavigate) {
			canNavigate = false;

			getSelectedView().startAnimation(slideIn2);
			
			setSelection(getSelectedItemPosition() - 1, true);
			
			getSelectedView().startAnimation(slideIn);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;

		final int action = ev.getAction();
		switch (action) {

		case MotionEvent.ACTION_DOWN: {

			oldX = ev.getX();
			oldY = ev.getY();
			isDown = true;

			result = super.onInterceptTouchEvent(ev);

			break;
		}

		case MotionEvent.ACTION_MOVE: {

			// Let mostly vertical moves pass through to the children,
			// intercept the rest.
			if (isDown){
				float diffX = Math.abs(ev.getX()-oldX);
				// The 20-pixel bias favours passing moves through: dx 30 and dy 15 gives 35 > 30,
				// so the move reaches the child, while dx 40 and dy 15 gives 35 < 40, so it is
				// intercepted. If no down was recorded, the move is always intercepted.
				float diffY = Math.abs(ev.getY()-oldY) + 20;
				
				if(diffY > diffX){
					break;
				}
			}
			// Returning true hands the rest of the gesture to the gallery's own touch handling,
			// where the fling is detected.
			result = true;

			break;
		}

		case MotionEvent.ACTION_UP: {
			isDown = false;

			result = super.onInterceptTouchEvent(ev);
			break;
		}

		default: {
			result = super.onInterceptTouchEvent(ev);
			break;
		}
		}

		return result;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
}
