package cl.lanrimex.ing.adi.ucursos.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;

/**
 * Dialogos de mensajes. Cada dialogo se registra en la actividad con putDialog, para que ella lo
 * cierre al detenerse, y solo se muestra mientras la actividad está en primer plano.
 */
public class MessageUtilities {

    /**
     * Muestra un mensaje con un botón para cerrarlo.
     */
    public static void showDialog(ActivityRunningInterface activity, int messageId) {
        if (activity == null || activity.getActivity() == null) {
            return;
        }
        showDialog(activity, activity.getActivity().getString(messageId));
    }

    /**
     * Muestra un mensaje con un botón para cerrarlo.
     */
    public static void showDialog(ActivityRunningInterface activity, String message) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        show(activity, builder);
    }

    /**
     * Muestra un mensaje con título y un botón que abre url en el navegador.
     */
    public static void showDialogForUrl(final ActivityRunningInterface activity, String title,
                                        String message, final String url) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_open_url, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity current = activity.getActivity();
                        if (current == null) {
                            return;
                        }
                        try {
                            current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            CrashUtilities.report(e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        show(activity, builder);
    }

    /**
     * Muestra una confirmación: el botón positivo (positiveText) ejecuta listener y el negativo
     * solo cierra el dialogo.
     */
    public static void showDialog(ActivityRunningInterface activity, String title, String message,
                                  String positiveText, DialogInterface.OnClickListener listener) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(android.R.string.cancel, null);
        show(activity, builder);
    }

    private static boolean canShow(ActivityRunningInterface activity) {
        return activity != null && activity.isActivityRunning() && activity.getActivity() != null
                && !activity.getActivity().isFinishing();
    }

    /**
     * Crea y muestra el dialogo en el thread principal, comprobando otra vez que la actividad
     * siga en primer plano.
     */
    private static void show(final ActivityRunningInterface activity, final AlertDialog.Builder builder) {
        activity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canShow(activity)) {
                    return;
                }
                AlertDialog dialog = builder.create();
                activity.putDialog(dialog);
                dialog.show();
            }
        });
    }
}
