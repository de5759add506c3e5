/*
 * Drives the settings screens the taskbar service opens from its settings menu, under Robolectric,
 * and checks each one through what it writes to the "pref" preferences and what a restarted
 * service then shows. Every test starts from setUp's service with a home app, Calculator and Notes
 * installed, opens a screen by tapping a row of the service's setting_more list, and builds that
 * activity from the intent the tap started. Helpers from TaskbarTest install apps, read
 * preferences, drag views and find started intents, and tearDown clears the static running flag
 * the service sets.
 */
package pelvazo.window7.taskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelvazo.window7.taskbar.TaskbarTest.app;
import static pelvazo.window7.taskbar.TaskbarTest.nextStarted;
import static pelvazo.window7.taskbar.TaskbarTest.pref;
import static pelvazo.window7.taskbar.TaskbarTest.startTaskbar;
import static pelvazo.window7.taskbar.TaskbarTest.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import eu.janmuller.android.simplecropimage.CropImage;

import pelvazo.window7.taskbar.setting.MoreTaskbarActivity;
import pelvazo.window7.taskbar.setting.OtherSettingActivity;
import pelvazo.window7.taskbar.setting.SideMenuAppsActivity;
import pelvazo.window7.taskbar.setting.StartButtonPositionActivity;
import pelvazo.window7.taskbar.setting.StartButtonPositionLandActivity;
import pelvazo.window7.taskbar.setting.ThemeSettingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings rows of the service's menu, each screen and what it saves for the service. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	/**
	 * The service started in setUp, whose setting_more rows open each screen.
	 */
	AlwaysOnTopService service;

	@Before
	public void setUp() {
		TaskbarTest.installHome();
		TaskbarTest.install("com.calc", "Calculator");
		TaskbarTest.install("com.notes", "Notes");
		service = startTaskbar();
	}

	@After
	public void tearDown() {
		// isRunning is static, so it is cleared here or the next test would begin with a running
		// flag that no live service owns.
		AlwaysOnTopService.isRunning = false;
	}

	/** Taps the given row of the service's settings menu and builds the screen it starts. */
	<T extends Activity> ActivityController<T> openSettingScreen(int row, Class<T> screen) {
		// nextStarted skips whatever else the tap started and stops at the intent for the
		// requested screen; setup then takes that activity through create, start and resume.
		service.setting_more.getChildAt(row).performClick();
		Intent started = nextStarted(screen);
		assertNotNull(screen.getSimpleName() + " not started", started);
		return Robolectric.buildActivity(screen, started).setup();
	}

	<T extends Activity> T openSetting(int row, Class<T> screen) {
		return openSettingScreen(row, screen).get();
	}

	@Test
	public void sideMenuMoreTaskbarAndOtherSettingsSaveWhatTheServiceReads() {
		// Row 1 opens the side menu screen, row 6 the taskbar extras and row 7 the other settings;
		// each saves through its apply menu item.
		SideMenuAppsActivity sideMenu = openSetting(1, SideMenuAppsActivity.class);
		ListView apps = (ListView) sideMenu.findViewById(R.id.apps_list);
		TaskbarTest.tickRows(apps, "Calculator");
		sideMenu.findViewById(R.id.include).performClick();
		shadowOf(sideMenu).clickMenuItem(R.id.apply);
		assertTrue(sideMenu.isFinishing());

		MoreTaskbarActivity more = openSetting(6, MoreTaskbarActivity.class);
		more.findViewById(R.id.battery).performClick();
		shadowOf(more).clickMenuItem(R.id.apply);
		assertTrue(pref().getBoolean("show_battery", false));

		OtherSettingActivity other = openSetting(7, OtherSettingActivity.class);
		other.findViewById(R.id.chk_multi_line).performClick();
		shadowOf(other).clickMenuItem(R.id.apply);
		assertTrue(pref().getBoolean("multi_line", false));

		// A new service reads the saved preferences at creation, so it must show Calculator first
		// in the side menu and have multi-line and battery switched on.
		AlwaysOnTopService restarted = startTaskbar();
		assertEquals("Calculator", ((TextView) restarted.menu_side.getChildAt(0)).getText().toString());
		assertTrue(restarted.multi_line);
		assertTrue(restarted.show_battery);
	}

	@Test
	public void sideMenuKeepsTheEntriesAfterAnUninstalledOne() {
		// The first saved entry names a package that is not installed; both side menu screens and
		// the service must skip it and still list the Notes entry after it.
		pref().edit().putString("menu_side", "[{\"package\":\"com.gone\",\"class\":\"com.gone.Main\"},"
				+ "{\"package\":\"com.notes\",\"class\":\"com.notes.Main\"}]").commit();
		SideMenuAppsActivity sideMenu = openSetting(1, SideMenuAppsActivity.class);
		assertEquals(1, ((ListView) sideMenu.findViewById(R.id.side_apps_list)).getAdapter().getCount());
		pelvazo.window7.taskbar.SideMenuAppsActivity older = Robolectric.buildActivity(pelvazo.window7.taskbar.SideMenuAppsActivity.class).setup().get();
		assertEquals(1, ((ListView) older.findViewById(R.id.side_apps_list)).getAdapter().getCount());
		assertEquals("Notes", ((TextView) startTaskbar().menu_side.getChildAt(0)).getText().toString());
	}

	@Test
	public void otherSettingsRefuseTheSameOpenWayForTaskbarAndStartMenu() {
		OtherSettingActivity other = openSetting(7, OtherSettingActivity.class);
		((Spinner) other.findViewById(R.id.sp_way_startmenu)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(other).clickMenuItem(R.id.apply);
		// The refused apply leaves the screen open behind a dialog and writes no "way_startmenu"
		// at all.
		assertFalse(other.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(pref().contains("way_startmenu"));
	}

	@Test
	public void startButtonPositionIsSavedForPortraitAndLandscape() {
		StartButtonPositionActivity portrait = openSetting(3, StartButtonPositionActivity.class);
		// Gives the screen window focus before the drag, as it would have once shown on a device.
		portrait.onWindowFocusChanged(true);
		// A drag of 30 right and 20 up is stored as start_x 30 and start_y 20; the same numbers
		// are checked again for the landscape screen with 15 and 10.
		touch(portrait.findViewById(R.id.start), 30, -20, 0);
		portrait.findViewById(R.id.goto_other_screen).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Accepting the dialog saves the portrait position and starts the landscape screen, whose
		// intent is read next.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, pref().getInt("start_x", -1));
		assertEquals(20, pref().getInt("start_y", -1));

		Intent land = shadowOf(portrait).getNextStartedActivity();
		assertEquals(StartButtonPositionLandActivity.class.getName(), land.getComponent().getClassName());
		StartButtonPositionLandActivity landscape = Robolectric.buildActivity(StartButtonPositionLandActivity.class, land).setup().get();
		landscape.onWindowFocusChanged(true);
		touch(landscape.findViewById(R.id.start), 15, -10, 0);
		landscape.findViewById(R.id.apply).performClick();
		assertEquals(15, pref().getInt("start_x_land", -1));
		assertEquals(10, pref().getInt("start_y_land", -1));
	}

	/** Answers the picker's request with a 300x200 picture and saves the crop screen that follows. */
	static void chooseAndCrop(Activity theme, int pickRequest) throws Exception {
		// Writes a real 300x200 PNG into the cache folder so the crop screen has a file to decode
		// from the returned Uri.
		File picture = new File(app().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(theme).callOnActivityResult(pickRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Idling lets the theme screen handle the pick result and start the crop screen for
		// result.
		shadowOf(Looper.getMainLooper()).idle();

		IntentForResult crop = shadowOf(theme).getNextStartedActivityForResult();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropper.findViewById(R.id.save).performClick();
		// The crop result is returned under the crop request's own code, as the system would route
		// it.
		shadowOf(theme).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}

	static File icon(int slot) {
		// Slot 1 or 2 maps to icon1.jpg or icon2.jpg under taskbar7 on external storage.
		return new File(Environment.getExternalStorageDirectory() + "/taskbar7/icon" + slot + ".jpg");
	}

	@Test
	public void themeSavesItsColoursAndCropsAChosenImageToA128PixelIcon() throws Exception {
		// External storage is set as mounted, since the theme screen checks it before handling
		// pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ThemeSettingActivity theme = openSetting(5, ThemeSettingActivity.class);
		((ColorPicker) theme.findViewById(R.id.start_picker)).setColor(Color.RED);
		ImageView preview = (ImageView) theme.findViewById(R.id.start1_preview);
		preview.performClick();
		IntentForResult pick = shadowOf(theme).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		chooseAndCrop(theme, pick.requestCode);

		Bitmap icon = BitmapFactory.decodeFile(icon(1).getPath());
		// The 300x200 picture comes back cropped and scaled to a 128x128 icon in slot 1.
		assertEquals(128, icon.getWidth());
		assertEquals(128, icon.getHeight());
		assertNotNull(preview.getDrawable());

		shadowOf(theme).clickMenuItem(R.id.apply);
		// The chosen colour is stored only when apply is pressed.
		assertEquals(Color.RED, pref().getInt("start_color", 0));
	}

	@Test
	public void themeFillsTheSecondIconWhenRecreatedWhileTheImageIsChosen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ThemeSettingActivity> screen = openSettingScreen(5, ThemeSettingActivity.class);
		screen.get().findViewById(R.id.start2_preview).performClick();
		int pickRequest = shadowOf(screen.get()).getNextStartedActivityForResult().requestCode;
		// The screen is recreated between the pick and the result; the cropped image must still go
		// to slot 2, the one tapped before recreation.
		chooseAndCrop(screen.recreate().get(), pickRequest);
		assertEquals(128, BitmapFactory.decodeFile(icon(2).getPath()).getWidth());
		// File.length is 0 for a missing file, so slot 1 was never written.
		assertEquals(0, icon(1).length());
	}

	@Test
	public void olderThemeScreenLeavesTheIconAloneWhenThePickerWroteNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With invalid image data refused, an empty result intent gives nothing to decode, and the
		// older ThemeSetting screen must then write no icon.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ThemeSetting theme = Robolectric.buildActivity(ThemeSetting.class).setup().get();
		theme.findViewById(R.id.start1_preview).performClick();
		shadowOf(theme).receiveResult(shadowOf(theme).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals(0, icon(1).length());
	}

	@Test
	public void bootStartsTheTaskbarUntilStartAutomaticallyIsUnticked() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With no "auto_start" saved the default is true, so the boot broadcast starts the taskbar
		// service.
		assertEquals(AlwaysOnTopService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		OtherSettingActivity other = openSetting(7, OtherSettingActivity.class);
		CheckBox autoStart = (CheckBox) other.findViewById(R.id.chk_auto_start);
		assertTrue(autoStart.isChecked());
		autoStart.performClick();
		shadowOf(other).clickMenuItem(R.id.apply);
		// Earlier service starts are cleared so the second boot broadcast alone decides what is
		// asserted.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}

	@Test
	public void gestureBarAtItsEndKeepsASwipeToTheRightOpeningTheMenu() {
		OtherSettingActivity other = openSetting(7, OtherSettingActivity.class);
		((Spinner) other.findViewById(R.id.sp_way_startmenu)).setSelection(2);
		((Spinner) other.findViewById(R.id.sp_ges_open_dir)).setSelection(3);
		SeekBar bar = (SeekBar) other.findViewById(R.id.sb_gesture_height);
		// The gesture bar is set to the seek bar's largest height before the settings are applied.
		bar.setProgress(bar.getMax());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(other).clickMenuItem(R.id.apply);
		assertTrue(pref().getInt("gesture_height", -1) >= 0);

		AlwaysOnTopService restarted = startTaskbar();
		// On a service restarted with these settings, a 40-pixel swipe right on the start button
		// must still open the start menu.
		touch(restarted.start_button, 40, 0, 0);
		assertEquals(View.VISIBLE, restarted.menu.getVisibility());
	}
}
