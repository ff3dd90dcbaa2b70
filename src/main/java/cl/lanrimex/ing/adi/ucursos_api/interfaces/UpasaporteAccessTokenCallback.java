package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

/**
 * Recibe el accessToken de U-Pasaporte (login o renovación), o el error que lo impidió.
 */
public interface UpasaporteAccessTokenCallback {

    void onUpasaporteAccessToken(String accessToken);

    void onUpasaporteError(UcursosError error);
}
