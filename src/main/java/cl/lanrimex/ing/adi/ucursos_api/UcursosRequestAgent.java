package cl.lanrimex.ing.adi.ucursos_api;

import android.content.Context;

/**
 * Entrega el User-Agent con que UcursosApi identifica a la aplicación ante el servidor.
 */
public interface UcursosRequestAgent {

    String getString(Context context);
}
