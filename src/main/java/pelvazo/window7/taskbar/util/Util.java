package pelvazo.window7.taskbar.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

/**
 * Shared helpers: the external storage check and the bitmap shapes used for the start button
 * icons and the toggle icons.
 */
public class Util {

	public static boolean isSDCARDMOUNTED() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The largest circle centred in the bitmap; pixels outside it become transparent.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int size = Math.min(width, height);
		return clip(bitmap, new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2),
				size / 2f);
	}

	/**
	 * The whole bitmap with its corners rounded by a fifth of its shorter side.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return clip(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				Math.min(bitmap.getWidth(), bitmap.getHeight()) / 5f);
	}

	/**
	 * Keeps the bitmap's alpha and paints every visible pixel in the given color.
	 */
	public static Bitmap getChangedColorBitmap(Bitmap bitmap, int color) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(output).drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/** Copies the src part of the bitmap into a new one whose corners are rounded by cornerRadius. */
	private static Bitmap clip(Bitmap bitmap, Rect src, float cornerRadius) {
		Bitmap output = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF dst = new RectF(0, 0, src.width(), src.height());
		canvas.drawRoundRect(dst, cornerRadius, cornerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
