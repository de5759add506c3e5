/*
 * Runs a search session with an invisible, focusable text field: half a second after creation the
 * field is attached, focused and the soft keyboard shown, and from then on every text change is
 * passed to one static listener registered with setOnTextChangedListener. When the keyboard is
 * hidden the listener receives null and the activity finishes half a second later; any pause
 * finishes it at once. Both exits suppress the transition animation.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import pelvazo.window7.taskbar.view.AppSearchSpaceView;
import pelvazo.window7.taskbar.view.SearchEditText;

public class AppSearchActivity extends Activity {
	public static boolean isRunning = false;
	public static Context context;
	/**
	 * Static, so one listener serves every instance; each call site checks for null because none
	 * may be registered.
	 */
	private static OnTextChangedListener onTextChangedListener;

	SearchEditText editText;
	AppSearchSpaceView linearLayout;
	boolean catch_keyboard;

	public static void setOnTextChangedListener(OnTextChangedListener onTextChangedListener){
		AppSearchActivity.onTextChangedListener = onTextChangedListener;
	}
	@Override
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);

		context = AppSearchActivity.this;
		isRunning = true;
		// Defaults to true; only when the caller passes false are keyboard height changes
		// forwarded.
		catch_keyboard = getIntent().getBooleanExtra("catch_keyboard",true);


		// initialize view
		linearLayout = new AppSearchSpaceView(context);
		linearLayout.setGravity(Gravity.BOTTOM);
		{
			// change layout with new one
			LayoutParams layoutParams = new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
			linearLayout.setLayoutParams(layoutParams);
		}
		setContentView(linearLayout);

		// create edit text
		editText = new SearchEditText(context, new SearchEditText.OnKeyboardHideListener() {
			@Override
			public void onHide() {
				// A null text tells the listener the search was dismissed, as distinct from an
				// empty string.
				if(onTextChangedListener != null)
					onTextChangedListener.onTextChanged(null);
				new Handler(){
					@Override
					public void handleMessage(Message msg) {
						finish();
						overridePendingTransition(0,0);
					}
				}.sendEmptyMessageDelayed(0, 500);
			}
		});
		int maxLength = 10;
		InputFilter[] filters = new InputFilter[1];
		// Limits input to 10 characters, so the listener never sees longer text.
		filters[0] = new InputFilter.LengthFilter(maxLength);
		editText.setFilters(filters);
		// Alpha 0 keeps the field invisible while it can still take focus and receive typing.
		editText.setAlpha(0);
		// attach the invisible edit text and open the keyboard after a short delay
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				linearLayout.addView(editText);
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
				imm.showSoftInput(editText, 0);
				// The watcher is added only after the field is attached, so nothing is reported
				// before the keyboard opens.
				editText.addTextChangedListener(new TextWatcher() {


					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Forwards the whole current text on each change, not only the changed
						// part.
						if(onTextChangedListener != null)
							onTextChangedListener.onTextChanged(charSequence.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
				// The keyboard-size callback is installed only in this mode and replaces any
				// earlier one on the layout.
				if(!catch_keyboard) {
					linearLayout.onKeyboardSizeChangedListener = new AppSearchSpaceView.OnKeyboardSizeChanged() {
						@Override
						public void onChanged(int height) {
							if (onTextChangedListener != null)
								onTextChangedListener.onKeyboardSizeChanged(height);
						}
					};
				}
			}
		}.sendEmptyMessageDelayed(0,500);

	}
	@Override
	public void onPause(){
		super.onPause();
		// Pausing ends the session, so switching away never leaves the hidden field behind.
		finish();
		overridePendingTransition(0,0);
		isRunning = false;
	}

	public interface OnTextChangedListener{
		void onTextChanged(String text);
		void onKeyboardSizeChanged(int Size);
	}
}
