/*
 * Lets the user tick the launcher activities to leave out of the start menu. The ticked ones are
 * saved as a JSON array of package/class pairs under the "hide_apps" preference, which
 * AlwaysOnTopService reads when it builds its app list.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import pelvazo.window7.taskbar.AlwaysOnTopService;
import pelvazo.window7.taskbar.HideTaskBarService;
import pelvazo.window7.taskbar.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HideAppsActivity extends Activity {

	Context context;
	SharedPreferences pref;

	/**
	 * One entry per launcher activity, sorted by label once loaded; the tick on each entry is the
	 * only state the screen edits before save.
	 */
	ArrayList<Apps> appses = new ArrayList<Apps>();

	AppsAdapter appsAdapter = null;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		context = this;

		pref = getSharedPreferences("pref", MODE_PRIVATE);

		// Puts the taskbar away while this screen is open; onDestroy starts AlwaysOnTopService
		// again if it is no longer running.
		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));

		setContentView(R.layout.hide_apps);

		// The previously saved hidden apps, used only to pre-tick rows; a parse error shows a
		// toast and keeps the entries read before it.
		List<ComponentName> hide_apps = new ArrayList<ComponentName>();
		try {
			JSONArray jsonArray = new JSONArray(pref.getString("hide_apps", "[]"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				hide_apps.add(new ComponentName(jsonObject.getString("package"), jsonObject.getString("class")));
			}
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

		PackageManager pm = getPackageManager();

		// ACTION_MAIN with CATEGORY_LAUNCHER returns the activities a launcher would list, the
		// same set the start menu is built from.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appinfo = pm.queryIntentActivities(intent, 0);

		for (int i = 0; i < appinfo.size(); i++) {

			Apps apps = new Apps();

			ActivityInfo ai = appinfo.get(i).activityInfo;

			apps.app_package = new ComponentName(ai.packageName, ai.name);
			apps.app_icon = ai.loadIcon(pm);
			apps.app_name = ai.loadLabel(pm).toString();
			// ComponentName equality compares package and class, so an app is ticked only when
			// both match a saved entry.
			apps.app_check = hide_apps.contains(apps.app_package);

			appses.add(apps);
		}

		// Exchange sort by lowercased label: for each slot i, every later entry with a smaller
		// label is swapped in, so slot i ends with the smallest remaining label. For "b", "A",
		// "c", i = 0 swaps "A" forward, giving "A", "b", "c", and no later swap is needed.
		for (int i = 0; i < appses.size() - 1; i++)
			for (int j = i + 1; j < appses.size(); j++)
				if (appses.get(i).app_name.toLowerCase().compareTo(appses.get(j).app_name.toLowerCase()) > 0)
					Collections.swap(appses, i, j);

		ListView apps_listview = (ListView) findViewById(R.id.apps_list);
		appsAdapter = new AppsAdapter(appses);
		apps_listview.setAdapter(appsAdapter);
		apps_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A tap only flips the tick in memory; nothing is stored until the apply menu item
				// calls save.
				appses.get(position).app_check = !appses.get(position).app_check;
				appsAdapter.notifyDataSetChanged();
			}
		});
	}

	/** Writes the ticked apps in the shape AlwaysOnTopService reads, then closes. */
	private void save() {
		// Only ticked entries are written, and the new array replaces the whole previous
		// "hide_apps" value, so unticking an app shows it again.
		try {

			JSONArray jsonArray = new JSONArray();

			for (int i = 0; i < appses.size(); i++) {

				if (!appses.get(i).app_check)
					continue;

				ComponentName app_package = appses.get(i).app_package;

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("package", app_package.getPackageName());
				jsonObject.put("class", app_package.getClassName());

				jsonArray.put(jsonObject);
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("hide_apps", jsonArray.toString());
			editor.commit();

			// The screen closes only after the commit; if building the JSON throws, it stays open
			// with the error as a toast.
			finish();

		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.side_menu_apps_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.apply:
			save();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}

	/**
	 * One row of the list: the activity's icon, label, package/class name and whether it is ticked
	 * to hide.
	 */
	private class Apps {
		Drawable app_icon;
		String app_name;
		ComponentName app_package;
		boolean app_check;
	}

	private class AppsAdapter extends ArrayAdapter<Apps> {

		public AppsAdapter(List<Apps> bundles) {
			super(context, R.layout.hide_apps_row, R.id.name, bundles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			Apps item = getItem(position);

			((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.app_icon);
			((TextView) v.findViewById(R.id.name)).setText(item.app_name);

			CheckBox check = (CheckBox) v.findViewById(R.id.check);
			check.setChecked(item.app_check);
			// The check box only mirrors app_check; with it unfocusable and unclickable, a tap on
			// it reaches the list's item click listener, the one path that flips the tick.
			check.setFocusable(false);
			check.setClickable(false);

			return v;
		}
	}
}
