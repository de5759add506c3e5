/*
 * On creation closes AlwaysOnTopActivity if it is running, stops AlwaysOnTopService, and stays in
 * the foreground with an ongoing notification whose tap relaunches that activity, which restarts
 * the toggle.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class HideTaskBarService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if(AlwaysOnTopActivity.isRunning){
			((Activity)AlwaysOnTopActivity.context).finish();
		}

		stopService(new Intent(this, AlwaysOnTopService.class));
		PendingIntent pend = PendingIntent.getActivity(this, 1, new Intent(this, AlwaysOnTopActivity.class), 0);
		// Icon 0 is used when "show_noti" is false; otherwise the start drawable is shown.
		Notification noti = new Notification.Builder(this).setSmallIcon(getSharedPreferences("pref",Context.MODE_PRIVATE).getBoolean("show_noti",true) ? R.drawable.start : 0).setTicker(getString(R.string.app_name)).setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.click_to_show)).setContentIntent(pend).build();
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(511814, noti);	
	}
}
