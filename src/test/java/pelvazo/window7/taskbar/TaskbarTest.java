package pelvazo.window7.taskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import pelvazo.window7.taskbar.setting.EditFoldersActivity;
import pelvazo.window7.taskbar.setting.HideAppsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TaskbarTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a launcher app with the given label, and a home app as the service resolves one. */
	static ComponentName install(String pkg, String label) {
		ShadowPackageManager spm = shadowOf(app().getPackageManager());
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = pkg;
		ai.name = cn.getClassName();
		ai.nonLocalizedLabel = label;
		ai.applicationInfo = new ApplicationInfo();
		ai.applicationInfo.packageName = pkg;
		spm.addOrUpdateActivity(ai);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	static void installHome() {
		ShadowPackageManager spm = shadowOf(app().getPackageManager());
		ComponentName home = new ComponentName("home.app", "home.app.Home");
		spm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		spm.addIntentFilterForActivity(home, filter);
	}

	static List<String> menuLabels(AlwaysOnTopService service) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < service.apps_list.getChildCount(); i++) {
			TextView name = (TextView) service.apps_list.getChildAt(i).findViewById(R.id.name);
			if (name != null) // the back row of an open folder has no label
				labels.add(name.getText().toString());
		}
		return labels;
	}

	/** Skips the other started activities up to the first one of the given class, or null. */
	static Intent nextStarted(Class<?> activity) {
		Intent started = shadowOf(app()).getNextStartedActivity();
		while (started != null && !activity.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(app()).getNextStartedActivity();
		return started;
	}

	/** Taps each row of a settings list whose label is one of the given ones. */
	static void tickRows(ListView list, String... labels) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String name = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
			if (List.of(labels).contains(name))
				list.performItemClick(null, i, i);
		}
	}

	AlwaysOnTopService service;

	@Before
	public void setUp() {
		installHome();
		install("com.calc", "Calculator");
		install("com.camera", "카메라");
		install("com.notes", "Notes");
	}

	@After
	public void tearDown() {
		AlwaysOnTopService.isRunning = false;
		AlwaysOnTopActivity.isRunning = false;
	}

	AlwaysOnTopService startService() {
		service = Robolectric.buildService(AlwaysOnTopService.class).create().get();
		return service;
	}

	@Test
	public void launcherActivityStartsTheTaskbarService() throws Exception {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(AlwaysOnTopActivity.class).setup();
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			started = shadowOf(app()).getNextStartedService();
			Thread.sleep(50);
		}
		assertEquals(AlwaysOnTopService.class.getName(), started.getComponent().getClassName());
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
		assertTrue(labels.indexOf("Calculator") < labels.indexOf("Notes"));
		assertTrue(labels.indexOf("Notes") < labels.indexOf("카메라"));
		service.apps_list.getChildAt(labels.indexOf("Notes")).performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		while (opened != null && !"com.notes".equals(opened.getComponent().getPackageName()))
			opened = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.notes.Main", opened.getComponent().getClassName());
	}

	@Test
	public void searchMatchesSubstringAndKoreanInitials() {
		startService();
		long now = SystemClock.uptimeMillis();
		service.app_search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		service.app_search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent search = nextStarted(AppSearchActivity.class);
		AppSearchActivity activity = Robolectric.buildActivity(AppSearchActivity.class, search).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		EditText field = activity.editText;
		field.setText("LCU");
		assertEquals(List.of("Calculator"), menuLabels(service));
		field.setText("ㅋㅁ");
		assertEquals(List.of("카메라"), menuLabels(service));
		field.setText("zz");
		assertEquals(List.of(), menuLabels(service));
	}

	@Test
	public void eachToggleFlipsItsState() {
		app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("toggle", "[0,1,2,3,4]").commit();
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
		assertEquals(1 - rotateBefore, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertNotEquals(ringerBefore == AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}

	@Test
	public void hidingTwoAppsRemovesThemFromTheStartMenu() {
		HideAppsActivity activity = Robolectric.buildActivity(HideAppsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.apps_list);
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
		shadowOf(folders).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		startService().toggleMenu();
		assertEquals("Tools", menuLabels(service).get(0));
		service.apps_list.getChildAt(0).performClick();
		assertEquals(Set.of("Calculator", "Notes"), new HashSet<String>(menuLabels(service)));
	}
}
