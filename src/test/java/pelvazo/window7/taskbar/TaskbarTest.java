/*
 * Robolectric tests of the taskbar service and the screens around it, each on a fake device:
 * launcher apps installed through the shadow package manager, running tasks and processes set on
 * the shadow activity manager, and an activity manager shadow that records the task ids moved to
 * front. Most tests start the service with startTaskbar, act through touch or performClick, then
 * read the service's views, the "pref" preferences or the shadow queues of started services and
 * activities. The static helpers here are also used by SettingScreensTest, and setUp and tearDown
 * reset the static state both classes rely on.
 */
package pelvazo.window7.taskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import pelvazo.window7.taskbar.setting.EditFoldersActivity;
import pelvazo.window7.taskbar.setting.HideAppsActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Every test in this class runs with the task-moving activity manager shadow; a single test adds
 * the styled-label package manager shadow on top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskbarTest.ShadowTaskMovingActivityManager.class)
public class TaskbarTest {

	/** Robolectric's activity manager drops moveTaskToFront; this one records the task ids. */
	@Implements(ActivityManager.class)
	public static class ShadowTaskMovingActivityManager extends ShadowActivityManager {
		/**
		 * Static, so it lives across tests; setUp clears it before each one.
		 */
		static List<Integer> movedToFront = new ArrayList<Integer>();

		@Implementation
		protected void moveTaskToFront(int taskId, int flags) {
			movedToFront.add(taskId);
		}
	}

