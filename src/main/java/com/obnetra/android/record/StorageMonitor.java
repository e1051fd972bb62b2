package com.obnetra.android.record;

import java.io.File;

/**
 * Watches the free space of the storage that videos are recorded to.
 */
public class StorageMonitor {

    /**
     * Free bytes below which a recording cannot go on
     */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    private final File folder;

    public StorageMonitor(File folder) {
        this.folder = folder;
    }

    public boolean isMemoryFull() {
        return folder.getUsableSpace() < MIN_FREE_BYTES;
    }
}
