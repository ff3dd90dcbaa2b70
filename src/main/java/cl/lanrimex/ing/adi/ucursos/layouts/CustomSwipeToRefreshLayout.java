package cl.lanrimex.ing.adi.ucursos.layouts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout cuyo listener decide si el contenido está en el tope.
 *
 * El contenido de estas pantallas (webview, listas con headers pegajosos, vista semanal, páginas
 * de un ViewPager) no siempre es el hijo directo del layout, por lo que el SwipeRefreshLayout no
 * puede saber por sí mismo si está desplazado. Un "pull to refresh" sólo comienza cuando
 * {@link OnRefreshListener#onTop()} responde true.
 */
public class CustomSwipeToRefreshLayout extends SwipeRefreshLayout {

    /**
     * Listener de refresco que además informa si el contenido está en su tope.
     */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
        /**
         * @return true si el contenido está desplazado hasta arriba y se puede iniciar un pull
         */
        boolean onTop();
    }

    private OnRefreshListener listener;

    public CustomSwipeToRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registra el listener que recibe el refresco; si es un {@link OnRefreshListener}, también
     * decide con onTop() cuándo puede comenzar el gesto.
     */
    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // Un listener sin onTop() deja la decisión al SwipeRefreshLayout.
        this.listener = (listener instanceof OnRefreshListener) ? (OnRefreshListener) listener : null;
        super.setOnRefreshListener(listener);
    }

    /**
     * SwipeRefreshLayout sólo inicia el gesto cuando el hijo no puede desplazarse hacia arriba;
     * aquí lo decide el listener: el gesto comienza sólo si onTop() responde true.
     */
    @Override
    public boolean canChildScrollUp() {
        if (listener != null) {
            return !listener.onTop();
        }
        return super.canChildScrollUp();
    }
}
