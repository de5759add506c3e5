/*
 * A settings screen for the taskbar's look: it loads colours, start-button icon and shape, a
 * second start button flag and two transparency levels from the "pref" preferences, binds them to
 * spinners, colour pickers, seek bars and a checkbox, and writes them back only when the user
 * applies or agrees on leaving. Every widget listener updates a field and raises isChanged, which
 * onBackPressed reads to decide whether to ask about saving. Custom icons are picked through a
 * cropping image picker that writes into two fixed files on external storage, which are then
 * scaled to 128x128, rewritten and shown in the previews. Opening the screen and destroying it
 * switch between the two taskbar services.
 */
package pelvazo.window7.taskbar;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import pelvazo.window7.taskbar.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ThemeSetting extends Activity {
	SharedPreferences pref;
	Context context;
	
	
	/**
	 * Colour fields hold packed ARGB ints from the pickers; the two trans_ fields hold raw seek
	 * bar progress and are checked against 75 in save().
	 */
	int start_color, end_color, font_color, trans_start_btn, trans_task_bar;
	/**
	 * Both are spinner positions. start_icon 0 reveals the custom icon layout; start_shape 0 draws
	 * previews as circles, 2 with rounded corners, any other value unmodified.
	 */
	int start_icon, start_shape;
	/**
	 * isChanged stays false until a listener sees a value that differs from the loaded one.
	 */
	boolean enable_start2, isChanged;
	
	/**
	 * Fixed target files for the two custom icons; the crop picker writes into them and
	 * onActivityResult reads them back.
	 */
	String icon1Path = Environment.getExternalStorageDirectory() + "/taskbar7/icon1.jpg",
			icon2Path = Environment.getExternalStorageDirectory() + "/taskbar7/icon2.jpg";
	/**
	 * Indexed by request code, so uris[REQUEST_IMAGE1_SELECT] is the output for icon 1. Entries
	 * stay null when no SD card is mounted.
	 */
	Uri[] uris = new Uri[2];
	
	
	/**
	 * Null while the matching file is empty or cannot be decoded; the preview code checks for
	 * that.
	 */
	Bitmap selectedImage1, selectedImage2;
	static final int REQUEST_IMAGE1_SELECT = 0, REQUEST_IMAGE2_SELECT = 1;
	ImageView start1_preview, start2_preview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		// While AlwaysOnTopService runs, HideTaskBarService is started for the time this screen is open.
		// onDestroy starts AlwaysOnTopService again if it is not running.
		if (AlwaysOnTopService.isRunning) startService(new Intent(this, HideTaskBarService.class));
		// Defaults apply on first run, before realSave has ever written these keys.
		start_color = pref.getInt("start_color", Color.parseColor("#a5c0da"));
		end_color = pref.getInt("end_color", Color.parseColor("#4b5967"));
		font_color = pref.getInt("font_color", Color.WHITE);
		start_icon = pref.getInt("start_icon", 1);
		start_shape = pref.getInt("start_shape", 0);
		enable_start2 = pref.getBoolean("enable_start2", true);
		trans_start_btn = pref.getInt("trans_start_btn", 180);
		trans_task_bar = pref.getInt("trans_task_bar", 255);
		
		setContentView(R.layout.theme_setting);
		
		// Cleared after loading so the initial widget setup below does not count as a user change.
		isChanged = false;
		
		// When storage is not mounted only the toast is shown and no widget is bound, yet the
		// apply menu still saves the loaded values unchanged.
		if (Util.isSDCARDMOUNTED()) {
			File f = new File(Environment.getExternalStorageDirectory() + "/taskbar7");
			if (!f.exists()) f.mkdir();
			
			File f1 = new File(icon1Path);
			// An empty placeholder file is created so the Uri below names an existing file; a
			// failure here is ignored.
			if (!f1.exists()) try{f1.createNewFile();}catch(IOException e){}
			icon1Path = f1.getPath();
			uris[0] = Uri.fromFile(f1);
			
			File f2 = new File(icon2Path);
			if (!f2.exists()) try{f2.createNewFile();}catch(IOException e){}
			icon2Path = f2.getPath();
			uris[1] = Uri.fromFile(f2);
			
			
			final LinearLayout start_layout = (LinearLayout) findViewById(R.id.start_layout);
			Spinner startbtn_icon = (Spinner) findViewById(R.id.startbtn_icon);
			ArrayAdapter<CharSequence> startbtn_icon_adapter = 
					ArrayAdapter.createFromResource(this, R.array.start_icon, android.R.layout.simple_spinner_item);
			startbtn_icon_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			startbtn_icon.setAdapter(startbtn_icon_adapter);
			startbtn_icon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {						
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {									
					// The spinner also reports its first selection after layout; since that
					// position equals the stored one, isChanged is not raised by it.
					if (start_icon != position) {
						start_icon = position;
						isChanged = true;
					}
					// The custom icon controls are shown only for icon 0.
					if (start_icon == 0) start_layout.setVisibility(View.VISIBLE);
					else start_layout.setVisibility(View.GONE);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {} 
			});
			startbtn_icon.setSelection(start_icon);
			
			start1_preview = (ImageView) findViewById(R.id.start1_preview);
			start1_preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImagePicker(REQUEST_IMAGE1_SELECT);
				}
			});
			
			start2_preview = (ImageView) findViewById(R.id.start2_preview);
			start2_preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImagePicker(REQUEST_IMAGE2_SELECT);
				}
			});
			
			CheckBox enable_start2btn = (CheckBox) findViewById(R.id.enable_start2btn);
			// The checkbox is set before its listener is attached, so no callback fires here and
			// the preview visibility has to be set by hand on the next line.
			enable_start2btn.setChecked(enable_start2);
			start2_preview.setVisibility(enable_start2 ? View.VISIBLE : View.GONE);
			enable_start2btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (enable_start2 != isChecked) {
						enable_start2 = isChecked;
						start2_preview.setVisibility(enable_start2 ? View.VISIBLE : View.GONE);
						isChanged = true;
					}
				}
			});
			
			// An empty placeholder decodes to null, so a fresh install leaves both previews with
			// their layout images.
			try {
				selectedImage1 = BitmapFactory.decodeFile(icon1Path);
			} catch (Exception e) {}
			try {
				selectedImage2 = BitmapFactory.decodeFile(icon2Path);
			} catch (Exception e) {}
			
			Spinner startbtn_shape = (Spinner) findViewById(R.id.startbtn_shape);
			ArrayAdapter<CharSequence> startbtn_shape_adapter = 
					ArrayAdapter.createFromResource(this, R.array.start_shape, android.R.layout.simple_spinner_item);
			startbtn_shape_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			startbtn_shape.setAdapter(startbtn_shape_adapter);
			startbtn_shape.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {						
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {									
					if (start_shape != position) {
						start_shape = position;
						isChanged = true;
					}
					// Reapplies the chosen shape to both previews every time a shape is selected,
					// including the initial one.
					if (selectedImage1 != null) {
						if (start_shape == 0) start1_preview.setImageBitmap(Util.getCircleBitmap(selectedImage1));
						else if (start_shape == 2) start1_preview.setImageBitmap(Util.getRoundedCornerBitmap(selectedImage1));
						else start1_preview.setImageBitmap(selectedImage1);
					}
					if (selectedImage2 != null) {
						if (start_shape == 0) start2_preview.setImageBitmap(Util.getCircleBitmap(selectedImage2));
						else if (start_shape == 2) start2_preview.setImageBitmap(Util.getRoundedCornerBitmap(selectedImage2));
						else start2_preview.setImageBitmap(selectedImage2);
					}
						
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {} 
			});
			startbtn_shape.setSelection(start_shape);
			
			ColorPicker start_picker = (ColorPicker) findViewById(R.id.start_picker);
	        SaturationBar start_sbar = (SaturationBar) findViewById(R.id.start_sbar);
	        ValueBar start_vbar = (ValueBar) findViewById(R.id.start_vbar);	
	        start_picker.addSaturationBar(start_sbar);
	        start_picker.addValueBar(start_vbar);
	        // setColor and setOldCenterColor run before the listener is attached, so loading the
	        // stored colour does not raise isChanged; the same order holds for the other two
	        // pickers and the seek bars.
	        start_picker.setColor(start_color);
	        start_picker.setOldCenterColor(start_color);
	        start_picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {				
				@Override
				public void onColorChanged(int color) {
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
	        end_picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {				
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
	        font_picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {				
				@Override
				public void onColorChanged(int color) {
					font_color = color;
					isChanged = true;
				}
			});
	        
	        SeekBar trans_startbtn = (SeekBar) findViewById(R.id.trans_startbtn);
	        trans_startbtn.setProgress(trans_start_btn);
	        trans_startbtn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}		
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					trans_start_btn = progress;
					isChanged = true;
				}
			});
	        
	        SeekBar trans_taskbar = (SeekBar) findViewById(R.id.trans_taskbar);
	        trans_taskbar.setProgress(trans_task_bar);
	        trans_taskbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					trans_task_bar = progress;					
					isChanged = true;
				}
			});	        
		} else {
			Toast.makeText(this, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void save () {
		// Both levels must be at least 75 to save silently. For example 180 and 60 brings up the
		// warning, and OK still saves the values as they are, while cancel keeps the screen open.
		if (trans_start_btn >= 75 && trans_task_bar >= 75) {
			realSave();
		} else {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.app_name)
			.setMessage(R.string.warning_trans_too_low)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					realSave();
				}
			})
			.setNeutralButton(android.R.string.cancel, null)
			.show();
		}
	}
	
	private void realSave() {
		// All eight keys are written every time, changed or not, and commit writes synchronously
		// before finish closes the screen, whose onDestroy then restarts AlwaysOnTopService.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("start_color", start_color);
		editor.putInt("end_color", end_color);
		editor.putInt("font_color", font_color);
		editor.putInt("start_icon", start_icon);
		editor.putInt("start_shape", start_shape);
		editor.putBoolean("enable_start2", enable_start2);
		editor.putInt("trans_start_btn", trans_start_btn);
		editor.putInt("trans_task_bar", trans_task_bar);					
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
			// The apply item goes through save so the low transparency check runs first.
			case R.id.apply: save(); return true;
			default: return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (isChanged) {
			// Save goes through save(), so a low transparency can raise a second dialog; Don't
			// Save discards the edits by finishing without writing.
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.app_name)
			.setMessage("Do you want to save the changes?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save();
				}
			})
			.setNegativeButton("Don't Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNeutralButton(android.R.string.cancel, null)
			.show();
		} else {
			super.onBackPressed();
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!AlwaysOnTopService.isRunning) {
			startService(new Intent(this, AlwaysOnTopService.class));
		}
		
	}

	/**
	 * The request code is used both as the result code and as the index into uris, so it must stay
	 * 0 or 1.
	 */
	private void openImagePicker(int request) {
		Intent intent;
		intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// These extras ask the picker for a square crop written as JPEG to the file Uri in
		// EXTRA_OUTPUT, not returned in the result intent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uris[request]);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, request);
	}
	
	/**
	 * Scales each axis on its own to reach the requested size, so a 512x256 crop gets factors 0.25
	 * and 0.5 and ends up 128x128 with its aspect changed. Height comes before width in the
	 * parameters.
	 */
	private Bitmap BitmapResized(Bitmap Src, int newHeight, int newWidth) { 
		int width = Src.getWidth();
		int height = Src.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(Src, 0, 0, width, height, matrix, true);
		return resizedBitmap; 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageData) {
		super.onActivityResult(requestCode, resultCode, imageData);
		switch (requestCode) {
			case REQUEST_IMAGE1_SELECT: {
				if (resultCode == RESULT_OK) {
			        if (imageData != null) {
			        	// The picker wrote the cropped image to icon1Path, so the result is read
			        	// from that file and the returned intent is only checked for null. The
			        	// decode must come before the FileOutputStream below, because opening that
			        	// stream truncates the file. A picker that wrote nothing leaves the
			        	// placeholder, which decodes to null and leaves the icon as it was.
			        	Bitmap tempImage = BitmapFactory.decodeFile(icon1Path);
			        	// Leaves selectedImage1 and the preview as they were when there is nothing
			        	// to decode.
			        	if (tempImage == null) break;
			        	OutputStream outstream = null;
			        	try {
			        		outstream = new FileOutputStream(icon1Path);
			        	} catch (FileNotFoundException e) {
			        		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			        		break;
						}
			        	selectedImage1 = BitmapResized(tempImage, 128, 128);
			        	// A crop that is already 128x128 comes back as the same bitmap.
			        	if (tempImage != selectedImage1) tempImage.recycle();
			        	// Overwrites the picked file with the 128x128 JPEG at quality 100, so the
			        	// next onCreate decodes the scaled image.
			        	selectedImage1.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			        	try {
			        		outstream.close();
			        	} catch (IOException e) {}
			        	// Same shape rule as the shape spinner so the new preview matches the
			        	// current selection.
			        	if (start_shape == 0) start1_preview.setImageBitmap(Util.getCircleBitmap(selectedImage1));
						else if (start_shape == 2) start1_preview.setImageBitmap(Util.getRoundedCornerBitmap(selectedImage1));
						else start1_preview.setImageBitmap(selectedImage1);
			        }
			    }
				break;
			}
				
			// Mirrors the icon 1 branch using icon2Path, selectedImage2 and start2_preview, with
			// the same decode before truncate order and recycle check.
			case REQUEST_IMAGE2_SELECT: {
				if (resultCode == RESULT_OK) {
			        if (imageData != null) {		        	
			        	Bitmap tempImage = BitmapFactory.decodeFile(icon2Path);
			        	if (tempImage == null) break;
			        	OutputStream outstream = null;
			        	try {
			        		outstream = new FileOutputStream(icon2Path);
			        	} catch (FileNotFoundException e) {
			        		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			        		break;
						}
			        	selectedImage2 = BitmapResized(tempImage, 128, 128);
			        	if (tempImage != selectedImage2) tempImage.recycle();
			        	selectedImage2.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			        	try {
			        		outstream.close();
			        	} catch (IOException e) {}
			        	if (start_shape == 0) start2_preview.setImageBitmap(Util.getCircleBitmap(selectedImage2));
						else if (start_shape == 2) start2_preview.setImageBitmap(Util.getRoundedCornerBitmap(selectedImage2));
						else start2_preview.setImageBitmap(selectedImage2);
			        }
			    }
				break;	
			}
		}
	}
}
