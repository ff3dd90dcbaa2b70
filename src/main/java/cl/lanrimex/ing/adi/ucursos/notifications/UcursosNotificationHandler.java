/*
 * Turns incoming course push messages into one shared, stacked notification. process appends the
 * message to the UcursosNotificationsCenter store, saves it, and precomputes a style: an inbox of
 * up to five recent titles when several are stored, or big text for a single entry. It also
 * records the previous newest entry and the processing time. The overridden NotificationHandler
 * hooks then read the center's current size and entries while the base builds the notification, so
 * process must run before notifyToUser.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.DateUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;

import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class UcursosNotificationHandler extends NotificationHandler {

	/**
	 * Minimum gap in milliseconds between the previous entry's date and processTime for sound and
	 * vibration to play.
	 */
	private static final long WAIT_BETWEEN_NOTIFICATIONS_TIME = 1500;
	/**
	 * Maximum number of inbox lines, and also the size above which a "more" summary is added.
	 */
	private static final int BIG_NOTIFICATION_MAX_LINES = 5;

	/**
	 * Shared store; every overridden hook reads its current size and entries when the notification
	 * is built.
	 */
	private UcursosNotificationsCenter notificationsCenter;
	/**
	 * Newest entry before this message was added, compared with processTime to debounce sound and
	 * vibration.
	 */
	private UcursosNotification previousNotification;
	/**
	 * Set by process and returned by getNotificationStyle, so it stays null if process has not
	 * run.
	 */
	private NotificationCompat.Style notificationStyle;

	private long processTime;
	
	public UcursosNotificationHandler(Context context, Map<String, String> msg) {
		super(context, msg);
		notificationsCenter = UcursosNotificationsCenter.getInstance(context);
	}

	@Override
	public boolean process() {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		if (!notificationManager.areNotificationsEnabled()) return false;
		// The class-level lock serialises the read, add and save on the shared center across
		// handler instances.
		synchronized (UcursosNotificationHandler.class) {
			if (notificationsCenter != null) {
				// Captured before add, so it holds the previous newest entry and not this message.
				previousNotification = notificationsCenter.get(notificationsCenter.size()-1);
				// Throws NullPointerException if the message has no "c" key.
				if (msg.get("c").equals("horario_curso")){
					SyncAdapterUtilities.forceStart(context, EventsContentProvider.AUTHORITY);
				}
				// Overwrites any "f" with the current time, so stored dates record arrival time,
				// which the debounce compares against.
				msg.put("f", DateUtilities.ISO_DATE_FORMATTER.format(new Date()));
				notificationsCenter.add(msg);
				notificationsCenter.save();
				int size = notificationsCenter.size();
				if (size == 0) return false;
				else if (size > 1) {
					String title = String.format(Locale.getDefault(), context.getString(R.string.notification_grouped_formatted),
							context.getString(R.string.app_name), size);
					NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
					style.setBigContentTitle(title);
					// Walks from newest to oldest and breaks after adding an index at or below
					// size-5. For size 8 it adds indices 7 down to 3.
					for (int i = size - 1; i >= 0; i--) {
						UcursosNotification n = notificationsCenter.get(i);
						if (n != null) {
							style.addLine(Html.fromHtml(n.getTitulo()));
							if (i <= size - BIG_NOTIFICATION_MAX_LINES) break;
						}
					}
					
					if (size > BIG_NOTIFICATION_MAX_LINES) {
						// Counts the entries left out of the list: size 8 gives 3 and the plural
						// string, while exactly one uses the singular string.
						int m = size - BIG_NOTIFICATION_MAX_LINES;
						if (m == 1)
							style.setSummaryText(context.getString(R.string.notification_grouped_more_formatted_1));
						else
							style.setSummaryText(String.format(context.getString(R.string.notification_grouped_more_formatted_2plus), m));
					}
					notificationStyle = style;
					SyncAdapterUtilities.setUpdate(context, FeedsContentProvider.AUTHORITY);
				} else {
					// With one stored entry, the expanded view shows its full description under
					// its title.
					UcursosNotification n = notificationsCenter.get(size-1);
					notificationStyle = new NotificationCompat.BigTextStyle()
							.setBigContentTitle(n.getTitulo())
							.bigText(n.getDescripcion());
				}
				processTime = System.currentTimeMillis();
				return true;
			}
			// Without a center, no style is built but true is still returned.
			previousNotification = null;
			return true;
		}
	}

	@Override
	Intent getNotificationIntent() {
		// With one entry, the activity receives its url as "u". Otherwise, including zero entries,
		// "u" is removed and "c" points to the channel list.
		Intent intent = super.getNotificationIntent();
		SyncAdapterUtilities.setUpdate(context, FeedsContentProvider.AUTHORITY);
		if (notificationsCenter != null) {
			if (notificationsCenter.size() == 1) {
				UcursosNotification n = notificationsCenter.get(0);
				if (n != null) {
					intent.putExtra("u", n.getUrl());
				}
			} else {
				intent.removeExtra("u");
				intent.putExtra("c", "usuario.usuario.mis_canales");
			}
		}
		return intent;
	}

	@Override
	int getId() {
		// Fixed id, so each post replaces the previous notification instead of adding another.
		return 104;
	}

	@Override
	CharSequence getContentText() {
		// Shows the newest entry's description rendered from HTML.
		UcursosNotification n = notificationsCenter.get(notificationsCenter.size()-1);
		if (n == null) return null;
		return Html.fromHtml(n.getDescripcion());
	}

	@Override
	int getNumber() {
		// The base sets the badge number only when this is non-zero.
		return notificationsCenter.size();
	}

	@Override
	String getGroup() {
		// Returning null makes the base skip grouping when nothing is stored.
		if (notificationsCenter.size() == 0) return null;
		else return super.getGroup();
	}

	@Override
	NotificationCompat.Style getNotificationStyle() {
		return notificationStyle;
	}

	@Override
	boolean vibrate() {
		// Debounce: a gap of 900 ms, below 1500, skips vibration.
		if (previousNotification != null) {
			long diff = processTime - previousNotification.getDate().getTime();
			if (diff < WAIT_BETWEEN_NOTIFICATIONS_TIME) return false;
		}
		// Sizes 0 to 5 defer to the vibrate preference; six or more entries never vibrate.
		int size = notificationsCenter.size();
		if (size == 0 ||
				size == 1 ||
				size == 2 ||
				size == 3 ||
				size == 4 ||
				size == 5)
			return super.vibrate();
		else return false;
	}

	@Override
	boolean sound() {
		// The base calls this only outside quiet time, so here only the debounce can mute sound.
		if (previousNotification != null) {
			long diff = processTime - previousNotification.getDate().getTime();
			if (diff < WAIT_BETWEEN_NOTIFICATIONS_TIME) return false;
		}
		return true;
	}

	@Override
	void setLights(NotificationCompat.Builder builder) {
		// Replaces the base's 500 ms blink: 500/500 ms for up to 3 entries, 1000/1000 ms for 4 or
		// 5, and 1500/1500 ms for more.
		super.setLights(builder);
		int size = notificationsCenter.size();
		if (size == 0 ||
				size == 1 ||
				size == 2 ||
				size == 3)
			builder.setLights(getNotificationColor(), 500, 500);
		else if (size == 4 ||
				size == 5)
			builder.setLights(getNotificationColor(), 1000, 1000);
		else
			builder.setLights(getNotificationColor(), 1500, 1500);
	}

	@Override
	CharSequence getContentTitle() {
		// Uses the entry's title only for a single entry; an empty or null title falls back to the
		// base "Ucampus".
		if (notificationsCenter.size() == 1) {
			UcursosNotification n = notificationsCenter.get(0);
			CharSequence title = (n != null) ? n.getTitulo() : null;
			if (TextUtils.isEmpty(title))
				return super.getContentTitle();
			else
				return title;
		} else return super.getContentTitle();
	}

	@Override
	Bitmap getLargeNotificationIcon() {
		// A large icon is shown only for a single entry, using the same module code as
		// UcursosNotification.
		if (notificationsCenter.size() != 1) return null;
		UcursosNotification n = notificationsCenter.get(0);
		String canal = n != null ? n.getCanal() : null;
		if (TextUtils.isEmpty(canal)) return null;
		String code = canal.substring(canal.lastIndexOf(".") + 1);
		if (TextUtils.isEmpty(code)) return null;
		try {
			String url = "https://campus.example/d/images/servicios/" + code + ".png";
			// submit().get() blocks the calling thread until the image loads or fails. Any
			// exception yields null, so the notification is shown without a large icon.
			return Glide
					.with(context)
					.asBitmap()
					.load(url)
					.submit().get();
		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	boolean isUserNotifiable() {
		// Always true, so notifyToUser is gated only by a non-null context and at least one
		// account.
		return true;
	}

}
