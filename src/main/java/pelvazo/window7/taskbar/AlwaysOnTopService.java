/*
 * Runs a foreground service that draws a taskbar, a start button and a start menu in a system
 * overlay window, configured from the "pref" shared preferences. onCreate builds every view,
 * registers receivers and adds the main root window plus a one-pixel-wide helper window whose
 * layout passes report the usable screen height, then collapses to the lone start button. Touches
 * on the start button call toggle() and toggleMenu(), which flip task_bar_flag and menu_flag and
 * push the single shared params object through updateViewLayout. A self-reposting handler calls
 * drawTaskBarApps once a second, and it rebuilds the running-app buttons only when the task list
 * changes.
 */
package pelvazo.window7.taskbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import pelvazo.window7.taskbar.setting.EditFoldersActivity;
import pelvazo.window7.taskbar.setting.HideAppsActivity;
import pelvazo.window7.taskbar.setting.MoreTaskbarActivity;
import pelvazo.window7.taskbar.setting.OtherSettingActivity;
import pelvazo.window7.taskbar.setting.SideMenuAppsActivity;
import pelvazo.window7.taskbar.setting.StartButtonPositionActivity;
import pelvazo.window7.taskbar.setting.ThemeSettingActivity;
import pelvazo.window7.taskbar.toggles.AUTO_ROTATE;
import pelvazo.window7.taskbar.toggles.BLUETOOTH;
import pelvazo.window7.taskbar.toggles.DATA;
import pelvazo.window7.taskbar.toggles.VIBRATE;
import pelvazo.window7.taskbar.toggles.WIFI;
import pelvazo.window7.taskbar.util.SoundSearcher;
import pelvazo.window7.taskbar.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlwaysOnTopService extends Service {
	//variables for setting options
	Context context;
	/**
	 * Preference values are copied into the fields below once, in onCreate; apart from isShowNoti
	 * and the start-button positions, the code here never writes them back or reads them again.
	 */
	SharedPreferences pref;
	boolean isShowNoti;
	/**
	 * Visibility state: setting_flag means the shutdown submenu is open, menu_flag the start menu,
	 * and task_bar_flag the full-width bar (false means only the start button shows); outside
	 * onCreate and the helper window listener, only toggle(), toggleMenu() and toggleSetting()
	 * flip them.
	 */
	boolean setting_flag, menu_flag, task_bar_flag, moveable;
	/**
	 * Mode codes: way_taskbar and way_startmenu choose the start-button trigger (0 tap, 1 long
	 * press, 2 swipe); where_bar 0 puts the bar at the bottom and 1 at the top; after_app_open 0
	 * closes the menu after a launch and 1 collapses the bar; taskbar_size 0 to 2 selects a row in
	 * the getDPby* tables.
	 */
	int way_taskbar, way_startmenu, taskbar_size, where_bar, after_app_open,
			trans_start_btn, trans_task_bar, gesture_height, ges_open_dir,
			ges_close_dir, end_color, start_color, font_color,
			longpress_term, font_size, bar_gravity;
	boolean show_timer, multi_line, only_icon, taskbar_rearray, show_battery,
			catch_keyboard, show_land_timer, show_taskkill, enable_start2;
	/**
	 * start_icon 0 loads custom start images from external storage; start_shape 0 crops them to a
	 * circle, 2 rounds the corners, and any other value leaves them as decoded.
	 */
	int start_icon, start_shape;
	/**
	 * Saved offsets of the collapsed start-button window, kept separately for portrait and
	 * landscape; y counts upward from the bottom edge because the collapsed window uses bottom
	 * gravity.
	 */
	int start_x, start_y, start_x_land, start_y_land;
	LayoutInflater inflater;
	/**
	 * Components left out of the unfiltered app list; the list wraps a fixed 500-slot array, so
	 * unfilled slots are null, and contains() never matches them against a real component.
	 */
	List<ComponentName> hide_list = null;

	//variables for UI Views
	LinearLayout setting_more, apps_list, toggles, times;
	FrameLayout start_button;
	RelativeLayout menu;
	View helperWnd;
	ImageView start, start_pressed, start_space, task_bar_2, taskkill,
			desktop;
	LinearLayout task_bar, task_bar_apps, task_bar_apps_multi;
	HorizontalScrollView task_bar_apps_scroll;
	TextView app_search, setting;
	LinearLayout menu_side;
	TextView time, date, battery;

	//variables for Params of the Main View
	WindowManager wm;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the start button, and the window offset at
	 * that moment; drag deltas are computed from them.
	 */
	private float mTouchX;
	private float mTouchY;
	private int mViewX;
	private int mViewY;

	//2 params used while calculating when catching keyboard
	int all_height, able_height;

	/**
	 * Static so other components can check whether the service is alive; onCreate sets it and the
	 * end of onDestroy clears it.
	 */
	public static boolean isRunning = false;
	/**
	 * Reset to false in onCreate; resizeTaskBar restores the bar-only window size only while it is
	 * true.
	 */
	public static boolean afterOpenMenu = false;

	public static int statusHeight = 0;

	/**
	 * Started service only: binding is not supported, so null is returned.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Switches between the full-width bar and the lone start button by rewriting the shared params
	 * and reapplying them to the root window; each branch stores the new state in task_bar_flag at
	 * its end.
	 */
	public void toggle() {
		if (task_bar_flag) {
			task_bar.setVisibility(View.GONE);
			task_bar_2.setVisibility(View.GONE);
			// The collapsed button uses the configured transparency: trans_start_btn runs from 0
			// to 255, so the default 180 gives a view alpha of about 0.71.
			start.setAlpha(trans_start_btn / 255f);
			// An open menu is closed first, so the shrunken window is not left holding the menu.
			if (menu_flag)
				toggleMenu();
			int orientation = getOrientation();
			
			start_button.setVisibility(View.VISIBLE);
			root.setOnTouchListener(null);
			// The collapsed window goes to the saved offset for the current orientation, measured
			// from the bottom-left corner.
			params.x = (orientation == Configuration.ORIENTATION_PORTRAIT ? start_x
					: start_x_land);
			params.y = (orientation == Configuration.ORIENTATION_PORTRAIT ? start_y
					: start_y_land);
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			root.setBackgroundResource(0);
			updateViewLayout(params);
			task_bar_flag = false;
		} else {
			// Buttons are drawn only after the bar has been laid out, because drawTaskBarApps
			// reads the width of task_bar_apps_multi; by then task_bar_flag has been set true
			// below, which drawTaskBarApps requires. The listener removes itself after its first
			// call.
			ViewTreeObserver vto = task_bar.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					drawTaskBarApps(true);
					task_bar.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}
			});
			task_bar.setVisibility(View.VISIBLE);
			task_bar_2.setVisibility(View.VISIBLE);
			start.setAlpha(1f);
			
			start_button.setVisibility(View.VISIBLE);
			
			root.setOnTouchListener(null);
			// The expanded bar spans the full width at the edge chosen by bar_gravity, with no
			// offset.
			params.x = 0;
			params.y = 0;
			params.gravity = bar_gravity | Gravity.LEFT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			root.setBackgroundResource(0);
			updateViewLayout(params);
			task_bar_flag = true;
		}
	}

	/**
	 * Opens or closes the start menu. Closing finishes a running AppSearchActivity, collapses the
	 * settings submenu and lets resizeTaskBar shrink the window. Opening resets the search,
	 * rebuilds the root app list, expands a collapsed bar and sizes the window with resizeMenu.
	 */
	public void toggleMenu() {
		if (menu_flag) {
			// Starts the 0 to 255 crossfade in menu_closed from the pressed start image back to
			// the normal one.
			Message msg = new Message();
			msg.obj = 0;
			menu_closed.sendMessage(msg);

			// The text listener is cleared before the search activity finishes, so no further text
			// changes reach refreshAppsList.
			if (AppSearchActivity.context != null) {
				AppSearchActivity.setOnTextChangedListener(null);
				((Activity) AppSearchActivity.context).finish();
			}

			if (setting_flag)
				toggleSetting();
			menu.setVisibility(View.GONE);

			menu_flag = false;

			resizeTaskBar();
		} else {
			Message msg = new Message();
			msg.obj = 0;
			menu_opened.sendMessage(msg);

			// The menu always opens on the unfiltered root list of folders and apps, whatever was
			// searched last time.
			app_search.setText("");
			refreshAppsList(false, null);
			menu.setVisibility(View.VISIBLE);
			// The menu lives in the same window as the bar, so a collapsed bar is expanded before
			// the menu is shown.
			if (!task_bar_flag)
				toggle();
			
			menu_flag = true;
			// h = 0: no keyboard height is subtracted when the menu first opens.
			resizeMenu(0);
		}
	}

	/**
	 * Shows or hides the shutdown submenu and swaps the setting button background between its
	 * pressed and normal drawables.
	 */
	public void toggleSetting() {
		if (setting_flag) {
			setting_more.setVisibility(View.GONE);
			setting.setBackgroundResource(R.drawable.shutdown);
			setting_flag = false;
		} else {
			setting_more.setVisibility(View.VISIBLE);
			setting.setBackgroundResource(R.drawable.shutdown_pressed);
			setting_flag = true;
		}
	}

	/**
	 * Bar height in dp for each taskbar_size; any value outside 0 to 2 yields 0. changeTaskbarSize
	 * makes the start images 8dp smaller than this, which is 28dp for size 0.
	 */
	private int getDPbyTaskbarSize() {
		int dp = 0;
		if (taskbar_size == 0) {
			dp = 36;
		} else if (taskbar_size == 1) {
			dp = 44;
		} else if (taskbar_size == 2) {
			dp = 52;
		}
		return dp;
	}

	/**
	 * Label text size for taskbar buttons, keyed on taskbar_size rather than on a separate font
	 * setting; the battery text uses half of it, for example 10 for size 1.
	 */
	private int getDPbyFontSize() {
		int dp = 0;
		if (taskbar_size == 0) {
			dp = 16;
		} else if (taskbar_size == 1) {
			dp = 20;
		} else if (taskbar_size == 2) {
			dp = 24;
		}
		return dp;
	}

	/**
	 * Text size for the clock's time and date lines.
	 */
	private int getDPbyClockFontSize() {
		int dp = 0;
		if (taskbar_size == 0) {
			dp = 12;
		} else if (taskbar_size == 1) {
			dp = 15;
		} else if (taskbar_size == 2) {
			dp = 18;
		}
		return dp;
	}

	/**
	 * Icon edge for taskbar buttons; the kill button uses this plus 8dp, which is 32dp for size 0.
	 */
	private int getDPbyIconSize() {
		int dp = 0;
		if (taskbar_size == 0) {
			dp = 24;
		} else if (taskbar_size == 1) {
			dp = 30;
		} else if (taskbar_size == 2) {
			dp = 36;
		}
		return dp;
	}

	/**
	 * Width of one taskbar button: narrow when only icons show, wide when labels show.
	 * drawTaskBarApps also uses it to wrap rows in multi-line mode.
	 */
	private int getDPbyAppWidth() {
		int dp = 0;
		if (only_icon) {
			if (taskbar_size == 0) {
				dp = 37;
			} else if (taskbar_size == 1) {
				dp = 43;
			} else if (taskbar_size == 2) {
				dp = 49;
			}
		} else {
			if (taskbar_size == 0) {
				dp = 102;
			} else if (taskbar_size == 1) {
				dp = 118;
			} else if (taskbar_size == 2) {
				dp = 134;
			}
		}
		return dp;
	}

	/**
	 * Applies the bar height to both bar layers and makes the three stacked start images 8dp
	 * smaller; with taskbar_size 1 that gives a 44dp bar and 36dp start images, each converted by
	 * dp2px.
	 */
	public void changeTaskbarSize() {
		int dp = getDPbyTaskbarSize();

		ViewGroup.LayoutParams lp = task_bar.getLayoutParams();
		lp.height = dp2px(dp);
		task_bar.setLayoutParams(lp);
		
		lp = task_bar_2.getLayoutParams();
		lp.height = dp2px(dp);
		task_bar_2.setLayoutParams(lp);
		
		lp = start.getLayoutParams();
		lp.height = dp2px(dp - 8);
		lp.width = dp2px(dp - 8);
		start.setLayoutParams(lp);
		
		lp = start_pressed.getLayoutParams();
		lp.height = dp2px(dp - 8);
		lp.width = dp2px(dp - 8);
		start_pressed.setLayoutParams(lp);
		
		lp = start_space.getLayoutParams();
		lp.height = dp2px(dp - 8);
		lp.width = dp2px(dp - 8);
		start_space.setLayoutParams(lp);
	}

	/**
	 * Converts density-independent pixels to whole pixels, truncating the fraction; at density
	 * 2.0, 44dp becomes 88px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Matching is delegated to SoundSearcher.matchString, with the label first and the typed query
	 * second.
	 */
	private boolean isQueryOK(String value, String query) {
		return SoundSearcher.matchString(value, query);
	}

	/**
	 * Rebuilds apps_list. A query that starts with QUERY_OPEN_FOLDER shows one folder's apps plus
	 * a back row; any other query shows all folder rows followed by all apps. search_mode filters
	 * rows through isQueryOK, and the hidden-app list applies only when not searching, so a search
	 * still reaches hidden apps.
	 */
	private void refreshAppsList(boolean search_mode, String query) {
		if (query != null && query.startsWith(QUERY_OPEN_FOLDER)) {
			try {
				apps_list.removeAllViews();
				// The folder index follows the prefix, so "OPEN_FOLDER_INDEX_2" opens
				// folders.get(2).
				int index = Integer.parseInt(query
						.substring(QUERY_OPEN_FOLDER.length()));
				Folder folder = folders.get(index);
				JSONArray jsonArray = folder.folder_apps;

				for (int i = 0; i < jsonArray.length(); i++) {
					// indexes_in_all maps each folder entry to its position in the sorted app
					// lists; -1 means the component was not among the launcher apps, so the entry
					// is skipped.
					final int index_in_all = folder.indexes_in_all.getInt(i);
					if (index_in_all < 0)
						continue;

					if (search_mode
							&& !isQueryOK(applabels.get(index_in_all), query))
						continue;

					LinearLayout parent = (LinearLayout) inflater.inflate(
							R.layout.apps_list, null);
					((ImageView) parent.findViewById(R.id.icon))
							.setImageDrawable(appicons.get(index_in_all));
					((TextView) parent.findViewById(R.id.name))
							.setText(applabels.get(index_in_all));
					apps_list.addView(parent);

					// afterLaunch runs first so the menu or bar closes as after_app_open says;
					// NEW_TASK is needed because a service has no activity task to launch into.
					parent.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							afterLaunch();
							Intent intent = new Intent();
							intent.setComponent(apppackages.get(index_in_all));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
									| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
							context.startActivity(intent);
						}
					});
				}

				// The back row returns to the unfiltered root list.
				LinearLayout parent = (LinearLayout) inflater.inflate(
						R.layout.folder_back, null);
				apps_list.addView(parent);

				parent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						refreshAppsList(false, null);
					}
				});
			} catch (JSONException e) {
				// A JSON error ends the folder view at that point, keeps the rows already added
				// and shows the exception text.
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			apps_list.removeAllViews();

			// Folder rows come first; a click reopens the list with the folder's index encoded in
			// the query.
			for (int i = 0; i < folders.size(); i++) {
				final int index = i;
				Folder folder = folders.get(i);

				if (search_mode && !isQueryOK(folder.folder_name, query))
					continue;

				LinearLayout parent = (LinearLayout) inflater.inflate(
						R.layout.folders_list, null);
				((TextView) parent.findViewById(R.id.name))
						.setText(folder.folder_name);
				apps_list.addView(parent);

				parent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						refreshAppsList(false, QUERY_OPEN_FOLDER + index);
					}
				});
			}

			// Apps follow in the sorted order built in onCreate; the three parallel lists share
			// their indexes.
			for (int i = 0; i < applabels.size(); i++) {
				// An exception while building a row skips that app silently and the loop moves on.
				try {
					final ComponentName componentName = apppackages.get(i);
					if (search_mode && !isQueryOK(applabels.get(i), query))
						continue;

					// Hidden apps are dropped only from the unfiltered list.
					if (!search_mode && hide_list.contains(componentName))
						continue;

					LinearLayout parent = (LinearLayout) inflater.inflate(
							R.layout.apps_list, null);
					((ImageView) parent.findViewById(R.id.icon))
							.setImageDrawable(appicons.get(i));
					((TextView) parent.findViewById(R.id.name))
							.setText(applabels.get(i));
					apps_list.addView(parent);

					parent.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							afterLaunch();
							Intent intent = new Intent();
							intent.setComponent(componentName);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
									| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * The one LayoutParams object for the root window; toggle, resizeMenu, resizeTaskBar and the
	 * drag code all change it and then push it with updateViewLayout.
	 */
	WindowManager.LayoutParams params;
	PackageManager pm;
	ActivityManager actMgr;
	String packageName;
	/**
	 * Package of the default home app, resolved in onCreate; its tasks are left off the taskbar,
	 * and the desktop button checks against it.
	 */
	String homeLauncherPackageName;

	/**
	 * Crossfade driven by self-posted messages: progress starts at 0 and grows by 5 every 10 ms
	 * until 255, so 52 steps take about half a second. It uses ImageView's integer image alpha (0
	 * to 255), fading the normal start image out and the pressed one in.
	 */
	Handler menu_opened = new Handler() {
		public void handleMessage(Message msg) {
			int progress = (Integer) msg.obj;
			AlwaysOnTopService.this.start.setAlpha(255 - progress);
			AlwaysOnTopService.this.start_pressed.setAlpha(progress);
			if (progress < 255) {
				Message new_msg = new Message();
				new_msg.obj = progress + 5;
				sendMessageDelayed(new_msg, 1000 / 100);
			}
		}
	};

	/**
	 * Mirror of menu_opened: over the same 52 steps the normal image fades back in and the pressed
	 * one fades out.
	 */
	Handler menu_closed = new Handler() {
		public void handleMessage(Message msg) {
			int progress = (Integer) msg.obj;
			AlwaysOnTopService.this.start.setAlpha(progress);
			AlwaysOnTopService.this.start_pressed.setAlpha(255 - progress);
			if (progress < 255) {
				Message new_msg = new Message();
				new_msg.obj = progress + 5;
				sendMessageDelayed(new_msg, 1000 / 100);
			}
		}
	};

	/**
	 * Dip-and-return fade of the desktop button: progress rises by 2 every 10 ms up to 100. Below
	 * 50, alpha is (255 - 5p)/255, so p = 20 gives 155/255. From 50 it is ((p - 50) * 5 + 5)/255,
	 * reaching 255/255 at p = 100.
	 */
	private Handler desktop_pressed = new Handler() {
		public void handleMessage(Message msg) {
			int progress = (Integer) msg.obj;
			if (progress < 50)
				desktop.setAlpha((255 - progress * 5) / 255f);
			else
				desktop.setAlpha(((progress - 50) * 5 + 5) / 255f);

			if (progress < 100) {
				Message new_msg = new Message();
				new_msg.obj = progress + 2;
				sendMessageDelayed(new_msg, 1000 / 100);
			}
		}
	};

	/**
	 * Created on the service's main thread, so the kill thread can report through it. It shows the
	 * message text and bounces the kill icon 8 pixels up and back in two 500 ms animations.
	 */
	private Handler taskkillHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();

			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -8);
			anim.setDuration(500);
			taskkill.startAnimation(anim);
			anim.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					TranslateAnimation anim = new TranslateAnimation(0, 0, -8,
							0);
					anim.setDuration(500);
					taskkill.startAnimation(anim);
				}

				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
	};

	/**
	 * Registered only when a clock is shown; it refreshes time and date on each minute tick and
	 * whenever the clock is set.
	 */
	private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	/**
	 * Shows the raw "level" extra followed by a percent sign; a missing extra shows 0%.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent i) {
			int level = i.getIntExtra("level", 0);
			battery.setText(level + "%");
		}
	};

	/**
	 * Screen-off pauses taskbar polling through isScreenOn; screen-on forces a full redraw.
	 */
	private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				isScreenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn = true;
				drawTaskBarApps(true);
			}
		}
	};

	boolean isScreenOn;
	/**
	 * Prefix that marks a refreshAppsList query as "open folder N" rather than search text.
	 */
	final String QUERY_OPEN_FOLDER = "OPEN_FOLDER_INDEX_";
	/**
	 * Parallel lists of launcher apps, sorted by label in onCreate; a position in one list refers
	 * to the same app in the other two.
	 */
	ArrayList<Drawable> appicons;
	ArrayList<String> applabels;
	ArrayList<ComponentName> apppackages;
	/**
	 * Folders loaded in onCreate, each with its name, its app entries and their positions in the
	 * sorted app lists.
	 */
	ArrayList<Folder> folders;

	class Folder {
		String folder_name;
		JSONArray folder_apps;
		JSONArray indexes_in_all;
	}

	LinearLayout root = null;

	int dis_width, dis_height;

	/**
	 * Polling handler: calls drawTaskBarApps(false) and reposts itself every 1000 ms.
	 */
	Handler overlookAppsHandler;
	/**
	 * taskBarApps and task_ids hold the last snapshot of listed tasks, in the same order; each
	 * poll compares the new ids with task_ids to decide whether to rebuild.
	 */
	ArrayList<TaskBarApp> taskBarApps = null;
	ArrayList<Integer> task_ids = null;

	/**
	 * Button of a task that just appeared in front, with the two background layers that app_opened
	 * crossfades.
	 */
	private View frontApp = null;
	private FrameLayout front_app_back = null, front_app_pressed_back = null;

	/**
	 * Kept so onDestroy can detach the helper window's layout listener.
	 */
	ViewTreeObserver.OnGlobalLayoutListener vto2_listener = null;

	/**
	 * Builds the overlay in a fixed order: read preferences, go foreground, inflate and wire
	 * views, add the two windows, load apps and folders, then collapse to the start button and
	 * start polling. Folder indexes depend on the app lists being sorted first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
		AlwaysOnTopService.isRunning = true;
		AlwaysOnTopService.afterOpenMenu = false;
		taskBarApps = null;

		root = null;

		isScreenOn = true;
		// All three flags start true, so the toggleSetting and toggle calls near the end of
		// onCreate hide the submenu, close the menu and collapse the bar, leaving only the start
		// button.
		setting_flag = true;
		menu_flag = true;
		task_bar_flag = true;

		pref = getSharedPreferences("pref", MODE_PRIVATE);
		isShowNoti = pref.getBoolean("show_noti", true);
		way_taskbar = pref.getInt("way_taskbar", 0);
		way_startmenu = pref.getInt("way_startmenu", 1);
		multi_line = pref.getBoolean("multi_line", false);
		only_icon = pref.getBoolean("only_icon", false);
		taskbar_size = pref.getInt("taskbar_size", 0);
		catch_keyboard = pref.getBoolean("catch_keyboard", true);
		show_timer = pref.getBoolean("show_timer", false);
		show_land_timer = pref.getBoolean("show_land_timer", false);
		where_bar = pref.getInt("where_bar", 0);
		after_app_open = pref.getInt("after_app_open", 0);
		taskbar_rearray = pref.getBoolean("taskbar_rearray", false);
		trans_start_btn = pref.getInt("trans_start_btn", 180);
		trans_task_bar = pref.getInt("trans_task_bar", 255);
		// Stored in dp and converted once; 10dp at density 2.0 is 20px of finger travel before a
		// swipe counts.
		gesture_height = dp2px(pref.getInt("gesture_height", 10));
		ges_open_dir = pref.getInt("ges_open_dir", 0);
		ges_close_dir = pref.getInt("ges_close_dir", 1);
		// The default reproduces the system long-press delay, because the delay used is
		// longpress_term * 100 + 200 ms: a 500 ms timeout gives 3, and 3 * 100 + 200 = 500.
		longpress_term = pref.getInt("longpress_term",
				ViewConfiguration.getLongPressTimeout() / 100 - 2);
		show_taskkill = pref.getBoolean("show_taskkill", true);
		start_icon = pref.getInt("start_icon", 1);
		start_shape = pref.getInt("start_shape", 0);
		enable_start2 = pref.getBoolean("enable_start2", true);
		show_battery = pref.getBoolean("show_battery", false);
		moveable = pref.getBoolean("moveable", true);

		// Only where_bar 0 means bottom; any other value puts the bar at the top.
		bar_gravity = (where_bar == 0 ? Gravity.BOTTOM : Gravity.TOP);

		start_x = pref.getInt("start_x", 0);
		start_y = pref.getInt("start_y", 0);
		start_x_land = pref.getInt("start_x_land", 0);
		start_y_land = pref.getInt("start_y_land", 0);
		
		start_color = pref
				.getInt("start_color", Color.parseColor("#a5c0da"));
		end_color = pref.getInt("end_color", Color.parseColor("#4b5967"));
		font_color = pref.getInt("font_color", Color.WHITE);

		// Label size is fixed here from taskbar_size and reused for every taskbar button.
		font_size = getDPbyFontSize();

		// HideTaskBarService is stopped before the foreground notification is posted; tapping the
		// notification starts it again.
		stopService(new Intent(this, HideTaskBarService.class));
		// With show_noti off, the icon resource is 0.
		PendingIntent pend = PendingIntent.getService(this, 1, new Intent(this,
				HideTaskBarService.class), 0);
		Notification noti = new Notification.Builder(this)
				.setSmallIcon(isShowNoti ? R.drawable.start_pressed : 0)
				.setTicker(getString(R.string.app_name)).setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.click_to_hide)).setContentIntent(pend).build();
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		// The same id is reused when settings row 0 reposts the notification, so that post
		// replaces this one.
		startForeground(511814, noti);

		Intent intent = new Intent(this, StatusBarHeightActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		pm = getPackageManager();
		actMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = getPackageName();

		// Reused by the desktop button to go home, which is why it carries launch flags.
		Intent homeIntent = new Intent("android.intent.action.MAIN");
		homeIntent.addCategory("android.intent.category.HOME");
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
				| Intent.FLAG_ACTIVITY_TASK_ON_HOME);

		// Resolves the default home activity; only its package is kept.
		ResolveInfo resolveInfo = pm.resolveActivity(homeIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		homeLauncherPackageName = resolveInfo.activityInfo.packageName;

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		root = new LinearLayout(this);
		root.setLayoutParams(new LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT));
		root.setOrientation(LinearLayout.VERTICAL);

		FrameLayout task_bar_layout = (FrameLayout) inflater.inflate(
				R.layout.task_bar, null);
		// Bar and menu share the trans_task_bar transparency; 255 is fully opaque.
		task_bar_layout.setAlpha(trans_task_bar / 255f);
		task_bar_layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		menu = (RelativeLayout) inflater.inflate(R.layout.start_menu, null);
		menu.setAlpha(trans_task_bar / 255f);
		menu.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f));

		// Vertical order inside root: with the bar at the bottom, the menu sits above it, pushed
		// to its own bottom; at the top, the bar comes first. The menu's weight of 1 gives it all
		// the window height the bar leaves.
		if (where_bar == 0) {
			menu.setGravity(Gravity.BOTTOM);
			root.addView(menu);
			root.addView(task_bar_layout);
		} else if (where_bar == 1) {
			root.addView(task_bar_layout);
			root.addView(menu);
		}

		// Every view is looked up through root, so both inflated layouts must already be attached
		// above.
		start = (ImageView) root.findViewById(R.id.start);
		start_pressed= (ImageView) root.findViewById(R.id.start_pressed);
		start_space= (ImageView) root.findViewById(R.id.start_space);
		start_button = (FrameLayout) root.findViewById(R.id.start_button);
		task_bar = (LinearLayout) root.findViewById(R.id.task_bar);
		task_bar_2 = (ImageView) root.findViewById(R.id.task_bar_2);
		task_bar_apps = (LinearLayout) root.findViewById(R.id.task_bar_apps);
		task_bar_apps_scroll = (HorizontalScrollView) root
				.findViewById(R.id.task_bar_apps_scroll);
		task_bar_apps_multi = (LinearLayout) root
				.findViewById(R.id.task_bar_apps_multi);

		desktop = (ImageView) root.findViewById(R.id.desktop);

		app_search = (TextView) root.findViewById(R.id.app_search);
		apps_list = (LinearLayout) root.findViewById(R.id.apps_list);

		menu_side = (LinearLayout) root.findViewById(R.id.menu_side);

		times = (LinearLayout) root.findViewById(R.id.times);
		taskkill = (ImageView) root.findViewById(R.id.taskkill);

		setting = (TextView) root.findViewById(R.id.setting);
		setting_more = (LinearLayout) root.findViewById(R.id.setting_more);
		toggles = (LinearLayout) root.findViewById(R.id.toggles);

		// Custom start images come from a taskbar7 folder on external storage: icon1 for the
		// normal state and icon2 for the pressed state.
		if (start_icon == 0) {
			if (Util.isSDCARDMOUNTED()) {
				String s = Environment.getExternalStorageDirectory()
						+ "/taskbar7/icon1.jpg";
				Bitmap bitmap;
				Bitmap shaped_bitmap;
				
				try {
					bitmap = BitmapFactory.decodeFile(s);
					// decodeFile returns null for a missing or unreadable file, which leaves the
					// layout's default image in place.
					if (bitmap != null) {
						if (start_shape == 0) {
							shaped_bitmap = Util.getCircleBitmap(bitmap);
						} else if (start_shape == 2) {
							shaped_bitmap = Util.getRoundedCornerBitmap(bitmap);
						} else {
							shaped_bitmap = bitmap;
						}
						start.setImageBitmap(shaped_bitmap);
						// Without a second image, the pressed layer reuses the first, so both
						// layers show the same picture.
						if (!enable_start2) {
							start_pressed.setImageBitmap(shaped_bitmap);
						}
					}
				} catch (Exception e) {
				}
				
				if (enable_start2) {
					String s1 = Environment.getExternalStorageDirectory()
							+ "/taskbar7/icon2.jpg";
					try {
						bitmap = BitmapFactory.decodeFile(s1);
						if (bitmap != null) {
							if (start_shape == 0) {
								shaped_bitmap = Util.getCircleBitmap(bitmap);
							} else if (start_shape == 2) {
								shaped_bitmap = Util.getRoundedCornerBitmap(bitmap);
							} else {
								shaped_bitmap = bitmap;
							}
							start_pressed.setImageBitmap(shaped_bitmap);
						}
					} catch (Exception e) {
					}
				}
			} else {
				Toast.makeText(this, R.string.sdcard_not_mounted,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		// Bar, setting and desktop backgrounds are gradients built from the two theme colors.
		task_bar_2.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				start_color, end_color
		}));
		
		((ImageView) root.findViewById(R.id.setting_2)).setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				start_color, end_color, start_color
		}));
		((ImageView) root.findViewById(R.id.desktop_2)).setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
				start_color, end_color
		}));
		
		setting.setTextColor(font_color);
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				start_color, end_color, start_color
		});
		// Eight radii in pairs for top-left, top-right, bottom-right and bottom-left: only the two
		// top corners are rounded, by 20 pixels.
		gd.setCornerRadii(new float[] {
			20f, 20f, 20f, 20f, 0f, 0f, 0f, 0f
		});
		((ImageView) root.findViewById(R.id.menu_back_2)).setImageDrawable(gd);
		
		// The "toggle" preference is a JSON array of indexes into MoreTaskbarActivity's icon and
		// name tables; each index becomes a row tinted with font_color.
		String visible_toggles_str = pref.getString("toggle", "[]");
		try {
			JSONArray jsonArray = new JSONArray(visible_toggles_str);
			for (int i = 0; i < jsonArray.length(); i++) {
				final int toggle_index = jsonArray.getInt(i);
				ViewGroup parent = (ViewGroup) inflater.inflate(
						R.layout.toggle_button, null);
				parent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ImageView icon = (ImageView) parent.findViewById(R.id.icon);
				TextView name = (TextView) parent.findViewById(R.id.name);

				int icon_size = dp2px(24);
				ViewGroup.LayoutParams lp = icon.getLayoutParams();
				lp.height = icon_size;
				lp.width = icon_size;
				icon.setLayoutParams(lp);
				
				icon.setImageBitmap(Util.getChangedColorBitmap(BitmapFactory.decodeResource(getResources(), MoreTaskbarActivity.toggles_icons[toggle_index]), font_color));
				name.setText(MoreTaskbarActivity.toggle_names[toggle_index]);
				name.setTextSize(14);
				name.setTextColor(font_color);

				parent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Indexes 0 to 4 call toggleState on WIFI, DATA, BLUETOOTH, AUTO_ROTATE
						// and VIBRATE; a row with any other index does nothing when clicked.
						if (toggle_index == 0)
							WIFI.toggleState(AlwaysOnTopService.this.context);
						else if (toggle_index == 1)
							DATA.toggleState(AlwaysOnTopService.this.context);
						else if (toggle_index == 2)
							BLUETOOTH.toggleState(AlwaysOnTopService.this.context);
						else if (toggle_index == 3)
							AUTO_ROTATE.toggleState(AlwaysOnTopService.this.context);
						else if (toggle_index == 4)
							VIBRATE.toggleState(AlwaysOnTopService.this.context);
					}
				});

				toggles.addView(parent);
			}
		} catch (Exception e) {
			// A parse error stops adding further toggles and shows the exception text.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

		// Hidden apps are stored as JSON objects with "package" and "class". Each lands at its own
		// JSON index; entries that fail to parse, or whose index is past 499, throw inside the
		// loop and are ignored.
		ComponentName[] hide_apps = new ComponentName[500];
		String hide_str = pref.getString("hide_apps", "[]");
		JSONArray HideJsonArray = null;
		try {
			HideJsonArray = new JSONArray(hide_str);
		} catch (JSONException e1) {
		}
		for (int i = 0; i < HideJsonArray.length(); i++) {
			try {
				JSONObject jsonObject = HideJsonArray
						.getJSONObject(i);
				String app_package = jsonObject.getString("package");
				String app_class = jsonObject.getString("class");
				hide_apps[i] = new ComponentName(app_package, app_class);
			} catch (Exception e) {

			}
		}
		// Arrays.asList wraps the array as a fixed-size list; only contains() is called on it.
		hide_list = Arrays.asList(hide_apps);

		refreshMenuSide();
		
		// The clock receiver is registered if either orientation shows a clock; onDestroy
		// unregisters it under the same condition.
		if (show_timer || show_land_timer) {
			int clock_font_size = getDPbyClockFontSize();
			time = (TextView) root.findViewById(R.id.time);
			date = (TextView) root.findViewById(R.id.date);
			time.setTextSize(clock_font_size);
			date.setTextSize(clock_font_size);
			time.setTextColor(font_color);
			date.setTextColor(font_color);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			registerReceiver(mTimeChangeReceiver, filter);
			// Filled once now so the clock is not blank until the first minute tick.
			updateTime();
		}

		// The battery box shares the gradient and is shown only when enabled.
		if (show_battery) {
			ImageView battery_back = (ImageView) root
					.findViewById(R.id.battery_back);
			battery_back.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
					start_color, end_color
			}));

			battery = (TextView) root.findViewById(R.id.battery);
			battery.setTextSize(getDPbyFontSize() / 2);

			root.findViewById(R.id.battery_frame).setVisibility(View.VISIBLE);

			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level right
			// away.
			registerReceiver(mBatInfoReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		}

		// Registered unconditionally, matching the unconditional unregister in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		registerReceiver(mScreenOnOffReceiver, filter);

		// The kill button is square, 8dp larger than a taskbar icon.
		if (show_taskkill) {
			int icon_size = dp2px(getDPbyIconSize() + 8);
			taskkill.setLayoutParams(new LinearLayout.LayoutParams(icon_size, icon_size));
			taskkill.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Killing processes and reading memory run off the main thread; the result
					// goes through taskkillHandler because toasts and animations must run on the
					// UI thread.
					new Thread() {
						@Override
						public void run() {
							// Kills the background processes of every package on the taskbar, then
							// reports the count and the available memory in MiB (availMem /
							// 1048576).
							ArrayList<TaskBarApp> apps = taskBarApps;
							int cnt = apps.size();
							for (int i = 0; i < cnt; i++) {
								actMgr.killBackgroundProcesses(apps
										.get(i).component_name.getPackageName());
							}

							ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
							actMgr.getMemoryInfo(mi);

							Message msg = new Message();
							msg.obj = String.format(
									getString(R.string.killed_toast), cnt,
									mi.availMem / 1048576L);
							taskkillHandler.sendMessage(msg);
						}
					}.start();
				}
			});
		} else {
			taskkill.setVisibility(View.GONE);
		}

		// Orientation is needed before the windows exist so display size is read the right way
		// round.
		final int orientation = getOrientation();

		getDisplaySize(orientation);

		// Main window: a TYPE_PHONE overlay that never takes focus, full width and wrap height at
		// the bar's edge; toggle and resizeMenu later rewrite these values.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		// Together with FLAG_NOT_FOCUSABLE, this lets the window be placed over the current input
		// method.
		if (catch_keyboard) {
			params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}
		params.gravity = bar_gravity | Gravity.LEFT;

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.addView(root, params);

		// A 1-pixel-wide, full-height, invisible system overlay at the top-right corner; its
		// height is read as able_height, the space overlays can use, and its layout listener
		// resizes the bar and menu.
		WindowManager.LayoutParams p = new WindowManager.LayoutParams(1,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		if (catch_keyboard) {
			p.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}
		p.gravity = Gravity.TOP | Gravity.RIGHT;

		helperWnd = new View(this);
		wm.addView(helperWnd, p);

		ViewTreeObserver vto2 = helperWnd.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				vto2_listener = this;
				final int orientation = getOrientation();

				// The helper's height after each layout is the available height that resizeMenu
				// compares with all_height.
				able_height = helperWnd.getHeight();
				getDisplaySize(orientation);

				// A collapsed button is placed again: task_bar_flag is forced true so toggle()
				// takes its collapse branch and picks the saved offset for the current
				// orientation.
				if (! task_bar_flag) {
					task_bar_flag = true;
					toggle();
					updateViewLayout(params);
				}
				
				// Each orientation has its own clock switch: show_timer for portrait and
				// show_land_timer for landscape.
				if (orientation == Configuration.ORIENTATION_PORTRAIT && show_timer || orientation == Configuration.ORIENTATION_LANDSCAPE && show_land_timer)
					times.setVisibility(View.VISIBLE);
				else 
					times.setVisibility(View.GONE);
				
				// In multi-line mode the container is hidden and shown again to force a new
				// layout; drawing waits for that layout because row wrapping uses its new width.
				if (multi_line) {
					task_bar_apps_multi.setVisibility(View.GONE);
					task_bar_apps_multi.setVisibility(View.VISIBLE);
					ViewTreeObserver vto = task_bar_apps_multi
							.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							drawTaskBarApps(true);

							// Reapplies the window size for whichever of menu or bar is showing.
							if (menu_flag)
								resizeMenu(0);
							else
								resizeTaskBar();

							task_bar_apps_multi.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
				} else {
					drawTaskBarApps(true);

					if (menu_flag)
						resizeMenu(0);
					else
						resizeTaskBar();
				}
			}
		});

		// Tapping the search field opens AppSearchActivity, which holds the text input. Its
		// callbacks copy the text here, filter the list (null text means unfiltered) and shrink
		// the menu by the keyboard height.
		app_search.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (!AppSearchActivity.isRunning) {
						app_search.setText("");
						refreshAppsList(false, null);
						AppSearchActivity
								.setOnTextChangedListener(new AppSearchActivity.OnTextChangedListener() {
									public void onTextChanged(String text) {
										app_search.setText(text);
										refreshAppsList(text != null, text);
									}

									public void onKeyboardSizeChanged(int h) {
										resizeMenu(h);
									}
								});

						Intent intent = new Intent(context,
								AppSearchActivity.class);
						intent.putExtra("catch_keyboard", catch_keyboard);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				// Returning false leaves the event to the view's normal handling.
				return false;
			}
		});
		
		start_button.setClickable(true);
		// One listener serves tap, long-press, swipe and drag modes, chosen by way_taskbar,
		// way_startmenu and moveable.
		start_button.setOnTouchListener(new View.OnTouchListener() {
			// Per-touch state: a long-press runnable reused across presses, whether a long press
			// or swipe has already acted in this touch, and whether the finger has moved.
			private Runnable mPendingCheckForLongPress;
		    private boolean mHasPerformedLongPress;
		    
		    private boolean is_moving;

		    // Marks the touch as used and cancels any pending long press, so later MOVE and UP
		    // events of the same touch do nothing more.
		    private void setTouchFinished() {
		    	mHasPerformedLongPress = true;
		    	if (mPendingCheckForLongPress != null)
		    		start_button.removeCallbacks(mPendingCheckForLongPress);
		    }
		    
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					is_moving = false;
					
					mTouchX = ev.getRawX();
					mTouchY = ev.getRawY();

					// The window offset is recorded only when dragging is possible: no swipe
					// trigger, moving allowed and the bar collapsed.
					if (way_taskbar != 2 && way_startmenu != 2 && moveable && ! task_bar_flag) {
						mViewX = params.x;
						mViewY = params.y;
					}

					if (way_taskbar == 1 || way_startmenu == 1) {
						if (mPendingCheckForLongPress == null) {
							mPendingCheckForLongPress = new Runnable() {
								public void run() {									
									mHasPerformedLongPress = true;
									if (way_taskbar == 1)
										toggle();
									else if (way_startmenu == 1)
										toggleMenu();
								}
							}; 
						}
						// The delay is longpress_term tenths of a second plus 200 ms, so 3 gives
						// 500 ms.
						start_button.postDelayed(mPendingCheckForLongPress, AlwaysOnTopService.this.longpress_term * 100 + 200);
					}
					
					// Reset after posting; the runnable can only run after this handler returns,
					// so it sees the reset value.
					mHasPerformedLongPress = false;
				}
				else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					float dx = ev.getRawX() - mTouchX;
					float dy = ev.getRawY() - mTouchY;
					// More than 5dp of travel counts as a move, which cancels the long press and,
					// on release, the tap.
					if (Math.sqrt(dx * dx + dy * dy) > dp2px(5)) {
						is_moving = true;
						if (mPendingCheckForLongPress != null)
							start_button.removeCallbacks(mPendingCheckForLongPress);
					}
					
					if (way_taskbar == 2 || way_startmenu == 2) {
						if (! mHasPerformedLongPress) {
							// Direction codes, checked vertical first: 0 up, 1 down, 2 left, 3
							// right, and -1 while travel stays within gesture_height. With
							// gesture_height at 20px, dy = -30 and dx = 40 give 0.
							int temp_dir = -1;
							if (dy < -gesture_height)
								temp_dir = 0;
							else if (dy > gesture_height)
								temp_dir = 1;
							else if (dx < -gesture_height)
								temp_dir = 2;
							else if (dx > gesture_height)
								temp_dir = 3;
							
							// ges_open_dir acts when the bar or menu is closed and ges_close_dir
							// when it is open; setTouchFinished makes each swipe act only once per
							// touch.
							if (way_taskbar == 2 && (ges_open_dir == temp_dir && ! task_bar_flag || ges_close_dir == temp_dir && task_bar_flag)) {
								setTouchFinished();
								toggle();
							} else if (way_startmenu == 2 && (ges_open_dir == temp_dir && ! menu_flag || ges_close_dir == temp_dir && menu_flag)) {
								setTouchFinished();
								toggleMenu();
							}
						}
					}
					else if (moveable && ! task_bar_flag && ! mHasPerformedLongPress) {
						// y is subtracted because the collapsed window uses bottom gravity, so its
						// offset grows upward while raw screen y grows downward: dragging up 50px
						// raises params.y by 50.
						params.x = mViewX + (int) dx;
						params.y = mViewY - (int) dy;
						
						updateViewLayout(params);
					}
				}
				else if (ev.getAction() == MotionEvent.ACTION_UP) {
					// Saves the drop position for the current orientation on every release while
					// the button is movable, with y clamped at 0.
					if (moveable && ! task_bar_flag) {
						int orientation = getOrientation();
						SharedPreferences.Editor editor = pref.edit();
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							start_x = params.x;
							start_y = Math.max(params.y, 0);
							editor.putInt("start_x", start_x);
							editor.putInt("start_y", start_y);
						} else {
							start_x_land = params.x;
							start_y_land = Math.max(params.y, 0);
							editor.putInt("start_x_land", start_x_land);
							editor.putInt("start_y_land", start_y_land);
						}
						editor.commit();
					}
					
					// A short press that did not move counts as a tap; tap mode for the bar takes
					// precedence over tap mode for the menu.
					if (! mHasPerformedLongPress) {
						if (mPendingCheckForLongPress != null)
							start_button.removeCallbacks(mPendingCheckForLongPress);
						
						if (! is_moving)
							if (way_taskbar == 0)
								toggle();
							else if (way_startmenu == 0)
								toggleMenu();
					}
				}
				
				return false;
			}
		});
		
		// Clicks that reach the menu background close the menu.
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
			}
		});

		// Acts as a switch: when the home app is on top and the taskbar has an app, the first
		// listed task (the most recent) comes back; otherwise the menu or bar closes as
		// after_app_open says and home is shown.
		desktop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				msg.obj = 0;
				desktop_pressed.sendMessage(msg);

				List<ActivityManager.RunningTaskInfo> taskInfo = actMgr
						.getRunningTasks(1);
				if (taskInfo.get(0).topActivity.getPackageName().equals(
						homeLauncherPackageName)
						&& taskBarApps.size() > 0)
					moveActivityToFront(taskBarApps.get(0));
				else {
					AlwaysOnTopService.this.afterLaunch();
					startActivity(homeIntent);
				}
			}
		});

		// Nine settings rows in fixed order; the click listeners below rely on these positions.
		int[] setting_items_name = new int[9];
		setting_items_name[0] = (isShowNoti ? R.string.hide_in_status
				: R.string.show_in_status);
		setting_items_name[1] = R.string.edit_side_menu;
		setting_items_name[2] = R.string.hide_apps;
		setting_items_name[3] = R.string.start_button_position;
		setting_items_name[4] = R.string.edit_folder;
		setting_items_name[5] = R.string.theme_setting;
		setting_items_name[6] = R.string.more_taskbar;
		setting_items_name[7] = R.string.other_setting;
		setting_items_name[8] = R.string.finish;
		final LinearLayout[] setting_items = new LinearLayout[setting_items_name.length];
		for (int i = 0; i < setting_items.length; i++) {
			// Each row gets its own state list so the pressed drawable shows only on the touched
			// row.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed },
					getResources().getDrawable(R.drawable.setting_pressed));
			states.addState(new int[] {}, new ColorDrawable(
					Color.TRANSPARENT));

			setting_items[i] = (LinearLayout) inflater.inflate(
					R.layout.setting_item, null);
			setting_items[i].findViewById(R.id.item_divider)
					.setBackgroundResource(R.drawable.shutdown_divider);
			setting_items[i].findViewById(R.id.item_back)
					.setBackgroundDrawable(states);
			setting_more.addView(setting_items[i]);

			TextView item_name = (TextView) setting_items[i].findViewById(R.id.item_name);
			item_name.setText(setting_items_name[i]);
			item_name.setSelected(true);
		}

		// The last row has no divider below it.
		setting_items[setting_items.length - 1].findViewById(R.id.item_divider)
				.setVisibility(View.GONE);

		// Flips the status-bar icon setting, saves it, relabels the row and reposts the foreground
		// notification under the same id so it replaces the current one.
		setting_items[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				isShowNoti = !isShowNoti;

				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("show_noti", isShowNoti);
				editor.commit();

				((TextView) setting_items[0].findViewById(R.id.item_name))
						.setText(isShowNoti ? R.string.hide_in_status
								: R.string.show_in_status);

				PendingIntent pend = PendingIntent
						.getService(context, 1, new Intent(context,
								HideTaskBarService.class), 0);
				Notification noti = new Notification.Builder(context)
						.setSmallIcon(isShowNoti ? R.drawable.ic_launcher : 0)
						.setTicker(getString(R.string.app_name)).setWhen(System.currentTimeMillis())
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(context.getString(R.string.click_to_hide)).setContentIntent(pend).build();
				noti.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(511814, noti);
			}
		});

		// Rows 1 to 7 close the menu before opening their settings activity in a new task.
		setting_items[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = (new Intent(context, SideMenuAppsActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		setting_items[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();

				Intent intent = (new Intent(context, HideAppsActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		setting_items[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();

				Intent intent = (new Intent(context, StartButtonPositionActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		setting_items[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = (new Intent(context, EditFoldersActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		setting_items[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = (new Intent(context, ThemeSettingActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		setting_items[6].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = (new Intent(context, MoreTaskbarActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		setting_items[7].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = (new Intent(context, OtherSettingActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// The last row stops this service, which runs onDestroy and removes both windows.
		setting_items[8].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopService(new Intent(context, AlwaysOnTopService.class));
			}
		});

		// setting_flag was set true above, so this call hides the submenu for the starting state.
		toggleSetting();

		setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSetting();
			}
		});

		// Every activity that a launcher would show, loaded into three parallel lists.
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appinfo = pm.queryIntentActivities(launcherIntent, 0);

		appicons = new ArrayList<Drawable>();
		applabels = new ArrayList<String>();
		apppackages = new ArrayList<ComponentName>();

		for (int i = 0; i < appinfo.size(); i++) {
			ActivityInfo ai = appinfo.get(i).activityInfo;
			appicons.add(ai.loadIcon(pm));
			applabels.add(ai.loadLabel(pm).toString());
			apppackages.add(new ComponentName(ai.packageName, ai.name));
		}

		// Sort apps by name
		for (int i = 0; i < applabels.size() - 1; i++) {
			for (int j = i + 1; j < applabels.size(); j++) {
				// Exchange sort on lowercase labels, O(n²); each swap is applied to all three
				// lists to keep them aligned, so labels [b, A] become [A, b] with their icons and
				// components following.
				if (applabels.get(i).toLowerCase()
						.compareTo(applabels.get(j).toLowerCase()) > 0) {
					Collections.swap(appicons, i, j);
					Collections.swap(applabels, i, j);
					Collections.swap(apppackages, i, j);
				}
			}
		}

		// Folders are stored as objects with "name" and an "apps" array of package/class pairs.
		// For each app, its position in the sorted apppackages is saved, or -1 from indexOf if the
		// component is not installed; this must come after the sort, or the indexes would point at
		// the wrong apps.
		folders = new ArrayList<Folder>();
		try {
			String folders_str = pref.getString("folders", "[]");
			JSONArray folderJsonArray = new JSONArray(folders_str);
			for (int i = 0; i < folderJsonArray.length(); i++) {
				JSONObject jsonObject = folderJsonArray.getJSONObject(i);
				Folder folder = new Folder();
				folder.folder_name = jsonObject.getString("name");
				folder.folder_apps = jsonObject.getJSONArray("apps");

				folder.indexes_in_all = new JSONArray();
				for (int j = 0; j < folder.folder_apps.length(); j++) {
					JSONObject folder_app = folder.folder_apps.getJSONObject(j);
					folder.indexes_in_all.put(apppackages
							.indexOf(new ComponentName(folder_app
									.getString("package"), folder_app
									.getString("class"))));
				}

				folders.add(folder);
			}
		} catch (Exception e) {
			// An error stops loading further folders but keeps those already added.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

		// Starting height wanted for menu plus bar: the bar's dp plus 400dp, which is (36 + 400) *
		// 2 = 872px at density 2.0 for size 0.
		all_height = dp2px(getDPbyTaskbarSize() + 400);

		if (AlwaysOnTopActivity.isRunning)
			((Activity) AlwaysOnTopActivity.context).finish();

		// With task_bar_flag true, this collapses to the start button and, since menu_flag is also
		// true, closes the menu.
		toggle();

		// Sizing comes after the collapse so the bar layers already have the chosen height when
		// the bar is next expanded.
		changeTaskbarSize();
		
		overlookAppsHandler = new Handler() {
			public void handleMessage(Message msg) {
				drawTaskBarApps(false);
				overlookAppsHandler.sendEmptyMessageDelayed(0, 1000);
			}
		};
		// The first poll runs at once; after that, one per second.
		overlookAppsHandler.sendEmptyMessage(0);
	}

	private int getOrientation() {
		Configuration config = getResources().getConfiguration();
		return config.orientation;
	}

	/**
	 * Formats the current time and date with patterns taken from string resources.
	 */
	private void updateTime() {
		time.setText(new SimpleDateFormat(getString(R.string.time)).format(new Date()));
		date.setText(new SimpleDateFormat(getString(R.string.date)).format(new Date()));
	}

	/**
	 * Adds one side-menu row per "menu_side" preference entry, labelled from the installed
	 * activity; a component that cannot be found gets no row, and malformed JSON stops the
	 * remaining rows and shows the exception text.
	 */
	private void refreshMenuSide() {
		String menu_side_str = pref.getString("menu_side", "[]");
		try {
			JSONArray jsonArray = new JSONArray(menu_side_str);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String app_package = jsonObject.getString("package");
				String app_class = jsonObject.getString("class");
				TextView textView = (TextView) inflater.inflate(
						R.layout.menu_side_row, null);
				textView.setSelected(true);
				final ComponentName app_component_name = new ComponentName(
						app_package, app_class);
				ActivityInfo ai;
				try {
					ai = pm.getActivityInfo(app_component_name,
							PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				textView.setText(ai.loadLabel(pm));
				textView.setTextColor(font_color);				
				textView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Side-menu launches also run afterLaunch, so the menu or bar closes as
						// configured.
						AlwaysOnTopService.this.afterLaunch();

						Intent intent = new Intent();
						intent.setComponent(app_component_name);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
				menu_side.addView(textView);
			}

		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Restores the bar-only window size after the menu closes, but only while afterOpenMenu is
	 * true and the bar is expanded.
	 */
	private void resizeTaskBar() {
		if (afterOpenMenu) {
			if (task_bar_flag) {
				apps_list.setPadding(0, 0, 0, 0);
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.y = 0;
				updateViewLayout(params);
			}
		}
	}

	/**
	 * Every window update goes through here; a null root, such as after onDestroy, or null params
	 * is logged instead of being passed to WindowManager.
	 */
	private void updateViewLayout(WindowManager.LayoutParams params) {
		if (root == null) {
			Log.e("taskbar7", "root가 null");
		} else if (params == null) {
			Log.e("taskbar7", "params가 null");
		} else
			wm.updateViewLayout(root, params);
	}

	/**
	 * Fits the menu into able_height minus the keyboard height h; y is the spare space. At
	 * able_height 1200, all_height 872 and h 600, y is -272: the menu gets a top padding of -272
	 * and the list and side column get 272 - 16. The height becomes all_height + y, always
	 * able_height - h, or MATCH_PARENT with catch_keyboard.
	 */
	private void resizeMenu(int h) {
		int y = able_height - all_height - h;

		if (y < 0) {
			if (!catch_keyboard) {
				// Without catch_keyboard, a bottom bar is lifted by the keyboard height; a top bar
				// stays at offset 0.
				params.y = (where_bar == 1 ? 0 : h);
			}

			apps_list.setPadding(0, -y - dp2px(8), 0, 0);
			menu_side.setPadding(0, -y - dp2px(8), 0, 0);
			menu.setPadding(0, y, 0, 0);
		} else {
			if (!catch_keyboard)
				params.y = 0;

			apps_list.setPadding(0, 0, 0, 0);
			menu_side.setPadding(0, 0, 0, 0);
			menu.setPadding(0, 0, 0, 0);
		}
		
		if (catch_keyboard) {
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			params.height = all_height + y;
		}

		updateViewLayout(params);
	}

	/**
	 * Polls the running tasks and rebuilds the taskbar buttons; it does nothing while the bar is
	 * collapsed or the screen is off. A task is listed when its top activity's process is in the
	 * set gathered below and belongs neither to this app nor to the home app. isForce rebuilds
	 * even when the task list is unchanged.
	 */
	public void drawTaskBarApps(boolean isForce) {
		if (! task_bar_flag || ! isScreenOn)
			return;
		
		boolean isComingFront = false;
		
		List<ActivityManager.RunningAppProcessInfo> list = actMgr
				.getRunningAppProcesses();
		ArrayList<String> processes = new ArrayList<String>();
		for (ActivityManager.RunningAppProcessInfo rapi : list) {
			// Keeps processes whose importance is neither SERVICE nor EMPTY and whose
			// importanceReasonCode is REASON_UNKNOWN.
			if (rapi.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
					&& rapi.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY
					&& rapi.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)
				processes.add(rapi.processName);
		}

		// Up to 50 tasks, most recent first; index 0 is the task in front.
		List<ActivityManager.RunningTaskInfo> info = actMgr.getRunningTasks(50);
		ArrayList<ActivityInfo> ais = new ArrayList<ActivityInfo>();
		ArrayList<Integer> temp_task_ids = new ArrayList<Integer>();

		int new_app_index = -1; 
		
		int info_size = info.size();
		for (int i = 0; i < info_size; i++) {
			// A task whose top activity cannot be looked up is skipped.
			try {
				ActivityManager.RunningTaskInfo runningTaskInfo = info.get(i);
				ActivityInfo ai = pm.getActivityInfo(runningTaskInfo.topActivity,
						PackageManager.GET_META_DATA);
				if (processes.contains(ai.processName)
						&& !ai.packageName.equals(packageName)
						&& !ai.packageName.equals(homeLauncherPackageName)) {
					// isComingFront is true only when the front task itself gets listed.
					if (i == 0)
						isComingFront = true;
					
					ais.add(ai);
					temp_task_ids.add(runningTaskInfo.id);
				}
			} catch (Exception e) {
			}
		}

		boolean refreshViewFlag = false;
		
		// Change detection against the previous snapshot; on the first poll, everything is drawn.
		if (task_ids != null) {
			// With taskbar_rearray, lists of equal size are compared position by position, so a
			// new order alone triggers a redraw; new_app_index stays -1 then, and no button is
			// animated.
			if (taskbar_rearray) {
				int temp_task_ids_size = temp_task_ids.size();
				int task_ids_size = task_ids.size();

				if (temp_task_ids_size == task_ids_size) {
					for (int i = 0; i < task_ids_size; i++)
						if (!task_ids.get(i).equals(temp_task_ids.get(i))) {
							refreshViewFlag = true;
							break;
						}
				} else {				
					// For different sizes, the first new id sets new_app_index to its position,
					// and the first vanished id only triggers a redraw. Old [7, 3] and new [9, 7,
					// 3] give new_app_index 0.
					int max = Math.max(temp_task_ids_size, task_ids_size);
					for (int i = 0; i < max; i++) {
						if (i < temp_task_ids_size
								&& !task_ids.contains(temp_task_ids.get(i))) {
							new_app_index = i;
							refreshViewFlag = true;
							break;
						}
						if (i < task_ids_size
								&& !temp_task_ids.contains(task_ids.get(i))) {
							refreshViewFlag = true;
							break;
						}
					}
				}
			} else {
				// Without taskbar_rearray only membership counts: [3, 7] after [7, 3] is no
				// change, so the buttons keep their old order.
				int temp_task_ids_size = temp_task_ids.size();
				int task_ids_size = task_ids.size();
				int max = Math.max(temp_task_ids_size, task_ids_size);
				for (int i = 0; i < max; i++) {
					if (i < temp_task_ids_size
							&& !task_ids.contains(temp_task_ids.get(i))) {
						new_app_index = i;
						refreshViewFlag = true;
						break;
					}
					if (i < task_ids_size
							&& !temp_task_ids.contains(task_ids.get(i))) {
						refreshViewFlag = true;
						break;
					}
				}
			}
		} else {
			refreshViewFlag = true;
		}

		if (refreshViewFlag || isForce) {
			// Buttons are rebuilt from scratch; index i lines up with temp_task_ids and so with
			// new_app_index.
			taskBarApps = new ArrayList<TaskBarApp>();

			int ais_size = ais.size();
			for (int i = 0; i < ais_size; i++) {
				ActivityInfo ai = ais.get(i);
				TaskBarApp taskBarApp = new TaskBarApp(ai.loadIcon(pm),
						ai.loadLabel(pm).toString(), new ComponentName(
								ai.packageName, ai.name), temp_task_ids.get(i));

				taskBarApps.add(taskBarApp);
			}

			task_ids = temp_task_ids;
			// Cleared on each rebuild, so only a button from this pass is animated.
			frontApp = null;

			task_bar_apps_scroll.setVisibility(multi_line ? View.GONE : View.VISIBLE);
			task_bar_apps_multi.setVisibility(multi_line ? View.VISIBLE : View.GONE);

			task_bar_apps.removeAllViews();
			task_bar_apps_multi.removeAllViews();

			int lines = 1; // lines in multiline
			int now_width = 0; // width in multiline
			int max_width = task_bar_apps_multi.getWidth();
			int icon_size = dp2px(getDPbyIconSize());
			int parent_width = dp2px(getDPbyAppWidth());
			int parent_height = dp2px(getDPbyTaskbarSize());
			LinearLayout now_view_group = new LinearLayout(context);
			now_view_group.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The first row is always added, even when there are no apps.
			task_bar_apps_multi.addView(now_view_group);
			
			int taskBarApps_size = taskBarApps.size();
			for (int i = 0; i < taskBarApps_size; i++) {
				final TaskBarApp tba = taskBarApps.get(i);

				ViewGroup parent = (ViewGroup) inflater.inflate(only_icon ? R.layout.task_bar_app_icon_only
						: R.layout.task_bar_app, null);
				parent.setLayoutParams(new LayoutParams(parent_width, parent_height));
				
				FrameLayout app_back = (FrameLayout) parent.findViewById(R.id.app_back);
				FrameLayout app_pressed_back = (FrameLayout) parent.findViewById(R.id.app_pressed_back);
				ImageView app_back_2 = (ImageView) parent.findViewById(R.id.app_back_2);
				app_back_2.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
						start_color, end_color
				}));				
				
				ImageView icon = (ImageView) parent.findViewById(R.id.icon);
				icon.setImageDrawable(tba.app_icon);
				ViewGroup.LayoutParams lp = icon.getLayoutParams();
				lp.height = icon_size;
				lp.width = icon_size;
				icon.setLayoutParams(lp);

				if (!only_icon) {
					TextView name = (TextView) parent.findViewById(R.id.name);
					name.setText(tba.app_name);
					name.setSelected(true);
					name.setTextSize(font_size);
					name.setTextColor(font_color);
				}

				parent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						moveActivityToFront(tba);
					}
				});
				
				// A long press kills that package's background processes.
				parent.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						actMgr.killBackgroundProcesses(tba.component_name
								.getPackageName());
						return true;
					}
				});

				if (multi_line) {
					if (now_width + parent_width > max_width) {
						now_view_group = new LinearLayout(context);
						now_view_group.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						task_bar_apps_multi.addView(now_view_group);
						
						lines++;
						now_width = 0;
					}
					
					now_view_group.addView(parent);
					now_width += parent_width;
				} else {
					task_bar_apps.addView(parent);
				}
				
				// Only a task that is both newly listed and in front gets the open animation.
				if (isComingFront && new_app_index == i) {
					frontApp = parent;
					front_app_back = app_back;
					front_app_pressed_back = app_pressed_back;
				}
			}

			// In multi-line mode both bar layers grow to one bar height per line, and all_height
			// is adjusted by the difference so resizeMenu sees the taller bar.
			if (multi_line) {
				ViewGroup.LayoutParams lp = task_bar.getLayoutParams();
				all_height -= lp.height;
				lp.height = dp2px(getDPbyTaskbarSize() * lines);
				task_bar.setLayoutParams(lp);
				all_height += lp.height;
				
				lp = task_bar_2.getLayoutParams();
				lp.height = dp2px(getDPbyTaskbarSize() * lines);
				task_bar_2.setLayoutParams(lp);
			}
			
			// The highlight animation starts only when a newly opened app's button was drawn in
			// this pass.
			if (frontApp != null) {
				Message msg = new Message();
				msg.obj = 0;
				app_opened.sendMessage(msg);
			}
		}
	}

	/**
	 * Two-phase crossfade over progress 0 to 510 in steps of 5 every 10 ms, about one second: up
	 * to 255 the normal background fades out and the pressed one in, then they swap back. At 300,
	 * normal is 45/255 and pressed 210/255.
	 */
	@SuppressLint("HandlerLeak")
	private Handler app_opened = new Handler() {
		public void handleMessage(Message msg) {
			int progress = (Integer) msg.obj;
			if (progress < 255){
				front_app_back.setAlpha((255 - progress) / 255f);
				front_app_pressed_back.setAlpha(progress / 255f);
			} else {
				front_app_back.setAlpha((progress - 255) / 255f);
				front_app_pressed_back.setAlpha((255 * 2 - progress) / 255f);
			}
			
			if (progress < 255 * 2){
				Message new_msg = new Message();
				new_msg.obj = progress + 5;
				sendMessageDelayed(new_msg, 1000 / 100);
			}
		}
	};
	
	/**
	 * Called before each launch or task switch; any after_app_open value other than 0 or 1 leaves
	 * both the menu and the bar as they are.
	 */
	private void afterLaunch() {
		if (after_app_open == 0 && menu_flag) {
			toggleMenu();
		}
		if (after_app_open == 1 && task_bar_flag) {
			toggle();
		}
	}

	/**
	 * MOVE_TASK_WITH_HOME brings the home task up behind the chosen task.
	 */
	private void moveActivityToFront(TaskBarApp tba) {
		afterLaunch();
		
		actMgr.moveTaskToFront(tba.task_id, ActivityManager.MOVE_TASK_WITH_HOME);
	}
	
	/**
	 * Tears down in order: detaches the helper listener, removes both windows, and unregisters
	 * each receiver under the same condition used to register it, since unregistering a receiver
	 * that was never registered throws.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("taskbar7", "destroys");
		
		if (vto2_listener != null)
			helperWnd.getViewTreeObserver().removeGlobalOnLayoutListener(vto2_listener);
		
		if (helperWnd != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(helperWnd);
			helperWnd = null;
		}

		if (root != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(root);
			root = null;
		}

		if (show_timer || show_land_timer)
			unregisterReceiver(mTimeChangeReceiver);
		if (show_battery)
			unregisterReceiver(mBatInfoReceiver);
		unregisterReceiver(mScreenOnOffReceiver);
		overlookAppsHandler.removeMessages(0);

		AlwaysOnTopService.isRunning = false;
	}

	/**
	 * In landscape, width and height are swapped, so dis_width and dis_height keep their
	 * portrait-oriented values whichever way the screen is turned.
	 */
	public void getDisplaySize(int orientation) {
		Display dis = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			dis_width = dis.getWidth();
			dis_height = dis.getHeight();
		} else {
			dis_width = dis.getHeight();
			dis_height = dis.getWidth();
		}
	}
}
