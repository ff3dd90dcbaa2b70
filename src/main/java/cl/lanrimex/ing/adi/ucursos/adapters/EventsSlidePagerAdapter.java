package cl.lanrimex.ing.adi.ucursos.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cl.lanrimex.ing.adi.ucursos.fragments.DayEventsPageFragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Pager de los días de la semana para EventsActivity: la posición 0 es el lunes y la 5 el sábado.
 * Cada página es un {@link DayEventsPageFragment} del día correspondiente.
 */
public class EventsSlidePagerAdapter extends FragmentPagerAdapter {

    /** Lunes a sábado. */
    public static final int DAYS = 6;

    private static final Locale SPANISH = new Locale("es", "ES");

    // La página de cada posición. EventsActivity pide getItem para preguntar a la página actual si
    // está en su tope, así que se entrega siempre la misma instancia: la que el pager muestra.
    private final DayEventsPageFragment[] pages = new DayEventsPageFragment[DAYS];

    public EventsSlidePagerAdapter(FragmentManager fm) {
        // Las páginas fuera de la pantalla quedan iniciadas (STARTED), no reanudadas.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Returns the page of the position, creating it on first use. Position 0 is Monday, so the
     * page shows day_of_week position + 1.
     */
    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (pages[position] == null) {
            pages[position] = DayEventsPageFragment.newInstance(position + 1);
        }
        return pages[position];
    }

    /**
     * After a configuration change the fragment manager brings back the earlier pages without
     * calling getItem; the page actually shown is the one kept.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof DayEventsPageFragment) {
            pages[position] = (DayEventsPageFragment) item;
        }
        return item;
    }

    @Override
    public int getCount() {
        return DAYS;
    }

    /**
     * Spanish day name with a capital initial: "Lunes" .. "Sábado".
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String name = new DateFormatSymbols(SPANISH).getWeekdays()[Calendar.MONDAY + position];
        if (name.isEmpty()) {
            return name;
        }
        return name.substring(0, 1).toUpperCase(SPANISH) + name.substring(1);
    }
}
