/*
 * Lets the user drag the start button image around a panel to pick its landscape position, which
 * is kept in the "pref" preferences. The panel and image are measured once, when the window first
 * gains focus; the stored position is then loaded, clamped and applied. Each drag updates start_x
 * and start_y and marks the screen as changed, and save writes both values and finishes. On
 * destroy, AlwaysOnTopService is started unless it is already running or the user switched to the
 * vertical setting screen.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pelvazo.window7.taskbar.AlwaysOnTopService;
import pelvazo.window7.taskbar.HideTaskBarService;
import pelvazo.window7.taskbar.R;

public class StartButtonPositionLandActivity extends Activity {

	Context context;
	SharedPreferences pref;
	ImageView start;

	int drag_panel_width, drag_panel_height;
	int start_width, start_height;
	int start_x, start_y;
	int drag_x, drag_y;

	boolean isFirst;
	boolean isChanged;
	/**
	 * Set when switching to the vertical screen, so that onDestroy does not start
	 * AlwaysOnTopService.
	 */
	boolean dontService;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		context = this;
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));
		setContentView(R.layout.start_button_position);
		isFirst = true;
		isChanged = false;
		dontService = false;

		Button apply = (Button) findViewById(R.id.apply);
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		Button goto_other_screen = (Button) findViewById(R.id.goto_other_screen);
		goto_other_screen.setText(R.string.goto_vertical_setting);
		goto_other_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unsaved drag prompts to save or discard before switching screens; the neutral
				// button leaves the user here.
				if (isChanged)
					new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
							.setMessage(R.string.q_save).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dontService = true;
									save();
									startActivity(new Intent(context, StartButtonPositionActivity.class));
								}
							}).setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dontService = true;
									finish();
									startActivity(new Intent(context, StartButtonPositionActivity.class));
								}
							}).setNeutralButton(android.R.string.cancel, null).show();
				else {
					dontService = true;
					finish();
					startActivity(new Intent(context, StartButtonPositionActivity.class));
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views have no size until layout, so measuring waits for the first focus gain; isFirst
		// stops later focus changes from resetting the position.
		if (isFirst && hasFocus) {
			isFirst = false;
			RelativeLayout drag_panel = (RelativeLayout) findViewById(R.id.drag_panel);
			start = (ImageView) findViewById(R.id.start);
			start.setImageResource(R.drawable.start);

			drag_panel_width = drag_panel.getWidth();
			drag_panel_height = drag_panel.getHeight();
			start_width = start.getWidth();
			start_height = start.getHeight();

			start_x = pref.getInt("start_x_land", 0);
			// the stored y is measured from the bottom of the panel
			start_y = drag_panel_height - pref.getInt("start_y_land", 0) - start_height;
			// Clamps so the whole image stays inside the panel, even if the stored value came from
			// a larger panel.
			if (start_x < 0)
				start_x = 0;
			if (start_x + start_width > drag_panel_width)
				start_x = drag_panel_width - start_width;
			if (start_y < 0)
				start_y = 0;
			if (start_y + start_height > drag_panel_height)
				start_y = drag_panel_height - start_height;

			start.setX(start_x);
			start.setY(start_y);

			start.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Remembers where inside the image the finger went down.
						drag_x = (int) event.getX();
						drag_y = (int) event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// Event coordinates are relative to the moving image, so the shift from
						// the down offset is the finger's movement: down at x=20 and a move to
						// x=35 adds 15 to start_x.
						start_x -= drag_x - (int) event.getX();
						start_y -= drag_y - (int) event.getY();
						if (start_x < 0)
							start_x = 0;
						if (start_x + start_width > drag_panel_width)
							start_x = drag_panel_width - start_width;
						if (start_y < 0)
							start_y = 0;
						if (start_y + start_height > drag_panel_height)
							start_y = drag_panel_height - start_height;
						start.setX(start_x);
						start.setY(start_y);

						isChanged = true;
					}
					// Consuming every event makes the image keep receiving the move events of the
					// drag.
					return true;
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dontService == false && AlwaysOnTopService.isRunning == false)
			startService(new Intent(this, AlwaysOnTopService.class));
	}

	private void save() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("start_x_land", start_x);
		// Inverse of the load conversion: 400 - 290 - 60 gives back 50, measured from the panel
		// bottom.
		editor.putInt("start_y_land", -start_y + drag_panel_height - start_height);
		editor.commit();
		finish();
	}

	@Override
	public void onBackPressed() {
		// Unsaved drags get the same save, discard or cancel prompt before the screen closes.
		if (isChanged)
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.q_save)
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
		else
			super.onBackPressed();
	}
}