	/** An app's label resource can hold styled text; Robolectric stores labels as plain strings. */
	@Implements(className = "android.app.ApplicationPackageManager")
	public static class ShadowStyledLabelPackageManager extends ShadowApplicationPackageManager {
		/**
		 * Returns the same styled "Notes" for any package and resource id, so it stands in for any
		 * app whose label comes from a resource.
		 */
		@Implementation
		protected CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
			return Html.fromHtml("<b>Notes</b>");
		}
	}

	static final ComponentName HOME = new ComponentName("home.app", "home.app.Home");
	/**
	 * The taskbar's own launcher activity, used as a running task that must not get a taskbar
	 * button.
	 */
	static final ComponentName SELF = new ComponentName("pelvazo.window7.taskbar", AlwaysOnTopActivity.class.getName());
	static final ComponentName CALC = new ComponentName("com.calc", "com.calc.Main");
	static final ComponentName NOTES = new ComponentName("com.notes", "com.notes.Main");

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences pref() {
		return app().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	/** Installs a launcher app with the given label. */
	static ComponentName install(String pkg, String label) {
		// The activity class is the package plus ".Main", so install("com.calc", "Calculator")
		// gives com.calc/com.calc.Main, the same as CALC.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		return install(new ComponentName(pkg, pkg + ".Main"), label, filter);
	}

	/** Installs the home app, as the service resolves one. */
	static void installHome() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		// HOME and DEFAULT are the categories a home intent resolves against, so the service can
		// find this activity as the home app.
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		install(HOME, "Home", filter);
	}

	static ComponentName install(ComponentName cn, String label, IntentFilter filter) {
		ShadowPackageManager spm = shadowOf(app().getPackageManager());
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = cn.getPackageName();
		ai.processName = cn.getPackageName();
		ai.name = cn.getClassName();
		// The label is set as nonLocalizedLabel, which the package manager returns as is without a
		// resource lookup.
		ai.nonLocalizedLabel = label;
		ai.applicationInfo = new ApplicationInfo();
		ai.applicationInfo.packageName = cn.getPackageName();
		spm.addOrUpdateActivity(ai);
		spm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	static List<String> menuLabels(AlwaysOnTopService service) {
		List<String> labels = new ArrayList<String>();
		// Reads the rows currently added to the service's apps_list, so the result follows
		// whatever filter or folder the list shows.
		for (int i = 0; i < service.apps_list.getChildCount(); i++) {
			TextView name = (TextView) service.apps_list.getChildAt(i).findViewById(R.id.name);
			if (name != null) // the back row of an open folder has no label
				labels.add(name.getText().toString());
		}
		return labels;
	}

	/** Skips the other started activities up to the first one of the given class, or null. */
	static Intent nextStarted(Class<?> activity) {
		return next(shadowOf(app())::getNextStartedActivity, activity);
	}

	/** Takes intents from the queue up to the first one for the given class, or null. */
	static Intent next(Supplier<Intent> queue, Class<?> component) {
		Intent intent = queue.get();
		// Intents for other classes are consumed and lost from the queue; an empty queue ends the
		// loop with null.
		while (intent != null && !component.getName().equals(intent.getComponent().getClassName()))
			intent = queue.get();
		return intent;
	}

	/** Taps each row of a settings list whose label is one of the given ones. */
	static void tickRows(ListView list, String... labels) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The label is read from a row view built afresh by the adapter, so it does not depend
			// on which rows the ListView has laid out.
			String name = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
			if (List.of(labels).contains(name))
				list.performItemClick(null, i, i);
		}
	}

	/** Sets the device's running tasks, front first, ids 1, 2, ..., each with a foreground process. */
	static ShadowActivityManager runTasks(ComponentName... tops) {
		List<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>();
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		for (int i = 0; i < tops.length; i++) {
			RunningTaskInfo task = new RunningTaskInfo();
			// Ids count from 1 in the given order and pids from 100; runTasks(CALC, SELF, HOME,
			// NOTES) gives Calculator task 1, the taskbar 2, home 3 and Notes 4.
			task.id = i + 1;
			task.topActivity = tops[i];
			tasks.add(task);
			processes.add(new RunningAppProcessInfo(tops[i].getPackageName(), 100 + i, new String[] { tops[i].getPackageName() }));
		}
		ShadowActivityManager am = shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE));
		am.setTasks(tasks);
		am.setProcesses(processes);
		return am;
	}

	/** A finger down on the view, moved by dx, dy, held for holdMillis and lifted. */
	static void touch(View view, float dx, float dy, long holdMillis) {
		long now = SystemClock.uptimeMillis();
		// All events hit the view at (5, 5) then (5 + dx, 5 + dy), so dx and dy are the exact drag
		// distances the service sees.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
		// Holding advances the main looper clock, so a holdMillis of 1000 lets long-press
		// callbacks fire before the finger lifts, while 0 makes a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until a worker thread's outcome shows, for up to five seconds, or null. */
	static <T> T await(Supplier<T> outcome) throws InterruptedException {
		T value = outcome.get();
		// 100 rounds of 50 ms give the five seconds; each round idles the main looper so results
		// posted from a worker thread are delivered.
		for (int i = 0; i < 100 && value == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			value = outcome.get();
		}
		return value;
	}

	/** Launches AlwaysOnTopActivity with no network, so its update check reads the cached version. */
	static void launchOffline() {
		// A null active network is how the activity sees no connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(AlwaysOnTopActivity.class).setup();
	}

	AlwaysOnTopService service;

	@Before
	public void setUp() {
		installHome();
		install("com.calc", "Calculator");
		// The Korean label is installed for the sorting and initial-consonant search tests.
		install("com.camera", "카메라");
		install("com.notes", "Notes");
		ShadowTaskMovingActivityManager.movedToFront.clear();
	}

	@After
	public void tearDown() {
		// Both running flags are static and set by the service and activity, so they are cleared
		// for the next test.
		AlwaysOnTopService.isRunning = false;
		AlwaysOnTopActivity.isRunning = false;
	}

	/** Creates the taskbar service and lets its windows lay out. */
	static AlwaysOnTopService startTaskbar() {
		// Only onCreate runs; idling then lets work posted while the windows were added finish
		// before the test reads views.
		AlwaysOnTopService started = Robolectric.buildService(AlwaysOnTopService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	AlwaysOnTopService startService() {
		service = startTaskbar();
		return service;
	}

	@Test
	public void launcherActivityStartsTheTaskbarService() throws Exception {
		launchOffline();
		// await is used because the service start can come after the activity's update check has
		// finished.
		assertEquals(AlwaysOnTopService.class.getName(), await(() -> shadowOf(app()).getNextStartedService()).getComponent().getClassName());
	}

	@Test
	public void launchingWhileTheTaskbarRunsHidesItBehindANotification() throws Exception {
		startService();
		launchOffline();
		Intent hide = await(() -> shadowOf(app()).getNextStartedService());
		assertEquals(HideTaskBarService.class.getName(), hide.getComponent().getClassName());
		// Building the hide service is what stops the taskbar, so the stop is checked only after
		// it is created.
		HideTaskBarService hider = Robolectric.buildService(HideTaskBarService.class, hide).create().get();
		assertNotNull(next(shadowOf(app())::getNextStoppedService, AlwaysOnTopService.class));
		Notification noti = shadowOf(hider).getLastForegroundNotification();
		assertTrue((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app().getString(R.string.click_to_show), shadowOf(noti).getContentText());
		// Sending the notification's pending intent must bring back the launcher activity.
		noti.contentIntent.send();
		assertEquals(AlwaysOnTopActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewerCachedVersionAsksToUpdateAndOkOpensTheMarket() throws Exception {
		// A cached version of 9.5 is treated as newer than the installed one, so the update dialog
		// shows and the taskbar is not started until it is answered.
		pref().edit().putString("ver", "9.5").commit();
		launchOffline();
		AlertDialog dialog = (AlertDialog) await(ShadowAlertDialog::getLatestDialog);
		assertNotNull("no update dialog", dialog);
		assertEquals(app().getString(R.string.please_update), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(app()).getNextStartedService());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HideTaskBarService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(Uri.parse("market://details?id=pelvazo.window7.taskbar"), shadowOf(app()).getNextStartedActivity().getData());
	}

	@Test
	public void startButtonTapExpandsAndCollapsesLongPressOpensTheMenuAndDragIsSaved() {
		startService();
		View start = service.start_button;
		// A tap with no hold expands the bar to full width and a second tap shrinks it back to its
		// content.
		touch(start, 0, 0, 0);
		assertEquals(View.VISIBLE, service.task_bar.getVisibility());
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, service.root.getLayoutParams().width);
		touch(start, 0, 0, 0);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, service.root.getLayoutParams().width);
		assertEquals(View.GONE, service.menu.getVisibility());

		// A one-second hold is a long press and opens the start menu; the next tap closes it.
		touch(start, 0, 0, 1000);
		assertEquals(View.VISIBLE, service.menu.getVisibility());
		touch(start, 0, 0, 0);
		assertEquals(View.GONE, service.menu.getVisibility());

		// Dragging 30 right and 20 up saves x 30 and y 20, and a newly started service places its
		// window there.
		touch(start, 30, -20, 0);
		assertEquals(30, pref().getInt("start_x", -1));
		assertEquals(20, pref().getInt("start_y", -1));
		WindowManager.LayoutParams placed = (WindowManager.LayoutParams) startService().root.getLayoutParams();
		assertEquals(30, placed.x);
		assertEquals(20, placed.y);
	}

	@Test
	@Config(shadows = ShadowStyledLabelPackageManager.class)
	public void runningAppsGetButtonsThatSwitchKillAndTheKillButtonReports() throws Exception {
		ActivityInfo notes = app().getPackageManager().getActivityInfo(NOTES, 0);
		// Clearing the plain label and giving a label resource makes the package manager ask the
		// styled-label shadow, so Notes' name arrives as styled text.
		notes.nonLocalizedLabel = null;
		notes.labelRes = 1;
		shadowOf(app().getPackageManager()).addOrUpdateActivity(notes);
		ShadowActivityManager am = runTasks(CALC, SELF, HOME, NOTES);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 MB expressed in bytes, which the kill toast reports as 300.
		memory.availMem = 300L * 1048576L;
		am.setMemoryInfo(memory);
		startService().toggle();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup buttons = service.task_bar_apps;
		// Of the four tasks, the taskbar itself and the home app get no button, leaving Calculator
		// at index 0 and Notes at index 1.
		assertEquals(2, buttons.getChildCount());

		buttons.getChildAt(1).performClick();
		// Task 4 is Notes, so clicking the second button moves its task to the front.
		assertEquals(List.of(4), ShadowTaskMovingActivityManager.movedToFront);
		buttons.getChildAt(0).performLongClick();
		assertEquals("com.calc", am.getBackgroundPackage());

		service.taskkill.performClick();
		// The toast reports 2 killed apps and 300 MB free; Notes is the last package killed.
		assertEquals(String.format(app().getString(R.string.killed_toast), 2, 300), await(ShadowToast::getTextOfLatestToast));
		assertEquals("com.notes", am.getBackgroundPackage());
	}

	@Test
	public void desktopButtonBringsBackTheFirstAppFromHomeAndOtherwiseGoesHome() {
		runTasks(HOME, CALC, NOTES);
		startService().toggle();
		shadowOf(Looper.getMainLooper()).idle();
		service.desktop.performClick();
		// With home in front, the desktop button brings back task 2, Calculator, the first app
		// behind it.
		assertEquals(List.of(2), ShadowTaskMovingActivityManager.movedToFront);

		runTasks(CALC, HOME);
		shadowOf(app()).clearNextStartedActivities();
		service.desktop.performClick();
		// With an app in front, no task is moved again and a home intent is started instead.
		assertEquals(List.of(2), ShadowTaskMovingActivityManager.movedToFront);
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void clockShowsTimeAndDateAndBatteryShowsTheLevel() {
		pref().edit().putBoolean("show_timer", true).putBoolean("show_battery", true).commit();
		// The battery level reaches the service as a sticky broadcast, so it is already there when
		// the service registers for it.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
		String before = new SimpleDateFormat(app().getString(R.string.time)).format(new Date());
		startService();
		String after = new SimpleDateFormat(app().getString(R.string.time)).format(new Date());
		String time = service.time.getText().toString();
		// The time is formatted before and after the start, so the test still passes if the minute
		// turns during startup.
		assertTrue(time, time.equals(before) || time.equals(after));
		assertEquals(new SimpleDateFormat(app().getString(R.string.date)).format(new Date()), service.date.getText().toString());
		assertEquals(View.VISIBLE, service.times.getVisibility());
		assertEquals("57%", service.battery.getText().toString());
	}

	@Test
	public void settingsSubmenuOpensFlipsTheNotificationRowAndLastRowStopsTheService() {
		startService();
		service.setting.performClick();
		assertEquals(View.VISIBLE, service.setting_more.getVisibility());
		service.setting.performClick();
		assertEquals(View.GONE, service.setting_more.getVisibility());

		TextView row0 = (TextView) service.setting_more.getChildAt(0).findViewById(R.id.item_name);
		assertEquals(app().getString(R.string.hide_in_status), row0.getText().toString());
		service.setting_more.getChildAt(0).performClick();
		// Row 0 flips the notification preference and relabels itself with the opposite action.
		assertFalse(pref().getBoolean("show_noti", true));
		assertEquals(app().getString(R.string.show_in_status), row0.getText().toString());

		service.setting_more.getChildAt(8).performClick();
		assertNotNull(next(shadowOf(app())::getNextStoppedService, AlwaysOnTopService.class));
		// onDestroy is called by hand here; afterwards no pending message, no window and no
		// running flag may be left.
		service.onDestroy();
		assertFalse(service.overlookAppsHandler.hasMessages(0));
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
		assertFalse(AlwaysOnTopService.isRunning);
	}

	@Test
	public void multiLineBarKeepsAppsThatFitInOneRowOnFirstExpansion() {
		pref().edit().putBoolean("multi_line", true).putBoolean("only_icon", true).commit();
		// install returns the component, so a fourth app can be installed and made a running task
		// in the same line.
		runTasks(CALC, NOTES, new ComponentName("com.camera", "com.camera.Main"), install("com.mail", "Mail"));
		startService();
		touch(service.start_button, 0, 0, 0);
		assertEquals(1, service.task_bar_apps_multi.getChildCount());
		// With icons only, all four running apps fit in a single row of the multi-line bar.
		assertEquals(4, ((ViewGroup) service.task_bar_apps_multi.getChildAt(0)).getChildCount());
	}

	@Test
	public void serviceShowsTheTaskbarWindow() {
		startService();
		assertTrue(AlwaysOnTopService.isRunning);
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews().contains(service.root));
		assertEquals(View.VISIBLE, service.root.findViewById(R.id.start).getVisibility());
	}

	@Test
	public void startMenuListsInstalledAppsSortedAndOpensOne() {
		startService().toggleMenu();
		List<String> labels = menuLabels(service);
		// Latin labels sort before the Hangul one, and Calculator before Notes.
		assertTrue(labels.indexOf("Calculator") < labels.indexOf("Notes"));
		assertTrue(labels.indexOf("Notes") < labels.indexOf("카메라"));
		service.apps_list.getChildAt(labels.indexOf("Notes")).performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		// Other activities started by the click are skipped until the one in the Notes package.
		while (opened != null && !"com.notes".equals(opened.getComponent().getPackageName()))
			opened = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.notes.Main", opened.getComponent().getClassName());
	}

	@Test
	public void searchMatchesSubstringAndKoreanInitials() {
		startService();
		touch(service.app_search, 0, 0, 0);
		Intent search = nextStarted(AppSearchActivity.class);
		AppSearchActivity activity = Robolectric.buildActivity(AppSearchActivity.class, search).setup().get();
		// A second of looper time lets the search screen finish setting up before text is typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		EditText field = activity.editText;
		// "LCU" matches "Calculator" as a case-insensitive substring; "ㅋㅁ" matches "카메라" through
		// the initial consonants of its first two syllables; "zz" matches nothing.
		field.setText("LCU");
		assertEquals(List.of("Calculator"), menuLabels(service));
		field.setText("ㅋㅁ");
		assertEquals(List.of("카메라"), menuLabels(service));
		field.setText("zz");
		assertEquals(List.of(), menuLabels(service));
	}

	@Test
	public void eachToggleFlipsItsState() {
		// Five toggle buttons, one for each index, are shown in this order.
		pref().edit().putString("toggle", "[0,1,2,3,4]").commit();
		startService();
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		boolean wifiBefore = wifi.isWifiEnabled(), dataBefore = telephony.isDataEnabled(), btBefore = bluetooth.isEnabled();
		int rotateBefore = Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		int ringerBefore = audio.getRingerMode();
		ViewGroup toggles = service.toggles;
		for (int i = 0; i < 5; i++)
			toggles.getChildAt(i).performClick();
		assertNotEquals(wifiBefore, wifi.isWifiEnabled());
		assertNotEquals(dataBefore, telephony.isDataEnabled());
		assertNotEquals(btBefore, bluetooth.isEnabled());
		// Auto-rotate is stored as 0 or 1, so one click must turn it into the other value.
		assertEquals(1 - rotateBefore, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertNotEquals(ringerBefore == AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}

	@Test
	public void hidingTwoAppsRemovesThemFromTheStartMenu() {
		HideAppsActivity activity = Robolectric.buildActivity(HideAppsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.apps_list);
		// Both rows are ticked in memory; the hide list is saved only by the apply menu item.
		tickRows(list, "Calculator", "Notes");
		shadowOf(activity).clickMenuItem(R.id.apply);
		assertTrue(activity.isFinishing());
		startService().toggleMenu();
		List<String> labels = menuLabels(service);
		assertFalse(labels.contains("Calculator"));
		assertFalse(labels.contains("Notes"));
		assertTrue(labels.contains("카메라"));
	}

	@Test
	public void folderWithTwoAppsShowsInStartMenuAndEmptyNameIsRefused() {
		EditFoldersActivity folders = Robolectric.buildActivity(EditFoldersActivity.class).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.folders_list);
		// A name of only spaces is trimmed to nothing and refused, so only "Tools" is added.
		for (String name : new String[] { "  ", "Tools" }) {
			folders.findViewById(R.id.add).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent edit = shadowOf(folders).getNextStartedActivityForResult().intent;
		EditFolderAppsActivity editor = Robolectric.buildActivity(EditFolderAppsActivity.class, edit).setup().get();
		ListView apps = (ListView) editor.findViewById(R.id.apps_list);
		tickRows(apps, "Calculator", "Notes");
		editor.findViewById(R.id.include).performClick();
		shadowOf(editor).clickMenuItem(R.id.apply);
		// The editor's result is handed back through receiveResult, which runs the folder screen's
		// onActivityResult and saves the folder.
		shadowOf(folders).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		startService().toggleMenu();
		assertEquals("Tools", menuLabels(service).get(0));
		service.apps_list.getChildAt(0).performClick();
		// Opening the folder lists its two apps; menuLabels leaves out the back row, which has no
		// label.
		assertEquals(Set.of("Calculator", "Notes"), new HashSet<String>(menuLabels(service)));

		// After Notes is uninstalled, reopening the folder editor must list only the one app still
		// installed.
		shadowOf(app().getPackageManager()).removeActivity(NOTES);
		list.performItemClick(null, 0, 0);
		Intent again = shadowOf(folders).getNextStartedActivityForResult().intent;
		EditFolderAppsActivity reopened = Robolectric.buildActivity(EditFolderAppsActivity.class, again).setup().get();
		assertEquals(1, ((ListView) reopened.findViewById(R.id.folder_apps_list)).getAdapter().getCount());
	}
}
