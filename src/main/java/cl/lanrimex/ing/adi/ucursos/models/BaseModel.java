package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;

/**
 * Base de los modelos que se guardan en la base de datos local. Cada modelo sabe
 * convertirse en los ContentValues de su tabla, que es lo que reciben los content providers
 * (ver SyncAdapterUtilities.jacksonParseJson).
 */
public abstract class BaseModel {

    /**
     * Valores de la fila que representa este modelo. No incluye _id, que lo asigna la base de
     * datos.
     *
     * @return valores listos para insertar en la tabla del modelo
     */
    public abstract ContentValues getContentValues();
}
