package cl.lanrimex.ing.adi.ucursos.interfaces;

/**
 * Implementada por los fragments que MainActivity presenta en su contenedor principal
 * (página web, timeline, calendario).
 */
public interface FragmentTitleInterface {

    /**
     * El botón "Atrás" se entrega primero al fragment actual.
     *
     * @return true si el fragment consumió el evento (por ejemplo, volver atrás en la webview)
     */
    boolean customBackPressed();

    /**
     * @return el tag con que se identifica el fragment en la pila de fragments
     */
    String getCurrentTag();

    /**
     * Tecla de menú del dispositivo.
     *
     * @return true si el fragment la consumió
     */
    boolean onKeyDownMenu();

    /**
     * Resultado de una solicitud de permisos hecha por la actividad en nombre del fragment.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
