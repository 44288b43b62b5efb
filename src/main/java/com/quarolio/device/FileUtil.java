/*
 * Turns a Storage Access Framework tree URI into a file-system path. getFullPathFromTreeUri splits
 * the tree's document id into a volume and a folder, and getVolumePath maps the volume to its
 * mount directory.
 */
package com.quarolio.device;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

public class FileUtil {
    private static final String PRIMARY_VOLUME = "primary";

    /**
     * A document tree URI (".../tree/<volume>%3A<folder>") to the file path of that volume plus the
     * folder, or null when the volume is not found.
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        // The limit 2 keeps any later colons in the folder part, e.g. "primary:Music/a" gives
        // ["primary", "Music/a"], giving the external storage path plus "/Music/a".
        String[] volumeAndFolder = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volumePath = getVolumePath(volumeAndFolder[0], context);
        if (volumePath == null) {
            return null;
        }
        // A root id such as "primary:" splits to ["primary", ""], so the volume path alone is
        // returned, with no trailing separator.
        if (volumeAndFolder.length > 1 && volumeAndFolder[1].length() > 0) {
            return volumePath + File.separator + volumeAndFolder[1];
        }
        return volumePath;
    }

    private static String getVolumePath(String volumeId, Context context) {
        if (PRIMARY_VOLUME.equalsIgnoreCase(volumeId)) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            // Other volumes are matched by UUID; a volume with no directory, such as one that is
            // not mounted, is skipped.
            if (volumeId.equals(volume.getUuid()) && volume.getDirectory() != null) {
                return volume.getDirectory().getPath();
            }
        }
        return null;
    }
}
