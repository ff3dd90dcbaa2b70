package cl.lanrimex.ing.adi.ucursos.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Centro de notificaciones: las publicaciones recibidas por push que el usuario aún no ha visto.
 *
 * Se guardan en la tabla feeds con from_push 1 y seen 0, así también aparecen en el timeline, y
 * dejan de estar aquí cuando se marcan como vistas (Feed.markAsSeenFromChannel). Los índices van
 * de la más antigua (0) a la más nueva (size() - 1).
 */
public class UcursosNotificationsCenter {

    private static UcursosNotificationsCenter instance;

    private Context context;

    /**
     * Mensajes agregados con add que aún no se guardan con save.
     */
    private final List<Map<String, String>> unsaved = new ArrayList<>();

    private UcursosNotificationsCenter(Context context) {
        this.context = context;
    }

    /**
     * @param context cualquier contexto; se guarda el de la aplicación
     * @return el centro de notificaciones, o null sin contexto
     */
    public static synchronized UcursosNotificationsCenter getInstance(Context context) {
        if (context == null) {
            return null;
        }
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new UcursosNotificationsCenter(applicationContext);
        } else {
            instance.context = applicationContext;
        }
        return instance;
    }

    /**
     * Agrega un mensaje push (llaves c, t, u, d, f, ...). Un mensaje que no se puede leer como
     * notificación (sin canal o con fecha inválida) se descarta.
     *
     * @return true si se agregó
     */
    public synchronized boolean add(Map<String, String> msg) {
        if (msg == null) {
            return false;
        }
        try {
            new UcursosNotification(msg);
        } catch (ParseException | RuntimeException e) {
            CrashUtilities.report(e);
            return false;
        }
        unsaved.add(new HashMap<>(msg));
        return true;
    }

    /**
     * Guarda en feeds los mensajes agregados. Si ya hay una publicación con la misma url, esa
     * pasa a ser push, no vista y con la fecha del mensaje; si no, se inserta una nueva.
     */
    public synchronized void save() {
        for (Map<String, String> msg : unsaved) {
            UcursosNotification notification;
            try {
                notification = new UcursosNotification(msg);
            } catch (ParseException | RuntimeException e) {
                CrashUtilities.report(e);
                continue;
            }

            if (!TextUtils.isEmpty(notification.getUrl())) {
                // La fecha pasa a ser la de llegada, así queda como la más nueva del centro
                ContentValues pushed = new ContentValues();
                pushed.put(Feed.COLUMN_FROM_PUSH, 1);
                pushed.put(Feed.COLUMN_SEEN, 0);
                pushed.put(Feed.COLUMN_DATE, notification.getStrDate());
                int updated = context.getContentResolver().update(
                        FeedsContentProvider.CONTENT_URI,
                        pushed,
                        Feed.COLUMN_URL + " = ?",
                        new String[]{notification.getUrl()}
                );
                if (updated > 0) {
                    continue;
                }
            }

            context.getContentResolver().bulkInsert(
                    FeedsContentProvider.CONTENT_URI,
                    new ContentValues[]{toContentValues(msg, notification)}
            );
        }
        unsaved.clear();
    }

    /**
     * @return cantidad de notificaciones no vistas
     */
    public synchronized int size() {
        return load().size();
    }

    /**
     * @param i índice, 0 la más antigua y size() - 1 la más nueva
     * @return la notificación, o null si el índice está fuera de rango
     */
    public synchronized UcursosNotification get(int i) {
        List<UcursosNotification> notifications = load();
        if (i < 0 || i >= notifications.size()) {
            return null;
        }
        return notifications.get(i);
    }

    /**
     * Lee las publicaciones push no vistas, de la más antigua a la más nueva, seguidas de las
     * agregadas que aún no se guardan.
     */
    private List<UcursosNotification> load() {
        List<UcursosNotification> notifications = new ArrayList<>();
        Cursor cursor = DBHelper.getInstance(context).getReadableDatabase().query(
                Feed.TABLE_NAME,
                null,
                Feed.COLUMN_FROM_PUSH + " = ? AND " + Feed.COLUMN_SEEN + " = ?",
                new String[]{"1", "0"},
                null,
                null,
                Feed.COLUMN_DATE + " ASC, " + Feed.COLUMN_ID + " ASC"
        );
        try {
            while (cursor.moveToNext()) {
                try {
                    notifications.add(UcursosNotification.fromCursor(cursor));
                } catch (ParseException | RuntimeException e) {
                    // Una fila que no se puede leer no cuenta como notificación
                    CrashUtilities.report(e);
                }
            }
        } finally {
            cursor.close();
        }
        for (Map<String, String> msg : unsaved) {
            try {
                notifications.add(new UcursosNotification(msg));
            } catch (ParseException | RuntimeException e) {
                CrashUtilities.report(e);
            }
        }
        return notifications;
    }

    private static ContentValues toContentValues(Map<String, String> msg, UcursosNotification notification) {
        ContentValues values = new ContentValues();
        values.put(Feed.COLUMN_FEED_ID, getFeedId(msg, notification));
        values.put(Feed.COLUMN_CHANNEL, notification.getCanal());
        values.put(Feed.COLUMN_TITLE, notification.getTitulo());
        values.put(Feed.COLUMN_MODULE_ICON_URL,
                TextUtils.isEmpty(msg.get("i")) ? notification.getImage() : msg.get("i"));
        values.put(Feed.COLUMN_URL, notification.getUrl());
        values.put(Feed.COLUMN_DESCRIPTION, notification.getDescripcion());
        values.put(Feed.COLUMN_DATE, notification.getStrDate());
        values.put(Feed.COLUMN_AUTHOR_NAME, notification.getAutor());
        values.put(Feed.COLUMN_AUTHOR_ROLE_ICON_URL, notification.getCargo());
        values.put(Feed.COLUMN_CODE, notification.getCodigo());
        values.put(Feed.COLUMN_MODULE,
                TextUtils.isEmpty(msg.get("m")) ? notification.getModulo() : msg.get("m"));
        values.put(Feed.COLUMN_GROUP, msg.get("g"));
        values.put(Feed.COLUMN_SEEN, 0);
        values.put(Feed.COLUMN_FROM_PUSH, 1);
        return values;
    }

    /**
     * El id de la publicación si el mensaje lo trae ("id" o "message_id"); si no, uno derivado
     * del contenido del mensaje.
     */
    private static String getFeedId(Map<String, String> msg, UcursosNotification notification) {
        if (!TextUtils.isEmpty(msg.get("id"))) {
            return msg.get("id");
        }
        if (!TextUtils.isEmpty(msg.get("message_id"))) {
            return msg.get("message_id");
        }
        String source = String.format("%s.%s.%s.%s.%s", notification.getCanal(), notification.getUrl(),
                notification.getAutor(), notification.getStrDate(), notification.getTitulo());
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("push.");
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "push." + source;
        }
    }
}
