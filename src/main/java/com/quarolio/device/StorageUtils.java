package com.quarolio.device;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storage volumes of the device: the primary storage first, then each other mounted volume by
 * path (Android mounts them as /storage/<uuid>; Environment names that folder from API 30).
 */
public class StorageUtils {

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
        File[] volumes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getStorageDirectory() : new File("/storage")).listFiles();
        if (volumes != null) {
            Arrays.sort(volumes);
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
