package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * El secretToken ya no sirve para renovar el accessToken (el servidor respondió 403 o no hay
 * secretToken guardado): el usuario debe ingresar su contraseña nuevamente.
 */
public class UpasaporteSecretTokenExpiredException extends Exception {

    public UpasaporteSecretTokenExpiredException() {
        super("El secretToken de U-Pasaporte expiró");
    }

    /**
     * @param serverResponse la respuesta del servidor que rechazó el secretToken
     */
    public UpasaporteSecretTokenExpiredException(String serverResponse) {
        super(serverResponse);
    }
}
