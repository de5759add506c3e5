/*
 * Declared in the manifest for BOOT_COMPLETED: starts AlwaysOnTopService after the device has
 * booted, unless the user unticked "Start automatically" (pref "auto_start" in the "pref"
 * preferences, default true).
 */
package pelvazo.window7.taskbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("auto_start", true))
			context.startService(new Intent(context, AlwaysOnTopService.class));
	}
}
