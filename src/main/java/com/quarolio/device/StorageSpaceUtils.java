package com.quarolio.device;

import android.os.StatFs;

/**
 * Total and free space, in MB, of the file system that holds the given path.
 */
public class StorageSpaceUtils {
    private static final float MB = 1024f * 1024f;
    private String mInternalPath;

    public void setInternalPath(String path) {
        mInternalPath = path;
    }

    public Float getInternalStorageSpace() {
        StatFs stat = new StatFs(mInternalPath);
        return stat.getBlockCountLong() * stat.getBlockSizeLong() / MB;
    }

    public Float getInternalFreeSpace() {
        StatFs stat = new StatFs(mInternalPath);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / MB;
    }
}
