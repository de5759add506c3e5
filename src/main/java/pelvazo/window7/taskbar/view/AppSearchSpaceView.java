package pelvazo.window7.taskbar.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Fills the search window; when the soft keyboard resizes it, the listener gets the keyboard
 * height, the tallest height seen less the current one, so 0 means the keyboard is closed.
 */
public class AppSearchSpaceView extends LinearLayout {

	public interface OnKeyboardSizeChanged {
		void onChanged(int height);
	}

	public OnKeyboardSizeChanged onKeyboardSizeChangedListener;

	private int fullHeight = 0;

	public AppSearchSpaceView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fullHeight = Math.max(fullHeight, h);
		if (onKeyboardSizeChangedListener != null)
			onKeyboardSizeChangedListener.onChanged(fullHeight - h);
	}
}
