package cl.lanrimex.ing.adi.ucursos_api;

/**
 * Tipos de error que informa UcursosApi.
 */
public enum UcursosErrorCodes {
    /** El dispositivo no tiene conexión; la petición no se envió. */
    UcursosNoNetworkConnectionError,
    /** La petición a Ucursos no llegó al servidor o se cortó. */
    UcursosRequestError,
    /** Ucursos respondió con un código de error (el cuerpo queda en serverResponse). */
    UcursosServerError,
    /** La respuesta de Ucursos no es JSON válido. */
    UcursosRequestJsonError,
    /** No hay una cuenta de U-Pasaporte en el dispositivo. */
    UpasaporteAccountNotPresent,
    /** La petición a U-Pasaporte falló o fue rechazada. */
    UpasaporteRequestError,
    /** El AccountManager no pudo guardar o entregar la cuenta. */
    UpasaporteAuthenticatorError,
    /** El secretToken expiró: hay que ingresar nuevamente. */
    UpasaporteSecretTokenExpired,
    /** Los tokens entregados o renovados no son válidos. */
    UpasaporteAccessTokenInvalid
}
