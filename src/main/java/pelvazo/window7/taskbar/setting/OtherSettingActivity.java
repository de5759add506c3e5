/*
 * Lets the user edit the taskbar's settings in the "pref" shared preferences. onCreate copies each
 * stored value into a field, using a default when absent, binds each field to a checkbox, spinner
 * or seek bar, and lets the widget listeners update the fields and raise isChanged. Nothing is
 * written until save runs, from the apply menu item or from the dialog that back opens; save
 * writes every field in one commit and finishes. While the screen is up, HideTaskBarService is
 * started if AlwaysOnTopService.isRunning is set, and onDestroy starts AlwaysOnTopService if that
 * flag is clear.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import pelvazo.window7.taskbar.AlwaysOnTopService;
import pelvazo.window7.taskbar.HideTaskBarService;
import pelvazo.window7.taskbar.R;

public class OtherSettingActivity extends Activity {

	/**
	 * Opened in onCreate and used again by save, so reads and writes go to the same "pref" file.
	 */
	SharedPreferences pref;
	Context context;
	
	/**
	 * Index into the open_way array, shared with way_startmenu; position 1 shows the long-press
	 * controls and position 2 shows the gesture controls.
	 */
	int way_taskbar;
	int way_startmenu;
	boolean multi_line;
	boolean only_icon;
	boolean catch_keyboard;
	int taskbar_size;
	boolean show_timer;
	boolean show_land_timer;
	int where_bar;
	int after_app_open;
	boolean auto_start;
	boolean taskbar_rearray;
	/**
	 * Stored value; the seek bar shows it inverted as 35 minus this, so the default 10 appears as
	 * progress 25.
	 */
	int gesture_height;
	int ges_open_dir;
	int ges_close_dir;
	/**
	 * Long-press delay in steps of 100 ms above a 200 ms base; the test button waits
	 * longpress_term*100+200 ms.
	 */
	int longpress_term;
	boolean show_taskkill;
	boolean moveable;
	
	/**
	 * Dirty flag for onBackPressed; set by any listener that sees a new value, and never cleared,
	 * since the activity finishes after a save or a discard.
	 */
	boolean isChanged;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		
		// Runs before the settings load; onDestroy starts AlwaysOnTopService again if its flag is
		// clear when the screen goes away.
		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));
		
		way_taskbar = pref.getInt("way_taskbar", 0);
		way_startmenu = pref.getInt("way_startmenu", 1);
		multi_line = pref.getBoolean("multi_line", false);
		only_icon = pref.getBoolean("only_icon", false);
		catch_keyboard = pref.getBoolean("catch_keyboard", true);
		taskbar_size = pref.getInt("taskbar_size", 0);
		show_timer = pref.getBoolean("show_timer", false);
		show_land_timer = pref.getBoolean("show_land_timer", false);
		where_bar = pref.getInt("where_bar", 0);
		after_app_open = pref.getInt("after_app_open", 0);
		auto_start = pref.getBoolean("auto_start", true);
		taskbar_rearray = pref.getBoolean("taskbar_rearray", false);
		gesture_height = pref.getInt("gesture_height", 10);
		ges_open_dir = pref.getInt("ges_open_dir", 0);
		ges_close_dir = pref.getInt("ges_close_dir", 1);
		// Default comes from the system long-press timeout so the test delay matches it; a 500 ms
		// timeout gives 500/100-2 = 3, and 3*100+200 = 500 ms again.
		longpress_term = pref.getInt("longpress_term", ViewConfiguration.getLongPressTimeout()/100-2);
		show_taskkill = pref.getBoolean("show_taskkill", true);
		moveable = pref.getBoolean("moveable", true);
		
		// Must come before the findViewById calls below, which return views from this layout.
		setContentView(R.layout.other_setting);
		
		// Reset after loading so only edits made through the widgets mark the screen dirty.
		isChanged = false;
		
		CheckBox able_move = (CheckBox) findViewById(R.id.able_move);
		// setChecked runs before the listener is attached, so the initial state raises no callback
		// and leaves isChanged false; the other checkboxes follow the same order.
		able_move.setChecked(moveable);
		able_move.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The equality guard means a callback that repeats the current value never flags a
				// change.
				if (moveable!=isChecked) {
					moveable = isChecked;
					isChanged = true;
				}
			}
		});
		
		// Final so the spinner listeners can switch their visibility.
		final LinearLayout gesture_layout = (LinearLayout) findViewById(R.id.gesture_layout);
		final LinearLayout longpress_layout = (LinearLayout) findViewById(R.id.longpress_layout);
		
		Spinner sp_taskbar_way = (Spinner) findViewById(R.id.sp_way_taskbar);
		Spinner sp_startmenu_way = (Spinner) findViewById(R.id.sp_way_startmenu);
		// One adapter backs both open-way spinners, so they offer the same positions and indices
		// can be compared in save.
		ArrayAdapter<CharSequence> open_way_adapter = ArrayAdapter.createFromResource(this,
				R.array.open_way, android.R.layout.simple_spinner_item);
		open_way_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_taskbar_way.setAdapter(open_way_adapter);
		sp_taskbar_way.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (way_taskbar!=position) {
					way_taskbar = position;
					isChanged = true;
				}
				// Visibility depends on both spinners, so each listener recomputes it from both
				// fields; taskbar 2 with start menu 1 shows both panels, and taskbar 0 with start
				// menu 1 shows only the long-press panel.
				if (way_taskbar==2 || way_startmenu==2)
					gesture_layout.setVisibility(View.VISIBLE);
				else
					gesture_layout.setVisibility(View.GONE);
				if (way_taskbar==1 || way_startmenu==1)
					longpress_layout.setVisibility(View.VISIBLE);
				else
					longpress_layout.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			
		});
		// The listener is attached before the selection is set; the spinner's selection callback
		// then sets the panels' visibility, while the guard keeps the unchanged index from raising
		// isChanged.
		sp_taskbar_way.setSelection(way_taskbar);
		
		sp_startmenu_way.setAdapter(open_way_adapter);
		sp_startmenu_way.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (way_startmenu!=position) {
					way_startmenu = position;
					isChanged = true;
				}
				if (way_taskbar==2 || way_startmenu==2)
					gesture_layout.setVisibility(View.VISIBLE);
				else
					gesture_layout.setVisibility(View.GONE);
				if (way_taskbar==1 || way_startmenu==1)
					longpress_layout.setVisibility(View.VISIBLE);
				else
					longpress_layout.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			
		});
		sp_startmenu_way.setSelection(way_startmenu);
		
		SeekBar sb_gesture_height = (SeekBar) findViewById(R.id.sb_gesture_height);
		// Inverted mapping, progress = 35 - height, so height 10 shows as 25 and progress 30
		// stores height 5.
		sb_gesture_height.setProgress(35-gesture_height);
		sb_gesture_height.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// No equality guard here: any progress callback flags a change, even if the bar
				// ends where it started. setProgress ran before this listener was attached, so
				// loading does not trigger it.
				gesture_height = 35-progress;
				isChanged = true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		SeekBar sb_longpress_term = (SeekBar) findViewById(R.id.sb_longpress_term);
		// Progress maps straight to longpress_term with no offset, unlike the gesture bar.
		sb_longpress_term.setProgress(longpress_term);
		sb_longpress_term.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				longpress_term = progress;
				isChanged = true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		Button btn_longpress_test = (Button) findViewById(R.id.btn_longpress_test);
		// Lets the user try the chosen delay: it rebuilds long-press detection by hand, posting a
		// delayed check on ACTION_DOWN and cancelling it on ACTION_UP, ACTION_CANCEL or when the
		// finger moves off the button.
		btn_longpress_test.setOnTouchListener(new OnTouchListener() {
			// Created lazily on the first press and reused, so removeCallbacks can find the same
			// instance that was posted.
			Runnable mPendingCheckForLongPress;
			boolean mHasPerformedLongPress;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mPendingCheckForLongPress==null) {
						mPendingCheckForLongPress = new Runnable() {
						    public void run() {	
						    	mHasPerformedLongPress = true;
								Toast.makeText(OtherSettingActivity.this, "Long Pressed", Toast.LENGTH_SHORT).show();
						    }
						};
					}
					// Cleared on each press so the ACTION_UP check reflects only this gesture.
					mHasPerformedLongPress = false;
					// Reads longpress_term at press time, so moving the seek bar takes effect on
					// the next press; term 3 waits 500 ms.
					v.postDelayed(mPendingCheckForLongPress, longpress_term*100+200);
					break;
				case MotionEvent.ACTION_MOVE:
					final int x = (int) event.getX();
					final int y = (int) event.getY();

					// cancel the pending long press once the finger leaves the button
					int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
					// The bounds are widened by the touch slop, so small jitter near the edge does
					// not cancel; only the pending check is removed, mHasPerformedLongPress stays
					// false, and a later ACTION_UP still reports a short touch.
					if ((x < 0 - slop) || (x >= v.getWidth() + slop) ||
							(y < 0 - slop) || (y >= v.getHeight() + slop)) {
						if (mPendingCheckForLongPress!=null)
							v.removeCallbacks(mPendingCheckForLongPress);
					}
					break;
				case MotionEvent.ACTION_UP:
					// If the delayed check already ran, ACTION_UP shows nothing more; otherwise
					// the pending check is cancelled so it cannot fire after release.
					if (!mHasPerformedLongPress) {
						if (mPendingCheckForLongPress!=null)
							v.removeCallbacks(mPendingCheckForLongPress);
						Toast.makeText(OtherSettingActivity.this, "Short Touched", Toast.LENGTH_SHORT).show();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (mPendingCheckForLongPress!=null)
						v.removeCallbacks(mPendingCheckForLongPress);
					break;
				}
				// Returning false leaves the event to the button's own touch handling as well.
				return false;
			}
		});
		
		final Spinner sp_ges_open_dir = (Spinner) findViewById(R.id.sp_ges_open_dir);
		final Spinner sp_ges_close_dir = (Spinner) findViewById(R.id.sp_ges_close_dir);
		ArrayAdapter<CharSequence> gesture_direction = ArrayAdapter.createFromResource(this,
				R.array.gesture_direction, android.R.layout.simple_spinner_item);
		gesture_direction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_ges_open_dir.setAdapter(gesture_direction);
		// Here the selection is set before the listener is attached; a later selection callback
		// for the same index is ignored by the guard.
		sp_ges_open_dir.setSelection(ges_open_dir);
		sp_ges_open_dir.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (ges_open_dir!=position) {
					ges_open_dir = position;
					isChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		// Both direction spinners share one adapter, so their indices refer to the same list.
		sp_ges_close_dir.setAdapter(gesture_direction);
		sp_ges_close_dir.setSelection(ges_close_dir);
		sp_ges_close_dir.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (ges_close_dir!=position) {
					ges_close_dir = position;
					isChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		
		// Each checkbox below repeats the pattern: set the loaded state, then attach a guarded
		// listener that updates one field.
		CheckBox chk_multi_line = (CheckBox) findViewById(R.id.chk_multi_line);
		chk_multi_line.setChecked(multi_line);
		chk_multi_line.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (multi_line!=isChecked) {
					multi_line = isChecked;
					isChanged = true;
				}
			}
		});
		
		CheckBox chk_only_icon = (CheckBox) findViewById(R.id.chk_only_icon);
		chk_only_icon.setChecked(only_icon);
		chk_only_icon.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (only_icon!=isChecked) {
					only_icon = isChecked;
					isChanged = true;
				}
			}
		});
		
		// taskbar_size is stored as the spinner position in the taskbar_size array.
		Spinner sp_taskbar_size = (Spinner) findViewById(R.id.sp_taskbar_size);
		ArrayAdapter<CharSequence> taskbar_size_adapter = ArrayAdapter.createFromResource(this,
				R.array.taskbar_size, android.R.layout.simple_spinner_item);
		taskbar_size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_taskbar_size.setAdapter(taskbar_size_adapter);
		sp_taskbar_size.setSelection(taskbar_size);
		sp_taskbar_size.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (taskbar_size!=position) {
					taskbar_size = position;
					isChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			
		});
		
		CheckBox chk_catch_keyboard = (CheckBox) findViewById(R.id.chk_catch_keyboard);
		chk_catch_keyboard.setChecked(catch_keyboard);
		chk_catch_keyboard.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (catch_keyboard!=isChecked) {
					catch_keyboard = isChecked;
					isChanged = true;
				}
			}
		});
		
		CheckBox chk_show_timer = (CheckBox) findViewById(R.id.chk_show_timer);
		chk_show_timer.setChecked(show_timer);
		chk_show_timer.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (show_timer!=isChecked) {
					show_timer = isChecked;
					isChanged = true;
				}
			}
		});
		
		CheckBox chk_show_land_timer = (CheckBox) findViewById(R.id.chk_show_land_timer);
		chk_show_land_timer.setChecked(show_land_timer);
		chk_show_land_timer.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (show_land_timer!=isChecked) {
					show_land_timer = isChecked;
					isChanged = true;
				}
			}
		});
		
		// where_bar is stored as the position in the taskbar_where array.
		Spinner sp_where_bar = (Spinner) findViewById(R.id.sp_where_bar);
		ArrayAdapter<CharSequence> taskbar_where_adapter = ArrayAdapter.createFromResource(this,
				R.array.taskbar_where, android.R.layout.simple_spinner_item);
		taskbar_where_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_where_bar.setAdapter(taskbar_where_adapter);
		sp_where_bar.setSelection(where_bar);
		sp_where_bar.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (where_bar!=position) {
					where_bar = position;
					isChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// after_app_open is stored as the position in the after_launch array.
		Spinner sp_after_app_open = (Spinner) findViewById(R.id.sp_after_app_open);
		ArrayAdapter<CharSequence> sp_after_app_open_adapter = ArrayAdapter.createFromResource(this,
				R.array.after_launch,
				android.R.layout.simple_spinner_item);
		sp_after_app_open_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_after_app_open.setAdapter(sp_after_app_open_adapter);
		sp_after_app_open.setSelection(after_app_open);
		sp_after_app_open.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (after_app_open!=position) {
					after_app_open = position;
					isChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		CheckBox chk_auto_start = (CheckBox) findViewById(R.id.chk_auto_start);
		chk_auto_start.setChecked(auto_start);
		chk_auto_start.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (auto_start!=isChecked) {
					auto_start = isChecked;
					isChanged = true;
				}
			}
		});
		
		CheckBox chk_taskbar_rearray = (CheckBox) findViewById(R.id.chk_taskbar_rearray);
		chk_taskbar_rearray.setChecked(taskbar_rearray);
		chk_taskbar_rearray.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (taskbar_rearray!=isChecked) {
					taskbar_rearray = isChecked;
					isChanged = true;
				}
			}
		});
		
		CheckBox chk_show_taskkill = (CheckBox) findViewById(R.id.chk_show_taskkill);
		chk_show_taskkill.setChecked(show_taskkill);
		chk_show_taskkill.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (show_taskkill!=isChecked) {
					show_taskkill = isChecked;
					isChanged = true;
				}
			}
		});
		
	}

	/**
	 * Refuses to save when the taskbar and the start menu use the same open way: it shows a
	 * warning, writes nothing, and keeps the activity open with the edits in the fields. Saved
	 * defaults 0 and 1 pass; setting both to 0 is refused.
	 */
	private void save() {
		if (way_taskbar==way_startmenu) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.app_name)
			.setMessage(R.string.warning_choose_dif_way)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}
		else {
			// All fields are written, changed or not, so the file always holds a full set of keys
			// after a save.
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("way_taskbar", way_taskbar);
			editor.putInt("way_startmenu", way_startmenu);
			editor.putBoolean("multi_line", multi_line);
			editor.putBoolean("only_icon", only_icon);
			editor.putInt("taskbar_size", taskbar_size);
			editor.putBoolean("catch_keyboard", catch_keyboard);
			editor.putBoolean("show_timer", show_timer);
			editor.putBoolean("show_land_timer", show_land_timer);
			editor.putInt("where_bar", where_bar);
			editor.putInt("after_app_open", after_app_open);
			editor.putBoolean("auto_start", auto_start);
			editor.putBoolean("taskbar_rearray", taskbar_rearray);
			editor.putInt("gesture_height", gesture_height);
			editor.putInt("ges_open_dir", ges_open_dir);
			editor.putInt("ges_close_dir", ges_close_dir);
			editor.putInt("longpress_term", longpress_term);
			editor.putBoolean("show_taskkill", show_taskkill);
			editor.putBoolean("moveable", moveable);
			// commit writes synchronously before finish, so code that reads "pref" after this
			// screen closes sees the new values.
			editor.commit();
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Supplies the apply item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.side_menu_apps_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		// save may show the warning instead of finishing, so the screen can stay open after apply.
		case R.id.apply:
			save();
			break;
		default:
			// Other items go to the base Activity, whose result is returned unchanged.
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, back asks first: save may finish or warn, dont_save finishes without
		// writing, and cancel closes the dialog and stays. With no edits, back behaves as usual.
		if (isChanged)
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.app_name)
			.setMessage(R.string.q_save)
			.setPositiveButton(R.string.save, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					save();
				}
			})
			.setNegativeButton(R.string.dont_save, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNeutralButton(android.R.string.cancel, null)
			.show();
		else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs whenever the activity is destroyed, whether through save, discard or plain back,
		// and starts AlwaysOnTopService only if its flag is clear.
		if (!AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}
	
}
