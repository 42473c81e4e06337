package androidsystem;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Android's system content providers (media and contacts), which Robolectric does not
 * have. The host registers it under each authority. It keeps rows in memory, each under the URI
 * that insert returns (the table's URI and a new id); a table's URI reaches all of its rows, a
 * row's URI that row, and a selection of the form "column=?" narrows them. openFile gives each
 * row a file, the one its _data column names or a new one, so the bytes written land there.
 */
public class SystemContentProvider extends ContentProvider {

    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri rowUri = ContentUris.withAppendedId(uri, nextId++);
        rows.put(rowUri, new ContentValues(values));
        return rowUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<Map.Entry<Uri, ContentValues>> found = matching(uri, selection, selectionArgs);
        Set<String> columns = new LinkedHashSet<>();
        columns.add("_id");
        for (Map.Entry<Uri, ContentValues> row : found) {
            columns.addAll(row.getValue().keySet());
        }
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map.Entry<Uri, ContentValues> row : found) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = names[i].equals("_id") ? ContentUris.parseId(row.getKey())
                        : row.getValue().get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map.Entry<Uri, ContentValues>> found = matching(uri, selection, selectionArgs);
        for (Map.Entry<Uri, ContentValues> row : found) {
            row.getValue().putAll(values);
        }
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map.Entry<Uri, ContentValues>> found = matching(uri, selection, selectionArgs);
        for (Map.Entry<Uri, ContentValues> row : found) {
            rows.remove(row.getKey());
        }
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(uri);
        if (row == null) {
            throw new FileNotFoundException("No row " + uri);
        }
        if (row.getAsString("_data") == null) {
            try {
                row.put("_data", File.createTempFile("row", null, getContext().getFilesDir()).getPath());
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")),
                ParcelFileDescriptor.parseMode(mode));
    }

    private List<Map.Entry<Uri, ContentValues>> matching(Uri uri, String selection,
                                                        String[] selectionArgs) {
        List<Map.Entry<Uri, ContentValues>> found = new ArrayList<>();
        for (Map.Entry<Uri, ContentValues> row : rows.entrySet()) {
            String key = row.getKey().toString();
            boolean inUri = key.equals(uri.toString()) || key.startsWith(uri + "/");
            // Only a selection of the form "column=?" with one argument is understood, compared as
            // a string with the row's value; the real media and contacts providers take a full SQL
            // WHERE clause.
            if (inUri && (selection == null || selectionArgs[0].equals(
                    row.getValue().getAsString(selection.substring(0, selection.indexOf('=')).trim())))) {
                found.add(row);
            }
        }
        return found;
    }
}
