package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cl.lanrimex.ing.adi.ucursos.R;

import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lista de canales de ChannelsSettingsActivity: cada fila es un canal de
 * /usuario/_/mis_canales/suscripciones con su casilla de suscripción ({@code estado} 1 marcada),
 * agrupado bajo un encabezado fijo por tipo de canal.
 * <p>
 * Claves leídas de cada canal: {@code t} (nombre), {@code codigo}, {@code estado}, {@code grupo}
 * (nombre del grupo) y {@code c} (ruta del canal, cuyo primer segmento agrupa cuando falta
 * {@code grupo}).
 */
public class ChannelsSettingsAdapter extends ArrayAdapter<JSONObject> implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;

    public ChannelsSettingsAdapter(Context context, List<JSONObject> objects) {
        super(context, R.layout.row_channel_settings, objects);
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_channel_settings, parent, false);
        }
        JSONObject channel = getItem(position);

        String name = channel.optString("t", "");
        if (TextUtils.isEmpty(name)) {
            name = channel.optString("c", "");
        }
        ((TextView) view.findViewById(R.id.channel_settings_name)).setText(name);

        String code = channel.optString("codigo", "");
        TextView codeView = view.findViewById(R.id.channel_settings_code);
        codeView.setText(code);
        codeView.setVisibility(TextUtils.isEmpty(code) ? View.GONE : View.VISIBLE);

        // La casilla solo muestra el estado: el toque sobre la fila lo cambia en la actividad.
        ((CheckBox) view.findViewById(R.id.channel_settings_checkbox))
                .setChecked(channel.optInt("estado", 0) == 1);
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.header_channel_settings, parent, false);
        }
        ((TextView) view.findViewById(R.id.channel_settings_header)).setText(getGroup(position));
        return view;
    }

    /**
     * Rows with the same group share a header; the id comes from the group's name.
     */
    @Override
    public long getHeaderId(int position) {
        return getGroup(position).hashCode();
    }

    /**
     * Group name of a row: its {@code grupo}, or else the first segment of its channel path
     * ("curso.ma1001" is in "curso").
     */
    private String getGroup(int position) {
        JSONObject channel = getItem(position);
        String group = channel.optString("grupo", "");
        if (!TextUtils.isEmpty(group)) {
            return group;
        }
        String path = channel.optString("c", "");
        int dot = path.indexOf('.');
        return (dot < 0) ? path : path.substring(0, dot);
    }
}
