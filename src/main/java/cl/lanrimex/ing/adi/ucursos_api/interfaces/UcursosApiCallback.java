package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

/**
 * Recibe el resultado de una petición a Ucursos. Con asyncExecute los métodos corren en el
 * thread principal; con blockingExecute, en el thread que hizo la petición. Siempre se llama a
 * onUcursosApiSuccess u onUcursosApiError, y después a onUcursosApiPostExecution.
 */
public interface UcursosApiCallback {

    /**
     * @param data el cuerpo de la respuesta, tal como llegó del servidor
     */
    void onUcursosApiSuccess(byte[] data);

    void onUcursosApiError(UcursosError error);

    void onUcursosApiPostExecution();
}
