/*
 * Starts the taskbar: onCreate adjusts stored start positions once, then updateCheck runs on a
 * worker thread, compares the installed version name with a version string fetched online or
 * cached in the "pref" preferences, and either asks the user to update or toggles between
 * AlwaysOnTopService and HideTaskBarService. The static context and isRunning fields are shared
 * with HideTaskBarService, which uses them to finish this activity. onCreate must set context
 * before updateCheck and dp2px run, since both read it.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class AlwaysOnTopActivity extends Activity {
	/**
	 * True from onCreate until onDestroy; HideTaskBarService checks it before casting context to
	 * an Activity and finishing it.
	 */
	public static boolean isRunning = false;
	/**
	 * Holds the most recently created instance, so every static reader sees that one activity.
	 */
	public static Context context;

	/**
	 * Version names are compared as decimal numbers, so any exception from lookup, network or
	 * parsing falls into the catch block and takes the same service choice as the no-update path.
	 */
	private void updateCheck(){
		new Thread(){
			@Override
			public void run(){
				try{
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					String version = pi.versionName;
					boolean isConnected = false;
					{
						ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
						if( netInfo != null && netInfo.isConnected() ){
							isConnected = true;
						}
					}
					String source;
					if( isConnected ){
						String CHECK_URL = "http://version-check.example/win7taskbar/VersionInfo.txt";
						StringBuffer url_content = new StringBuffer();

						URL page = new URL(CHECK_URL);
						InputStream is = page.openStream();
						InputStreamReader isr = new InputStreamReader(is);
						BufferedReader br = new BufferedReader(isr);
						String inStr;
						try {
							while ((inStr = br.readLine()) != null) url_content.append(inStr);
						} finally {
							br.close();
						}
						source = new String(url_content);
						// Caching the fetched text lets later offline launches still compare
						// against it.
						SharedPreferences.Editor editor = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
						editor.putString("ver", source);
						editor.commit();
					} else {
						// offline: fall back to the last version fetched
						SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
						// With nothing cached, "0.0" is used, which never exceeds a positive
						// installed version.
						source = prefs.getString("ver", "0.0");
					}
					// For example, fetched "1.5" against installed "1.4" gives 1.5 > 1.4 and shows
					// the dialog, while "1.4" against "1.4" does not.
					if (Double.parseDouble(source) > Double.parseDouble(version)){
						runOnUiThread(new Runnable(){ public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// Both dialog outcomes start HideTaskBarService before finishing, so the
						// taskbar ends up hidden behind its notification either way.
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								startService(new Intent(context, HideTaskBarService.class));
								Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
								marketLaunch.setData(Uri.parse("market://details?id=pelvazo.window7.taskbar"));
								startActivity(marketLaunch);
								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialogInterface){
								startService(new Intent(context, HideTaskBarService.class));
								finish();
							}
						}).setMessage(R.string.please_update).create().show();
						}});
					}else if(AlwaysOnTopService.isRunning){
						startService(new Intent(context, HideTaskBarService.class));
					} else {
						startService(new Intent(context, AlwaysOnTopService.class));
					}
				}catch(Exception e){
					if(AlwaysOnTopService.isRunning){
						startService(new Intent(context, HideTaskBarService.class));
					} else {
						startService(new Intent(context, AlwaysOnTopService.class));
					}
				}

			}
		}.start();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = AlwaysOnTopActivity.this;
		isRunning = true;
		{
			int dis_width, dis_height;
			SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

			// one-time conversion of the stored start positions
			if(prefs.getBoolean("first22",true)){
				Configuration config = getResources().getConfiguration(); // 현재 화면의 제방향 회전값을 가져온다.

				Display dis = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				// In landscape the two sides are swapped, so dis_width and dis_height always hold
				// the portrait width and height.
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait
					dis_width = dis.getWidth();
					dis_height = dis.getHeight();
				} else { // landscape
					dis_width = dis.getHeight();
					dis_height = dis.getWidth();
				}
				SharedPreferences.Editor editor = prefs.edit();
				// Each stored offset is mirrored to the opposite edge less 28dp and clamped at 0;
				// for example height 800, stored 100, density 1.5 gives 800 - 100 - 42 = 658.
				editor.putInt("start_y",Math.max(dis_height - prefs.getInt("start_y",0) - dp2px(28),0));
				editor.putInt("start_y_land",Math.max(dis_width - prefs.getInt("start_y_land",0) - dp2px(28),0));
				editor.putBoolean("first22",false);
				editor.commit();
			}
		}
		updateCheck();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}
	/**
	 * Converts through the current display density and truncates, e.g. 28dp at density 1.5 becomes
	 * 42px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());		
	}
}
