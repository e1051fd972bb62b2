package com.obnetra.android.record;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.obnetra.android.record.util.AuxConfigurationSender;
import com.obnetra.android.record.util.AuxDetector;
import com.obnetra.android.record.util.BoxFinder;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p><b>StreamFinalizer</b>.</p>
 * 
 * <p>Asynchronously waits for a recorded stream file to be completed, extracts its aux data
 * and schedules the remaining file parts to be uploaded.</p>
 */
public class StreamFinalizer extends Thread {

  private static final String TAG = "StreamFinalizer";
  private static final boolean IS_LAST = true;
  private static final boolean PACKET_AV = true;
  private static final boolean PACKET_META = false;
  private volatile boolean running = false;
  /**
   * the size of a segment to be scheduled
   */
  private int bufferCapacity = 32768;
  private BoxFinder boxFinder;
  private String mFileName;
  private final RandomAccessFile mFile;
  private final FileChannel mFileChannel;
  private final int mFileChannelPosition;
  private final int mCurrentStreamClientId;

  private final int mProtocol;
  private final StreamPacketizer mPacketScheduler;
  private int mAVPacketRefId;
  private static final int FAILED = 1;
  private static final int COMPLETE = 0;
  private static final int INCOMPLETE = -1;

  private static final byte[] MOOV = { 'm', 'o', 'o', 'v' };
  private static final byte[] MDAT = { 'm', 'd', 'a', 't' };
  private final Context context;
  private StorageMonitor storageMonitor;
  private final Quality quality;
  private final int rotation;
  private final Camera.Parameters cameraParameters;

