package cl.lanrimex.ing.adi.ucursos_api.interfaces;

/**
 * Se llama cuando el hash del menú informado por una página cambia respecto del último guardado.
 */
public interface UcursosHashChangedCallback {

    void onUcursosHashChanged(String newHash);
}
