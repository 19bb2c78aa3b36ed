// Stand-in for the AdWhirl ad service's layout, which is not to be had here: an empty view group
// that shows no ads and calls nothing.
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxWidth(int width) {
	}

	public void setMaxHeight(int height) {
	}
}
