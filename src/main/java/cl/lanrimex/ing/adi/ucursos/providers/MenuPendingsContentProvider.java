/*
 * Declares a provider with its own authority and a matcher for a collection path and a numeric
 * single-row path, but it stores and returns nothing. query, getType and insert return null,
 * delete and update report zero rows, and onCreate returns false. The pending counts themselves
 * are kept in SharedPreferences by MenuPendingsSyncAdapter.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MenuPendingsContentProvider extends ContentProvider
{
    /**
     * This authority is separate from MenuContentProvider's, so URIs for the two providers never
     * overlap.
     */
    public static final String AUTHORITY = "cl.ucampus.gendarmeria.providers.menuelementspendingcounts";
    private static final String BASE_PATH = "menuelementspendingcounts";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private static final int ELEMENTS_ALL = 10;
    private static final int ELEMENTS_ONE = 20;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ELEMENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, ELEMENTS_ALL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate()
    {
        // Returning false reports to the platform that the provider did not load successfully.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        // Every query gets null rather than a cursor, so callers must handle a null result.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        // Always reports zero rows deleted, whatever the URI.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }
}
