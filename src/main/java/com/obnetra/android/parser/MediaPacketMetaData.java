package com.obnetra.android.parser;

/**
 * Base of the metadata kept for a parsed media packet.
 */
public class MediaPacketMetaData {
}
