/*
 * Lets the user drag the start button image inside a panel and stores its position as start_x and
 * start_y in the "pref" preferences. start_x is the left offset, and start_y is the distance of
 * the button's bottom edge from the panel's bottom, so the stored y grows upward. View sizes are
 * read on the first window focus, after layout; dragging then clamps the position to the panel and
 * sets isChanged, which makes Back and the switch to the landscape screen offer to save.
 * HideTaskBarService is started while the screen is open, and onDestroy restarts
 * AlwaysOnTopService unless the user went on to StartButtonPositionLand.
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

public class StartButtonPosition extends Activity {

    Context context;
    SharedPreferences pref;
    /**
     * isFirst gates the one-time setup in onWindowFocusChanged; dontService keeps onDestroy from
     * restarting AlwaysOnTopService when leaving for the landscape screen.
     */
    boolean isFirst, isChanged, dontService;
    ImageView start;
    /**
     * start_x and start_y are the button position in panel pixels, with y measured from the
     * bottom; drag_x and drag_y are the touch-down point relative to the button.
     */
    int start_x, start_y, start_width, start_height, drag_panel_width, drag_panel_height, drag_x, drag_y;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        context = this;
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        if (AlwaysOnTopService.isRunning) {
            startService(new Intent(context, HideTaskBarService.class));
        }
        setContentView(R.layout.start_button_position);
        isFirst = true;
        isChanged = false;
        dontService = false;
        Button apply = (Button) findViewById(R.id.apply);
        apply.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        Button goto_other_screen = (Button) findViewById(R.id.goto_other_screen);
        goto_other_screen.setText(R.string.goto_horizontal_setting);
        goto_other_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChanged) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setIcon(R.drawable.ic_launcher);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage(R.string.q_save);
                    alertDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Set before save() because save() finishes this activity, which leads
                            // to onDestroy, where the flag is read.
                            dontService = true;
                            save();
                            startActivity(new Intent(context, StartButtonPositionLand.class));
                        }
                    });
                    alertDialog.setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dontService = true;
                            finish();
                            startActivity(new Intent(context, StartButtonPositionLand.class));
                        }
                    });
                    alertDialog.setNeutralButton(android.R.string.cancel, null);
                    alertDialog.show();
                } else {
                    dontService = true;
                    finish();
                    startActivity(new Intent(context, StartButtonPositionLand.class));
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Widths and heights are still zero before layout, so setup waits for the first focus gain
        // and then runs once.
        if (isFirst) {
            if (hasFocus) {
                isFirst = false;
                start_x = pref.getInt("start_x", 0);
                start_y = pref.getInt("start_y", 0);
                RelativeLayout drag_panel = (RelativeLayout) findViewById(R.id.drag_panel);
                start = (ImageView) findViewById(R.id.start);
                start.setImageResource(R.drawable.start);
                drag_panel_width = drag_panel.getWidth();
                drag_panel_height = drag_panel.getHeight();
                start_width = start.getWidth();
                start_height = start.getHeight();
                start.setX(start_x);
                // Converts the bottom-based start_y to a top-based view Y: with panel height 1000,
                // button height 100 and start_y 50, Y is 850.
                start.setY(drag_panel_height - start_y - start_height);
                start.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            drag_x = (int) motionEvent.getX();
                            drag_y = (int) motionEvent.getY();
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            // getX is relative to the button, which is moved after every step, so
                            // the offset from the touch-down point is the movement since the last
                            // event: touching at x 20 and sliding 5 px right gives getX 25,
                            // start_x grows by 5, and the finger is again at 20 within the button.
                            start_x = start_x - (drag_x - (int) motionEvent.getX());
                            // The y axis is inverted: a finger moving down raises getY and lowers
                            // start_y.
                            start_y = start_y + (drag_y - (int) motionEvent.getY());
                            // These four clamps keep the whole button inside the panel on every
                            // side.
                            if (start_x < 0) {
                                start_x = 0;
                            }
                            if (start_x + start_width > drag_panel_width) {
                                start_x = drag_panel_width - start_width;
                            }
                            if (start_y < 0) {
                                start_y = 0;
                            }
                            if (start_y + start_height > drag_panel_height) {
                                start_y = drag_panel_height - start_height;
                            }
                            start.setX(start_x);
                            start.setY((drag_panel_height - start_y - start_height));
                            isChanged = true;
                        }
                        // Returning true consumes the gesture, so the following move events keep
                        // arriving at this listener.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Stores the position the drag left, committed synchronously, then closes the screen.
     */
    private void save() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("start_x", start_x);
        editor.putInt("start_y", start_y);
        editor.commit();
        finish();
    }

    @Override
    public void onBackPressed() {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when the user went on to the landscape screen.
        if (!dontService && !AlwaysOnTopService.isRunning) {
            startService(new Intent(context, AlwaysOnTopService.class));
        }
    }

}
