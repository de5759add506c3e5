/*
 * Implements the taskbar theme settings screen: start gradient and font colours, start button icon
 * and shape, two transparency levels, and two custom start icons. Edits go into the fields and set
 * isChanged, and nothing reaches SharedPreferences until save() passes the transparency check and
 * realSave() commits. A custom icon is picked through ImageChooserManager, copied by onImageChosen
 * into a temp file, and cropped square by CropImage. onActivityResult then scales it to 128x128,
 * writes it to the icon file and refreshes the preview. While the screen is open
 * HideTaskBarService is started, and onDestroy starts AlwaysOnTopService again if it is not
 * running.
 */
package pelvazo.window7.taskbar.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import eu.janmuller.android.simplecropimage.CropImage;

import pelvazo.window7.taskbar.AlwaysOnTopService;
import pelvazo.window7.taskbar.HideTaskBarService;
import pelvazo.window7.taskbar.R;
import pelvazo.window7.taskbar.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThemeSettingActivity extends Activity implements
		ImageChooserListener {
	SharedPreferences pref;
	int start_color;
	int end_color;
	int font_color;
	/**
	 * Spinner position for the start button icon; position 0 is the one that shows the custom icon
	 * layout.
	 */
	int start_icon;
	/**
	 * Spinner position for the icon shape: refreshPreviewImage draws 0 as a circle, 2 with rounded
	 * corners, and any other value unchanged.
	 */
	int start_shape;
	boolean enable_start2;
	/**
	 * SeekBar progress values for transparency, defaulting to 180 and 255; save() warns when
	 * either is below 75.
	 */
	int trans_start_btn;
	int trans_task_bar;
	/**
	 * These arrays are indexed by icon slot (0 or 1). iconPath holds the final icon file, and
	 * tempIconPath holds the copy being cropped.
	 */
	String[] iconPath = new String[2];
	String[] tempIconPath = new String[2];
	ImageView[] start_preview = new ImageView[2];
	Bitmap[] selectedImage = new Bitmap[2];
	Context context;
	/**
	 * Set by every widget listener; onBackPressed uses it to decide whether to ask about saving.
	 */
	boolean isChanged;

	/**
	 * Must differ from the chooser request codes 291 and 294 so that onActivityResult can tell the
	 * crop result apart.
	 */
	public static final int REQUEST_CODE_CROP_IMAGE = 814;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Started only when AlwaysOnTopService reports it is running; onDestroy later restarts
		// AlwaysOnTopService.
		if (AlwaysOnTopService.isRunning)
			startService(new Intent(this, HideTaskBarService.class));
		start_color = pref.getInt("start_color", Color.parseColor("#a5c0da"));
		end_color = pref.getInt("end_color", Color.parseColor("#4b5967"));
		font_color = pref.getInt("font_color", Color.WHITE);
		start_icon = pref.getInt("start_icon", 1);
		start_shape = pref.getInt("start_shape", 0);
		enable_start2 = pref.getBoolean("enable_start2", true);
		trans_start_btn = pref.getInt("trans_start_btn", 180);
		trans_task_bar = pref.getInt("trans_task_bar", 255);
		setContentView(R.layout.theme_setting);

		isChanged = false;
		// All widget wiring sits inside this branch, so without external storage the screen only
		// shows a toast and its controls stay inert.
		if (Util.isSDCARDMOUNTED()) {
			int i;
			// For i = 0 this builds <external>/taskbar7/icon1.jpg and
			// <external>/taskbar7/temp_icon1.jpg; slot 1 uses 2 in both names.
			for (i = 0; i < 2; ++i) {
				iconPath[i] = Environment.getExternalStorageDirectory()
						+ "/taskbar7/icon" + (i + 1) + ".jpg";
				tempIconPath[i] = Environment.getExternalStorageDirectory()
						+ "/taskbar7/temp_icon" + (i + 1) + ".jpg";
			}
			File f = new File(Environment.getExternalStorageDirectory()
					+ "/taskbar7");
			// The directory must exist before createNewFile below, which would otherwise throw;
			// that IOException is swallowed and the file simply stays absent.
			if (!f.exists())
				f.mkdir();
			f = new File(iconPath[0]);
			// Creates an empty placeholder. decodeFile returns null for it, so that slot has no
			// bitmap until an image is chosen.
			if (!f.exists())
				try {
					f.createNewFile();
				} catch (IOException e) {
				}
			iconPath[0] = f.getPath();
			f = new File(iconPath[1]);
			if (!f.exists())
				try {
					f.createNewFile();
				} catch (IOException e) {
				}
			iconPath[1] = f.getPath();
			final LinearLayout start_layout = (LinearLayout) findViewById(R.id.start_layout);
			Spinner startbtn_icon = (Spinner) findViewById(R.id.startbtn_icon);
			ArrayAdapter<CharSequence> startbtn_icon_adapter = ArrayAdapter
					.createFromResource(this, R.array.start_icon,
							android.R.layout.simple_spinner_item);
			startbtn_icon_adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			startbtn_icon.setAdapter(startbtn_icon_adapter);
			startbtn_icon
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The spinner reports its initial selection through this callback, and
							// the comparison keeps that from marking the screen as changed.
							if (start_icon != position) {
								start_icon = position;
								isChanged = true;
							}
							if (start_icon == 0)
								start_layout.setVisibility(View.VISIBLE);
							else
								start_layout.setVisibility(View.GONE);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			// Set after the listener is attached so the callback runs for the stored value and
			// start_layout gets the right visibility.
			startbtn_icon.setSelection(start_icon);

			start_preview[0] = (ImageView) findViewById(R.id.start1_preview);
			start_preview[1] = (ImageView) findViewById(R.id.start2_preview);
			// index is a final copy of i so each click listener opens the picker for its own slot.
			for (i = 0; i < 2; ++i) {
				final int index = i;
				start_preview[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openImagePicker(index);
					}
				});
			}
			CheckBox enable_start2btn = (CheckBox) findViewById(R.id.enable_start2btn);
			// Checked before the listener is attached, so restoring the saved value does not set
			// isChanged.
			enable_start2btn.setChecked(enable_start2);
			start_preview[1].setVisibility(enable_start2 ? View.VISIBLE : View.GONE);
			enable_start2btn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only a real change hides or shows the second preview and marks the
							// screen as changed.
							if (enable_start2 != isChecked) {
								enable_start2 = isChecked;
								start_preview[1]
										.setVisibility(enable_start2 ? View.VISIBLE
												: View.GONE);
								isChanged = true;
							}
						}
					});

			// A null result, as with the empty placeholder, leaves the slot empty, and the shape
			// listener then skips its preview.
			try {
				selectedImage[0] = BitmapFactory.decodeFile(iconPath[0]);
			} catch (Exception e) {
			}
			try {
				selectedImage[1] = BitmapFactory.decodeFile(iconPath[1]);
			} catch (Exception e) {
			}
			Spinner startbtn_shape = (Spinner) findViewById(R.id.startbtn_shape);
			ArrayAdapter<CharSequence> startbtn_shape_adapter = ArrayAdapter
					.createFromResource(this, R.array.start_shape,
							android.R.layout.simple_spinner_item);
			startbtn_shape_adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			startbtn_shape.setAdapter(startbtn_shape_adapter);
			startbtn_shape
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (start_shape != position) {
								start_shape = position;
								isChanged = true;
							}
							// Redraws both previews in the new shape. This also runs for the
							// initial selection, which is how stored icons first appear.
							for (int i = 0; i < 2; ++i)
								if (selectedImage[i] != null)
									refreshPreviewImage(i);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			startbtn_shape.setSelection(start_shape);

			ColorPicker start_picker = (ColorPicker) findViewById(R.id.start_picker);
			SaturationBar start_sbar = (SaturationBar) findViewById(R.id.start_sbar);
			ValueBar start_vbar = (ValueBar) findViewById(R.id.start_vbar);
			start_picker.addSaturationBar(start_sbar);
			start_picker.addValueBar(start_vbar);
			// Both the current and the old centre colour start at the saved value.
			start_picker.setColor(start_color);
			start_picker.setOldCenterColor(start_color);
			start_picker
					.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
						@Override
						public void onColorChanged(int color) {
							// Any colour change marks the screen as changed, with no check against
							// the previous value.
							start_color = color;
							isChanged = true;
						}
					});
			ColorPicker end_picker = (ColorPicker) findViewById(R.id.end_picker);
			SaturationBar end_sbar = (SaturationBar) findViewById(R.id.end_sbar);
			ValueBar end_vbar = (ValueBar) findViewById(R.id.end_vbar);
			end_picker.addSaturationBar(end_sbar);
			end_picker.addValueBar(end_vbar);
			end_picker.setColor(end_color);
			end_picker.setOldCenterColor(end_color);
			end_picker
					.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
						@Override
						public void onColorChanged(int color) {
							end_color = color;
							isChanged = true;
						}
					});
			ColorPicker font_picker = (ColorPicker) findViewById(R.id.font_picker);
			SaturationBar font_sbar = (SaturationBar) findViewById(R.id.font_sbar);
			ValueBar font_vbar = (ValueBar) findViewById(R.id.font_vbar);
			font_picker.addSaturationBar(font_sbar);
			font_picker.addValueBar(font_vbar);
			font_picker.setColor(font_color);
			font_picker.setOldCenterColor(font_color);
			font_picker
					.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
						@Override
						public void onColorChanged(int color) {
							font_color = color;
							isChanged = true;
						}
					});
			SeekBar trans_startbtn = (SeekBar) findViewById(R.id.trans_startbtn);
			// Progress is set before the listener is attached, so the saved value does not set
			// isChanged.
			trans_startbtn.setProgress(trans_start_btn);
			trans_startbtn
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							trans_start_btn = progress;
							isChanged = true;
						}
					});
			SeekBar trans_taskbar = (SeekBar) findViewById(R.id.trans_taskbar);
			trans_taskbar.setProgress(trans_task_bar);
			trans_taskbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							trans_task_bar = progress;
							isChanged = true;
						}
					});
		} else
			Toast.makeText(this, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Renders selectedImage[index] through the Util helper that matches start_shape; callers make
	 * sure the slot is non-null.
	 */
	private void refreshPreviewImage(int index) {
		if (start_shape == 0)
			start_preview[index].setImageBitmap(Util
					.getCircleBitmap(selectedImage[index]));
		else if (start_shape == 2)
			start_preview[index].setImageBitmap(Util
					.getRoundedCornerBitmap(selectedImage[index]));
		else
			start_preview[index].setImageBitmap(selectedImage[index]);
	}

	/**
	 * The warning fires if either value is under 75; for example, trans_start_btn = 60 shows the
	 * dialog. OK goes on to realSave, while Cancel keeps the activity open with all edits intact.
	 */
	private void save() {
		if (trans_start_btn < 75 || trans_task_bar < 75) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.app_name)
					.setMessage(R.string.warning_trans_too_low)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									realSave();
								}
							})
					.setNeutralButton(android.R.string.cancel, null).show();
		} else
			realSave();
	}

	/**
	 * Writes all eight preference keys in one commit and closes the screen. Icon files are not
	 * written here because onActivityResult has already stored them.
	 */
	private void realSave() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("start_color", start_color);
		editor.putInt("end_color", end_color);
		editor.putInt("font_color", font_color);
		editor.putInt("start_icon", start_icon);
		editor.putInt("start_shape", start_shape);
		editor.putBoolean("enable_start2", enable_start2);
		editor.putInt("trans_start_btn", trans_start_btn);
		editor.putInt("trans_task_bar", trans_task_bar);
		// commit() writes synchronously, so the values are stored before finish() runs.
		editor.commit();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.side_menu_apps_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.apply:
			// save() may stop at the transparency warning instead of finishing right away.
			save();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// With no changes, back behaves normally. Otherwise Save runs save() (which may warn
		// again), Don't Save finishes without writing preferences, and Cancel stays on the screen.
		if (isChanged)
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.app_name)
					.setMessage("Do you want to save the changes?")
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									save();
								}
							})
					.setNegativeButton("Don't Save",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNeutralButton(android.R.string.cancel, null).show();
		else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restarts AlwaysOnTopService as the screen closes, whether or not the changes were saved.
		if (!AlwaysOnTopService.isRunning)
			startService(new Intent(this, AlwaysOnTopService.class));
	}

	/**
	 * last_selected tells the later callbacks which slot to fill. chooserType and filePath are
	 * kept so the manager can be rebuilt after the activity is recreated.
	 */
	private void openImagePicker(int which) {
		last_selected = which;
		chooserType = 291;
		imageChooserManager = new ImageChooserManager(this,
				291, "myfolder", true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes height before width. Scale factors are target divided by source, so a 512x256 source
	 * scaled to 128x128 uses 0.25 horizontally and 0.5 vertically, and the aspect ratio is not
	 * kept.
	 */
	private Bitmap BitmapResized(Bitmap Src, int newHeight, int newWidth) {
		int width = Src.getWidth();
		int height = Src.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(Src, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;
	}

	/**
	 * These fields describe the pending chooser request; onSaveInstanceState and
	 * onRestoreInstanceState carry chooserType, filePath and last_selected across recreation.
	 */
	private int chooserType;
	private ImageChooserManager imageChooserManager;
	private String filePath;
	int last_selected;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled pick or crop, is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 291:
			case 294:
				// The manager is null when the activity was recreated while the chooser was open,
				// so it is rebuilt from the restored type and path.
				if (imageChooserManager == null)
					reinitializeImageChooser();
				imageChooserManager.submit(requestCode, data);
				break;

			case REQUEST_CODE_CROP_IMAGE:
				try {
					String path = data.getStringExtra("image-path");
					// A crop result with no image-path extra leaves the slot unchanged.
					if (path == null)
						return;
					// Scale the cropped image down to a 128x128 icon and store it
					Bitmap tempImage = BitmapFactory
							.decodeFile(tempIconPath[last_selected]);
					// The bitmap is read from tempIconPath, the same path sent to CropImage as
					// image-path, and written over the slot's icon file.
					OutputStream outstream = new FileOutputStream(
							iconPath[last_selected]);
					selectedImage[last_selected] = BitmapResized(tempImage,
							128, 128);
					// The full-size bitmap is freed once its 128x128 copy exists; a crop that is
					// already 128x128 comes back as the same bitmap and is kept.
					if (tempImage != selectedImage[last_selected])
						tempImage.recycle();
					// Quality 100 JPEG; this file is what onCreate decodes the next time the
					// screen opens.
					selectedImage[last_selected].compress(
							Bitmap.CompressFormat.JPEG, 100, outstream);
					outstream.close();
					refreshPreviewImage(last_selected);
				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// Posted to the UI thread so the toast and the crop activity start run there whatever
		// thread delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					try {
						InputStream in = new FileInputStream(
								image.getFilePathOriginal());
						OutputStream out = new FileOutputStream(
								tempIconPath[last_selected]);
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0)
							out.write(buf, 0, len);
						in.close();
						out.close();
					} catch (IOException e) {
						Toast.makeText(ThemeSettingActivity.this,
								e.toString(), Toast.LENGTH_LONG).show();
					}
					// Crops at a 1:1 aspect ratio, matching the square 128x128 icon made in
					// onActivityResult.
					Intent intent = new Intent(ThemeSettingActivity.this,
							CropImage.class);
					intent.putExtra("image-path",
							tempIconPath[last_selected]);
					intent.putExtra("scale", true);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
				}
			}
		});
	}

	@Override
	public void onError(final String reason) {
		// Reasons from the chooser are shown as a long toast on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ThemeSettingActivity.this, reason,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Rebuilds the manager with the saved chooser type and folder, then hands it the saved
	 * filePath so the pending result can be processed.
	 */
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType,
				"myfolder", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pending chooser state so a result that arrives after recreation can still be
		// submitted.
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		outState.putInt("last_selected", last_selected);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Each key is checked first, so the fields keep their current values when a key is
		// missing.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("chooser_type"))
				chooserType = savedInstanceState.getInt("chooser_type");
			if (savedInstanceState.containsKey("media_path"))
				filePath = savedInstanceState.getString("media_path");
			last_selected = savedInstanceState.getInt("last_selected", last_selected);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
}
