package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * El AccountManager falló de una forma que Android no debería permitir (por ejemplo, una
 * SecurityException al listar las cuentas de la propia aplicación).
 */
public class ImpossibleAndroidException extends Exception {

    public ImpossibleAndroidException() {
        super("El AccountManager no pudo entregar las cuentas de U-Pasaporte");
    }
}
