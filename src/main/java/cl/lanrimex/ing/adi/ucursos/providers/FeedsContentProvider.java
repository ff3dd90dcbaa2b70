package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Feed;

import java.util.Locale;

/**
 * Content Provider de los feeds
 */
public class FeedsContentProvider extends ContentProvider {
    /**
     * clean keeps this many of the newest rows by date.
     */
    private static final int FEEDS_LIMIT = 1000;

    // Authority del content provider
    public static final String AUTHORITY = "cl.ucampus.gendarmeria.providers.feeds";

    // Base path = nombre de la tabla
    private static final String BASE_PATH = "feeds";

    // Uri de este feed
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // UriMatchers
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Para el UriMatcher, esta el query enviado recibe un match
    private static final int FEEDS_ALL = 10;
    private static final int FEEDS_ONE = 20;
    private static final int FEEDS_PUSH = 30;

    // Se asignan los tipos de matches
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, FEEDS_ALL);
        // "#" matches only all-digit segments, so "push" can never be taken as an id.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", FEEDS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/push", FEEDS_PUSH);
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
     * Se hace el query a la base de datos
     * @param uri: Uri
     * @param projection: Columnas a usar
     * @param selection: condiciones
     * @param selectionArgs: argumentos
     * @param sortOrder: orden
     * @return cursor sobre SQLiteDatabase
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db;
        Cursor cursor;
        String sql = String.format("SELECT f.* FROM %s AS f ", "feeds");
        switch (uriType) {
            case FEEDS_ALL:
                // seen takes precedence; push is applied only when seen is absent. For example,
                // ?seen=0 gives " WHERE f.seen = '0'".
                if (uri.getQueryParameter("seen") != null) {
                    sql += String.format(" WHERE f.seen = %s", DatabaseUtils.sqlEscapeString(uri.getQueryParameter("seen")));
                } else if (uri.getQueryParameter("push") != null) {
                    sql += String.format(" WHERE f.from_push = %s", DatabaseUtils.sqlEscapeString(uri.getQueryParameter("push")));
                }
                sql += " ORDER BY f.date DESC";
                break;
            case FEEDS_ONE:
                // A digit run too long for a long makes Long.parseLong throw
                // NumberFormatException.
                sql += String.format(Locale.US, " WHERE f.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            case FEEDS_PUSH:
                // This case always restricts to from_push = 1. An added push=0 therefore returns
                // no rows.
                sql += " WHERE f.from_push = 1";
                if (uri.getQueryParameter("seen") != null) {
                    sql += String.format(" AND f.seen = %s", DatabaseUtils.sqlEscapeString(uri.getQueryParameter("seen")));
                } else if (uri.getQueryParameter("push") != null) {
                    sql += String.format(" AND f.from_push = %s", DatabaseUtils.sqlEscapeString(uri.getQueryParameter("push")));
                }
                sql += " ORDER BY f.date DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The limit applies to every uri type, and only an all-digit value is appended. For
        // example, ?limit=20 gives " LIMIT 20"; a value like "20a" is ignored.
        if (uri.getQueryParameter("limit") != null && uri.getQueryParameter("limit").matches("[0-9]+")) {
            sql += String.format(" LIMIT %s", uri.getQueryParameter("limit"));
        }
        db = DBHelper.getInstance(this.getContext()).getReadableDatabase();
        cursor = db.rawQuery(sql, null);

        // The cursor observes the requested uri, while writes in this class notify CONTENT_URI.
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Operación de insert a la base de datos
     * @param uri: uri
     * @param values: valores a insertar
     * @return uri con insert hecho
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Se checkea el Uri antes de procesarla
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ALL:
                // If a row with the same url already exists, nothing is inserted and the uri of
                // that row is returned.
                return ContentProviderCommonOperations.insert(this.getContext(), "feeds", new String[]{"url"}, new String[]{values.getAsString("url")}, CONTENT_URI, values);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Operación de bulkinsert a la base de datos
     * @param uri: uri
     * @param values: lista de ContentValues a ingresar
     * @return cantidad de datos ingresados
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] values) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ALL:
                return ContentProviderCommonOperations.bulkInsert(this.getContext(), "feeds", Feed.ALL_COLUMNS, values, CONTENT_URI);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Borrado de la base de datos
     * @param uri: Uri del borrado
     * @param selection: condiciones
     * @param selectionArgs: argumentos
     * @return Filas borradas
     */
    @Override
    synchronized public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        // Checkear uri para borrar
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ALL:
                // Here selection and selectionArgs are passed through as given. A null selection
                // deletes every feed.
                if (selection != null) {
                    rowsDeleted += DBHelper.getInstance(this.getContext()).getWritableDatabase().delete("feeds", selection, selectionArgs);
                } else {
                    rowsDeleted += DBHelper.getInstance(this.getContext()).getWritableDatabase().delete("feeds", null, null);
                }
                break;
            case FEEDS_ONE:
                // Se obtiene el id desde el uri
                String id = uri.getLastPathSegment();
                // Se realiza el borrado con la utilidad del cp
                rowsDeleted += ContentProviderCommonOperations.delete(getContext(), "feeds", Long.parseLong(id), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (rowsDeleted > 0) {
            this.getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rowsDeleted;
    }

    /**
     * Update de la base de datos, por id o con condiciones sobre toda la tabla
     * @param uri:                  uri de query
     * @param values:                  valores a escribir
     * @param selection:               condicional sql
     * @param selectionArgs:           argumentos sql
     * @return cantidad de filas (feeds) que se hizo update
     */
    @Override
    synchronized public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;
        // Checkear el match del uri para proceder
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ONE:
                // Se busca el id desde el uri
                return ContentProviderCommonOperations.update(getContext(), "feeds", Long.parseLong(uri.getLastPathSegment()), values, CONTENT_URI);
            case FEEDS_ALL:
                // This updates the whole table under the caller's selection. A null selection
                // updates every row.
                rowsUpdated = DBHelper.getInstance(this.getContext()).getWritableDatabase().update("feeds", values, selection, selectionArgs);
                if (rowsUpdated > 0) {
                    this.getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                }
                return rowsUpdated;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Limpia los feeds viejos de la base de datos, mantiene los 1000 mas nuevos
     */
    public static void clean(Context context) {
        // Rows whose feed_id is not among the FEEDS_LIMIT newest by date are deleted. With 1200
        // rows, the 200 oldest go.
        String sql = String.format("DELETE FROM %s WHERE %s NOT IN ( SELECT %s FROM %s ORDER BY %s DESC LIMIT %s )",
            "feeds",
            "feed_id",
            "feed_id",
            "feeds",
            "date",
            FEEDS_LIMIT);
        DBHelper.getInstance(context).getWritableDatabase().execSQL(sql);
        context.getContentResolver().notifyChange(CONTENT_URI, null);
        // VACUUM rebuilds the file to return the space freed by the delete. SQLite refuses it
        // inside an open transaction.
        DBHelper.getInstance(context).getWritableDatabase().execSQL("VACUUM");
    }
}
