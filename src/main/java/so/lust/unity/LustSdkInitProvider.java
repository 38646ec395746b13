/*
 * Runs once per process when Android creates the provider and passes the application context to
 * LustSecureSessionStorage.initialize, so storage built later from a preferences name alone can
 * reach the device. The query, insert, update, delete and getType overrides only satisfy
 * ContentProvider.
 */
package so.lust.unity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Merged into the game's manifest, so Android creates it at app start. It only hands the context
 * to LustSecureSessionStorage, so the single-argument constructor works. It serves no data.
 */
public final class LustSdkInitProvider extends ContentProvider {
    private static final String TAG = "LustSDK.Init";

    @Override public boolean onCreate() {
        Log.i(TAG, "Initialising Lust SDK session storage context");
        LustSecureSessionStorage.initialize(getContext());
        // Returning true tells Android the provider loaded; an exception thrown by initialize
        // would propagate rather than be turned into false.
        return true;
    }

    /**
     * Every data call comes back empty: null from query, getType and insert, and zero rows from
     * delete and update.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
