/*
 * Lists the start menu folders saved under the "folders" preference, a JSON array of {name, apps}
 * objects whose apps are package/class pairs. Add asks for a name, the row's delete icon removes
 * a folder, and a tap opens EditFolderAppsActivity, whose result replaces the folder at its
 * position. Every change is saved at once.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import pelvazo.window7.taskbar.AlwaysOnTopService;
import pelvazo.window7.taskbar.EditFolderAppsActivity;
import pelvazo.window7.taskbar.HideTaskBarService;
import pelvazo.window7.taskbar.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditFoldersActivity extends Activity {

	/**
	 * Request code for EditFolderAppsActivity; onActivityResult acts only on results that carry
	 * it.
	 */
	static final int REQUEST_EDIT_FOLDER = 1;

	Context context;
	SharedPreferences pref;

	/**
	 * The folder objects in list order; the adapter is built on this same list, so a change here
	 * shows after notifyDataSetChanged, and save writes the whole list back.
	 */
	ArrayList<JSONObject> folders = new ArrayList<JSONObject>();

	FoldersAdapter foldersAdapter;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		context = this;

		pref = getSharedPreferences("pref", MODE_PRIVATE);

		// While this screen is open the taskbar is put away through HideTaskBarService; onDestroy
		// starts AlwaysOnTopService again if it is no longer running.
		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));

		setContentView(R.layout.edit_folders);

		try {
			// A missing preference reads as "[]", an empty list; if parsing fails part way, the
			// folders read before the failure stay and the error shows as a toast.
			JSONArray jsonArray = new JSONArray(pref.getString("folders", "[]"));
			for (int i = 0; i < jsonArray.length(); i++)
				folders.add(jsonArray.getJSONObject(i));
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

		ListView folders_listview = (ListView) findViewById(R.id.folders_list);
		foldersAdapter = new FoldersAdapter();
		folders_listview.setAdapter(foldersAdapter);
		folders_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row's position goes out with the intent and comes back in the result, so the
				// edited folder replaces the one at the same index.
				JSONObject folder = folders.get(position);
				Intent intent = new Intent(context, EditFolderAppsActivity.class);
				intent.putExtra("name", folder.optString("name"));
				intent.putExtra("apps", folder.optJSONArray("apps").toString());
				intent.putExtra("position", position);
				startActivityForResult(intent, REQUEST_EDIT_FOLDER);
			}
		});

		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText input = new EditText(context);
				new AlertDialog.Builder(context).setTitle(R.string.input_new_folder_name).setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The name is trimmed, so a name of only spaces counts as empty
								// and is refused with a toast, which leaves the dialog's result
								// unsaved.
								String name = input.getText().toString().trim();
								if (name.length() == 0) {
									Toast.makeText(context, R.string.input_new_folder_name, Toast.LENGTH_SHORT).show();
									return;
								}
								try {
									// A new folder starts with an empty apps array and goes to the
									// end of the list.
									JSONObject folder = new JSONObject();
									folder.put("name", name);
									folder.put("apps", new JSONArray());
									folders.add(folder);
									save();
								} catch (Exception e) {
									Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
								}
							}
						}).setNeutralButton(android.R.string.cancel, null).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EDIT_FOLDER && resultCode == RESULT_OK) {
			// A result without "position" reads as -1, and a position past the end of the list is
			// dropped as well, so folders.set never runs out of range.
			int position = data.getIntExtra("position", -1);
			if (position < 0 || position >= folders.size())
				return;
			try {
				// A fresh object is built from the returned name and apps, replacing the old
				// folder whole rather than merging into it.
				JSONObject folder = new JSONObject();
				folder.put("name", data.getStringExtra("name"));
				folder.put("apps", new JSONArray(data.getStringExtra("apps")));
				folders.set(position, folder);
				save();
			} catch (Exception e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Writes the folders in the shape AlwaysOnTopService reads and refreshes the list. */
	private void save() {
		SharedPreferences.Editor editor = pref.edit();
		// new JSONArray(folders) wraps the list of objects into one array string; commit writes
		// synchronously before the list is redrawn.
		editor.putString("folders", new JSONArray(folders).toString());
		editor.commit();
		foldersAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}

	private class FoldersAdapter extends ArrayAdapter<JSONObject> {

		public FoldersAdapter() {
			// The base adapter fills R.id.name with each item's toString, the raw JSON, which
			// getView then overwrites with the folder name.
			super(context, R.layout.edit_folders_row, R.id.name, folders);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			((TextView) v.findViewById(R.id.name)).setText(getItem(position).optString("name"));

			v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The position is the one this row was bound with; removing it shifts later
					// folders up one, and save redraws the rows so each gets its new position.
					folders.remove(position);
					save();
				}
			});

			return v;
		}
	}
}
