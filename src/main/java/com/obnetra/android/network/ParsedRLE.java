package com.obnetra.android.network;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A set of packet ref ids as runs of consecutive ids, as the delivery report carries it both
 * ways: the client sends the ids it holds of a stream, the server answers with the ids it has
 * received.
 * <p>
 * Bytes form ({@link #toBytes()}, {@link #parse(byte[])}): zero or more runs, each 8 bytes, two
 * big-endian 32-bit ints: the run's first ref id, then the number of ids in the run. Runs are in
 * ascending order and do not overlap; no runs (zero bytes) is the empty set. Example: ids 0-4 and
 * 9 are 00000000 00000005 00000009 00000001.
 * <p>
 * A file upload is sent in 32768-byte chunks with ref ids from 0, the chunk at byte offset
 * k * 32768 having ref id k (see StreamPacketizer and Streams.chunk_size).
 */
public class ParsedRLE {

    private static final int CHUNK_SIZE = 32768;

    /**
     * First id and length of each run, in pairs.
     */
    private final int[] runs;

    private ParsedRLE(int[] runs) {
        this.runs = runs;
    }

    public static ParsedRLE getEmpty() {
        return new ParsedRLE(new int[0]);
    }

    /**
     * Reads the bytes form; null is the empty set and an incomplete last run is ignored.
     */
    public static ParsedRLE parse(byte[] data) {
        if (data == null) {
            return getEmpty();
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int[] runs = new int[data.length / 8 * 2];
        for (int i = 0; i < runs.length; i++) {
            runs[i] = buffer.getInt();
        }
        return new ParsedRLE(runs);
    }

    /**
     * The set of the given ids, in any order, duplicates allowed; null is the empty set.
     */
    public static ParsedRLE fromIntArray(int[] ids) {
        if (ids == null) {
            return getEmpty();
        }
        int[] sorted = ids.clone();
        Arrays.sort(sorted);
        int[] runs = new int[sorted.length * 2];
        int n = 0;
        for (int id : sorted) {
            if (n > 0 && id - runs[n - 2] <= runs[n - 1]) {
                // The id continues the last run, or repeats one of its ids.
                if (id - runs[n - 2] == runs[n - 1]) {
                    runs[n - 1]++;
                }
            } else {
                runs[n++] = id;
                runs[n++] = 1;
            }
        }
        return new ParsedRLE(Arrays.copyOf(runs, n));
    }

    /**
     * The ref ids of the chunks of a file of size bytes: 0 to (size - 1) / 32768.
     */
    public static ParsedRLE fromOffsets(int size) {
        if (size <= 0) {
            return getEmpty();
        }
        return new ParsedRLE(new int[] { 0, (size - 1) / CHUNK_SIZE + 1 });
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(runs.length * 4);
        for (int value : runs) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /**
     * SQL that is true where column holds an id of the set, or null for the empty set.
     */
    public String getSQLCondition(String column) {
        if (runs.length == 0) {
            return null;
        }
        StringBuilder condition = new StringBuilder();
        for (int i = 0; i < runs.length; i += 2) {
            if (i > 0) {
                condition.append(" OR ");
            }
            condition.append(column).append(" BETWEEN ").append(runs[i]).append(" AND ").append(runs[i] + runs[i + 1] - 1);
        }
        return condition.toString();
    }
}
