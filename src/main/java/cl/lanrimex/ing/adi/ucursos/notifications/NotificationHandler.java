package cl.lanrimex.ing.adi.ucursos.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.providers.MenuPendingsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * <p>Razon: Permite crear, configurar y mostrar notificaciones.</p>
 * <p>Como usar:</p>
 * <p>
 * <p>Creé el handler de una subclase con:<br/>
 * context es el Context la aplicación<br/>
 * mensaje es un Map que contendrá los parámetros del mensaje<br/>
 * <p>Determinar si el usuario puede ser notificado:<br/>
 * <p>handler.isUserNotifiable()<br/>
 * retornará true si puede ser notificado y false sino<br/>
 * <p>Finalmente puede mostrar la notificación con<br/>
 * <p>handler.notifyToUser()<br/>
 */
public abstract class NotificationHandler {

	//Definirá un único identificador de canal en la push notification.
	public static String CHANNEL_ID = "unot";

	//Atributo contexto necesario para poder obtener datos del device con el sistema.
	protected Context context;

	//Atributo Map con los datos del mensaje.
	protected Map<String, String> msg;


	/**
	 * The map is kept by reference, so subclasses that put into msg change the caller's map.
	 */
	public NotificationHandler(Context context, Map<String, String> msg) {
		//Se define el contexto.
		this.context = context;

		this.msg = msg;
	}

	/**
	 * Used as the NotificationManager id. A subclass that returns a fixed value replaces its own
	 * earlier notification each time.
	 */
	abstract int getId();

	abstract boolean isUserNotifiable();

	public abstract boolean process();

	CharSequence getContentTitle() {
		return "Ucampus";
	}

	int getSmallNotificationIcon() {
		return R.drawable.ic_stat_notify;
	}

	Bitmap getLargeNotificationIcon() {
		return null;
	}

	String getGroup() {
		return "Ucampus";
	}

	abstract CharSequence getContentText();

	CharSequence getTicker() {
		return getContentText();
	}

	long getTime() {
		return System.currentTimeMillis();
	}

	int getNumber() {
		return 0;
	}

	int getBackgroundColor() {
		return ContextCompat.getColor(context, R.color.notification_icon);
	}

	int getNotificationColor() {
		return ContextCompat.getColor(context, R.color.notification_light);
	}

	NotificationCompat.Style getNotificationStyle() {
		return null;
	}

	boolean setAutoCancel() {
		return true;
	}

	/**
	 * Quiet time applies only when the preference is on (default off). It covers any moment before
	 * 07:00 or after 23:00 today, local time. Example: 23:30 or 06:59 is quiet, 12:00 is not.
	 */
	boolean isInQuietTime() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getResources().getString(R.string.preferences_key_notifications_quiet_time);
		boolean quietTimeEnabled = prefs.getBoolean(key, false);
		if (!quietTimeEnabled) return false;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(0);
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, month);
		date.set(Calendar.DAY_OF_MONTH, day);
		date.set(Calendar.HOUR_OF_DAY, 7);
		long start = date.getTimeInMillis();
		date.set(Calendar.HOUR_OF_DAY, 23);
		long end = date.getTimeInMillis();
		long nowMs = new Date().getTime();
		return start > nowMs || nowMs > end;
	}

	boolean sound() {
		return true;
	}

	boolean vibrate() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getResources().getString(R.string.preferences_key_notifications_vibrate);
		// Vibration is on unless the user turned it off.
		return prefs.getBoolean(key, true);
	}

	long[] getVibratePattern() {
		// The first value is a delay, then on and off alternate. That gives three 50 ms pulses,
		// the last one after a 100 ms pause.
		return new long[]{50, 50, 50, 50, 100, 50};
	}

	void setLights(NotificationCompat.Builder builder) {
		builder.setLights(getNotificationColor(), 500, 500);
	}

	Notification getNotification() {
		// notifyToUser checks context before calling this, so a null return is not reached from
		// there.
		if (context == null) return null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentTitle(getContentTitle())
				.setContentText(getContentText())
				.setTicker(getTicker())
				.setWhen(getTime())
				.setSmallIcon(getSmallNotificationIcon());

		String group = getGroup();
		if (group != null) {
			// Every notification in the group is marked as its own summary.
			builder.setGroup(group).setGroupSummary(true);
		}

		Bitmap largeIcon = getLargeNotificationIcon();
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		NotificationCompat.Style notificationStyle = getNotificationStyle();
		if (notificationStyle != null) {
			builder.setStyle(notificationStyle);
		}

		int number = getNumber();
		// A zero count leaves the number unset rather than showing 0.
		if (number != 0) {
			builder.setNumber(number);
		}

		builder.setColor(getBackgroundColor());
		builder.setAutoCancel(setAutoCancel());

		// Quiet time silences lights, sound and vibration, but the notification is still posted.
		if (!isInQuietTime()) {
			setLights(builder);

			if (sound()) {
				builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
			}

			if (vibrate()) {
				builder.setVibrate(getVibratePattern());
			}
		} else {
			// From Android 8 sound, vibration and lights come from the channel: mute this one.
			builder.setSilent(true);
		}

		return builder.build();
	}

	Intent getNotificationIntent() {
		return MainActivity.getNewActivityIntent(context);
	}

	public void notifyToUser() {
		if (context == null || !isUserNotifiable()) {
			return;
		}
		UcursosApi api = UcursosApi.getInstance(context);
		// With no account signed in, nothing is shown.
		if (api.getAccountsCount() == 0) {
			return;
		}
		final Notification notification = getNotification();

		Intent notificationIntent = getNotificationIntent();
		// From API 23 the intent is marked immutable. Request code 0 with FLAG_UPDATE_CURRENT
		// means each new notification overwrites the extras of the previous pending intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		else
			notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(getId(), notification);

		SyncAdapterUtilities.forceStart(context, MenuPendingsContentProvider.AUTHORITY);
	}

	/**
	 * Create the NotificationChannel, but only on API 26+ because
	 * the NotificationChannel class is new and not in the support library.
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Must use the same CHANNEL_ID the builder uses, or notifications on API 26+ have no
			// channel.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
