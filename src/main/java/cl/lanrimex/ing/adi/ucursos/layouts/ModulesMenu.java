package cl.lanrimex.ing.adi.ucursos.layouts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.MenuElementsCursorAdapter;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.MenuUtilities;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menú de módulos de la barra superior.
 *
 * Las páginas del sitio informan sus módulos (objetos con "t" título, "u" URL, "c" canal e "i"
 * ícono) y el nombre de la página; el timeline y el horario muestran los módulos propios del
 * usuario, tomados de las filas del menú lateral. Se muestran en un spinner dentro de la
 * toolbar: la vista cerrada tiene el nombre de la página como subtítulo y el módulo actual; al
 * elegir otro módulo se navega a él.
 */
public class ModulesMenu {

    private final Activity activity;
    private final CustomSpinner spinner;

    /**
     * Adapter de los módulos a la vista. Cada lista nueva lleva un adapter nuevo: así el spinner
     * no intenta conservar la posición de la lista anterior (sus ids son posiciones) y sólo
     * informa la selección que se le da.
     */
    private ModulesAdapter adapter;

    /**
     * Nombre de la página, sobre el módulo actual.
     */
    private String subtitle;

    /**
     * Módulo que corresponde a la pantalla actual; una selección distinta navega.
     */
    private int current = AdapterView.INVALID_POSITION;

    /**
     * Título de la toolbar mientras el spinner lo reemplaza.
     */
    private CharSequence hiddenTitle;

