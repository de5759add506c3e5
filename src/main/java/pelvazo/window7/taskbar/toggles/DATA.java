/*
 * Flips mobile data from its current state and shows the new state in a short toast.
 */
package pelvazo.window7.taskbar.toggles;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import pelvazo.window7.taskbar.R;

/**
 * Uses TelephonyManager to toggle mobile data
 * @see android.telephony.TelephonyManager
 */

public class DATA {
	public static void toggleState(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the current state first, so each call inverts it; the toast text is the mobile
		// data label followed by the on or off string.
		boolean newState = !telephonyManager.isDataEnabled();
		telephonyManager.setDataEnabled(newState);
		Toast.makeText(context, context.getString(R.string.mobile_data)+" "+(newState?context.getString(R.string.on):context.getString(R.string.off)), Toast.LENGTH_SHORT).show();
	}
}
