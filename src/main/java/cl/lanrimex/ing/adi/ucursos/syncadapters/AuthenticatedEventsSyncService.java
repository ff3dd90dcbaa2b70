package cl.lanrimex.ing.adi.ucursos.syncadapters;

/**
 * Servicio que entrega al sistema el SyncAdapter de los eventos autenticados
 * (authenticatedevents), con el mismo adapter de eventos.
 */
public class AuthenticatedEventsSyncService extends EventsSyncService
{
}
