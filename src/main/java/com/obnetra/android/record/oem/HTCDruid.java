package com.obnetra.android.record.oem;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.obnetra.android.utilities.QLog;

import java.lang.reflect.Field;

/**
 * Tracks 3D switch changes for HTC HDview
 */
public final class HTCDruid {

	private static final String TAG = "Qik.HTCDruid";
	public static final String ACTION_CAM_SWITCH_CHANGE = "com.htc.intent.action.CAM_SWITCH_CHANGE";

	private static HTCDruid3DSwitchListener mListener = null;
	private static BroadcastReceiver mReceiver = new CamSwitchChangeReceiver();

	public interface HTCDruid3DSwitchListener {
		void onHTCDruid3DSwitchChanged(boolean is3DOn);
	}

	private static class CamSwitchChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mListener != null) {
				mListener.onHTCDruid3DSwitchChanged(is3DOn(context.getContentResolver()));
			}
		}
	}

	public static void subscribeToCamSwitchChange(Context context, HTCDruid3DSwitchListener listener) {
		// Only the first listener registers the receiver. Later calls are ignored until
		// unsubscribe clears mListener.
		if (mListener == null) {
			IntentFilter filter = new IntentFilter(ACTION_CAM_SWITCH_CHANGE);
			// exported: the broadcast comes from the camera switch of the device
			context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
			mListener = listener;
		}
	}

	public static void unsubscribeFromCamSwitchChange(Context context) {
		// The receiver is static and shared, so unsubscribe must use the context it was registered
		// on. Android throws if it was never registered.
		context.unregisterReceiver(mReceiver);
		mListener = null;
	}

	/**
	 * Determines whether 3D (multi-camera) native camera of HTC HD View is on or off
	 *
	 * @return is3DOn
	 */
	public static boolean is3DOn(ContentResolver contentResolver) {
		try {
			// the HTC-specific setting name is not in the SDK, so it is looked up by reflection
			Field secretHTCField = Settings.Secure.class.getField("HTC_2D_3D_MODE");
			int isDisabled = Settings.System.getInt(contentResolver, (String) secretHTCField.get(null));
			QLog.v(TAG, "Current 3D switch state: " + isDisabled);

			// 0 means on, any other value means off
			return isDisabled == 0;
		} catch (NoSuchFieldException e) {
			QLog.e(TAG, "Failed to obtain 3D switch state", e);
		} catch (IllegalAccessException e) {
			QLog.e(TAG, "Failed to obtain 3D switch state", e);
		} catch (Settings.SettingNotFoundException e) {
			QLog.e(TAG, "Failed to obtain 3D switch state", e);
		} catch (RuntimeException e) {
			QLog.e(TAG, "Failed to obtain 3D switch state", e);
		}

		// A device without the setting therefore reports 3D as off.
		return false; // if any error occurs, assume 3D is off
	}
}