  public StreamFinalizer(String fileName, StreamPacketizer scheduler,
                         RandomAccessFile file, FileChannel fileChannel, int fileChannelPosition,
                         int streamClientId, int protocol, Context context,
                         StorageMonitor storageMonitor, Quality quality, int rotation,
                         Camera.Parameters cameraParameters) {
    super(TAG);
    this.mFileName = fileName;
    mFile = file;
    mFileChannel = fileChannel;
    mFileChannelPosition = fileChannelPosition;
    mCurrentStreamClientId = streamClientId;
    mProtocol = protocol;
    mPacketScheduler = scheduler;
    boxFinder = new BoxFinder();
    this.context = context;
    this.storageMonitor = storageMonitor;
    this.quality = quality;
    this.rotation = rotation;
    this.cameraParameters = cameraParameters;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Property 'running'.
   *
   * @param running Value to set for property 'running'.
   */
  private void setRunning(boolean running) {
    this.running = running;
  }

  public void setBoxFinder(BoxFinder boxFinder) {
    this.boxFinder = boxFinder;
  }

  public void setBufferCapacity(int bufferCapacity) {
    this.bufferCapacity = bufferCapacity;
  }

  /**
   * Polls every 2 s until the byte at file offset 3 is nonzero. Eleven zero reads in a row (about
   * 22 s) count as an encoding failure. Returns true only on completion.
   */
  private boolean waitForFileCompletion() throws IOException {
    int waitFirstCount = 10;
    int result = INCOMPLETE;
    ByteBuffer bytebuffer = ByteBuffer.allocate(1);
    QLog.v(TAG, "waiting the file to be encoded fully");
    while (result == INCOMPLETE) {
      try {
        QLog.v(TAG, "still waiting");
        Thread.sleep(2000);
      } catch (InterruptedException IE) {
        QLog.e(TAG, Log.getStackTraceString(IE));
      }
      bytebuffer.clear();
      mFileChannel.read(bytebuffer, 3);
      if (bytebuffer.get(0) != 0) {
        QLog.v(TAG, "file is transcoded");
        result = COMPLETE;
      } else {
        // A full store fails at once without counting down.
        if (storageMonitor != null && storageMonitor.isMemoryFull()) {
          QLog.w(TAG, "memory is full");
          result = FAILED;
          continue;
        } else {
          waitFirstCount--;
          if (waitFirstCount < 0) {
            QLog.v(TAG, "encoding error, closing finalizer");
            result = FAILED;
          }
          continue;
        }
      }
    }
    return result == COMPLETE;
  }

  @Override
  public void run() {
    try {
      // Both early returns still reach the finally block, so the file and the live queue are
      // closed and the finalizer is reported done.
      if(!waitForFileCompletion()) {
        return;
      }
      if (mProtocol != 2) {
        return;
      }
      QLog.v(TAG, "started");
      QLog.v(TAG, "parsed to " + mFileChannelPosition);
      // The 'moov' search starts at the position already handed off, while 'mdat' is searched for
      // from the start of the file.
      int moovOffset = this.boxFinder.findBoxOffset(mFileChannel, MOOV,
          mFileChannelPosition, Integer.MAX_VALUE, true);
      int mdatOffset = this.boxFinder.findBoxOffset(mFileChannel, MDAT);
      if (QikUtil.support22()) {
        // Any aux failure is only logged, so packets are still scheduled without updated recording
        // parameters.
        try {
          AuxDetector helper = new AuxDetector();
          byte[] videoAux = helper.getVideoAux(mFileChannel, moovOffset);
          byte[] audioAux = helper.getAudioAux(mFileChannel, moovOffset);
          QLog.v(TAG, "video-aux: " + Base64.encodeToString(videoAux, Base64.DEFAULT));
          QLog.v(TAG, "audio-aux: " + Base64.encodeToString(audioAux, Base64.DEFAULT));
          if (quality != null) {
            RecordingParameters.updateAux(quality, Base64.encodeToString(videoAux, Base64.DEFAULT),
                Base64.encodeToString(audioAux, Base64.DEFAULT), rotation);
            if (QikUtil.isDev()) {
              AuxConfigurationSender sender = new AuxConfigurationSender(quality);
              sender.setCameraParameters(cameraParameters);
              sender.setVideoAux(videoAux);
              sender.setAudioAux(audioAux);
              sender.setRotation(rotation);
              sender.send();
            }
          }
        } catch (Exception E) {
          QLog.e(TAG, "Couldn't get aux from video", E);
        }
      }
      // When the 'mdat' box uses the 64-bit header, the offset is moved 12 bytes further on.
      if (boxFinder.is64Bit(mFileChannel, mdatOffset)) {
        mdatOffset += 12;
      }
      // A 'moov' after 'mdat' is the tail layout, which decides the packet order below.
      if (moovOffset > mdatOffset) {// 'moov' tail
        scheduleForTailMoov(moovOffset, mdatOffset);
      } else {// 'moov' head
        scheduleForHeadMoov(mdatOffset);
      }
    } catch (IOException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    } finally {
      try {
        mFile.close();
        QLog.v(TAG, "closed");
      } catch (IOException e) {
        QLog.e(TAG, Log.getStackTraceString(e));
      }
      mPacketScheduler.closeLivePacketQueue();
      onFinalizerDone(mCurrentStreamClientId);
      setRunning(false);
    }
  }

  /**
   * Schedule atoms for head 'moov'.
   *
   * @param mdatStartOffset
   * @throws IOException
   */
  private void scheduleForHeadMoov(int mdatStartOffset) throws IOException {
    QLog.d(TAG, "Scheduling packets (head MOOV)...");
    // moov + ftyp
    mPacketScheduler.scheduleBuffer(0, mdatStartOffset, mCurrentStreamClientId, 0, true, false, !IS_LAST);
    // mdat
    schedulePart(mFileChannelPosition, (int) mFileChannel.size(), PACKET_AV, IS_LAST);
  }

  /**
   * Schedule atoms for tail 'moov'.
   *
   * @param moovStartOffset
   * @param mdatStartOffset
   * @throws IOException
   */
  private void scheduleForTailMoov(int moovStartOffset, int mdatStartOffset) throws IOException {
    QLog.d(TAG, "Scheduling packets (tail MOOV)...");
    // rest of the media data up to 'moov'
    if (mFileChannelPosition < moovStartOffset) {
      schedulePart(mFileChannelPosition, moovStartOffset);
    }
    // header up to the media data
    mPacketScheduler.scheduleBuffer(0, mdatStartOffset,
        mCurrentStreamClientId, 0, true, PACKET_META, !IS_LAST);
    // moov
    schedulePart(moovStartOffset, (int) mFileChannel.size(), !PACKET_AV, IS_LAST);
  }

  /**
   * Schedule's a sub-part of a file into bufferCapacity-sized chunks
   *
   * @param start where to start in file
   * @param end   where to end in file
   */
  private void schedulePart(int start, int end) {
    schedulePart(start, end, PACKET_AV, !IS_LAST);
  }

  /**
   * Note that this sub-part can be from any of the atoms of the file.
   * last, if true indicates that the end of the sub-part will also mark the end of the file
   */
  private void schedulePart(int start, int end, boolean containsAV, boolean last) {
    // The final piece, 1 to bufferCapacity bytes, is left for the call that carries 'last'.
    int chunks = (end - start - 1) / bufferCapacity;
    while (chunks > 0) {
      scheduleBuffer(start, containsAV);
      chunks--;
      start += bufferCapacity;
    }
    // Only this final piece carries 'last', so earlier chunks never mark the end.
    mPacketScheduler.scheduleBuffer(start, end - start, mCurrentStreamClientId, mAVPacketRefId, true, containsAV, last);
    mAVPacketRefId++;
  }

  private void scheduleBuffer(int start, boolean containsAV) {
    mPacketScheduler.scheduleBuffer(start, bufferCapacity, mCurrentStreamClientId, mAVPacketRefId, true, containsAV, !IS_LAST);
    mAVPacketRefId++;
  }

  @Override
  public synchronized void start() {
    // Set before the thread starts, so isRunning() is true as soon as start() returns.
    setRunning(true);
    super.start();
  }

  /**
   * Property 'mAVPacketRefId'.
   *
   * @param value Value to set for property 'mAVPacketRefId'.
   */
  public void setAVPacketRefId(int value) {
    mAVPacketRefId = value;
  }

  /**
   * do stuff related to file close
   */
  public void onFinalizerDone(int currentStreamClientId) {
    // On 4.0 and later only this file is scanned. Otherwise a media-mounted broadcast is sent for
    // the whole external storage root.
    if(QikUtil.support40()) {
      new SingleMediaScanner(context, mFileName).scan();
    } else {
      Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
          Uri.parse("file://" + Environment.getExternalStorageDirectory()));
      intent.putExtra("source", StreamFinalizer.class.getSimpleName());
      context.sendBroadcast(intent);
    }
  }
}
