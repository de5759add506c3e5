/*
 * A settings screen lets the user choose which quick toggles appear on the taskbar, in what order,
 * and whether the battery is shown. onCreate reads the saved choices from the "pref" preferences
 * and splits the toggle indices into two lists: a draggable visible list and an available list.
 * The include and exclude buttons move the checked rows between the lists, and dragging reorders
 * the visible list. save() writes the visible order and the battery flag back. Any edit sets
 * isChanged, which makes the back key ask before leaving.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.List;

import org.json.JSONArray;

public class MoreTaskbarActivity extends Activity {
	
	/**
	 * Icons indexed by toggle number; this must stay the same length and order as toggle_names,
	 * because both arrays are read with the same toggle_index.
	 */
	public static int[] toggles_icons = new int[] {
		R.drawable.wifi,
		R.drawable.mobile_data,
		R.drawable.bluetooth,
		R.drawable.rotation,
		R.drawable.vibrate
	};

	Context context;
	
	SharedPreferences pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		pref = this.getSharedPreferences("pref", MODE_PRIVATE);
		
		// If AlwaysOnTopService is running, HideTaskBarService is started while this screen is
		// open; onDestroy starts AlwaysOnTopService again if it is no longer running.
		if (AlwaysOnTopService.isRunning) {
			startService(new Intent(this, HideTaskBarService.class));
		}
		
		show_battery = pref.getBoolean("show_battery", false);
		
		setContentView(R.layout.more_taskbar);
		// isChanged starts false here and becomes true only through the battery box, include,
		// exclude or a drag. Ticking a row's check does not set it.
		isChanged = false;
		
		CheckBox battery = (CheckBox) findViewById(R.id.battery);
		battery.setChecked(show_battery);
		battery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is set only on a real change, so returning the box to the value it
				// already had does not mark the screen as edited.
				if (show_battery != isChecked) {
					show_battery = isChecked;
					isChanged = true;
				}
			}
		});
		
		ListView toggles_listview = (ListView) findViewById(R.id.toggles_list);
		DragSortListView visible_toggles_listview = (DragSortListView) findViewById(R.id.visible_toggles_list);
		visible_toggles_listview.setDropListener(onDrop);
		
		// The stored value is a JSON array of toggle indices in display order, for example "[3,0]"
		// for rotation first and then wifi. An absent key gives an empty list.
		String visible_toggles_str = pref.getString("toggle", "[]");
		// This array holds at most ten indices. Unused slots stay null, so the contains() check
		// below never matches them. An array longer than ten throws inside the try, which shows
		// the toast and keeps only the entries read so far.
		Integer[] visible_toggles = new Integer[10];
		
		try {
			JSONArray jsonArray = new JSONArray(visible_toggles_str);
			Toggles toggles;
			Integer toggle_index;
			for (int i=0; i<jsonArray.length(); i++) {
				toggle_index = visible_toggles[i] = jsonArray.getInt(i);
				toggles = new Toggles();
				toggles.toggle_index = toggle_index;
				visible_toggleses.add(toggles);
			}
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
		
		visibleTogglesAdapter =  new TogglesAdapter(visible_toggleses, R.layout.include_row_second);
		visible_toggles_listview.setAdapter(visibleTogglesAdapter);
		
		visible_toggles_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row only flips its selection mark. The move happens when include or
				// exclude is pressed.
				visible_toggleses.get(position).toggle_check = !visible_toggleses.get(position).toggle_check;
				visibleTogglesAdapter.notifyDataSetChanged();
			}
			
		});
		
		// Toggles not yet shown on the taskbar go to the available list
		List<Integer> visible_toggles_list = Arrays.asList(visible_toggles);
		Toggles toggles;
		// The loop runs over every known toggle, five here. Continuing the "[3,0]" example,
		// indices 1, 2 and 4 land in the available list.
		for (int i=0; i<toggle_names.length; i++) {
			toggles = new Toggles();
			if (!visible_toggles_list.contains(i)){
				toggles.toggle_index = i;
				toggleses.add(toggles);
			}
		}
		
		togglesAdapter =  new TogglesAdapter(toggleses, R.layout.include_row_first);
		toggles_listview.setAdapter(togglesAdapter);
		
		toggles_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				toggleses.get(position).toggle_check = !toggleses.get(position).toggle_check;
				togglesAdapter.notifyDataSetChanged();
			}
			
		});
		
		findViewById(R.id.include).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toggles toggles;
				// The loop walks backwards so that remove(i) shifts only elements already visited.
				// Moved items are appended to the visible list in reverse of their available
				// order.
				for (int i=toggleses.size()-1; i>=0; i--){
					toggles = toggleses.get(i);
					if (toggles.toggle_check) {
						// The mark is cleared before the move, so the item arrives in the other
						// list unselected.
						toggles.toggle_check = false;
						visible_toggleses.add(toggles);
						toggleses.remove(i);
					}
				}
				togglesAdapter.notifyDataSetChanged();
				visibleTogglesAdapter.notifyDataSetChanged();
				isChanged = true;
			}
		});
		findViewById(R.id.exclude).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toggles toggles;
				// The loop is backwards for the same reason as include. Excluded toggles are
				// appended to the end of the available list, so that list is not kept in index
				// order.
				for (int i=visible_toggleses.size()-1; i>=0; i--){
					toggles = visible_toggleses.get(i);
					if (toggles.toggle_check) {
						toggles.toggle_check = false;
						toggleses.add(toggles);
						visible_toggleses.remove(i);
					}
				}
				togglesAdapter.notifyDataSetChanged();
				visibleTogglesAdapter.notifyDataSetChanged();
				isChanged = true;
			}
		});
	}
	
	/**
	 * This listener is registered on the visible list only. It removes the dragged item and
	 * reinserts it at the target position: moving from 0 to 2 in [a,b,c] yields [b,c,a].
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to){
				Toggles temp = visible_toggleses.get(from);
				visible_toggleses.remove(from);
				visible_toggleses.add(to, temp);
				visibleTogglesAdapter.notifyDataSetChanged();
				isChanged = true;
			}
		}
	};
	
	private void save() {
		try {
			JSONArray jsonArray = new JSONArray();
			// The JSON array preserves the visible list's order, which becomes the order read back
			// in onCreate.
			for (int i=0; i<visible_toggleses.size(); i++) {
				jsonArray.put(visible_toggleses.get(i).toggle_index);
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("show_battery", show_battery);
			editor.putString("toggle", jsonArray.toString());
			// commit() writes synchronously, and finish() follows only if nothing above threw. On
			// an exception the toast appears and the screen stays open.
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
		// With no edits, back exits at once. Otherwise the dialog offers save, leave without
		// saving, or cancel; cancel has no listener and only closes the dialog.
		if (isChanged) {
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(R.string.q_save)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save();
					}
				})
				.setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNeutralButton(android.R.string.cancel, null).show();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!AlwaysOnTopService.isRunning){
			startService(new Intent(this, AlwaysOnTopService.class));
		}
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
		CheckBox check;
	}
	
	private class TogglesAdapter extends ArrayAdapter<Toggles>{
			public TogglesAdapter(List<Toggles> bundles, int layout) {
                super(context, layout, R.id.name , bundles);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates a new row or reuses convertView. A holder is built only for a
			// freshly inflated row, and reused rows already carry one in their tag.
			View v = super.getView(position, convertView, parent);
			if (v != convertView && v!=null) {
				ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.check = (CheckBox) v.findViewById(R.id.check);
				v.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)v.getTag();

			Toggles item = getItem(position);
			holder.icon.setImageResource(toggles_icons[item.toggle_index]);
			// This overwrites the text that ArrayAdapter placed in R.id.name from the item's
			// toString().
			holder.name.setText(toggle_names[item.toggle_index]);
			// Selecting the name lets a marquee-style TextView scroll long labels.
			holder.name.setSelected(true);
			holder.check.setChecked(item.toggle_check);
			// The checkbox cannot take focus or clicks, so row taps reach the list's item click
			// listener, which owns the check state.
			holder.check.setFocusable(false);
			holder.check.setClickable(false);
			return v;
		}
			
	}
	
	/**
	 * Pairs a toggle index into the two resource arrays with the row's temporary selection mark.
	 */
	private class Toggles {
		public int toggle_index;
		public boolean toggle_check;
	}
	
	/**
	 * The available list: toggles not shown on the taskbar. Each Toggles object lives in exactly
	 * one of these two lists at a time.
	 */
	ArrayList<Toggles> toggleses = new ArrayList<Toggles>();
	ArrayList<Toggles> visible_toggleses = new ArrayList<Toggles>();
	TogglesAdapter togglesAdapter = null;
	TogglesAdapter visibleTogglesAdapter = null;
	
	boolean isChanged;
	
	boolean show_battery;
	
	public static int[] toggle_names = new int[]{
		R.string.wifi,
		R.string.mobile_data, 
		R.string.bluetooth,
		R.string.auto_rotate,
		R.string.vibration
	};
}
