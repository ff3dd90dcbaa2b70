package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.models.BaseModel;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lectura de la respuesta y registro de errores que comparten EventsSyncAdapter y FeedsSyncAdapter.
 */
final class SyncResponses
{
    private SyncResponses()
    {
    }

    /**
     * Filas de la respuesta (arreglo JSON de objetos de modelClass) que traen requiredColumn; las
     * demás se cuentan como omitidas en syncResult.
     *
     * @return las filas válidas, o null si no hay respuesta o no se pudo leer (el error queda
     * contado en syncResult y reportado)
     */
    static ContentValues[] validRows(Context context, byte[] data, Class<? extends BaseModel> modelClass,
                                     String requiredColumn, SyncResult syncResult)
    {
        ContentValues[] rows;
        try
        {
            rows = SyncAdapterUtilities.jacksonParseJson(context, data, modelClass);
        }
        catch (IOException ex)
        {
            syncResult.stats.numParseExceptions++;
            CrashUtilities.report(ex);
            return null;
        }
        catch (Exception ex)
        {
            syncResult.stats.numAuthExceptions++;
            CrashUtilities.report(ex);
            return null;
        }
        if (rows == null) return null;

        List<ContentValues> valid = new ArrayList<>();
        for (ContentValues row : rows)
        {
            if (!TextUtils.isEmpty(row.getAsString(requiredColumn)))
            {
                valid.add(row);
            }
            else
            {
                syncResult.stats.numSkippedEntries++;
            }
        }
        return valid.toArray(new ContentValues[valid.size()]);
    }

    /**
     * Error de la petición: se cuenta en syncResult y se reporta a Crashlytics.
     */
    static void reportError(UcursosError error, SyncResult syncResult, String adapterName, String message)
    {
        syncResult.stats.numIoExceptions++;
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("onUcursosApiError " + adapterName);
        crashlytics.log(String.valueOf(error.getErrorCode()));
        crashlytics.log(String.valueOf(error.getDescription()));
        crashlytics.recordException(new Exception(message));
    }
}
