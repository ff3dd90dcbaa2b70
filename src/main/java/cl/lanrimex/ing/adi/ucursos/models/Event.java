package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Evento del horario (tabla events).
 *
 * Se construye con Jackson desde el JSON de eventos del servidor, cuyas llaves son las columnas
 * de la tabla: date (yyyy-MM-dd), start_time_str y end_time_str (HH:mm), title, type, code,
 * rooms, channel, day_of_week (lunes 1 ... domingo 7) y hash, que identifica al evento (es único
 * en la tabla). Si faltan, day_of_week se calcula desde la fecha y hash desde el contenido.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseModel {

    public static final String TABLE_NAME = "events";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_ROOMS = "rooms";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DAY_OF_WEEK = "day_of_week";
    public static final String COLUMN_START_TIME_STR = "start_time_str";
    public static final String COLUMN_END_TIME_STR = "end_time_str";

    /**
     * Columnas de la tabla, en el orden en que se crean. _id es la primera.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_HASH,
            COLUMN_TITLE,
            COLUMN_TYPE,
            COLUMN_CODE,
            COLUMN_ROOMS,
            COLUMN_CHANNEL,
            COLUMN_DATE,
            COLUMN_DAY_OF_WEEK,
            COLUMN_START_TIME_STR,
            COLUMN_END_TIME_STR
    };

    /**
     * Colores que se reparten entre los canales, en orden de aparición.
     */
    private static final int[] CHANNEL_COLORS = new int[]{
            0x1E88E5, // azul
            0xE53935, // rojo
            0x43A047, // verde
            0xFB8C00, // naranjo
            0x8E24AA, // morado
            0x00ACC1, // cian
            0x6D4C41, // café
            0xD81B60, // rosado
            0x3949AB, // índigo
            0x7CB342, // verde claro
            0xF4511E, // naranjo oscuro
            0x546E7A  // gris azulado
    };

    private static final String CHANNEL_COLORS_PREFERENCES = "EVENTS_CHANNEL_COLORS";
    private static final String CHANNEL_COLORS_COUNT = "__count";
    private static final Object colorsLock = new Object();

    @JsonProperty(COLUMN_HASH)
    private String hash;

    @JsonProperty(COLUMN_TITLE)
    private String title;

    @JsonProperty(COLUMN_TYPE)
    private String type;

    @JsonProperty(COLUMN_CODE)
    private String code;

    @JsonProperty(COLUMN_ROOMS)
    private String rooms;

    @JsonProperty(COLUMN_CHANNEL)
    private String channel;

    @JsonProperty(COLUMN_DATE)
    private String date;

    @JsonProperty(COLUMN_DAY_OF_WEEK)
    private Integer dayOfWeek;

    @JsonProperty(COLUMN_START_TIME_STR)
    private String startTime;

    @JsonProperty(COLUMN_END_TIME_STR)
    private String endTime;

    /**
     * Constructor vacío para Jackson.
     */
    public Event() {
    }

    public String getTitle() {
        return title;
    }

    public String getChannel() {
        return channel;
    }

    public String getDate() {
        return date;
    }

    /**
     * Día de la semana del evento: lunes 1 ... domingo 7. Si el servidor no lo entrega se
     * calcula desde la fecha; 0 si la fecha no es válida.
     */
    public int getDayOfWeek() {
        if (dayOfWeek != null) {
            return dayOfWeek;
        }
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Date day;
        try {
            day = format.parse(date);
        } catch (ParseException e) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Calendar: domingo 1 ... sábado 7
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        return calendarDay == Calendar.SUNDAY ? 7 : calendarDay - 1;
    }

    /**
     * Identificador del evento. Si el servidor no lo entrega, el MD5 (hex) de canal, fecha,
     * horas, tipo, código y título.
     */
    public String getHash() {
        if (!TextUtils.isEmpty(hash)) {
            return hash;
        }
        String source = String.format("%s|%s|%s|%s|%s|%s|%s",
                channel, date, startTime, endTime, type, code, title);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return source;
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_HASH, getHash());
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_CODE, code == null ? "" : code);
        values.put(COLUMN_ROOMS, rooms);
        values.put(COLUMN_CHANNEL, channel);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_DAY_OF_WEEK, getDayOfWeek());
        values.put(COLUMN_START_TIME_STR, startTime);
        values.put(COLUMN_END_TIME_STR, endTime);
        return values;
    }

    /**
     * Query de creación de la tabla events, con hash único.
     */
    public static String getSqlCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_HASH + " TEXT NOT NULL UNIQUE, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_TYPE + " TEXT, "
                + COLUMN_CODE + " TEXT, "
                + COLUMN_ROOMS + " TEXT, "
                + COLUMN_CHANNEL + " TEXT, "
                + COLUMN_DATE + " TEXT, "
                + COLUMN_DAY_OF_WEEK + " INTEGER, "
                + COLUMN_START_TIME_STR + " TEXT, "
                + COLUMN_END_TIME_STR + " TEXT"
                + ")";
    }

    /**
     * Borra todos los eventos.
     *
     * @return número de filas borradas
     */
    public static int deleteAll(Context context) {
        return context.getContentResolver().delete(EventsContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Color (RGB) del canal. Cada canal nuevo toma el siguiente color de la paleta y lo conserva
     * desde entonces, así un curso se ve siempre del mismo color en el calendario y el widget.
     *
     * @param context contexto
     * @param channel canal del evento
     * @return color RGB del canal
     */
    public static int getChannelColor(Context context, String channel) {
        String key = channel == null ? "" : channel;
        synchronized (colorsLock) {
            SharedPreferences preferences =
                    context.getSharedPreferences(CHANNEL_COLORS_PREFERENCES, Context.MODE_PRIVATE);
            if (preferences.contains(key)) {
                return preferences.getInt(key, CHANNEL_COLORS[0]);
            }
            int count = preferences.getInt(CHANNEL_COLORS_COUNT, 0);
            int color = CHANNEL_COLORS[count % CHANNEL_COLORS.length];
            preferences.edit()
                    .putInt(key, color)
                    .putInt(CHANNEL_COLORS_COUNT, count + 1)
                    .apply();
            return color;
        }
    }
}
