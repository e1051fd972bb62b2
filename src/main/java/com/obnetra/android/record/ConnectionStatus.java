/*
 * Compound view that shows connection state through an indicator image, a ribbon image and a text
 * label, and toggles online mode when tapped. The show*State calls push integer codes onto a
 * concurrent queue. A Timer thread drains the queue every 800 ms, collapses repeats, builds a
 * ViewState and posts it through a Handler to the thread that created the view. Taps save the
 * chosen mode to shared preferences and ask the bound NetworkServiceBinder to switch on a new
 * background thread. The timer keeps running until onDestroy cancels it.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.Status;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.network.NetworkServiceBinder;

import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionStatus extends RelativeLayout {
    
    private static final String STAGE_SUFFIX = " (STAGE)";

    private View rootView;
    private ImageView mConnectionIndicator;
    private ImageView mConnectionStatusIndicator;
    private TextView mConnectionTextIndicator;
    
    private Queue<Integer> mStatesQueue;
    private Handler mHandler;
    private Timer mTimer;
    private static final long QUEUE_CHECK_PERIOD = 800;
    private static final long QUEUE_CHECK_DELAY = 200;
    
    private NetworkServiceBinder mService;
    private Context mContext;
    
    /**
     * Snapshot built on the timer thread and read only inside the posted Runnable; the defaults
     * mean no animation and empty text.
     */
    private class ViewState {
        boolean animated = false;
        int indicatorImage = 0;
        int connectionStatusImage = 0;
        String text = "";
    }
    
    public ConnectionStatus(Context context) {
        super(context);
        this.init(context, null);
    }
    
    public ConnectionStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }
    
    public ConnectionStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // Inflating with this view as root attaches the layout as its children, so the
        // findViewById calls below search it.
        rootView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connection_status, this);
        mContext = context;
        mConnectionIndicator = (ImageView)findViewById(R.id.connection);
        mConnectionStatusIndicator = (ImageView)findViewById(R.id.connection_logo);
        mConnectionTextIndicator = (TextView)findViewById(R.id.connection_text);
        
        rootView.setClickable(true);
        List<View> touchables = rootView.getTouchables();
        // Only views that are touchable at inflation time get the listener. The clickListener
        // field is already set here, because field initializers run after super() returns and
        // before init is called.
        for(View view : touchables) {
            view.setOnClickListener(clickListener);
        }
        
        // Filled on the UI thread and drained on the Timer thread.
        mStatesQueue = new ConcurrentLinkedQueue<Integer>();
        // A Handler built without a Looper argument binds to the constructing thread, normally the
        // UI thread, and switchState posts its view updates there.
        mHandler = new Handler();
        mTimer = new Timer();
        // The first check runs 200 ms after construction and then every 800 ms, so at most one
        // state change shows per period.
        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run()
                            {
                                checkQueue();
                            }
                        }, QUEUE_CHECK_DELAY, QUEUE_CHECK_PERIOD);
    }
    
    private void checkQueue() {
        if (mStatesQueue.size() > 0) {
            int first = mStatesQueue.poll();
            // Drops copies of the head state that sit directly behind it. Comparing the int with
            // the boxed peek unboxes it, so values are compared, not references. With queue 4,4,5
            // this tick shows 4 and leaves 5 for the next tick; with 4,5,4 all three show in turn.
            while (mStatesQueue.size() > 0 && first == mStatesQueue.peek()) {
                mStatesQueue.poll();
            }
            switchState(first);
        }
    }
    
    private void switchState(int state) {
        final ViewState viewState = new ViewState();
        
        // Codes 4 and 5 are the values pushed by showConnectingState and showOnlineState; 1 from
        // showOfflineState, and any other value, falls to the offline default.
        switch (state) {
            case 4: {
                viewState.animated = true;
                viewState.indicatorImage = R.anim.connecting;
                viewState.text = mContext.getString(R.string.Qik_Engine_Show_Wait_Note_connecting);
                viewState.connectionStatusImage = R.drawable.ribbon_connecting;
                break;
            }
            case 5: {
                viewState.indicatorImage = R.drawable.indicator_online;
                viewState.text = mContext.getString(R.string.View_Finder_Redraw_Txt_connected);
                viewState.connectionStatusImage = R.drawable.ribbon_online;
                break;
            }
            default: {
                viewState.indicatorImage = R.drawable.indicator_offline;
                viewState.text = mContext.getString(R.string.View_Finder_Redraw_Txt_offline);
                viewState.connectionStatusImage = R.drawable.ribbon_offline;
            }
        }
        
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                mConnectionIndicator.setImageResource(viewState.indicatorImage);
                // Only the connecting state sets animated; its R.anim.connecting resource is cast
                // to AnimationDrawable and started after it is set as the image.
                if (viewState.animated) {
                    ((AnimationDrawable)mConnectionIndicator.getDrawable()).start();
                }
                mConnectionTextIndicator.setText(viewState.text + getConnectionTextSuffix());
                mConnectionStatusIndicator.setImageResource(viewState.connectionStatusImage);
                // Keeps the ribbon above its sibling views after its image changes.
                mConnectionStatusIndicator.bringToFront();
            }
        });
    }

    private String getConnectionTextSuffix() {
        return Status.InStageMode() ? STAGE_SUFFIX : "";
    }
    
    /**
     * Initialized as an instance field so that it exists before init attaches it. It reads
     * mService on the UI thread; with no service bound, a tap always goes online.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mService != null && mService.isOnlineMode()) {
                goOffline();
            } else {
                goOnline();
            }
        }
    };
    
    public void goOffline() {
        setOnline(false);
        Events.register("viewfinder.switch_offline");
        new Thread() {

            @Override
            public void run() {
                // Copied into a local so that a concurrent onDestroy clearing mService cannot null
                // it between the check and the call.
                NetworkServiceBinder service = mService;
                if (service != null) {
                    service.switchOffline();
                }
            }
        }.start();
    }
    
    public void goOnline() {
        Events.register("viewfinder.switch_online");
        setOnline(true);
        new Thread() {

            @Override
            public void run() {
                NetworkServiceBinder service = mService;
                if (service != null) {
                    service.switchOnline();
                }
            }
        }.start();
    }
    
    /**
     * commit() writes synchronously on the calling thread, which is the UI thread when reached
     * from a tap.
     */
    private void setOnline(boolean useInternet) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getString(R.string.file_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("online", useInternet);
        editor.commit();
    }
    
    /**
     * Raises only the text and ribbon children within this layout, not the layout itself among its
     * own siblings.
     */
    @Override
    public void bringToFront() {
        mConnectionTextIndicator.bringToFront();
        mConnectionStatusIndicator.bringToFront();
    }
    
    public void clearText() {
        // Leaves only the stage suffix, or an empty label outside stage mode.
        mConnectionTextIndicator.setText(getConnectionTextSuffix());
    }
    
    public void showOnlineState() {
        // Queued, not shown directly; a timer tick picks it up within about 800 ms.
        mStatesQueue.add(5);
    }
    
    public void showOfflineState() {
        mStatesQueue.add(1);
    }
    
    public void showConnectingState() {
        mStatesQueue.add(4);
    }
    
    public void setService(NetworkServiceBinder service) {
        mService = service;
    }
    
    /**
     * Stops the state queue timer and drops the service reference.
     */
    void onDestroy() {
        // After cancel no further ticks run, so states still in the queue are never shown.
        mTimer.cancel();
        mTimer = null;
        mService = null;
    }
}
