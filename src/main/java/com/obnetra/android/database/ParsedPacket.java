package com.obnetra.android.database;

import com.obnetra.android.parser.MediaPacketMetaData;

/**
 *  an object with information about parsed packet and its status
 * 
 *
 */
public class ParsedPacket extends MediaPacketMetaData {
  /**
   * Send status and owning stream id added to the parsed packet metadata.
   */
  public boolean sent;
  public int streamId;
}
