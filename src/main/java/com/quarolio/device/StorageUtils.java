package com.quarolio.device;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes of the device: the primary storage first, then each other mounted volume
 * (Android mounts them as /storage/<uuid>).
 */
public class StorageUtils {
    private static final File STORAGE_MOUNT_DIR = new File("/storage");

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }

    public List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        String primary = Environment.getExternalStorageDirectory().getPath();
        list.add(new StorageInfo(primary));
        File[] volumes = STORAGE_MOUNT_DIR.listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                if (volume.isDirectory() && !primary.startsWith(volume.getPath())
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volume))) {
                    list.add(new StorageInfo(volume.getPath()));
                }
            }
        }
        return list;
    }
}
