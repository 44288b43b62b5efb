// Stands in for the system's external storage documents provider (com.android.externalstorage.documents),
// which Robolectric lacks: a DocumentsProvider over a folder of this machine, the volume "primary"
// being Environment.getExternalStorageDirectory(), so FileUtil's paths and the documents agree.
// It has just what DocumentFile's calls reach: query a document and its children, create, delete,
// open, and the tree check. Tests register it with register(), as Android does for that authority,
// and run with @Config(shadows = ExternalStorageDocuments.BundleQuery.class).
package com.quarolio.device;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageDocuments extends DocumentsProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
    }

    /**
     * Android's ContentResolver hands every query to a provider in the Bundle form, the only one a
     * DocumentsProvider takes; Robolectric's hands it the older form, which this turns into the Bundle one.
     */
    @Implements(DocumentsProvider.class)
    public static class BundleQuery {
        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** "primary:" is the volume's root, "primary:a/b" a file under it. */
    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
    }

    private static String child(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static Cursor rows(String[] projection, String... documentIds) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (String id : documentIds) {
            File f = file(id);
            if (!f.exists()) {
                throw new FileNotFoundException(id);
            }
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_DISPLAY_NAME, id.endsWith(":") ? "primary" : f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                            | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
                    .add(Document.COLUMN_SIZE, f.length());
        }
        return cursor;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("not reached by DocumentFile");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        return rows(projection, documentId);
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        String[] names = file(parentId).list();
        String[] ids = new String[names == null ? 0 : names.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = child(parentId, names[i]);
        }
        return rows(projection, ids);
    }

    /** As the system's provider: a name already taken gets " (n)" before its extension. */
    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        int dot = displayName.lastIndexOf('.') > 0 ? displayName.lastIndexOf('.') : displayName.length();
        String name = displayName;
        for (int n = 1; new File(file(parentId), name).exists(); n++) {
            name = displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot);
        }
        File f = new File(file(parentId), name);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) {
                throw new IOException("cannot create " + f);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return child(parentId, name);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            delete(c);
        }
        f.delete();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }
}
