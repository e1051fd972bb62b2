package com.obnetra.android.record;

import android.os.SystemClock;
import android.util.Log;

import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.utilities.QLog;

/**
 * Turns file byte ranges into AVPacket records of at most 32768 bytes each, with consecutive
 * refIds, and queues them for upload.
 */
public class StreamPacketizer {

  private static final String TAG = "StreamPacketizer";

  private final LivePacketQueue mLive;
  private final long mRecordingStartTime;

  private int mProcessed;
  private int mNextRefId;

  public StreamPacketizer(LivePacketQueue live, long recordingStartTime) {
    mLive = live;
    mRecordingStartTime = recordingStartTime;
  }

  public int getNextRefId() {
    return mNextRefId;
  }

  /**
   *  Schedule a raw file buffer.
   *
   * @param offset       the offset in the file from which we'll begin reading
   * @param size         the size of the segment to be scheduled
   * @param streamId     the current streamId
   * @param startRefId   the refId to be assigned to the first chunk
   * @param live         whether packets go to the live queue, if there is one
   * @param containsAV   whether the packets carry audio/video data
   * @param isLastOfType value of the packets' last flag
   *@return             the number of bytes successfully scheduled
   */
  public int scheduleBuffer(final int offset, final int size, final int streamId,
                            final int startRefId, final boolean live, final boolean containsAV,
                            final boolean isLastOfType) {

    // Example: size 70000 from startRefId 5 gives packets of 32768, 32768 and 4464 bytes with
    // refIds 5, 6 and 7, and mNextRefId becomes 8. Size 0 adds no packet.
    int refId = startRefId;
    try {

      int remaining = size;
      int packetOffset = 0;

      while (packetOffset < size) {

        int packetSize = Math.min(remaining, 32768);

        AVPacket packet = new AVPacket();
        packet.streamId = streamId;
        packet.refId = refId;
        packet.containsAV = containsAV;
        // Every packet of one call gets the same flag, so a 'last' call marks all of its packets.
        packet.last = isLastOfType;
        packet.offset = offset + packetOffset;
        packet.size = packetSize;
        packet.sent = false;

        // Milliseconds since recording start on the uptime clock, truncated to int.
        packet.timestamp_offset = (int)(SystemClock.uptimeMillis() - mRecordingStartTime);

        QLog.d(TAG, "mLive:" + (mLive != null) + " live:" + live);
        // Without a live queue, or when live is false, packets go to the static queue instead.
        if (mLive != null && live) {
          mLive.add(packet);
        } else {
          LivePacketQueue.staticAdd(packet);
        }

        remaining -= packetSize;
        packetOffset += packetSize;
        refId++;

      }

      // All we need to know is whether or not we processed all of the bytes
      mProcessed = size;
      mNextRefId = refId;
      return mProcessed;
    } catch (Exception e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      // Reports 0 bytes even if some packets were already queued. mNextRefId still counts those
      // packets.
      mProcessed = 0;
      mNextRefId = refId;
      return mProcessed;
    }
  }

  public void closeLivePacketQueue() {
    if (mLive != null) {
      mLive.close();
    }
  }
}
