/*
 * Stand-in for the image chooser library, which no registry serves. choose() opens the system
 * picker for an image; submit() copies the picked content into a file in the given folder of
 * external storage and reports it to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private final Activity activity;
	private final int type;
	private final String foldername;
	private ImageChooserListener listener;
	private String filePath;

	public ImageChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.foldername = foldername;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/** Starts the picker for result with the chooser type as request code; returns the file that the image will be copied to. */
	public String choose() {
		File folder = new File(Environment.getExternalStorageDirectory(), foldername);
		folder.mkdirs();
		filePath = new File(folder, System.currentTimeMillis() + ".jpg").getPath();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, type);
		return filePath;
	}

	public void reinitialize(String path) {
		filePath = path;
	}

	public void submit(int requestCode, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (requestCode != type || uri == null || filePath == null) {
			listener.onError("No image chosen");
			return;
		}
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(filePath);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			in.close();
			out.close();
			listener.onImageChosen(new ChosenImage(filePath));
		} catch (Exception e) {
			listener.onError(e.toString());
		}
	}
}
