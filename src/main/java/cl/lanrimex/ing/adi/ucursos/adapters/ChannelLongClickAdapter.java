/*
 * Adapts a list of maps, one per module, into list rows showing an icon, an HTML title and a
 * pending count, plus one fixed last row for marking everything as read. Position equal to the
 * list size always means that extra row. getItemViewType picks the layout, and getView either
 * returns the plain extra row or binds a module map. Icons are loaded through
 * MenuElementsCursorAdapter.loadIcon.
 */
package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import cl.lanrimex.ing.adi.ucursos.R;


import java.util.HashMap;
import java.util.List;

/**
 * Lista que aparece al mantener presionado un canal del menú lateral: sus módulos con
 * publicaciones pendientes (ícono, título y cantidad) y, al final, una fila para marcarlos todos
 * como leídos.
 */
public class ChannelLongClickAdapter extends BaseAdapter {

    /**
     * Map keys the caller must use when filling each module map; getView reads TITLE, ICON and
     * COUNT, and CHANNEL is not read here.
     */
    public static final String TITLE = "title";
    public static final String ICON = "icon";
    public static final String COUNT = "count";
    public static final String CHANNEL = "channel";

    private static final int VIEW_TYPE_MODULE = 0;
    private static final int VIEW_TYPE_MARK_ALL_READ = 1;

    private final Context context;
    /**
     * The list is kept as given, so its current size decides where the extra row falls.
     */
    private final List<HashMap<String, Object>> data;

    public ChannelLongClickAdapter(Context context, List<HashMap<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Los módulos más la fila "marcar todo como leído".
     */
    @Override
    public int getCount() {
        // Example: 3 modules give 4 rows, where positions 0 to 2 are modules and 3 is the mark-all
        // row; an empty list gives only that row.
        return data.size() + 1;
    }

    /**
     * @return el mapa del módulo, o null para la última fila
     */
    @Override
    public Object getItem(int position) {
        // Negative positions return null as well, not only the extra row.
        if (position < 0 || position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a module row's view to the mark-all row or the
        // reverse, so convertView always matches the layout expected below.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last module is the mark-all row.
        return (position == data.size()) ? VIEW_TYPE_MARK_ALL_READ : VIEW_TYPE_MODULE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (getItemViewType(position) == VIEW_TYPE_MARK_ALL_READ) {
            View view = convertView;
            if (view == null) {
                // The mark-all row has no data to bind, so a recycled view is returned unchanged.
                view = inflater.inflate(R.layout.channel_long_click_mark_read, parent, false);
            }
            return view;
        }

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.channel_long_click_item, parent, false);
        }
        HashMap<String, Object> item = data.get(position);

        TextView titleView = view.findViewById(R.id.channel_long_click_title);
        Object title = item.get(TITLE);
        // A missing title shows as empty; otherwise the title is rendered as HTML in legacy mode.
        titleView.setText(title == null ? ""
                : HtmlCompat.fromHtml(title.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

        TextView countView = view.findViewById(R.id.channel_long_click_count);
        Object count = item.get(COUNT);
        String countText = (count == null) ? "" : count.toString();
        // The count is hidden when it is missing, empty or exactly "0"; for example an Integer 5
        // shows "5" and an Integer 0 is hidden.
        if (TextUtils.isEmpty(countText) || "0".equals(countText)) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setText(countText);
            countView.setVisibility(View.VISIBLE);
        }

        ImageView iconView = view.findViewById(R.id.channel_long_click_icon);
        Object icon = item.get(ICON);
        // loadIcon resolves relative paths against the server and clears the image when there is
        // no icon, so a recycled row never keeps an older icon.
        MenuElementsCursorAdapter.loadIcon(iconView, icon == null ? null : icon.toString());
        return view;
    }
}
