/*
 * Flips or sets Wi-Fi enablement through WifiManager; the toggle shows a toast naming the
 * requested state, while setState changes it silently.
 */
package pelvazo.window7.taskbar.toggles;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import pelvazo.window7.taskbar.R;

/**
 * Uses WifiManager to toggle Wi-Fi state
 * @see android.net.wifi.WifiManager
 */

public class WIFI {
	public static void toggleState(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// The toast reports this requested value rather than re-reading the adapter after the
		// call.
		boolean newState = !wifiManager.isWifiEnabled();
		wifiManager.setWifiEnabled(newState);
		Toast.makeText(context, context.getString(R.string.wifi)+" "+(newState?context.getString(R.string.on):context.getString(R.string.off)), Toast.LENGTH_SHORT).show();
	}
	
	public static void setState(Context context, boolean state) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(state);
	}
}
