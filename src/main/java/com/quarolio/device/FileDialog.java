/*
 * Browses the file system one folder at a time. showDialog builds its list from listNames; a pick
 * either moves mCurrentPath and shows a new dialog for that folder, or hands the picked file to
 * the listeners added through addFileListener via ListenerList. mCurrentPath is the only state
 * kept between dialogs, so a later showDialog call opens wherever the last browse stopped.
 */
package com.quarolio.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder in a dialog: folders open, ".." goes up, files that end with the extension (all
 * files when it is empty) can be picked, and a picked file is handed to the listeners.
 */
public class FileDialog {
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity mActivity;
    private final String mExtension;
    private final ListenerList<FileSelectedListener> mFileListenerList = new ListenerList<FileSelectedListener>();
    /**
     * Moves as the user opens folders and is never reset, so it keeps the last folder shown.
     */
    private File mCurrentPath;

    public FileDialog(Activity activity, File path, String extension) {
        mActivity = activity;
        mCurrentPath = path;
        mExtension = extension;
    }

    public void addFileListener(FileSelectedListener listener) {
        mFileListenerList.add(listener);
    }

    public void showDialog() {
        // Final so the click handler maps the clicked index back to the same list that the dialog
        // shows.
        final String[] names = listNames();
        new AlertDialog.Builder(mActivity)
                .setTitle(mCurrentPath.getPath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ".." resolves to the parent; listNames adds it only when a parent
                        // exists, so getParentFile is not null here.
                        final File chosen = PARENT_DIR.equals(names[which])
                                ? mCurrentPath.getParentFile() : new File(mCurrentPath, names[which]);
                        dialog.dismiss();
                        // A folder replaces this dialog with one for that folder; anything else
                        // ends the browse and fires the event.
                        if (chosen.isDirectory()) {
                            mCurrentPath = chosen;
                            showDialog();
                        } else {
                            mFileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
                                public void fireEvent(FileSelectedListener listener) {
                                    listener.fileSelected(chosen);
                                }
                            });
                        }
                    }
                })
                .show();
    }

    private String[] listNames() {
        List<String> names = new ArrayList<String>();
        if (mCurrentPath.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        // listFiles gives null when the folder can't be read, which leaves only ".." in the list,
        // or nothing at the root.
        File[] files = mCurrentPath.listFiles();
        if (files != null) {
            // File objects sort by path, which within one folder means by name.
            Arrays.sort(files);
            for (File file : files) {
                // Folders pass whatever the extension, so the user can always go into them.
                if (file.isDirectory() || file.getName().endsWith(mExtension)) {
                    names.add(file.getName());
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
