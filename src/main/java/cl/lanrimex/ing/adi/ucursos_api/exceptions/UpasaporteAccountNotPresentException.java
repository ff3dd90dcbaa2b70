package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * No hay una cuenta de U-Pasaporte en el AccountManager: el usuario debe ingresar nuevamente.
 */
public class UpasaporteAccountNotPresentException extends Exception {

    public UpasaporteAccountNotPresentException() {
        super("No hay una cuenta de U-Pasaporte registrada");
    }
}
