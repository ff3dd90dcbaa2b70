package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import cl.lanrimex.ing.adi.ucursos.BuildConfig;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.layouts.Doodle;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos.utilities.MenuUtilities;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter del menú lateral sobre las filas de menu_elements.
 *
 * La primera fila es la cabecera del usuario (tipo {@link MenuUtilities#USER_HEADER_TYPE}): se
 * muestra con su foto, su nombre y el doodle guardado. Las demás filas se agrupan por categoría
 * (columna "type"), con un header pegajoso por categoría; cada ítem muestra su ícono, su título
 * y, si el canal tiene publicaciones pendientes, el total que guardó MenuPendingsSyncAdapter.
 */
public class MenuElementsCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Id de header de cada categoría, según el orden en que aparece en el cursor.
     */
    private final Map<String, Long> headerIds = new HashMap<>();

    /**
     * Pendientes por canal: {canal: {"total": n, ...}}.
     */
    private JSONObject pendings = new JSONObject();

    public MenuElementsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        loadPendings();
        buildHeaderIds(c);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Los ids de header se calculan antes de que la lista se entere del cambio.
        buildHeaderIds(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public void notifyDataSetChanged() {
        // Se llama también cuando cambian los pendientes (MainActivity.PENDING_COUNT_RECEIVER_INTENT).
        loadPendings();
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null && MenuUtilities.USER_HEADER_TYPE.equals(getString(cursor, Menu.COLUMN_TYPE))) {
            return VIEW_TYPE_USER;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (MenuUtilities.USER_HEADER_TYPE.equals(getString(cursor, Menu.COLUMN_TYPE))) {
            return inflater.inflate(R.layout.drawer_menu_user_row, parent, false);
        }
        return inflater.inflate(R.layout.drawer_menu_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = getString(cursor, Menu.COLUMN_TITLE);
        String icon = getString(cursor, Menu.COLUMN_ICON);

        if (MenuUtilities.USER_HEADER_TYPE.equals(getString(cursor, Menu.COLUMN_TYPE))) {
            TextView nameView = view.findViewById(R.id.drawer_menu_user_name);
            nameView.setText(title == null ? "" : HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
            loadIcon(view.findViewById(R.id.drawer_menu_user_photo), icon);
            ((Doodle) view.findViewById(R.id.drawer_menu_user_doodle)).show();
            return;
        }

        TextView titleView = view.findViewById(R.id.drawer_menu_item_title);
        titleView.setText(title == null ? "" : HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        loadIcon(view.findViewById(R.id.drawer_menu_item_icon), icon);

        TextView countView = view.findViewById(R.id.drawer_menu_item_count);
        int count = getPendingCount(getString(cursor, Menu.COLUMN_CHANNEL));
        if (count > 0) {
            countView.setText(String.valueOf(count));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_menu_header, parent, false);
        }
        TextView titleView = view.findViewById(R.id.drawer_menu_header_title);
        Cursor cursor = (Cursor) getItem(position);
        String type = (cursor == null) ? null : getString(cursor, Menu.COLUMN_TYPE);
        // La sección del usuario no lleva título: su fila ya es la cabecera.
        if (type == null || MenuUtilities.USER_HEADER_TYPE.equals(type)) {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(HtmlCompat.fromHtml(type, HtmlCompat.FROM_HTML_MODE_LEGACY));
            titleView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) {
            return 0;
        }
        Long id = headerIds.get(getString(cursor, Menu.COLUMN_TYPE));
        return (id == null) ? 0 : id;
    }

    /**
     * Total de publicaciones pendientes del canal, 0 si no tiene.
     */
    public int getPendingCount(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return 0;
        }
        JSONObject node = pendings.optJSONObject(channel);
        return (node == null) ? 0 : node.optInt("total", 0);
    }

    /**
     * Lee los pendientes que guarda MenuPendingsSyncAdapter.
     */
    private void loadPendings() {
        Context context = mContext;
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.preferences_key_modules_count), Context.MODE_PRIVATE);
        try {
            pendings = new JSONObject(preferences.getString("pendings", "{}"));
        } catch (JSONException ex) {
            pendings = new JSONObject();
        }
    }

    /**
     * Numera las categorías en el orden en que aparecen (la del usuario es la primera).
     */
    private void buildHeaderIds(Cursor cursor) {
        headerIds.clear();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        int position = cursor.getPosition();
        long next = 0;
        if (cursor.moveToFirst()) {
            do {
                String type = getString(cursor, Menu.COLUMN_TYPE);
                if (!headerIds.containsKey(type)) {
                    headerIds.put(type, next++);
                }
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(position);
    }

    /**
     * Carga en la vista el ícono del sitio (ver {@link #getIconUrl}); sin ícono la deja vacía.
     */
    public static void loadIcon(ImageView imageView, String icon) {
        String url = getIconUrl(icon);
        if (url == null) {
            Glide.with(imageView.getContext().getApplicationContext()).clear(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        Glide.with(imageView.getContext().getApplicationContext()).load(url).into(imageView);
    }

    /**
     * URL absoluta de un ícono del sitio: las rutas relativas cuelgan de {@link BuildConfig#SERV};
     * las URL con esquema (https://, android.resource://) quedan igual.
     *
     * @return la URL, o null si no hay ícono
     */
    public static String getIconUrl(String icon) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        if (icon.contains("://")) {
            return icon;
        }
        if (icon.startsWith("//")) {
            return "https:" + icon;
        }
        if (icon.startsWith("/")) {
            return BuildConfig.SERV + icon;
        }
        return BuildConfig.SERV + "/" + icon;
    }

    /**
     * Valor de una columna de la fila actual, o null si la columna no existe.
     */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            return null;
        }
        return cursor.getString(index);
    }
}
