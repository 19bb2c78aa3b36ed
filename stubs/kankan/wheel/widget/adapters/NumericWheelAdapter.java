// Replacement of the android-wheel picker's numeric adapter, which Maven Central does not serve:
// the numbers from min to max, one item each.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {
	private final int min, max;

	public NumericWheelAdapter(Context context, int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getItemsCount() {
		return max - min + 1;
	}

	public String getItemText(int index) {
		return String.valueOf(min + index);
	}
}
