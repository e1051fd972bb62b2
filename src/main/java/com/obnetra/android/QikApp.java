package com.obnetra.android;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;

import com.obnetra.android.exception.ExceptionHandler;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.config.DeviceProfile;

/**
 * The application: keeps the process-wide context and the state shared by the screens.
 */
public class QikApp extends Application {

	private static final String TAG = "QikApp";

	/**
	 * The running application, set in onCreate before any screen or service starts.
	 */
	public static QikApp appContext;

	private final ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * App-wide state that lives as long as the user is signed in; SignOff clears it.
	 */
	private final Map<String, Object> global = new HashMap<String, Object>();

	private boolean autoUpdate;
	private String marketUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		ExceptionHandler.register(this);
		// Loading the device profile mirrors its values and the default preferences into System
		// properties.
		DeviceProfile.dumpProperties();
		// a new run count lets the network service offer an update once more
		QikPrefferences.setRunCount(QikPrefferences.getRunCount() + 1);
	}

	public static Context context() {
		return appContext;
	}

	public static ContentResolver cr() {
		return appContext.getContentResolver();
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public Map<String, Object> getGlobal() {
		return global;
	}

	/**
	 * Keeps what the edge server says of a newer version, for the home screen to offer.
	 */
	public void setUpdateAvailable(boolean autoUpdate, String marketUrl) {
		QLog.i(TAG, "update available at " + marketUrl + ", auto " + autoUpdate);
		this.autoUpdate = autoUpdate;
		this.marketUrl = marketUrl;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public String getUpdateUrl() {
		return marketUrl;
	}
}
