package com.obnetra.android.utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.NetworkServiceBinder;

/**
 * Binds an activity that listens to network events to the network service, so that it hears the
 * service's events, and unbinds it.
 */
public class NsBindUtil implements ServiceConnection {

    private final Activity activity;
    private final NetworkEventListener listener;
    private NetworkServiceBinder binder;
    private boolean bound;

    public <T extends Activity & NetworkEventListener> NsBindUtil(T activity) {
        this.activity = activity;
        this.listener = activity;
    }

    /**
     * Starts the service if needed; the activity is added to its listeners once bound.
     */
    public void bindListener() {
        bound = activity.bindService(new Intent(activity, NetworkService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void unbindListener() {
        if (binder != null) {
            binder.removeEventListener(listener);
            binder = null;
        }
        if (bound) {
            activity.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (NetworkServiceBinder) service;
        binder.addEventListener(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }
}
