package com.obnetra.android.utilities;

import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

/**
 * An AsyncTask whose background work, doInBackgroundInternal, cannot crash the app: an exception
 * there is logged and gives a null result.
 */
public abstract class QikAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = "QikAsyncTask";

    protected abstract Result doInBackgroundInternal(Params... params);

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doInBackgroundInternal(params);
        } catch (RuntimeException e) {
            QLog.e(TAG, "Background task failed", e);
            return null;
        }
    }

    /**
     * Starts the task, logging instead of throwing when the executor refuses it.
     */
    public void checkedExecute(Params... params) {
        try {
            execute(params);
        } catch (RejectedExecutionException e) {
            QLog.e(TAG, "Task not started", e);
        }
    }
}
