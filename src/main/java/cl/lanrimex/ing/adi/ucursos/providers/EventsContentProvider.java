package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Es el content provider para eventos, tiene las operaciones básicas e insert (bulkinsert) con query a las bases de datos
 */
public class EventsContentProvider extends ContentProvider {

    // Authority del content provider
    public static final String AUTHORITY = "cl.ucampus.gendarmeria.providers.events";

    // Base path = nombre de la tabla
    private static final String BASE_PATH = "events";

    // Uri de este provider
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // UriMatchers
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Para el UriMatcher, esta el query enviado recibe un match
    private static final int EVENTS_ALL = 1;
    private static final int EVENTS_ONE = 2;
    private static final int EVENTS_CHANNELS = 3;

    // Se asignan los tipos de matches
    static {
        // "#" matches only an all-digit segment, so "channels" can never be taken as an id,
        // whatever order these calls are in.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/channels", EVENTS_CHANNELS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", EVENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, EVENTS_ALL);
    }

    /**
     * Retorna boolean si se creo el content provider
     * @return si se pudo crear, en este caso true siempre lo es
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Query de eventos. Se chequea si el query es para todos, uno con id o canal
     * Se retorna un cursor sobre SQLiteDatabase con los datos cargados
     * @param uri: Uri del query
     * @param projection: Columnas
     * @param selection: Condiciones
     * @param selectionArgs: Argumentos de condiciones
     * @param sortOrder: Orden
     * @return cursor con datos
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Se chequea el uri
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db;
        Cursor cursor;
        String sql;
        // Only the list and single-row cases reach setNotificationUri after the switch; the
        // channels case returns early with a cursor that observes nothing.
        switch (uriType) {
            case EVENTS_ALL:
                sql = String.format(Locale.getDefault(), "SELECT e.* FROM %s AS e ", "events");
                // día de la semana
                Map<String, String> filterParameters = new HashMap<>();
                // The key is the query parameter name and the value is the column it filters.
                // Parameters not listed here are ignored. Each value is inserted as a quoted
                // literal, so ?day_of_week=2 yields " e.day_of_week = '2'".
                filterParameters.put("day_of_week", String.format("e.%s", Event.COLUMN_DAY_OF_WEEK));

                String where = "";
                for (String key : filterParameters.keySet()) {
                    // An empty value such as ?day_of_week= is not null, so it still adds a filter
                    // that compares against ''.
                    if (uri.getQueryParameter(key) != null) {
                        where +=
                            String.format(" %s = %s AND ",
                                filterParameters.get(key),
                                DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));
                    }
                }
                //remover ultimo AND
                where = where.replaceAll(" AND $", "");

                // where keeps its leading space, which separates it from the WHERE keyword.
                if (where.length() > 0) {
                    sql += " WHERE" + where;
                }
                // The sort is appended after the optional WHERE so that it always ends the
                // statement.
                sql += String.format(" ORDER BY e.%s ASC, e.%s ASC, e.%s ASC",
                    "day_of_week",
                    "start_time_str",
                    "end_time_str");
                db = DBHelper.getInstance(this.getContext()).getReadableDatabase();
                cursor = db.rawQuery(sql, null);
                break;
            // The matcher guarantees digits, but a digit run too long for a long makes
            // Long.parseLong throw NumberFormatException.
            case EVENTS_ONE:
                sql = String.format(Locale.getDefault(), "SELECT e.* FROM %s AS e ", "events");
                // Si el query tiene id, se crea el query de entrega de un evento
                sql += String.format(Locale.US, " WHERE e.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                db = DBHelper.getInstance(this.getContext()).getReadableDatabase();
                cursor = db.rawQuery(sql, null);
                break;
            case EVENTS_CHANNELS:
                // Query con channels (canales), sin notificación de cambios
                sql = String.format(Locale.getDefault(), "SELECT e.%s, COUNT(*) AS count FROM %s AS e GROUP BY e.%s ORDER BY e.%s",
                    "channel",
                    "events",
                    "channel",
                    "channel");
                db = DBHelper.getInstance(this.getContext()).getReadableDatabase();
                // This gives one row per distinct channel with its event count. For example, three
                // events in channel "a" give ("a", 3).
                return db.rawQuery(sql, null);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Se cargan los cambios
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Se obtiene el tipo de la URI
     * @param uri: URI enviada
     * @return Tipo MIME de la URI
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Insert de los contentValues de UnEvento
     * @param uri: Uri de insert
     * @param values: ContentValues a insertar
     * @return Uri nuevo con insert
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Se checkea el Uri antes de procesarla
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            // If a row with the same hash already exists, nothing is inserted and the uri of that
            // row is returned.
            case EVENTS_ALL:
                // Se insertan los valores
                return ContentProviderCommonOperations.insert(this.getContext(), "events", new String[]{"hash"}, new String[]{values.getAsString("hash")}, CONTENT_URI, values);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Bulkinsert de una lista de contentValues a la base de datos
     * @param uri: Uri del opperation
     * @param values: lista de contentValues
     * @return cantidad de valores insertados
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] values) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENTS_ALL:
                // Rows go through INSERT OR REPLACE over Event.ALL_COLUMNS. Only the base path
                // accepts bulk inserts.
                return ContentProviderCommonOperations.bulkInsert(this.getContext(), "events", Event.ALL_COLUMNS, values, CONTENT_URI);

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Operación de borrado a la tabla de eventos, selecciona por canal o id
     * @param uri: Uri con información de borrado
     * @param selection: condiciones
     * @param selectionArgs: argumentos
     * @return cantidad de filas eliminadas
     */
    @Override
    synchronized public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        // Checkear uri para borrar
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENTS_ALL:
                //Map de filtros
                Map<String, String> filterParameters = new HashMap<>();
                // Of the query parameters only channel is read, and its value is inserted as a
                // quoted literal.
                filterParameters.put("channel", String.format("%s", Event.COLUMN_CHANNEL));

