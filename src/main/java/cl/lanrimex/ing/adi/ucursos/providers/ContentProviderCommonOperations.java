package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import androidx.annotation.Nullable;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * Shared helpers for the providers. Every call takes its database from DBHelper.getInstance(ctx).
 */
class ContentProviderCommonOperations {
    /**
     * A row that clashes on a unique constraint replaces the stored one instead of failing. For
     * columns a and b this becomes "INSERT OR REPLACE INTO events (a,b) VALUES (?,?)".
     */
    private static final String BULK_INSERT_QUERY = "INSERT OR REPLACE INTO %s %s VALUES %s";

    /**
     * Es común a todas las tablas, para insertar con todo el stack
     *
     * @param ctx            Context
     * @param tableName      Nombre de la tabla
     * @param whereFields    Campos a consultar (filtros)
     * @param whereValues    Valores de filtros
     * @param contentUri     Uri del content provider que usa la tabla
     * @param contentValues  Contenido a insertar
     * @return Uri nuevo retornado
     */
    static Uri insert(Context ctx, String tableName,
                      @Nullable String[] whereFields, @Nullable String[] whereValues,
                      Uri contentUri, ContentValues contentValues) {

        // Query
        String selection = null;
        // The filter is built only when both arrays are non-null and equal in length. Otherwise
        // selection stays null and any row in the table counts as an existing match. For example,
        // hash "x1" gives "hash = 'x1'".
        if (whereFields != null && whereValues != null && whereFields.length == whereValues.length) {
            String where = "";
            for (int i = 0; i < whereFields.length; i++) {
                where += String.format("%s = %s AND ", whereFields[i], DatabaseUtils.sqlEscapeString(whereValues[i]));
            }
            where = where.replaceAll(" AND $", "");
            selection = where;
        }
        Cursor cursor = DBHelper.getInstance(ctx).getReadableDatabase().query(tableName, null, selection, null, null, null, null);
        long id;

        // Si ya existe, no se inserta y se retorna el id existente
        if (cursor.moveToNext()) {
            // The query returns all columns in table order, so column 0 is the id only if _id is
            // the table's first column.
            id = cursor.getLong(0);
            cursor.close();
        }
        // sino, se inserta
        else {
            cursor.close();
            // This works on a copy so the caller's values keep their _id. Removing _id lets the
            // database assign a new one. getAsLong gives null when _id is absent or not
            // convertible, and in that case the key stays.
            ContentValues values = new ContentValues(contentValues);
            // El id debe sacarse
            if (values.getAsLong("_id") != null) {
                values.remove("_id");
            }
            // Insert
            id = DBHelper.getInstance(ctx).getWritableDatabase().insert(tableName, null, values);
        }

        // SQLiteDatabase.insert returns -1 on failure. The failure is only recorded, and the
        // method then returns null.
        if (id == -1) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Insert retorna -1");
            crashlytics.log("tableName: " + tableName);
            crashlytics.log("where: " + selection);
            crashlytics.recordException(new Exception("DB Insert Error"));
        }

