/*
 * Runs an invisible text field over a full-screen view that hugs the bottom, so the soft keyboard
 * opens and what the user types reaches a listener set from outside. onCreate builds the view and
 * field, then after a 500 ms delay attaches the field, focuses it, shows the keyboard and hooks
 * two callbacks: text changes and keyboard height changes go to the static OnTextChangedListener.
 * When the keyboard height drops to 0, or the activity pauses, the search ends and the activity
 * finishes.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import pelvazo.window7.taskbar.view.AppSearchSpaceView;

public class AppSearch extends Activity{
	public interface OnTextChangedListener {
		public void onTextChanged(String s);
		public void onKeyboardSizeChanged(int h);
	}
	/**
	 * Set to this activity in onCreate and never cleared here.
	 */
	public static Context context;
	/**
	 * True from onCreate until onPause, where it is reset after finish() is requested.
	 */
	public static boolean isRunning = false;
	
	/**
	 * Static, so a listener set before the activity starts still gets its events; only the
	 * full-screen close path clears it.
	 */
	private static OnTextChangedListener onTextChangedListener;
	public static void setOnTextChangedListener(OnTextChangedListener l) {
		onTextChangedListener = l;
	}
	
	AppSearchSpaceView linearLayout;
    EditText editText;
    int editTextBottom = -1;
    boolean wasFullScreen;
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		wasFullScreen = getIntent().getBooleanExtra("full_screen", false);
		context = this;
		isRunning = true;

        linearLayout = new AppSearchSpaceView(context);
        linearLayout.setGravity(Gravity.BOTTOM);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(linearLayout);
		
        editText = new EditText(context);
        // Stops the keyboard from opening its own full-screen editing area in landscape, so the
        // keyboard stays a plain panel.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        int maxLength = 10;
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(fArray);

        // Fully transparent, so the field is unseen but still holds focus and gets typed text.
        editText.setAlpha(0);

        // Attach the invisible search field after a short delay, then bring up the keyboard
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                linearLayout.addView(editText);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if (onTextChangedListener != null)
                            onTextChangedListener.onTextChanged(charSequence.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                linearLayout.onKeyboardSizeChangedListener = new AppSearchSpaceView.OnKeyboardSizeChanged() {
                    @Override
                    public void onChanged(int h) {
                        // A height of 0 means the keyboard has closed, which ends the search.
                        if (h == 0) {
                            // In full-screen mode the listener gets minus the status bar height
                            // instead of 0, and is then cleared so the forwarding below does not
                            // also send 0.
                            if (wasFullScreen && onTextChangedListener != null) {
                                onTextChangedListener.onKeyboardSizeChanged(-AlwaysOnTopService.statusHeight);
                                onTextChangedListener = null;
                            }
                            finish();
                        }

                        // Without full screen, this also passes the closing height of 0.
                        if (onTextChangedListener != null)
                            onTextChangedListener.onKeyboardSizeChanged(h);
                    }
                };
            }
        }.sendEmptyMessageDelayed(0, 500);
    }
	
	@Override
	public void onPause() {
		super.onPause();

        // Leaving the activity reports the keyboard as gone, even if it was never closed.
        if (onTextChangedListener != null) {
            onTextChangedListener.onKeyboardSizeChanged(0);
        }

		finish();
		isRunning = false;
	}
}