                String where = "";
                for (String key : filterParameters.keySet()) {
                    if (uri.getQueryParameter(key) != null) {
                        where +=
                            String.format(" %s = %s AND ",
                                filterParameters.get(key),
                                DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));
                    }
                }
                // selection is joined after the channel filter, and selectionArgs are not passed
                // on. Any value must therefore be written inline. For example, ?channel=x with
                // "day_of_week = 2" gives "channel = 'x' AND  day_of_week = 2".
                if (selection != null) {
                    where += " " + selection;
                }
                where = where.replaceAll(" AND $", "").trim();
                // With neither a channel nor a selection, whereQuery is null and every row of
                // events is deleted.
                String whereQuery = where.length() == 0 ? null : where;

                // Borrado a SQLiteDatabase
                SQLiteDatabase sqlDB = DBHelper.getInstance(this.getContext()).getWritableDatabase();
                rowsDeleted += sqlDB.delete("events", whereQuery, null);
                break;
            case EVENTS_ONE:
                // Si es por id, se obtiene el id desde el uri
                String id = uri.getLastPathSegment();
                // Borrado a la DB
                rowsDeleted += ContentProviderCommonOperations.delete(getContext(), "events", Long.parseLong(id), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (rowsDeleted > 0) {
            // The notification goes to CONTENT_URI for both the whole-table and the single-id
            // delete.
            this.getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rowsDeleted;
    }

    /**
     * Operación de update de un evento, se necesita que sea por id (no se puede actualizar toda)
     * @param uri: Uri con datos
     * @param values: Valores nuevos para actualizar
     * @param selection: Condiciones
     * @param selectionArgs: args
     * @return cantidad de filas con update
     */
    @Override
    synchronized public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        /**
         * La única forma de hacer update es con un query que tenga id (número)
         */
        // check
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            // Only a numeric-id uri can be updated; the base path falls through to the exception.
            case EVENTS_ONE:
                return ContentProviderCommonOperations.update(getContext(), "events", Long.parseLong(uri.getLastPathSegment()), values, CONTENT_URI);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
}