        // Retorno el id o null
        Uri newUri = null;
        // An id taken from an existing row also triggers a notification and a uri. An id of 0 or
        // -1 gives null and no notification.
        if (id >= 1) {
            ctx.getContentResolver().notifyChange(contentUri, null);
            newUri = ContentUris.withAppendedId(contentUri, id);
        }
        return newUri;
    }

    /**
     * Borra un elemento con la clausula mínima de where "_id = ?"
     *
     * @param ctx context
     * @param tableName nombre de la tabla SQL a utilizar
     * @param id id del elemento a borrar
     * @param contentUri si el uri no está seteado no se notifica el cambio
     * @return número de filas borradas
     */
    static int delete(Context ctx, String tableName, long id, @Nullable Uri contentUri) {
        // Ids below 1 are never looked up; 0 is returned without touching the database.
        if (id < 1) {
            return 0;
        }
        int numDeleted;
        // The id is bound as an argument rather than written into the clause.
        String where = String.format(Locale.getDefault(), "%s = ?", "_id");
        // Delete
        numDeleted = DBHelper.getInstance(ctx).getWritableDatabase().delete(tableName, where, new String[]{String.valueOf(id)});
        if (contentUri != null && numDeleted > 0) {
            ctx.getContentResolver().notifyChange(contentUri, null);
        }
        return numDeleted;
    }


    /**
     * Es la operación de update, realiza el update con el mínimo query "_id = ?"
     *
     * @param ctx           context
     * @param tableName     nombre de la tabla SQL a utilizar
     * @param id            id del elemento a actualizar
     * @param contentValues Valores a escribir
     * @param contentUri    Uri del content provider, si es null no se notifica el cambio
     * @return número de filas con update
     */
    static int update(Context ctx, String tableName, long id, ContentValues contentValues, Uri contentUri) {
        if (id < 1) {
            return 0;
        }
        // This copies the values for the same reason as in insert: the caller's _id is left
        // intact.
        ContentValues values = new ContentValues(contentValues);

        // Se elimina el _id
        if (values.getAsLong("_id") != null) {
            values.remove("_id");
        }
        String selection = String.format(Locale.getDefault(), "%s = ?", "_id");

        // Update
        int rowsAffected = DBHelper.getInstance(ctx).getWritableDatabase().update(tableName, values, selection, new String[]{String.valueOf(id)});

        if (contentUri != null && rowsAffected > 0) {
            ctx.getContentResolver().notifyChange(contentUri, null);
        }

        // An id with no matching row is recorded the same way as a failure.
        if (rowsAffected <= 0) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Update retorna <= 0");
            crashlytics.log("tableName: " + tableName);
            crashlytics.log("where: " + selection);
            crashlytics.log("id: " + id);
            crashlytics.log("values: " + contentValues.toString());
            crashlytics.recordException(new Exception("DB Update Error"));
        }
        return rowsAffected;
    }

    /**
     * Bulkinsert, inserta una lista de datos en contentValues
     *
     * @param ctx           context
     * @param tableName     nombre de la base de datos SQL para la tabla de la operación
     * @param columnNames   Lista de nombre de las columnas disponibles a ingresar datos en la operación
     * @param contentValues lista de contentValues a ingresar
     * @param contentUri    Uri usado durante la operación
     * @return número de ingresados
     */
    static int bulkInsert(Context ctx, String tableName, String[] columnNames,
                          ContentValues[] contentValues, Uri contentUri) {
        // A null array gives 0. Null entries inside the array are skipped one by one.
        if (contentValues == null) {
            return 0;
        }

        int numInserted = 0;
        SQLiteDatabase db = DBHelper.getInstance(ctx).getWritableDatabase();

        // The query text is built once. Column i maps to placeholder i + 1 because SQLite bindings
        // start at 1.
        String itemQuery = String.format(BULK_INSERT_QUERY, tableName, getSQLColumnNames(columnNames), getSQLColumnValues(columnNames));
        // Transaccion, si falla todo la operación vuelve hacia atrás
        db.beginTransaction();
        try {

            for (ContentValues values : contentValues) {
                if (values == null) {
                    continue;
                }
                // Columns absent from a row stay unbound and are written as NULL. Under REPLACE
                // this also overwrites any value already stored.
                SQLiteStatement sqLiteStatement = db.compileStatement(itemQuery);
                sqLiteStatement.clearBindings();

                // Se enlazan los valores de cada columna presente
                for (int i = 0; i < columnNames.length; i++) {
                    if (!values.containsKey(columnNames[i])) {
                        continue;
                    }
                    // Every value is bound as text. Numbers become their string form, and column
                    // affinity decides the stored type.
                    String value = values.getAsString(columnNames[i]);
                    if (value == null) {
                        sqLiteStatement.bindNull(i + 1);
                    } else {
                        sqLiteStatement.bindString(i + 1, value);
                    }
                }
                // Solo se cuentan los insert exitosos
                long id = sqLiteStatement.executeInsert();
                sqLiteStatement.close();
                // executeInsert returns -1 when the row was not inserted.
                if (id != -1) {
                    numInserted++;
                }
            }
            // The commit is reached only after every row is processed. A SQLiteConstraintException
            // skips it, and any other exception propagates after the finally block.
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            // The batch is rolled back, so nothing was stored.
            numInserted = 0;
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Bulkinsert Error");
            crashlytics.log("tableName: " + tableName);
            crashlytics.log("itemQuery: " + itemQuery);
            crashlytics.recordException(e);
        } finally {
            // Ending the transaction without setTransactionSuccessful rolls back the whole batch.
            if (db.inTransaction()) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Bulkinsert endTransaction Error");
                    crashlytics.log("tableName: " + tableName);
                    crashlytics.log("itemQuery: " + itemQuery);
                    crashlytics.recordException(e);
                }
            }
        }
        if (numInserted == -1) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("insert retorna -1 sin Exception");
            crashlytics.log("tableName: " + tableName);
            crashlytics.log("itemQuery: " + itemQuery);
            crashlytics.recordException(new Exception("Bulkinsert Error"));
        }

        // Observers of contentUri are notified only when at least one row was counted.
        if (numInserted > 0) {
            ctx.getContentResolver().notifyChange(contentUri, null);
        }
        return numInserted;
    }

    /**
     * Columnas SQL
     *
     * @param columnNames nombre del espacio de datos
     * @return head sql siendo la lista de columnas del query
     */
    static String getSQLColumnNames(String[] columnNames) {
        String head = "";

        // For ["a","b"] this gives "(a,b)". An empty array gives "()".
        for (String columnName : columnNames) {
            head += columnName + ",";
        }

        // Borra la última coma de la head
        head = head.replaceAll(",$", "");

        head = "(" + head + ")";
        return head;
    }

    /**
     * Devuelve los ? de las columnas
     *
     * @param columnNames fuente de datos
     * @return columnas con ?
     */
    static String getSQLColumnValues(String[] columnNames) {
        String head = "";
        // One placeholder per column, in the same order as getSQLColumnNames. For two columns this
        // gives "(?,?)".
        for (String ignored : columnNames) {
            head += "?,";
        }
        // Borra la última coma de la head para SQL
        head = head.replaceAll(",$", "");
        head = "(" + head + ")";
        return head;
    }
}
