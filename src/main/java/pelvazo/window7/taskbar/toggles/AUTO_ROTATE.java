/*
 * Flips, sets or reads the accelerometer-rotation system setting, stored as 1 for on and 0 for
 * off; only the toggle shows a toast naming the new state.
 */
package pelvazo.window7.taskbar.toggles;

import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

import pelvazo.window7.taskbar.R;

/**
 * Uses system settings to toggle auto-rotation
 * @see android.provider.Settings.System
 */

public class AUTO_ROTATE {
	
	public static void toggleState(Context context) {
		// One minus the value maps 1 to 0 and 0 to 1; an absent setting reads as 0, so it becomes
		// 1.
		int newState = 1-Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, newState);
		Toast.makeText(context, context.getString(R.string.auto_rotate)+" "+(newState==1?context.getString(R.string.on):context.getString(R.string.off)), Toast.LENGTH_SHORT).show();
	}
	
	public static void setState(Context context, boolean state) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, state?1:0);
	}
	
	public static boolean getState(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
}
