package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;
import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;

import org.json.JSONObject;

/**
 * Elemento del menú lateral (tabla menu_elements).
 *
 * Cada fila es un item del menú con su categoría en "type"; la cabecera del usuario se guarda
 * con type USER_HEADER_TYPE (ver MenuUtilities).
 */
public class Menu extends BaseModel {

    public static final String TABLE_NAME = "menu_elements";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_TYPE = "type";

    /**
     * Columnas de la tabla, en el orden en que se crean. _id es la primera.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_TITLE,
            COLUMN_URL,
            COLUMN_ICON,
            COLUMN_CHANNEL,
            COLUMN_TYPE
    };

    private final String title;
    private final String url;
    private final String icon;
    private final String channel;
    private final String type;

    /**
     * Construye el elemento a partir de un item del menú del servidor:
     * t (título), u (url), i (ícono) y c (canal).
     *
     * @param item JSON del item (o de la cabecera "info" del usuario)
     * @param type categoría a la que pertenece el item
     */
    public Menu(JSONObject item, String type) {
        this.title = item.optString("t", "");
        this.url = item.optString("u", "");
        this.icon = item.optString("i", "");
        this.channel = item.optString("c", "");
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getChannel() {
        return channel;
    }

    public String getType() {
        return type;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_URL, url);
        values.put(COLUMN_ICON, icon);
        values.put(COLUMN_CHANNEL, channel);
        values.put(COLUMN_TYPE, type);
        return values;
    }

    /**
     * Query de creación de la tabla menu_elements.
     */
    public static String getSqlCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_ICON + " TEXT, "
                + COLUMN_CHANNEL + " TEXT, "
                + COLUMN_TYPE + " TEXT"
                + ")";
    }

    /**
     * Borra todos los elementos del menú a través de su content provider, que avisa a los
     * observadores.
     *
     * @return número de filas borradas
     */
    public static int deleteAll(Context context) {
        return context.getContentResolver().delete(MenuContentProvider.CONTENT_URI, null, null);
    }
}
