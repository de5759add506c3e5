/*
 * Reads the top edge of this window's visible display frame half a second after creation, then
 * stores it as the status bar height in a static field on AlwaysOnTopService, sets that service's
 * afterOpenMenu flag and finishes.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class StatusBarHeightActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Measure the status bar once the window has been laid out, then close
		Handler measureHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Rect rectgle = new Rect();
				Window window = StatusBarHeightActivity.this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
				// The visible frame starts just below the status bar, so its top, in pixels, is
				// taken as the bar's height.
				AlwaysOnTopService.statusHeight = rectgle.top;
				AlwaysOnTopService.afterOpenMenu = true;
				StatusBarHeightActivity.this.finish();
			}
		};
		measureHandler.sendEmptyMessageDelayed(0, 500L);
	}
}
