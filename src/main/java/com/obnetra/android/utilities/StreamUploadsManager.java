/*
 * Keeps one process-wide count of uploads, seeded from QikUtil.getUploadsCurrentCount() when the
 * class loads. Every read and change goes through synchronized methods on the single instance, so
 * concurrent increments and decrements don't lose updates.
 */
package com.obnetra.android.utilities;

public class StreamUploadsManager
{
	public static String TAG = StreamUploadsManager.class.getSimpleName();
    //region Constructor
    private static StreamUploadsManager ourInstance = new StreamUploadsManager();
    public static StreamUploadsManager getInstance()
    {
        return ourInstance;
    }
    private StreamUploadsManager()
    {
        setUploadsCount(QikUtil.getUploadsCurrentCount());
    }
    //endregion

    private int uploadsCount;

    public synchronized void setUploadsCount(int c)
    {
        QLog.v(TAG, "Set c = " + c);
        // A negative value is ignored and the old count kept, so setting -1 after 3 leaves 3.
        if (c >= 0)
            uploadsCount = c;
    }

    public synchronized void incrementUploadsCount()
    {
        uploadsCount++;
        QLog.v(TAG, "c++ = " + uploadsCount);
    }

    public synchronized void decrementUploadsCount()
    {
        uploadsCount--;
        QLog.v(TAG, "c-- = " + uploadsCount);
    }

    public synchronized int getUploadsCount()
    {
        QLog.v(TAG, "Get c = " + uploadsCount);
        return uploadsCount;
    }
}
