/*
 * Lets the user choose and order the apps shown in the side menu, using two lists: launcher
 * activities not yet in the menu, and the menu itself, which is stored as a JSON array of package
 * and class names under "menu_side". onCreate first reads the saved menu, then lists every
 * launcher activity not in it, sorted by label. Tapping a row toggles its check flag; the include
 * and exclude buttons move every checked row between the lists, and dragging reorders the menu
 * list. Each such edit sets isChanged, which makes Back ask whether to save, and save writes the
 * menu list in its displayed order and closes the screen.
 */
package pelvazo.window7.taskbar;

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
import android.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuAppsActivity extends Activity {

    Context context;
    SharedPreferences pref;
    /**
     * Set by include, exclude and drag edits; while true, Back shows the save dialog instead of
     * closing directly.
     */
    boolean isChanged;
    /**
     * Launcher activities not in the side menu, backing the left list; it is sorted once in
     * onCreate, and apps excluded later are appended at the end without resorting.
     */
    ArrayList<Apps> appses = new ArrayList<Apps>();
    /**
     * Side menu entries in the order they will be saved; drops reorder this list in place.
     */
    ArrayList<Apps> side_appses = new ArrayList<Apps>();
    AppsAdapter appsAdapter = null;
    AppsAdapter sideAppsAdapter = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        context = this;
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // While AlwaysOnTopService reports running, HideTaskBarService is started for the time this
        // screen is open. onDestroy starts AlwaysOnTopService again if it no longer reports
        // running.
        if (AlwaysOnTopService.isRunning) {
            Intent hb = new Intent(context, HideTaskBarService.class);
            startService(hb);
        }
        setContentView(R.layout.side_menu_apps);
        isChanged = false;
        ListView apps_listview = (ListView) findViewById(R.id.apps_list);
        DragSortListView side_apps_listview = (DragSortListView) findViewById(R.id.side_apps_list);
        side_apps_listview.setDropListener(onDrop);
        final PackageManager pm = getPackageManager();
        // load side menu apps
        String side_apps_str = pref.getString("menu_side", "[]");
        // Slot i holds the component of JSON entry i, or stays null when that entry was skipped,
        // so the lookup further down matches only saved entries that are still installed.
        ComponentName[] side_apps = new ComponentName[500];
        // Any failure, such as malformed JSON, ends the loop at that entry. Entries read before it
        // are kept; a saved activity that is no longer installed is skipped.
        try {
            JSONArray jsonArray = new JSONArray(side_apps_str);
            for (int i = 0 ; i < jsonArray.length() ; i++) {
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
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
        sideAppsAdapter = new AppsAdapter(side_appses, R.layout.include_row_second);
        side_apps_listview.setAdapter(sideAppsAdapter);
        side_apps_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Flips the row's check flag; the checkbox itself is made unclickable in getView,
                // so a row click is the only way to change it.
                side_appses.get(i).app_check = side_appses.get(i).app_check == true ? false : true;
                sideAppsAdapter.notifyDataSetChanged();
            }
        });
        // load apps
        List<ComponentName> side_apps_list = Arrays.asList(side_apps);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appinfo = pm.queryIntentActivities(intent, 0);
        for (int i = 0 ; i < appinfo.size() ; i++) {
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
        // Exchange sort on the lower-cased label, so position i ends with the smallest remaining
        // name; for example Maps, calendar, Browser becomes Browser, calendar, Maps regardless of
        // case.
        for (int i = 0 ; i < appses.size() - 1 ; i++) {
            for (int j = i + 1 ; j < appses.size() ; j++) {
                if (appses.get(i).app_name.toLowerCase().compareTo(appses.get(j).app_name.toLowerCase()) > 0) {
                    Collections.swap(appses, i, j);
                }
            }
        }
        appsAdapter = new AppsAdapter(appses, R.layout.include_row_first);
        apps_listview.setAdapter(appsAdapter);
        apps_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                appses.get(i).app_check = appses.get(i).app_check == true ? false : true;
                appsAdapter.notifyDataSetChanged();
            }
        });
        // include button
        findViewById(R.id.include).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks backwards so removing index i does not shift rows not yet visited; checked
                // apps therefore reach the side menu in reverse list order, e.g. checked rows 1
                // and 3 arrive as 3 then 1.
                for (int i = appses.size() - 1 ; i >= 0 ; i--) {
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
        // exclude button
        findViewById(R.id.exclude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same backward walk; apps returned to the left list are appended at its end
                // without resorting.
                for (int i = side_appses.size() - 1 ; i >= 0 ; i--) {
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
     * Shows Apps rows with icon, label and checkbox in the given row layout, which must contain
     * views with the ids icon, name and check.
     */
    private class AppsAdapter extends ArrayAdapter<Apps> {

        public AppsAdapter(List<Apps> bundles, int layout) {
            // R.id.name is where ArrayAdapter puts the item's toString() text; getView then
            // replaces it with the app label.
            super(context, layout, R.id.name, bundles);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // A holder is built only when super.getView inflated a new row; a recycled convertView
            // already carries the holder from its first use.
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
            // The label goes through Html.fromHtml, so entity or tag text in a label is rendered
            // rather than shown raw.
            holder.name.setText(Html.fromHtml(item.app_name));
            // A TextView has to be selected for marquee scrolling to run, in case the row layout
            // uses that ellipsize mode.
            holder.name.setSelected(true);
            holder.check.setChecked(item.app_check);
            // Without these the checkbox would take the touch, and the list's item click that
            // toggles app_check would not fire.
            holder.check.setFocusable(false);
            holder.check.setClickable(false);
            return v;
        }

    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox check;
    }

    /**
     * One row: app_package is the activity's component that save() writes out, and app_check is
     * the pending selection for include or exclude.
     */
    private class Apps {
        public String app_name;
        public Drawable app_icon;
        public ComponentName app_package;
        public boolean app_check;
    }

    /**
     * Writes side_appses in list order as objects with package and class, commits synchronously,
     * then closes the screen; if an exception is thrown, the error is shown as a toast and the
     * screen stays open.
     */
    private void save() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0 ; i < side_appses.size() ; i++) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.side_menu_apps_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The apply menu item saves and closes without asking.
            case R.id.apply:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The neutral Cancel button only dismisses the dialog, leaving the screen open with its
        // edits.
        if (isChanged) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(R.string.q_save);
            alertDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    save();
                }
            });
            alertDialog.setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            alertDialog.setNeutralButton(android.R.string.cancel, null);
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping a row where it started changes nothing and leaves isChanged as it was.
            if (from != to) {
                Apps temp = side_appses.get(from);
                // Removing first and then inserting at to puts the row at its dropped position:
                // from 0 to 2 in A, B, C, D gives B, C, A, D.
                side_appses.remove(from);
                side_appses.add(to, temp);
                sideAppsAdapter.notifyDataSetChanged();
                isChanged = true;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!AlwaysOnTopService.isRunning) {
            Intent ao = new Intent(context, AlwaysOnTopService.class);
            startService(ao);
        }
    }

}
