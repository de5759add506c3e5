/*
 * Flips, sets or reads the default Bluetooth adapter's on state; the toggle also shows a toast
 * naming the state it asked for.
 */
package pelvazo.window7.taskbar.toggles;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.Toast;

import pelvazo.window7.taskbar.R;

/**
 * Uses android BluetoothAdapter to toggle the state
 * @see android.bluetooth.BluetoothAdapter
 */

public class BLUETOOTH {
	public static void toggleState(Context context) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// This is computed before the switch, so the toast reports the requested state; the
		// adapter may not have finished changing when the toast appears.
		boolean newState = !mBluetoothAdapter.isEnabled();
		if (newState) {
			mBluetoothAdapter.enable();
		} else {
			mBluetoothAdapter.disable();
		}
		Toast.makeText(context, context.getString(R.string.bluetooth)+" "+(newState?context.getString(R.string.on):context.getString(R.string.off)), Toast.LENGTH_SHORT).show();
	}
	
	public static void setState(Context context, boolean state) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (state) {
			mBluetoothAdapter.enable();
		} else {
			mBluetoothAdapter.disable();
		}
	}
	
	public static boolean getState(Context context) {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
}
