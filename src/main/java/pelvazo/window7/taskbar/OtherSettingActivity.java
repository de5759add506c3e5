/*
 * Settings screen that loads taskbar, start menu, gesture and clock options from the "pref"
 * SharedPreferences into fields, lets the user edit them through spinners, check boxes and seek
 * bars, and writes them back. Each widget listener copies its new value into the matching field
 * and sets isChanged only when the value differs from the one held. The options menu "apply" item
 * and the save choice of the back dialog both go through save(), which refuses to store anything
 * while both open ways match. While this screen is open it starts HideTaskBarService, and on
 * destroy it can start AlwaysOnTopService again.
 */
package pelvazo.window7.taskbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;

public class OtherSettingActivity extends Activity {
	/**
	 * Private preference file shared with the rest of the app; every key read in onCreate is
	 * written back under the same name in save().
	 */
	SharedPreferences pref;
	Context context;
	/**
	 * Set by any listener whose value differs from the loaded one; onBackPressed uses it to decide
	 * between the save prompt and a plain exit. It is reset only in onCreate.
	 */
	boolean isChanged;
	/**
	 * Working copies of the preferences, edited in memory and stored only by save().
	 * Spinner-backed fields hold item positions in their string arrays, so a stored value must
	 * stay below that array's length.
	 */
	int way_taskbar, way_startmenu, taskbar_size, swift_toggle, where_bar, after_app_open, gesture_height, ges_close_dir,
	ges_open_dir, swift_land_toggle, swift_width;
	boolean hide_shadow, show_timer, show_land_timer, menu_after_bar, taskbar_rearray, multi_line, only_icon, auto_start, show_taskkill, contain_query;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		// While AlwaysOnTopService reports running, HideTaskBarService is started when this screen opens.
		// onDestroy starts AlwaysOnTopService again if its flag shows it is not running.
		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));
		// way_taskbar defaults to 0 and way_startmenu to 1, so with no stored values the two
		// differ and save() passes its equality check.
		way_taskbar = pref.getInt("way_taskbar", 0);
		way_startmenu = pref.getInt("way_startmenu", 1);
		taskbar_size = pref.getInt("taskbar_size", 0);
		multi_line = pref.getBoolean("multi_line", false);
		only_icon = pref.getBoolean("only_icon", false);
		swift_toggle = pref.getInt("swift_toggle", 0);
		swift_land_toggle = pref.getInt("swift_land_toggle", 0);
		hide_shadow = pref.getBoolean("hide_shadow", false);
		show_timer = pref.getBoolean("show_timer", false);
		show_land_timer = pref.getBoolean("show_land_timer", false);
		where_bar = pref.getInt("where_bar", 0);
		after_app_open = pref.getInt("after_app_open", 0);
		auto_start = pref.getBoolean("auto_start", true);
		menu_after_bar = pref.getBoolean("menu_after_bar", false);
		taskbar_rearray = pref.getBoolean("taskbar_rearray", false);
		// gesture_height is stored as the real height and mapped to seek bar progress as 205 minus
		// the height; swift_width is stored with an offset of 15 from its progress.
		gesture_height = pref.getInt("gesture_height", 10);
		ges_open_dir = pref.getInt("ges_open_dir", 0);
		ges_close_dir = pref.getInt("ges_close_dir", 1);
		show_taskkill = pref.getBoolean("show_taskkill", true);
		swift_width = pref.getInt("swift_width", 30);
		contain_query = pref.getBoolean("contain_query", true);
		// The layout must be set before any findViewById below, and the fields above must already
		// be loaded because every widget is initialised from them.
		setContentView(R.layout.other_setting);
		isChanged = false;

		final LinearLayout gesture_layout = (LinearLayout) findViewById(R.id.gesture_layout);
		final Spinner taskbar_way = (Spinner) findViewById(R.id.taskbar_way);
		final Spinner startmenu_way = (Spinner) findViewById(R.id.startmenu_way);

		// The taskbar and start menu spinners share this adapter, so their positions index the
		// same list, which is what makes the equality check in save() meaningful.
		ArrayAdapter<CharSequence> open_way_adapter = ArrayAdapter.createFromResource(this, R.array.open_way,
				android.R.layout.simple_spinner_item);
		open_way_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskbar_way.setAdapter(open_way_adapter);
		taskbar_way.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Comparing with the loaded value keeps the spinner's first selection callback,
				// which reports the stored position, from marking the screen as changed.
				if (way_taskbar != position) {
					way_taskbar = position;
					isChanged = true;
				}
				// Visibility is recomputed from both fields, not just this spinner, so the gesture
				// options stay shown while either way is 2. The first callback after layout sets
				// the initial visibility, since the layout is not touched anywhere else.
				if (way_taskbar == 2 || way_startmenu == 2)
					gesture_layout.setVisibility(View.VISIBLE);
				else
					gesture_layout.setVisibility(View.GONE);

			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		// Positions the spinner at the stored value; the listener above is already attached and
		// handles the resulting callback.
		taskbar_way.setSelection(way_taskbar);
		startmenu_way.setAdapter(open_way_adapter);
		startmenu_way.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (way_startmenu != position) {
					way_startmenu = position;
					isChanged = true;
				}
				// Same rule as the taskbar spinner, repeated so a change on either spinner can
				// show or hide the gesture options.
				if (way_taskbar == 2 || way_startmenu == 2)
					gesture_layout.setVisibility(View.VISIBLE);
				else
					gesture_layout.setVisibility(View.GONE);

			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		startmenu_way.setSelection(way_startmenu);

		final Spinner size_taskbar = (Spinner) findViewById(R.id.size_taskbar);
		ArrayAdapter<CharSequence> taskbar_size_adapter = ArrayAdapter.createFromResource(this, R.array.taskbar_size,
				android.R.layout.simple_spinner_item);
		taskbar_size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		size_taskbar.setAdapter(taskbar_size_adapter);
		// Here the selection is set before the listener is attached; the comparison in the
		// listener still keeps the first callback from setting isChanged.
		size_taskbar.setSelection(taskbar_size);
		size_taskbar.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (taskbar_size != position) {
					taskbar_size = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		// Every check box below follows one pattern: set the stored state first, then attach a
		// listener that updates the field and flags a change only on a real difference.
		CheckBox multiple_lines = (CheckBox) findViewById(R.id.multiple_lines);
		multiple_lines.setChecked(multi_line);
		multiple_lines.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (multi_line != is_checked) {
					multi_line = is_checked;
					isChanged = true;
				}
			}
		});

		CheckBox only_icons = (CheckBox) findViewById(R.id.only_icons);
		only_icons.setChecked(only_icon);
		only_icons.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (only_icon != is_checked) {
					only_icon = is_checked;
					isChanged = true;
				}
			}
		});

		final Spinner where_swift = (Spinner) findViewById(R.id.where_swift);
		final Spinner where_land_swift = (Spinner) findViewById(R.id.where_land_swift);
		// One adapter serves both swift spinners, so swift_toggle and swift_land_toggle share one
		// set of positions.
		ArrayAdapter<CharSequence> swift_where_adapter = ArrayAdapter.createFromResource(this, R.array.swift_where,
				android.R.layout.simple_spinner_item);
		swift_where_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		where_swift.setAdapter(swift_where_adapter);
		where_swift.setSelection(swift_toggle);
		where_swift.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (swift_toggle != position) {
					swift_toggle = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		where_land_swift.setAdapter(swift_where_adapter);
		where_land_swift.setSelection(swift_land_toggle);
		where_land_swift.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (swift_land_toggle != position) {
					swift_land_toggle = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		CheckBox hide_shadows = (CheckBox) findViewById(R.id.hide_shadows);
		hide_shadows.setChecked(hide_shadow);
		hide_shadows.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (hide_shadow != is_checked) {
					hide_shadow = is_checked;
					isChanged = true;
				}
			}
		});

		CheckBox show_clock = (CheckBox) findViewById(R.id.show_clock);
		show_clock.setChecked(show_timer);
		show_clock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (show_timer != is_checked) {
					show_timer = is_checked;
					isChanged = true;
				}
			}
		});

		CheckBox show_land_clock = (CheckBox) findViewById(R.id.show_land_clock);
		show_land_clock.setChecked(show_land_timer);
		show_land_clock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (show_land_timer != is_checked) {
					show_land_timer = is_checked;
					isChanged = true;
				}
			}
		});

		// where_bar is stored as a position in the taskbar_where array.
		final Spinner where_taskbar = (Spinner) findViewById(R.id.where_taskbar);
		ArrayAdapter<CharSequence> taskbar_where_adapter = ArrayAdapter.createFromResource(this, R.array.taskbar_where,
				android.R.layout.simple_spinner_item);
		taskbar_where_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		where_taskbar.setAdapter(taskbar_where_adapter);
		where_taskbar.setSelection(where_bar);
		where_taskbar.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (where_bar != position) {
					where_bar = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		// after_app_open is stored as a position in the after_launch array.
		Spinner after_launch = (Spinner) findViewById(R.id.after_launch);
		ArrayAdapter<CharSequence> after_launch_adapter = ArrayAdapter.createFromResource(this, R.array.after_launch,
				android.R.layout.simple_spinner_item);
		after_launch_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		after_launch.setAdapter(after_launch_adapter);
		after_launch.setSelection(after_app_open);
		after_launch.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (after_app_open != position) {
					after_app_open = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		CheckBox auto_starting = (CheckBox) findViewById(R.id.auto_starting);
		auto_starting.setChecked(auto_start);
		auto_starting.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (auto_start != is_checked) {
					auto_start = is_checked;
					isChanged = true;
				}
			}
		});

		CheckBox startmenu_after_taskbar = (CheckBox) findViewById(R.id.startmenu_after_taskbar);
		startmenu_after_taskbar.setChecked(menu_after_bar);
		startmenu_after_taskbar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (menu_after_bar != is_checked) {
					menu_after_bar = is_checked;
					isChanged = true;
				}
			}
		});

		CheckBox rearray_taskbar = (CheckBox) findViewById(R.id.rearray_taskbar);
		rearray_taskbar.setChecked(taskbar_rearray);
		rearray_taskbar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (taskbar_rearray != is_checked) {
					taskbar_rearray = is_checked;
					isChanged = true;
				}
			}
		});
		// Progress and height run in opposite directions: the default height 10 gives progress
		// 195, and progress 0 gives height 205.
		SeekBar gesture_sense = (SeekBar) findViewById(R.id.gesture_sense);
		// setProgress runs before the listener is attached, so loading the stored value does not
		// mark the screen as changed.
		gesture_sense.setProgress(205 - gesture_height);

		gesture_sense.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Unlike the other listeners there is no comparison here, so any progress
				// callback, even one that lands back on the loaded value, sets isChanged.
				gesture_height = 205 - progress;
				isChanged = true;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final Spinner open_ges_dir = (Spinner) findViewById(R.id.open_ges_dir);
		final Spinner close_ges_dir = (Spinner) findViewById(R.id.close_ges_dir);
		// One adapter serves both the open and close gesture direction spinners; their defaults
		// are positions 0 and 1.
		ArrayAdapter<CharSequence> gesture_direction = ArrayAdapter.createFromResource(this, R.array.gesture_direction,
				android.R.layout.simple_spinner_item);
		gesture_direction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		open_ges_dir.setAdapter(gesture_direction);
		open_ges_dir.setSelection(ges_open_dir);
		open_ges_dir.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (ges_open_dir != position) {
					ges_open_dir = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		close_ges_dir.setAdapter(gesture_direction);
		close_ges_dir.setSelection(ges_close_dir);
		close_ges_dir.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (ges_close_dir != position) {
					ges_close_dir = position;
					isChanged = true;
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		CheckBox show_taskmgr = (CheckBox) findViewById(R.id.show_taskmgr);
		show_taskmgr.setChecked(show_taskkill);
		show_taskmgr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (show_taskkill != is_checked) {
					show_taskkill = is_checked;
					isChanged = true;
				}
			}
		});

		// The stored width is the progress plus 15: the default 30 becomes progress 15, and
		// progress 0 stores 15.
		SeekBar swift_sense = (SeekBar) findViewById(R.id.swift_sense);
		swift_sense.setProgress(swift_width - 15);

		swift_sense.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// As with the gesture seek bar, every progress callback flags a change without
				// comparing values.
				swift_width = progress + 15;
				isChanged = true;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CheckBox contain_search = (CheckBox) findViewById(R.id.contain_search);
		contain_search.setChecked(contain_query);
		contain_search.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn, boolean is_checked) {
				if (contain_query != is_checked) {
					contain_query = is_checked;
					isChanged = true;
				}
			}
		});
	}

	/**
	 * Writes all 21 working fields in one editor. If both open ways are the same, it shows a
	 * warning, stores nothing and leaves the screen open.
	 */
	private void save() {
		// Both values are positions in the shared open_way list, so equal positions mean the same
		// way was picked for both.
		if (way_taskbar == way_startmenu) {
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
					.setMessage(R.string.warning_choose_dif_way).setPositiveButton(android.R.string.ok, null).show();
		} else {
			// All keys go into one editor and are applied together, so either none or all of the
			// edited values reach the file.
			Editor editor = pref.edit();
			editor.putInt("way_taskbar", way_taskbar);
			editor.putInt("way_startmenu", way_startmenu);
			editor.putInt("taskbar_size", taskbar_size);
			editor.putBoolean("multi_line", multi_line);
			editor.putBoolean("only_icon", only_icon);
			editor.putInt("swift_toggle", swift_toggle);
			editor.putInt("swift_land_toggle", swift_land_toggle);
			editor.putBoolean("hide_shadow", hide_shadow);
			editor.putBoolean("show_timer", show_timer);
			editor.putBoolean("show_land_timer", show_land_timer);
			editor.putInt("where_bar", where_bar);
			editor.putInt("after_app_open", after_app_open);
			editor.putBoolean("auto_start", auto_start);
			editor.putBoolean("menu_after_bar", menu_after_bar);
			editor.putBoolean("taskbar_rearray", taskbar_rearray);
			editor.putInt("gesture_height", gesture_height);
			editor.putInt("ges_open_dir", ges_open_dir);
			editor.putInt("ges_close_dir", ges_close_dir);
			editor.putBoolean("show_taskkill", show_taskkill);
			editor.putInt("swift_width", swift_width);
			editor.putBoolean("contain_query", contain_query);
			// commit() writes synchronously before finish(), so anything reading "pref" after this
			// screen closes sees the new values.
			editor.commit();
			// Only a successful save closes the screen; the warning path above returns with the
			// activity still in front.
			finish();
		}
	}

	/**
	 * Inflates the menu that holds the apply item handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.side_menu_apps_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.apply:
				save();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (isChanged) {
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
					.setMessage(R.string.q_save)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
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
		} else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}
}
