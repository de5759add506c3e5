/*
 * Lets the user edit one folder's name and its list of apps, then returns the result to the
 * caller. The intent brings the folder name, a JSON array of package/class pairs and a position;
 * onCreate turns the pairs into the folder list and fills a second list with all launcher
 * activities not already in the folder, sorted by name. Rows are toggled by tapping, the include
 * and exclude buttons move the checked rows between the two lists, and the folder list can be
 * reordered by dragging. save() writes the folder list back as JSON with the name and the same
 * position; back asks to save once anything has changed.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class EditFolderAppsActivity extends Activity{
	Context context;
	TextView folder_name;
	
	String name;
	/**
	 * Launcher apps outside the folder, shown in the first list.
	 */
	ArrayList<Apps> appses = new ArrayList<Apps>();
	/**
	 * Apps in the folder, in saved order; save() writes this order.
	 */
	ArrayList<Apps> folder_appses = new ArrayList<Apps>();
	AppsAdapter appsAdapter=null;
	AppsAdapter folderAppsAdapter=null;
	/**
	 * Set by renaming, include, exclude and dragging, but not by checking rows, so only real edits
	 * trigger the save prompt in onBackPressed.
	 */
	boolean isChanged;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.folder_apps);

		isChanged = false;
		
		ListView apps_listview = (ListView) findViewById(R.id.apps_list);
		DragSortListView folder_apps_listview = (DragSortListView) findViewById(R.id.folder_apps_list);
		folder_apps_listview.setDropListener(onDrop);
		name = getIntent().getStringExtra("name");
		
		folder_name = (TextView) findViewById(R.id.folder_name);
		folder_name.setText(String.format(getString(R.string.folder_name), name));

        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder editalert = new AlertDialog.Builder(context);
                final EditText input = new EditText(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                input.setText(name);
                editalert.setTitle(R.string.input_folder_new_name)
			    .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            name = input.getText().toString();
                            folder_name.setText(String.format(getString(R.string.folder_name), name));
                            isChanged = true;
                        }
                });
                editalert.show();
            }
        });
		
		PackageManager pm=getPackageManager();
		
		String folder_apps_str = getIntent().getStringExtra("apps");
		// Indexed by JSON position, so slots for skipped entries stay null; only used to exclude
		// these apps from the other list.
		ComponentName[] folder_apps = new ComponentName[500];
		// One try covers the whole loop. Malformed JSON stops loading, and the entries read before
		// it are kept; an uninstalled activity is skipped.
		try {
			JSONArray jsonArray = new JSONArray(folder_apps_str);
			for (int i=0; i < jsonArray.length(); i++) {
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
				 folder_apps[i] = app_component_name;
				 apps.app_package = app_component_name;
				 folder_appses.add(apps);
			}
		} catch(Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

		folderAppsAdapter = new AppsAdapter(folder_appses, R.layout.include_row_second);
		folder_apps_listview.setAdapter(folderAppsAdapter);
        folder_apps_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                folder_appses.get(i).app_check = !folder_appses.get(i).app_check;
                folderAppsAdapter.notifyDataSetChanged();
            }
        });

        // A fixed-size view over the array; contains() compares by ComponentName.equals, and the
        // null slots match nothing.
        List<ComponentName> folder_apps_list = Arrays.asList(folder_apps);

		Intent intent =new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appinfo = pm.queryIntentActivities(intent, 0);
		
		for(int i=0;i<appinfo.size();i++) {
			Apps apps = new Apps();
			ActivityInfo ai = appinfo.get(i).activityInfo; 
			ComponentName componentName = new ComponentName(ai.packageName, ai.name);
            // An app already in the folder is not offered again in the other list.
            if (folder_apps_list.contains(componentName))
                continue;

			apps.app_icon = ai.loadIcon(pm);
			apps.app_name = ai.loadLabel(pm).toString();
			apps.app_package = componentName;
			appses.add(apps);
		}
		
		// Exchange sort: each slot i takes the smallest remaining name by case-insensitive
		// compare, giving ascending order. For "mail", "Camera", "browser", i=0 swaps in "Camera",
		// then "browser", so the order ends as browser, Camera, mail. It costs O(n²) compares.
		for (int i = 0; i < appses.size() - 1; i++) {
			for (int j = i + 1; j < appses.size(); j++) {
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
                appses.get(i).app_check = !appses.get(i).app_check;
                appsAdapter.notifyDataSetChanged();
            }
        });
		
		findViewById(R.id.include).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks backwards so that remove(i) shifts only rows already visited. Moved apps
                // are added to the end of the folder in reverse of their list order.
                for (int i=appses.size()-1;i>=0;i--) {
                    Apps apps = appses.get(i);
                    if (apps.app_check) {
                        // The check is cleared so the app does not show as selected in its new
                        // list.
                        apps.app_check = false;
                        folder_appses.add(apps);
                        appses.remove(i);
                    }
                }

                appsAdapter.notifyDataSetChanged();
                folderAppsAdapter.notifyDataSetChanged();
                isChanged = true;
            }
        });
		
		findViewById(R.id.exclude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same backward removal as include; apps put back go to the end of the other list
                // and are not re-sorted.
                for (int i = folder_appses.size()-1;i>=0;i--) {
                    Apps apps = folder_appses.get(i);
                    if (apps.app_check) {
                        apps.app_check = false;
                        appses.add(apps);
                        folder_appses.remove(i);
                    }
                }

                appsAdapter.notifyDataSetChanged();
                folderAppsAdapter.notifyDataSetChanged();
                isChanged = true;
            }
        });
	}

	/**
	 * Moves the dragged row by removing it and inserting it at the target index; after the remove,
	 * the list indices above from shift down by one, and the drag list reports the target in those
	 * terms.
	 */
	private DragSortListView.DropListener onDrop =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					if (from != to) {
						Apps temp = folder_appses.get(from);
						folder_appses.remove(from);
						folder_appses.add(to, temp);
						folderAppsAdapter.notifyDataSetChanged();
                        isChanged = true;
					}
				}
			};

	/**
	 * Serializes the folder in display order as package/class objects, the same shape onCreate
	 * reads. The position extra is passed back unchanged, -1 if none was given, so the caller can
	 * tell which folder was edited.
	 */
	private void save() {
		try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0;i<folder_appses.size();i++)
			{
				ComponentName app_package = folder_appses.get(i).app_package;
				 
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("package", app_package.getPackageName());
				jsonObject.put("class", app_package.getClassName());
				jsonArray.put(jsonObject);
			}
			
			Intent i = new Intent();
			i.putExtra("position", getIntent().getIntExtra("position", -1));
			i.putExtra("name", name);
			i.putExtra("apps", jsonArray.toString());
			// On an exception the activity stays open with no result and the error is shown as a
			// toast.
			setResult(RESULT_OK, i);
			finish();
		} catch(Exception e) {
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
		boolean returnValue = true;
		switch (item.getItemId()) {
			case R.id.apply:
				save();
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}

    @Override
    public void onBackPressed() {
        // Save stores and finishes, don't save finishes without a result, and cancel (null
        // listener) just dismisses the dialog.
        if (isChanged) {
            new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.q_save)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        save();
                    }
                })
                .setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        finish();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
        } else {
            super.onBackPressed();
        }
    }

	private class ViewHolder {
		ImageView icon;
		TextView name;
		CheckBox check;
	}
	
	/**
	 * ArrayAdapter inflates the given row layout and sets the text of R.id.name; getView then
	 * fills the icon, name and checkbox through a holder.
	 */
	private class AppsAdapter extends ArrayAdapter<Apps> {
		public AppsAdapter(List<Apps> items, int layout) {
			super(context, layout, R.id.name, items);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// A view differing from convertView was just inflated, so it gets a new holder; a
			// reused view already carries one in its tag.
			if (v != convertView && v != null) {
				ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.check = (CheckBox) v.findViewById(R.id.check);
				v.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) v.getTag();
			Apps item = getItem(position);
			holder.icon.setImageDrawable(item.app_icon);
			// The label is parsed as HTML, so markup characters in an app name are interpreted,
			// not shown as typed.
			holder.name.setText(Html.fromHtml(item.app_name));
			holder.name.setSelected(true);
			holder.check.setChecked(item.app_check);
			// The checkbox neither takes focus nor clicks, so taps reach the list's item click
			// listener, which toggles app_check.
			holder.check.setFocusable(false);
			holder.check.setClickable(false);
			return v;
		}
	}
	
	/**
	 * One row in either list; app_check is the selection state that include and exclude act on.
	 */
	private class Apps {
		public Drawable app_icon;
		public String app_name;
		public ComponentName app_package;
		public boolean app_check;
	}
}
