/*
 * Exposes string values from the app's private chalk.share preferences through a read-only content
 * provider. query builds a two-column key and value cursor from the keys passed as selectionArgs.
 * The URI must be non-null, but its path, the projection, the selection and the sort order do not
 * affect the result. Insert, update and delete always throw, and getType reports no MIME type.
 */
package melsara.android.chalk.mainlib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ShareProvider extends ContentProvider {
    private SharedPreferences preferences;

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null || uri.getPathSegments() == null) {
            throw new UnsupportedOperationException("");
        }
        MatrixCursor result = new MatrixCursor(new String[]{"key", "value"});
        // Each requested key that exists adds one row, in argument order. Missing keys are skipped
        // and null arguments give an empty cursor, so asking for a and b with only b stored
        // returns one row.
        for (String key : selectionArgs != null ? selectionArgs : new String[0]) {
            if (preferences.contains(key)) {
                result.addRow(new Object[]{key, preferences.getString(key, null)});
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
