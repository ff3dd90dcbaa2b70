package cl.lanrimex.ing.adi.ucursos.layouts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import cl.lanrimex.ing.adi.ucursos.adapters.MenuElementsCursorAdapter;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doodle del menú lateral: imagen ocasional (aniversarios, fechas especiales) que el servidor
 * entrega junto al menú, en el objeto "doodle" de /kernel/menu.
 *
 * {@link #set(Context, JSONObject)} guarda el doodle de la última respuesta (o lo borra si no
 * vino) y esta vista, en la cabecera de usuario del menú, muestra el guardado: la imagen "i" con
 * el texto "t" como descripción. Sin doodle la vista no ocupa espacio.
 */
public class Doodle extends AppCompatImageView {

    private static final String PREFERENCES_FILE = "doodle";
    private static final String KEY_DOODLE = "doodle";

    public Doodle(Context context) {
        super(context);
    }

    public Doodle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Doodle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Guarda el doodle de la respuesta del menú, o borra el anterior si la respuesta no trae uno.
     *
     * @param context contexto
     * @param doodle  objeto "doodle" de la respuesta, o null
     */
    public static void set(Context context, JSONObject doodle) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (doodle == null || TextUtils.isEmpty(doodle.optString("i"))) {
            editor.remove(KEY_DOODLE);
        } else {
            editor.putString(KEY_DOODLE, doodle.toString());
        }
        editor.apply();
    }

    /**
     * @return el doodle guardado, o null si no hay
     */
    public static JSONObject get(Context context) {
        if (context == null) {
            return null;
        }
        String stored = getPreferences(context).getString(KEY_DOODLE, null);
        if (stored == null) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Muestra el doodle guardado; sin doodle la vista queda oculta.
     */
    public void show() {
        JSONObject doodle = get(getContext());
        if (doodle == null) {
            Glide.with(getContext().getApplicationContext()).clear(this);
            setImageDrawable(null);
            setContentDescription(null);
            setVisibility(View.GONE);
            return;
        }
        setContentDescription(doodle.optString("t", null));
        setVisibility(View.VISIBLE);
        Glide.with(getContext().getApplicationContext())
                .load(MenuElementsCursorAdapter.getIconUrl(doodle.optString("i")))
                .into(this);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
