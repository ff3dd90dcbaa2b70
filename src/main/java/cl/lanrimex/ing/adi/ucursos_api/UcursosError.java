package cl.lanrimex.ing.adi.ucursos_api;

/**
 * Error informado por UcursosApi: un texto para mostrar al usuario, su tipo y, cuando el servidor
 * respondió, el cuerpo de esa respuesta.
 */
public class UcursosError {
    private final String description;
    private final UcursosErrorCodes errorCode;
    private final String serverResponse;

    public UcursosError(String description, UcursosErrorCodes errorCode) {
        this(description, errorCode, null);
    }

    public UcursosError(String description, UcursosErrorCodes errorCode, String serverResponse) {
        this.description = description;
        this.errorCode = errorCode;
        this.serverResponse = serverResponse;
    }

    public String getDescription() {
        return description;
    }

    public UcursosErrorCodes getErrorCode() {
        return errorCode;
    }

    /**
     * @return el cuerpo de la respuesta del servidor, o null si no hubo respuesta
     */
    public String getServerResponse() {
        return serverResponse;
    }

    @Override
    public String toString() {
        return errorCode + ": " + description;
    }
}
