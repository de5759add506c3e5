/*
 * Waits 500 ms after creation, then stores the top of the window's visible display frame as the
 * status bar height in AlwaysOnTopService, sets its afterOpenMenu flag and closes itself.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class StatusBarHeight extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Rect rectgle= new Rect();
				Window window= getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			    
				AlwaysOnTopService.statusHeight = rectgle.top;
				AlwaysOnTopService.afterOpenMenu = true;
				
				finish();
			}
		}.sendEmptyMessageDelayed(0, 500);
	}
}
