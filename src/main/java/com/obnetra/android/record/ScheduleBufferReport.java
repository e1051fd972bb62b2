/*
 * Splits a region of a recording buffer into AVPacket records of at most 32768 bytes. Each packet
 * gets a consecutive refId and a timestamp in milliseconds since the recording started. Packets go
 * to the live queue when one exists and network delivery is requested; otherwise they are stored
 * straight into the database. getNextRefId returns the refId the caller should pass to the next
 * scheduleBuffer call.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.utilities.QLog;

public class ScheduleBufferReport {
	
	private static final String TAG = "ScheduleBufferReport";
	
    private final LivePacketQueue mLive;
    private final long mRecordingStartTime;
	private int mProcessed;
	private int mNextRefId;
	private final DB mDB;
	
	public ScheduleBufferReport(final LivePacketQueue live, 
								long recordingStartTime, 
								final Context context) {
		super();
		mLive = live;
		mRecordingStartTime = recordingStartTime;
		mDB = DB.openDatabase();
	}

	public int getNextRefId() {
		return mNextRefId;
	}

	/**
	 * Example: offset 0, 70000 bytes and refId 10 give packets of 32768, 32768 and 4464 bytes at
	 * offsets 0, 32768 and 65536, with refIds 10, 11 and 12. It returns 70000, and the next refId
	 * becomes 13. Zero bytes queues nothing, returns 0 and leaves the next refId equal to refId.
	 */
	public int scheduleBuffer(final int offset, 
							  final int bytesAvailable,
							  final int deviceSessionId, 
							  int refId, 
							  final boolean deliverToNetwork, 
							  final boolean containsAV, 
							  final boolean last) {
		int mMaxPayloadSize = 32768;
		int sentPacketId = refId;
		try {

			int processed = 0;
			// split the buffer into packets of at most mMaxPayloadSize bytes
			while (processed < bytesAvailable) {
				final int toSend = Math.min(bytesAvailable - processed,
				                            mMaxPayloadSize);
				AVPacket pkt = new AVPacket();

				pkt.streamId = deviceSessionId;
				pkt.refId = sentPacketId;
				pkt.containsAV = containsAV;
				pkt.last = last;
				pkt.offset = offset + processed;
				pkt.size = toSend;
				pkt.sent = false;
				pkt.timestamp_offset = (int) (SystemClock.uptimeMillis() - mRecordingStartTime);

				if(mLive != null && deliverToNetwork) {
					mLive.add(pkt);
				} else {
					LivePacketQueue.staticAdd(mDB, pkt);
				}
				processed += toSend;
				sentPacketId++;
			}
			
			mProcessed = bytesAvailable;
			mNextRefId = sentPacketId;
		} catch (Exception ex) {
			QLog.e(TAG, Log.getStackTraceString(ex));
			mProcessed = 0;
			mNextRefId = sentPacketId;
		}
		return mProcessed;
	}
}
