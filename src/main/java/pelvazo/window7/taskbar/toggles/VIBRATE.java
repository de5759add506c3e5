/*
 * Treats the ringer's vibrate mode as an on/off switch through AudioManager. Turning it on selects
 * vibrate mode. Turning it off picks silent mode when the ring stream volume is 0 and normal mode
 * otherwise, so leaving vibrate does not make a ringer set to zero volume ring.
 */
package pelvazo.window7.taskbar.toggles;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import pelvazo.window7.taskbar.R;

/**
 * Uses AudioManager to toggle vibration state
 * @see android.media.AudioManager
 */

public class VIBRATE {
	
	public static void toggleState(Context context) {
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Any mode other than vibrate, silent included, counts as off, so the toggle moves to
		// vibrate.
		boolean newState = mAudioManager.getRingerMode()!=AudioManager.RINGER_MODE_VIBRATE;
		mAudioManager.setRingerMode(newState?AudioManager.RINGER_MODE_VIBRATE:mAudioManager.getStreamVolume(AudioManager.STREAM_RING)==0?AudioManager.RINGER_MODE_SILENT:AudioManager.RINGER_MODE_NORMAL);
		Toast.makeText(context, context.getString(R.string.vibration)+" "+(newState?context.getString(R.string.on):context.getString(R.string.off)), Toast.LENGTH_SHORT).show();
	}
	
	public static void setState(Context context, boolean state) {
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setRingerMode(state?AudioManager.RINGER_MODE_VIBRATE:mAudioManager.getStreamVolume(AudioManager.STREAM_RING)==0?AudioManager.RINGER_MODE_SILENT:AudioManager.RINGER_MODE_NORMAL);
	}
	
	public static boolean getState(Context context) {
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE;
	}
}
