/*
 * Lets the user choose which launchable activities go into the side menu and in what order, saved
 * as a JSON array of package/class pairs under the "menu_side" preference. onCreate rebuilds the
 * saved list first, then fills the other list with every launcher activity not already in it,
 * sorted by name. Row taps toggle a check flag, the include and exclude buttons move checked rows
 * between the lists, and drags reorder the side list. Any move or drag sets isChanged, which
 * decides whether leaving asks to save.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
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

import com.mobeta.android.dslv.DragSortListView;

import pelvazo.window7.taskbar.AlwaysOnTopService;
import pelvazo.window7.taskbar.HideTaskBarService;
import pelvazo.window7.taskbar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuAppsActivity extends Activity {

	Context context;

	/**
	 * Set only by drops, include and exclude; ticking rows alone leaves it false, so back then
	 * exits without a prompt.
	 */
	boolean isChanged;
	SharedPreferences pref;

	ArrayList<Apps> appses = new ArrayList<Apps>(), side_appses = new ArrayList<Apps>();

	AppsAdapter appsAdapter = null, sideAppsAdapter = null;

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		// The old index and the final index come from the drag; removing first and then inserting
		// at to gives the final order, e.g. from 0 to 2 on [A, B, C] gives [B, C] and then [B, C,
		// A].
		public void drop(int from, int to) {

			if (from != to) {

				Apps temp = side_appses.get(from);
				side_appses.remove(from);
				side_appses.add(to, temp);

				sideAppsAdapter.notifyDataSetChanged();

				isChanged = true;
			}
		}
	};

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		context = this;

		pref = getSharedPreferences("pref", MODE_PRIVATE);

		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));

		setContentView(R.layout.side_menu_apps);

		isChanged = false;

		ListView apps_listview = (ListView) findViewById(R.id.apps_list);

		DragSortListView side_apps_listview = (DragSortListView) findViewById(R.id.side_apps_list);
		side_apps_listview.setDropListener(onDrop);

		PackageManager pm = getPackageManager();

		String side_apps_str = pref.getString("menu_side", "[]");

		// Holds each saved component at its JSON index for the exclusion test below; unused slots
		// stay null, and more than 500 saved entries throws inside the try.
		ComponentName[] side_apps = new ComponentName[500];

		// One try covers the whole loop, so the first bad entry (bad JSON or a missing key) ends
		// loading with a toast; earlier entries stay, and later ones are not in side_apps, so those
		// still installed as launcher activities show up in the left list. An activity
		// getActivityInfo cannot find is skipped.
		try {

			JSONArray jsonArray = new JSONArray(side_apps_str);

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String app_package = jsonObject.getString("package");
				String app_class = jsonObject.getString("class");

				ComponentName app_component_name = new ComponentName(app_package, app_class);

				Apps apps = new Apps();

				ActivityInfo ai;
				try {
					ai = pm.getActivityInfo(app_component_name, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				apps.app_icon = ai.loadIcon(pm);
				apps.app_name = ai.loadLabel(pm).toString();

				side_apps[i] = app_component_name;
				apps.app_package = app_component_name;

				side_appses.add(apps);
			}

		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

		sideAppsAdapter = new AppsAdapter(side_appses, R.layout.include_row_second);
		side_apps_listview.setAdapter(sideAppsAdapter);
		side_apps_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				side_appses.get(position).app_check = !side_appses.get(position).app_check;
				sideAppsAdapter.notifyDataSetChanged();
			}
		});

		List<ComponentName> side_apps_list = Arrays.asList(side_apps);

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appinfo = pm.queryIntentActivities(intent, 0);

		for (int i = 0; i < appinfo.size(); i++) {

			Apps apps = new Apps();

			ActivityInfo ai = appinfo.get(i).activityInfo;

			ComponentName componentName = new ComponentName(ai.packageName, ai.name);

			if (!side_apps_list.contains(componentName)) {

				apps.app_icon = ai.loadIcon(pm);
				apps.app_name = ai.loadLabel(pm).toString();
				apps.app_package = componentName;

				appses.add(apps);
			}
		}

		// Exchange sort on lowercase labels: for each i, any smaller later name is swapped in, so
		// slot i ends with the smallest remaining name; e.g. [b, A, c] becomes [A, b, c].
		for (int i = 0; i < appses.size() - 1; i++)
			for (int j = i + 1; j < appses.size(); j++)
				if (appses.get(i).app_name.toLowerCase().compareTo(appses.get(j).app_name.toLowerCase()) > 0)
					Collections.swap(appses, i, j);

		appsAdapter = new AppsAdapter(appses, R.layout.include_row_first);
		apps_listview.setAdapter(appsAdapter);
		apps_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				appses.get(position).app_check = !appses.get(position).app_check;
				appsAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.include).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Walks backwards so that remove(i) only shifts rows already visited; checked rows
				// are appended to the side list unticked and in reverse order, e.g. checked X then
				// Y arrive as Y, X.
				for (int i = appses.size() - 1; i >= 0; i--) {

					Apps apps = appses.get(i);

					if (apps.app_check) {

						apps.app_check = false;

						side_appses.add(apps);
						appses.remove(i);
					}
				}

				appsAdapter.notifyDataSetChanged();
				sideAppsAdapter.notifyDataSetChanged();

				isChanged = true;
			}
		});

		findViewById(R.id.exclude).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same backward walk as include; returned rows go to the end of the left list,
				// unsorted.
				for (int i = side_appses.size() - 1; i >= 0; i--) {

					Apps apps = side_appses.get(i);

					if (apps.app_check) {

						apps.app_check = false;

						appses.add(apps);
						side_appses.remove(i);
					}
				}

				appsAdapter.notifyDataSetChanged();
				sideAppsAdapter.notifyDataSetChanged();

				isChanged = true;
			}
		});
	}

	/**
	 * Writes side_appses in its current order in the same shape onCreate reads, commits, and then
	 * closes; if anything throws, a toast shows the exception and the screen stays open with its
	 * edits.
	 */
	private void save() {
		try {

			JSONArray jsonArray = new JSONArray();

			for (int i = 0; i < side_appses.size(); i++) {

				ComponentName app_package = side_appses.get(i).app_package;

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("package", app_package.getPackageName());
				jsonObject.put("class", app_package.getClassName());

				jsonArray.put(jsonObject);
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("menu_side", jsonArray.toString());
			editor.commit();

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
	public void onBackPressed() {

		// Save writes and finishes, don't save finishes without writing, and cancel only closes
		// the dialog.
		if (isChanged)
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.q_save).setPositiveButton(
					R.string.save, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							save();
						}
					}).setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNeutralButton(android.R.string.cancel, null).show();
		else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// AlwaysOnTopService is started on exit whenever it is not running, whether or not it was
		// running when this screen opened.
		if (!AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
		CheckBox check;
	}

	private class Apps {
		Drawable app_icon;
		String app_name;
		ComponentName app_package;
		boolean app_check;
	}

	private class AppsAdapter extends ArrayAdapter<Apps> {

		public AppsAdapter(List<Apps> bundles, int layout) {
			super(context, layout, R.id.name, bundles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// A view that differs from convertView has just been inflated and needs a holder; a
			// reused view already carries one in its tag.
			if (v != convertView && v != null) {

				ViewHolder holder = new ViewHolder();

				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				holder.icon = icon;

				TextView name = (TextView) v.findViewById(R.id.name);
				holder.name = name;

				CheckBox check = (CheckBox) v.findViewById(R.id.check);
				holder.check = check;

				v.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();

			Apps item = getItem(position);

			holder.icon.setImageDrawable(item.app_icon);

			holder.name.setText(Html.fromHtml(item.app_name));
			holder.name.setSelected(true);

			holder.check.setChecked(item.app_check);
			// The checkbox cannot take focus or clicks, so a tap goes to the list's item listener,
			// which flips app_check; the box only shows that flag.
			holder.check.setFocusable(false);
			holder.check.setClickable(false);

			return v;
		}
	}
}
