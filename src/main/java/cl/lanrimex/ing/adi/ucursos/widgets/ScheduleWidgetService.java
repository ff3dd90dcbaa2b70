package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Servicio que entrega a la lista del widget de horario sus filas (BlockWidgetFactory).
 */
public class ScheduleWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BlockWidgetFactory(getApplicationContext(), intent);
    }
}
