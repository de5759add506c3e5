/*
 * Lets the user drag the start button image inside a panel to set its landscape position, stored
 * in shared preferences as offsets from the panel's left and bottom edges. On creation it starts
 * HideTaskBarService if AlwaysOnTopService is running; on destroy it starts AlwaysOnTopService
 * again unless the user is leaving for the vertical screen. Setup waits for the first window
 * focus, when view sizes are known. Unsaved drags trigger a save prompt on back or on switching
 * screens.
 */
package pelvazo.window7.taskbar;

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

public class StartButtonPositionLand extends Activity
{
	/**
	 * Horizontal offset from the panel's left edge.
	 */
	int start_x;
	/**
	 * Vertical offset measured upward from the panel's bottom edge, not from its top.
	 */
	int start_y;
	ImageView start;
	int drag_x;
	int drag_y;
	int start_width;
	int start_height;
	int drag_panel_width;
	int drag_panel_height;
	/**
	 * Makes the setup in onWindowFocusChanged run only once.
	 */
	boolean isFirst;
	/**
	 * Set by any drag; decides whether leaving shows the save prompt.
	 */
	boolean isChanged;
	/**
	 * Set when switching to the vertical screen so onDestroy does not start AlwaysOnTopService.
	 */
	boolean dontService;
	
	Context context;
	SharedPreferences pref;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		context = this;
        pref = getSharedPreferences("pref", MODE_PRIVATE);

        //실행멈춤
		if (AlwaysOnTopService.isRunning)
        	startService(new Intent(this,HideTaskBarService.class));
        
        setContentView(R.layout.start_button_position);
        
        isFirst = true;
        isChanged = false;
        dontService = false;
        
        Button apply = (Button) findViewById(R.id.apply);
        apply.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
        Button goto_other_screen = (Button) findViewById(R.id.goto_other_screen);
        goto_other_screen.setText(R.string.goto_vertical_setting);
        goto_other_screen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isChanged)
				{
					new AlertDialog.Builder(context)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.app_name)
					.setMessage(R.string.q_save)
					.setPositiveButton(R.string.save,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							dontService = true;
							// save also finishes this activity before the vertical screen starts.
							save();
							startActivity(new Intent(context,StartButtonPosition.class));
						}
					})
					.setNegativeButton(R.string.dont_save,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							dontService = true;
							finish();
							startActivity(new Intent(context,StartButtonPosition.class));
						}
					})
					.setNeutralButton(android.R.string.cancel,null)
					.show();
				}
				else
				{
					dontService = true;
					finish();
					startActivity(new Intent(context,StartButtonPosition.class));
				}
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Widths and heights are zero before layout, so measuring waits until the window first
		// gains focus.
		if (isFirst && hasFocus)
		{
			isFirst = false;
			
	        start_x = pref.getInt("start_x_land", 0);
	        start_y = pref.getInt("start_y_land", 0);
	        
			final RelativeLayout drag_panel = (RelativeLayout) findViewById(R.id.drag_panel);
			start = (ImageView) findViewById(R.id.start);
			start.setImageResource(R.drawable.start);
			
			drag_panel_width = drag_panel.getWidth();
			drag_panel_height = drag_panel.getHeight();
			
			start_width = start.getWidth();
			start_height = start.getHeight();
			
			start.setX(start_x);
			// Converts the bottom-based offset to a top-based Y: a panel 400 high, start_y 0 and
			// image height 50 give Y 350, resting on the bottom edge.
			start.setY(drag_panel_height - start_y - start_height);
			
			start.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// Touch point relative to the image, so it stays the reference while the
						// image follows the finger.
						drag_x = (int) event.getX();
						drag_y = (int) event.getY();
					}
					else if(event.getAction() == MotionEvent.ACTION_MOVE)
					{
						// A move from x 20 to 25 within the image adds 5 to start_x; for Y the
						// sign flips, so moving down lowers start_y.
						start_x = start_x - (drag_x - (int) event.getX());
						start_y = start_y + (drag_y - (int) event.getY());
						
						// Clamps so the whole image stays inside the panel.
						if (start_x < 0) start_x = 0;
						if (start_x + start_width > drag_panel_width) start_x = drag_panel_width - start_width;
						if (start_y < 0) start_y = 0;
						if (start_y + start_height > drag_panel_height) start_y = drag_panel_height - start_height;

						start.setX(start_x);
						start.setY(drag_panel_height - start_y - start_height);
						
						isChanged = true;
					}
					// Consuming every event keeps the move events coming after the down event.
					return true;
				}
			});
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		//실행시작
		if (!dontService && !AlwaysOnTopService.isRunning)
			startService(new Intent(this,AlwaysOnTopService.class));
	}
	private void save()
	{
		SharedPreferences.Editor spe = pref.edit();
		spe.putInt("start_x_land", start_x);
		spe.putInt("start_y_land", start_y);
		// commit writes synchronously, so the values are stored before finish.
		spe.commit();
		
		finish();
	}
    @Override
    public void onBackPressed()
    {
    	if (isChanged)
    	{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.app_name)
			.setMessage(R.string.q_save)
			.setPositiveButton(R.string.save,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					save();
				}
			})
			.setNegativeButton(R.string.dont_save,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					finish();
				}
			})
			.setNeutralButton(android.R.string.cancel,null)
			.show();	
    	}
    	else
    	{
	        // No drag happened, so closing needs no prompt.
	        super.onBackPressed();
    	}
    }
}
