package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the system's document provider behind the folder picker, backed by a folder on
 * this machine: a plain ContentProvider speaking the documents contract (document and children
 * queries, "android:createDocument", openFile), since Robolectric can't register a
 * DocumentsProvider. Registering it under {@link #AUTHORITY} and answering the picker with
 * {@link #tree()} is the host's part; a folder that is not {@link #writable} offers no writes.
 */
public class FolderDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    public static volatile File root;
    public static volatile boolean writable = true;

    /** What the picker answers: the whole folder. */
    public static Uri tree() { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"); }

    private static File file(String id) throws FileNotFoundException {
        if (!id.equals("root") && !id.startsWith("root/") || id.contains("/../")) throw new FileNotFoundException(id);
        return new File(root, id.substring(4));
    }

    /** The document a URI names: content://authority/tree/root/document/[id][/children]. */
    private static String id(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() >= 4 ? path.get(3) : path.get(1);
    }

    private void row(MatrixCursor cursor, String id) throws FileNotFoundException {
        File file = file(id);
        if (!file.exists()) return;
        int flags = !writable ? 0 : file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        try {
            String id = id(uri);
            if (!uri.getLastPathSegment().equals("children")) row(cursor, id);
            else {
                String[] names = file(id).list();
                if (names != null) for (String name : names) row(cursor, id + "/" + name);
            }
        } catch (FileNotFoundException unknown) {
            return null;
        }
        return cursor;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method) || !writable) return null;
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME), type = extras.getString(Document.COLUMN_MIME_TYPE);
        // As the device's storage provider does, a file of a type with an extension of its own
        // gets that extension unless its name already ends in one of that type.
        MimeTypeMap types = MimeTypeMap.getSingleton();
        String extension = types.getExtensionFromMimeType(type);
        if (!Document.MIME_TYPE_DIR.equals(type) && !"application/octet-stream".equals(type) && extension != null
            && !type.equals(types.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)))) name += "." + extension;
        String id = id(parent) + "/" + name;
        try {
            File created = file(id);
            boolean made = Document.MIME_TYPE_DIR.equals(type) ? created.mkdir() : created.createNewFile();
            if (!made) return null;
        } catch (IOException failed) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!writable && !mode.equals("r")) throw new FileNotFoundException("Read-only folder");
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
