/*
 * Lets the user drag the start button image around a panel and stores its position in the
 * "start_x" and "start_y" preferences. Panel and button sizes are read once, on the first focused
 * window, and the saved position is converted and clamped there. The touch listener then moves the
 * image and sets isChanged. save converts the position back and finishes; back and the
 * switch-screen button ask first if isChanged is set.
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

public class StartButtonPositionActivity extends Activity {

	Context context;

	SharedPreferences pref;

	ImageView start;

	int drag_panel_width, drag_panel_height;
	int start_width, start_height;
	/**
	 * These are the image's left and top in the panel; the stored start_y instead measures from
	 * the panel's bottom edge to the button's bottom edge.
	 */
	int start_x, start_y;
	int drag_x, drag_y;

	boolean isFirst;
	boolean isChanged;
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
		goto_other_screen.setText(R.string.goto_horizontal_setting);
		goto_other_screen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isChanged)
					new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.q_save).setPositiveButton(
							R.string.save, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// save() only marks the activity to finish, so the landscape
									// screen still starts; dontService stops onDestroy from
									// starting AlwaysOnTopService on the way out.
									dontService = true;
									save();
									startActivity(new Intent(context, StartButtonPositionLandActivity.class));
								}
							}).setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dontService = true;
							finish();
							startActivity(new Intent(context, StartButtonPositionLandActivity.class));
						}
					}).setNeutralButton(android.R.string.cancel, null).show();
				else {
					dontService = true;
					finish();
					startActivity(new Intent(context, StartButtonPositionLandActivity.class));
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Sizes read as zero before layout, so setup waits for the first focused window; isFirst
		// stops later focus changes from reading the prefs again and overwriting a drag.
		if (isFirst && hasFocus) {
			isFirst = false;

			RelativeLayout drag_panel = (RelativeLayout) findViewById(R.id.drag_panel);

			start = (ImageView) findViewById(R.id.start);
			start.setImageResource(R.drawable.start);

			drag_panel_width = drag_panel.getWidth();
			drag_panel_height = drag_panel.getHeight();

			start_width = start.getWidth();
			start_height = start.getHeight();

			start_x = pref.getInt("start_x", 0);
			// Turns the bottom-based stored value into a top offset: with a panel 800 high, a
			// button 60 high and 0 stored, 800 - 0 - 60 = 740, the bottom edge.
			start_y = drag_panel_height - pref.getInt("start_y", 0) - start_height;

			// Clamping keeps the whole image inside the panel even when the stored value is out of
			// range.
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
						drag_x = (int) event.getX();
						drag_y = (int) event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						// getX is relative to the image, which moves after each step, so the gap
						// from the grab point is the movement since the last event; e.g. grabbed
						// at 20 with the finger at 25, the image moves 5 right and the grab point
						// is at 20 again.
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
					// Consuming ACTION_DOWN too keeps the gesture's MOVE events coming to this
					// listener.
					return true;

				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!dontService && !AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}

	private void save() {

		SharedPreferences.Editor editor = pref.edit();

		editor.putInt("start_x", start_x);
		// Reverses the conversion in onWindowFocusChanged: a top of 740 with a panel of 800 and a
		// button of 60 stores 0.
		editor.putInt("start_y", -start_y + drag_panel_height - start_height);

		editor.commit();

		finish();
	}

	@Override
	public void onBackPressed() {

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
}