    public ModulesMenu(Activity activity, CustomSpinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
        this.adapter = new ModulesAdapter(new ArrayList<Module>());
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Las selecciones hechas por código informan el módulo actual y no navegan.
                if (position == current) {
                    return;
                }
                Module module = adapter.getItem(position);
                if (module == null) {
                    return;
                }
                current = position;
                if (ModulesMenu.this.activity instanceof MainActivityInterface) {
                    // director antepone el sitio a las rutas relativas: sin "/" inicial.
                    String url = module.url.replaceFirst("^/+(?=.)", "");
                    ((MainActivityInterface) ModulesMenu.this.activity)
                            .director(url, module.title, module.channel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setVisibility(View.GONE);
    }

    /**
     * Muestra los módulos de la página actual.
     *
     * @param modules arreglo "modulos" de la página
     * @param channel canal de la página, para marcar el módulo actual
     */
    public void update(JSONArray modules, String channel) {
        List<Module> list = new ArrayList<>();
        if (modules != null) {
            for (int i = 0; i < modules.length(); i++) {
                JSONObject json = modules.optJSONObject(i);
                if (json == null || TextUtils.isEmpty(json.optString("t"))) {
                    continue;
                }
                list.add(new Module(
                        json.optString("t"),
                        json.optString("u"),
                        json.optString("c"),
                        json.optString("i")));
            }
        }
        show(list, findCurrent(list, channel));
    }

    /**
     * Subtítulo sobre el módulo actual (el nombre de la página).
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        adapter.notifyDataSetChanged();
    }

    /**
     * Muestra los módulos propios del usuario (las filas del menú lateral cuyo canal cuelga del
     * canal del usuario), marcando el que termina en el sufijo dado.
     *
     * @param suffix sufijo del canal a la vista, por ejemplo ".mis_canales" o ".horario"
     */
    public void updateUsuario(String suffix) {
        String userChannel = null;
        String userName = null;
        Uri headerUri = MenuContentProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("type", MenuUtilities.USER_HEADER_TYPE)
                .build();
        Cursor header = activity.getContentResolver().query(headerUri, null, null, null, null);
        if (header != null) {
            try {
                if (header.moveToFirst()) {
                    userChannel = MenuElementsCursorAdapter.getString(header, Menu.COLUMN_CHANNEL);
                    userName = MenuElementsCursorAdapter.getString(header, Menu.COLUMN_TITLE);
                }
            } finally {
                header.close();
            }
        }
        if (TextUtils.isEmpty(userChannel)) {
            hide();
            return;
        }

        List<Module> list = new ArrayList<>();
        Cursor rows = activity.getContentResolver()
                .query(MenuContentProvider.CONTENT_URI, null, null, null, null);
        if (rows != null) {
            try {
                while (rows.moveToNext()) {
                    String channel = MenuElementsCursorAdapter.getString(rows, Menu.COLUMN_CHANNEL);
                    if (channel == null || !channel.startsWith(userChannel + ".")) {
                        continue;
                    }
                    list.add(new Module(
                            MenuElementsCursorAdapter.getString(rows, Menu.COLUMN_TITLE),
                            MenuElementsCursorAdapter.getString(rows, Menu.COLUMN_URL),
                            channel,
                            MenuElementsCursorAdapter.getString(rows, Menu.COLUMN_ICON)));
                }
            } finally {
                rows.close();
            }
        }

        int selected = AdapterView.INVALID_POSITION;
        for (int i = 0; suffix != null && i < list.size(); i++) {
            if (list.get(i).channel.endsWith(suffix)) {
                selected = i;
                break;
            }
        }
        subtitle = userName;
        show(list, selected);
    }

    /**
     * Oculta el menú de módulos y devuelve su título a la toolbar si nadie puso otro.
     */
    public void hide() {
        closeSpinner();
        spinner.setVisibility(View.GONE);
        Toolbar toolbar = getToolbar();
        if (toolbar != null && hiddenTitle != null && TextUtils.isEmpty(toolbar.getTitle())) {
            toolbar.setTitle(hiddenTitle);
        }
        hiddenTitle = null;
    }

    /**
     * Cierra la lista desplegada del spinner, si está abierta.
     */
    public void closeSpinner() {
        spinner.close();
    }

    /**
     * Tecla de menú: abre la lista de módulos, o la cierra si ya está abierta.
     *
     * @return true si había módulos que mostrar
     */
    public boolean onKeyDownMenu() {
        if (spinner.getVisibility() != View.VISIBLE || adapter.getCount() == 0) {
            return false;
        }
        if (spinner.isOpen()) {
            spinner.close();
        } else {
            spinner.performClick();
        }
        return true;
    }

    private void show(List<Module> list, int selected) {
        adapter = new ModulesAdapter(list);
        if (list.isEmpty()) {
            current = AdapterView.INVALID_POSITION;
            spinner.setAdapter(adapter);
            hide();
            return;
        }
        // Sin módulo que corresponda a la pantalla se muestra el primero.
        current = (selected == AdapterView.INVALID_POSITION) ? 0 : selected;
        spinner.setAdapter(adapter);
        spinner.setSelection(current, false);

        Toolbar toolbar = getToolbar();
        if (toolbar != null && !TextUtils.isEmpty(toolbar.getTitle())) {
            hiddenTitle = toolbar.getTitle();
            toolbar.setTitle(null);
        }
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Módulo actual: el del mismo canal; si no hay, el de canal más largo que contiene al de la
     * página (por ejemplo "curso.1.foro" para "curso.1.foro.tema").
     */
    private static int findCurrent(List<Module> list, String channel) {
        if (TextUtils.isEmpty(channel)) {
            return AdapterView.INVALID_POSITION;
        }
        int best = AdapterView.INVALID_POSITION;
        int bestLength = -1;
        for (int i = 0; i < list.size(); i++) {
            String moduleChannel = list.get(i).channel;
            if (TextUtils.isEmpty(moduleChannel)) {
                continue;
            }
            if (moduleChannel.equals(channel)) {
                return i;
            }
            if (channel.startsWith(moduleChannel + ".") && moduleChannel.length() > bestLength) {
                best = i;
                bestLength = moduleChannel.length();
            }
        }
        return best;
    }

    private Toolbar getToolbar() {
        ViewParent parent = spinner.getParent();
        return (parent instanceof Toolbar) ? (Toolbar) parent : null;
    }

    private static class Module {
        final String title;
        final String url;
        final String channel;
        final String icon;

        Module(String title, String url, String channel, String icon) {
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.channel = channel == null ? "" : channel;
            this.icon = icon;
        }
    }

    /**
     * Adapter del spinner: la vista cerrada muestra subtítulo y módulo actual; la lista, cada
     * módulo con su ícono.
     */
    private class ModulesAdapter extends BaseAdapter {
        private final List<Module> modules;

        ModulesAdapter(List<Module> modules) {
            this.modules = modules;
        }

        @Override
        public int getCount() {
            return modules.size();
        }

        @Override
        public Module getItem(int position) {
            if (position < 0 || position >= modules.size()) {
                return null;
            }
            return modules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.modules_spinner_selected, parent, false);
            }
            TextView subtitleView = view.findViewById(R.id.modules_spinner_subtitle);
            TextView titleView = view.findViewById(R.id.modules_spinner_title);
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
            Module module = getItem(position);
            titleView.setText(module == null ? ""
                    : HtmlCompat.fromHtml(module.title, HtmlCompat.FROM_HTML_MODE_LEGACY));
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.modules_spinner_dropdown_item, parent, false);
            }
            ImageView iconView = view.findViewById(R.id.modules_spinner_item_icon);
            TextView titleView = view.findViewById(R.id.modules_spinner_item_title);
            Module module = getItem(position);
            if (module == null) {
                return view;
            }
            titleView.setText(HtmlCompat.fromHtml(module.title, HtmlCompat.FROM_HTML_MODE_LEGACY));
            MenuElementsCursorAdapter.loadIcon(iconView, module.icon);
            return view;
        }
    }

    /**
     * Spinner de la toolbar que sabe si su lista está desplegada y puede cerrarla.
     */
    public static class CustomSpinner extends AppCompatSpinner {
        private boolean open = false;

        public CustomSpinner(Context context) {
            super(context);
        }

        public CustomSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean performClick() {
            // Un click despliega la lista.
            open = true;
            return super.performClick();
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // La lista desplegada tiene el foco: al volver a la ventana, se cerró.
            if (open && hasWindowFocus) {
                open = false;
            }
        }

        /**
         * @return true si la lista de módulos está desplegada
         */
        public boolean isOpen() {
            return open;
        }

        /**
         * Cierra la lista desplegada. Spinner no lo ofrece públicamente; el popup se descarta en
         * onDetachedFromWindow, que es lo que se usa aquí.
         */
        public void close() {
            if (!open) {
                return;
            }
            open = false;
            onDetachedFromWindow();
        }
    }
}
