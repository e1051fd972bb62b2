/*
 * Supplies the push-notification layer with device, build and network facts. Most getters read
 * them from utility classes at each call, so they reflect the current state. Only the ping
 * interval bounds are fixed, once, when the object is built.
 */
package com.obnetra.android.m2m.service;

import android.os.Build;

import com.obnetra.android.Status;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;
import com.obnetra.push.IPushNotificationConfig;

public class NotificationsConfig implements IPushNotificationConfig {

	/**
	 * 20*60 = 1200 is the minimum ping interval, and adding the variation of 60 gives the maximum,
	 * 1260.
	 */
	private static final int SPRINT_PING_INTERVAL = 20*60;
	private static final int DEFAULT_PING_VARIATION = 1*60;
	
	private int maxPingInterval;
	private int minPingINterval;
	
	/**
	 * Only Sprint builds set the bounds. For any other build both stay at the int default 0.
	 */
	public NotificationsConfig(){
		if (QikUtil.isSprintVersion()){
			minPingINterval = SPRINT_PING_INTERVAL;
			maxPingInterval = minPingINterval+DEFAULT_PING_VARIATION;
		}
	}
	
    @Override
    public String getDeviceId() {
        return  QikUtil.getDeviceId();
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public int getMaxPingInterval() {
        return maxPingInterval;
    }

    @Override
    public int getMinPingInterval() {
        return minPingINterval;
    }

    @Override
    public String getPlatform() {
        return Version.getPlatformString();
    }

    @Override
    public String getVersion() {
        return QikUtil.getClientVersion();
    }

    @Override
    public boolean isDebug() {
        return QikUtil.isDev();
    }

    @Override
    public boolean isM2MApplication() {
        return QikUtil.isM2MApplication();
    }

    @Override
    public boolean isStage() {
        return Status.InStageMode();
    }

	@Override
	public int getPresenceUpdateInterval() {
		// A fixed value, not configurable per build.
		return 30;
	}
	
	@Override
	public int getMCC() {
		return PhoneInfo.getMcc();
	}

	@Override
	public int getMNC() {
		return PhoneInfo.getMnc();
	}

	@Override
	public boolean isOnMobileNetwork() {
		return PhoneInfo.isOnMoblileNetwork();
	}
}
