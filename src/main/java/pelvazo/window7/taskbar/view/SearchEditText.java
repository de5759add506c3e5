package pelvazo.window7.taskbar.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The search field; back pressed while the keyboard is up closes the keyboard and reports it to
 * the listener.
 */
public class SearchEditText extends EditText {

	public interface OnKeyboardHideListener {
		void onHide();
	}

	private final OnKeyboardHideListener onKeyboardHideListener;

	public SearchEditText(Context context, OnKeyboardHideListener onKeyboardHideListener) {
		super(context);
		this.onKeyboardHideListener = onKeyboardHideListener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			onKeyboardHideListener.onHide();
		return super.onKeyPreIme(keyCode, event);
	}
}
