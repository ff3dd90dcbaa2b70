package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Publicación del timeline (tabla feeds).
 *
 * Se construye con Jackson desde el JSON de publicaciones del servidor, cuyas llaves son las
 * mismas que usa UcursosNotification: id, c, t, i, u, d, f, autor, cargo, codigo, m y g.
 * Las publicaciones que llegan por push se guardan en la misma tabla con from_push 1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feed extends BaseModel {

    public static final String TABLE_NAME = "feeds";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FEED_ID = "feed_id";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_MODULE_ICON_URL = "module_icon_url";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_AUTHOR_NAME = "author_name";
    public static final String COLUMN_AUTHOR_ROLE_ICON_URL = "author_role_icon_url";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_MODULE = "module_";
    public static final String COLUMN_GROUP = "group_";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_FROM_PUSH = "from_push";

    /**
     * Columnas de la tabla, en el orden en que se crean. _id es la primera.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_FEED_ID,
            COLUMN_CHANNEL,
            COLUMN_TITLE,
            COLUMN_MODULE_ICON_URL,
            COLUMN_URL,
            COLUMN_DESCRIPTION,
            COLUMN_DATE,
            COLUMN_AUTHOR_NAME,
            COLUMN_AUTHOR_ROLE_ICON_URL,
            COLUMN_CODE,
            COLUMN_MODULE,
            COLUMN_GROUP,
            COLUMN_SEEN,
            COLUMN_FROM_PUSH
    };

    @JsonProperty("id")
    private String feedId;

    @JsonProperty("c")
    private String channel;

    @JsonProperty("t")
    private String title;

    @JsonProperty("i")
    private String moduleIconUrl;

    @JsonProperty("u")
    private String url;

    @JsonProperty("d")
    private String description;

    @JsonProperty("f")
    private String date;

    @JsonProperty("autor")
    private String authorName;

    @JsonProperty("cargo")
    private String authorRoleIconUrl;

    @JsonProperty("codigo")
    private String code;

    @JsonProperty("m")
    private String module;

    @JsonProperty("g")
    private String group;

    /**
     * Constructor vacío para Jackson.
     */
    public Feed() {
    }

    public String getFeedId() {
        return feedId;
    }

    public String getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }

    /**
     * Las publicaciones del servidor llegan como no vistas y no push; quien sincroniza conserva
     * esos estados de las filas que ya existían.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FEED_ID, feedId);
        values.put(COLUMN_CHANNEL, channel);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_MODULE_ICON_URL, moduleIconUrl);
        values.put(COLUMN_URL, url);
        values.put(COLUMN_DESCRIPTION, description);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_AUTHOR_NAME, authorName);
        values.put(COLUMN_AUTHOR_ROLE_ICON_URL, authorRoleIconUrl);
        values.put(COLUMN_CODE, code);
        values.put(COLUMN_MODULE, module);
        values.put(COLUMN_GROUP, group);
        values.put(COLUMN_SEEN, 0);
        values.put(COLUMN_FROM_PUSH, 0);
        return values;
    }

    /**
     * Query de creación de la tabla feeds. feed_id es único: una publicación que vuelve a
     * llegar reemplaza a la guardada (bulkInsert usa INSERT OR REPLACE).
     */
    public static String getSqlCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_FEED_ID + " TEXT NOT NULL UNIQUE, "
                + COLUMN_CHANNEL + " TEXT, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_MODULE_ICON_URL + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_DATE + " TEXT, "
                + COLUMN_AUTHOR_NAME + " TEXT, "
                + COLUMN_AUTHOR_ROLE_ICON_URL + " TEXT, "
                + COLUMN_CODE + " TEXT, "
                + COLUMN_MODULE + " TEXT, "
                + COLUMN_GROUP + " TEXT, "
                + COLUMN_SEEN + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_FROM_PUSH + " INTEGER NOT NULL DEFAULT 0"
                + ")";
    }

    /**
     * Borra todas las publicaciones (incluidas las recibidas por push).
     *
     * @return número de filas borradas
     */
    public static int deleteAll(Context context) {
        return context.getContentResolver().delete(FeedsContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Marca como vistas las publicaciones del canal y de sus módulos, por ejemplo el canal
     * "curso.2024.x" marca "curso.2024.x" y "curso.2024.x.novedades".
     *
     * @param context contexto
     * @param channel canal abierto por el usuario
     * @return número de publicaciones marcadas
     */
    public static int markAsSeenFromChannel(Context context, String channel) {
        if (context == null || TextUtils.isEmpty(channel)) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String selection = COLUMN_SEEN + " = 0 AND " + channelsSelection(new String[]{channel}, args);

        ContentValues values = new ContentValues();
        values.put(COLUMN_SEEN, 1);
        return context.getContentResolver().update(
                FeedsContentProvider.CONTENT_URI,
                values,
                selection,
                args.toArray(new String[args.size()])
        );
    }

    /**
     * Borra las publicaciones de los canales dados y de sus módulos (por ejemplo al
     * desuscribirse de ellos).
     *
     * @param context  contexto
     * @param channels canales cuyas publicaciones se borran
     * @return número de publicaciones borradas
     */
    public static int deleteByChannels(Context context, String[] channels) {
        if (context == null || channels == null) {
            return 0;
        }
        List<String> valid = new ArrayList<>();
        for (String channel : channels) {
            if (!TextUtils.isEmpty(channel)) {
                valid.add(channel);
            }
        }
        // Sin canales no se borra nada: una selección vacía borraría la tabla completa.
        if (valid.isEmpty()) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String selection = channelsSelection(valid.toArray(new String[valid.size()]), args);
        return context.getContentResolver().delete(
                FeedsContentProvider.CONTENT_URI,
                selection,
                args.toArray(new String[args.size()])
        );
    }

    /**
     * Condición que acepta el canal exacto o cualquiera de sus sub canales ("canal.modulo").
     * Los valores van como parámetros en args; los comodines de LIKE del nombre se escapan.
     */
    private static String channelsSelection(String[] channels, List<String> args) {
        StringBuilder selection = new StringBuilder("(");
        for (int i = 0; i < channels.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(COLUMN_CHANNEL).append(" = ? OR ")
                    .append(COLUMN_CHANNEL).append(" LIKE ? ESCAPE '\\'");
            args.add(channels[i]);
            args.add(escapeLike(channels[i]) + ".%");
        }
        selection.append(")");
        return selection.toString();
    }

    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
