package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.content.Intent;

import org.json.JSONArray;

/**
 * Lo que los fragments de MainActivity le piden a la actividad: navegación, menú de módulos de la
 * barra superior, botón flotante y permisos.
 */
public interface MainActivityInterface {

    /**
     * Navega según los datos del intent (URL en data o extra "u", título "t", canal "c").
     */
    void director(Intent intent);

    /**
     * Navega a una URL (relativa o absoluta del sitio) sin título ni canal.
     */
    void director(String url);

    /**
     * Navega a una URL mostrando su título; el canal decide la pantalla (página, timeline,
     * calendario, preferencias, cerrar sesión).
     */
    void director(String url, String title, String channel);

    /**
     * Tecla de menú: abre o cierra el menú de módulos.
     *
     * @return true si se consumió
     */
    boolean onKeyDownMenu();

    /**
     * Muestra en la barra superior los módulos propios del usuario.
     *
     * @param suffix sufijo del canal del usuario que está a la vista, por ejemplo ".mis_canales"
     */
    void menu(String suffix);

    /**
     * Muestra en la barra superior los módulos de la página actual.
     *
     * @param menu     módulos de la página (puede ser null o vacío)
     * @param channel  canal de la página
     * @param pageName nombre de la página, mostrado como subtítulo
     */
    void menu(JSONArray menu, String channel, String pageName);

    void showFAB();

    void hideFAB();

    /**
     * Quita la acción del botón flotante.
     */
    void cleanFAB();

    /**
     * El botón flotante navegará a la URL dada y se muestra.
     */
    void setupFAB(String url);

    /**
     * Solicita los permisos que falten.
     *
     * @return true si se hizo una solicitud (el resultado llega por onRequestPermissionsResult)
     */
    boolean hasToRequestPermission(int requestCode, String[] permissions);
}
