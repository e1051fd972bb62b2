/*
 * Static helpers around a stored stage-mode flag: InStageMode reads and logs it through
 * StaticPreferences, and SwitchToStage writes its inverse, so each call flips the mode.
 */
package com.obnetra.android;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StaticPreferences;

public class Status {

	public static boolean InStageMode() {
		StaticPreferences prefs = new StaticPreferences(QikApp.context());
		boolean isInStage = prefs.isInStageMode();
		QLog.i("Mode", "in stage = " + isInStage);
		return isInStage;
	}

	public static void SwitchToStage() {
		boolean isInStage = InStageMode();
		StaticPreferences prefs = new StaticPreferences(QikApp.context());
		prefs.switchMode(!isInStage);
	}

}
