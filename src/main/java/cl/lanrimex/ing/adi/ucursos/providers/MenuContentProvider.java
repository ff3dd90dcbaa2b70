/*
 * Exposes the menu_elements table through two content URIs: the collection path "courses" and a
 * single row "courses/<number>". query builds its SQL text from the URI alone. For the collection
 * it adds equality filters from the "type" and "channel" query parameters and always orders by
 * _id. Inserts, bulk inserts, single-row deletes and updates go through
 * ContentProviderCommonOperations with CONTENT_URI. Deleting the collection clears the table
 * directly and then notifies observers. Every operation gets its database from the DBHelper
 * singleton when it runs.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Menu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ContentProvider que maneja la entidad Menu
 */
public class MenuContentProvider extends ContentProvider
{
    public static final String AUTHORITY = "cl.ucampus.gendarmeria.providers.menuelements";
    private static final String BASE_PATH = "courses";
    /**
     * MenuSyncAdapter bulk-inserts into this URI, so its path must stay matched as ELEMENTS_ALL
     * below.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private static final int ELEMENTS_ALL = 10;
    private static final int ELEMENTS_ONE = 20;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        // "#" matches one numeric segment, so "courses/42" maps to ELEMENTS_ONE and plain
        // "courses" maps to ELEMENTS_ALL. Any other path gives NO_MATCH and is rejected by every
        // operation.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ELEMENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, ELEMENTS_ALL);
    }

    @Override
    public boolean onCreate()
    {
        // Returns true without opening anything, because each operation fetches the database from
        // DBHelper when it runs.
        return true;
    }

    @Override
    public Cursor query(
            @NonNull Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder
    )
    {
        // The projection, selection, selectionArgs and sortOrder arguments are ignored, so callers
        // can only shape the result through the URI path and its type/channel parameters.
        int uriType = sURIMatcher.match(uri);

        String sqlQuery;

        String alias = "e";
        String tableName = "menu_elements";
        String idColumn = "_id";

        switch (uriType)
        {
            case ELEMENTS_ONE:
                sqlQuery = String.format(
                        Locale.getDefault(),
                        "SELECT " + alias + ".* FROM %s AS " + alias + " ",
                        tableName
                );
                // The id is parsed as a long and written with %d under Locale.US so the digits
                // stay ASCII. For "courses/7" the query becomes "SELECT e.* FROM menu_elements AS
                // e  WHERE e._id = 7".
                sqlQuery += String.format(
                        Locale.US,
                        " WHERE " + alias + ".%s = %d",
                        idColumn,
                        Long.parseLong(uri.getLastPathSegment())
                );
                break;
            case ELEMENTS_ALL:
                sqlQuery = String.format(
                        Locale.getDefault(),
                        "SELECT " + alias + ".* FROM %s AS " + alias + " ",
                        tableName
                );
                // Filter on attributes of Menu
                Map<String, String> filterKeys = new HashMap<>();
                // Only these two query parameter names are recognised, and each maps to its column
                // under the "e" alias. Any other parameter on the URI has no effect.
                filterKeys.put("type", String.format("%s.%s", alias, "type"));
                filterKeys.put("channel", String.format("%s.%s", alias, "channel"));

                String filter = "";

                for (String key : filterKeys.keySet())
                {
                    if (uri.getQueryParameter(key) != null)
                    {
                        // Each parameter that is present appends " column = 'value' AND ".
                        // sqlEscapeString wraps the value in quotes and escapes it, because the
                        // value is inlined into the SQL with no bound arguments. HashMap iteration
                        // order varies, but the conditions are joined with AND, so the order does
                        // not change the result.
                        filter += String.format(
                                " %s = %s AND ",
                                filterKeys.get(key),
                                DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key))
                        );
                    }
                }

                // Strips the trailing " AND ". For example, "?type=x" yields " e.type = 'x' AND ",
                // then " e.type = 'x'", then " WHERE e.type = 'x'". With no parameters the filter
                // is empty and no WHERE clause is added.
                filter = filter.replaceAll(" AND $", "");
                if (filter.length() > 0)
                {
                    sqlQuery += " WHERE" + filter;
                }
                sqlQuery += String.format(" ORDER BY " + alias + ".%s ASC", idColumn);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase sqliteDatabase = DBHelper.getInstance(getContext()).getReadableDatabase();

        // The argument array is null because every value is already inlined in sqlQuery.
        Cursor cursor = sqliteDatabase.rawQuery(sqlQuery, null);
        // Registers the cursor against the requested URI so it can be told about later changes
        // reported through the content resolver.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri)
    {
        // Returns null for every URI, matched or not.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues)
    {
        if (sURIMatcher.match(uri) != ELEMENTS_ALL)
        {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Only the collection URI accepts inserts. The helper receives the column name "channel"
        // together with that key's value from contentValues, plus the provider's CONTENT_URI.
        return ContentProviderCommonOperations.insert(
                getContext(),
                "menu_elements",
                new String[] {"channel"},
                new String[] {contentValues.getAsString("channel")},
                CONTENT_URI,
                contentValues
        );
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] contentValues)
    {
        if (sURIMatcher.match(uri) != ELEMENTS_ALL)
        {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Passes Menu.ALL_COLUMNS so the helper knows the full column set for every row in the
        // batch.
        return ContentProviderCommonOperations.bulkInsert(
                getContext(),
                "menu_elements",
                Menu.ALL_COLUMNS,
                contentValues,
                CONTENT_URI
        );
    }

    /**
     * delete and update are synchronized on the provider instance, so they run one at a time.
     * query, insert and bulkInsert are not synchronized.
     */
    @Override
    public synchronized int delete(
            @NonNull
            Uri uri, String selection,
            String[] selectionArgs
    )
    {
        int rowsDeleted = 0;
        SQLiteDatabase sqliteDatabase;
        long id;
        switch (sURIMatcher.match(uri))
        {
            case ELEMENTS_ALL:
                sqliteDatabase = DBHelper.getInstance(getContext()).getWritableDatabase();
                // A null where clause removes every row, and the returned count drives the
                // notification below.
                rowsDeleted = sqliteDatabase.delete("menu_elements", null, null);
                break;
            case ELEMENTS_ONE:
                try
                {
                    // A segment that does not parse as a long becomes the same
                    // IllegalArgumentException that unmatched URIs get.
                    id = Long.parseLong(uri.getLastPathSegment());
                }
                catch (NumberFormatException ex)
                {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                rowsDeleted = ContentProviderCommonOperations.delete(
                        getContext(),
                        "menu_elements",
                        id,
                        CONTENT_URI
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies only when something was removed, and always on CONTENT_URI, even for a
        // single-row delete.
        if (rowsDeleted > 0)
        {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return rowsDeleted;
    }

    @Override
    public synchronized int update(
            @NonNull Uri uri,
            ContentValues contentValues, String selection,
            String[] selectionArgs
    )
    {
        // Updates are accepted only on the single-row URI. selection and selectionArgs are
        // ignored, and the row is chosen solely by the id in the last segment.
        if (sURIMatcher.match(uri) != ELEMENTS_ONE)
        {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return ContentProviderCommonOperations.update(
                getContext(),
                "menu_elements",
                Long.parseLong(uri.getLastPathSegment()),
                contentValues,
                CONTENT_URI
        );
    }
}
