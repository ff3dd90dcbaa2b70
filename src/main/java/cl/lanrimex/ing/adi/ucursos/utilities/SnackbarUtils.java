/*
 * Shows colored Snackbars from a View or a Fragment by funnelling several overloads into one final
 * method, which checks its inputs, picks background, text and action colors for the type, and
 * shows the bar. Overloads that take no type read it from the first character of the text: '+' for
 * success, '-' for error, '*' for normal, and anything else for warning with the text kept whole.
 * Fragment overloads pass on the fragment's view and context, and resource overloads resolve the
 * string first.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import cl.lanrimex.ing.adi.ucursos.R;

import com.google.android.material.snackbar.Snackbar;

/**
 * Wrapper class to show Snackbar on different devices
 *
 */
public class SnackbarUtils {

    /**
     * DEFAULT has no case of its own in the color switch, so it gets the same normal colors as
     * NORMAL.
     */
    public static enum Type { DEFAULT, NORMAL, SUCCESS, WARNING, ERROR }

    /**
     * A null context returns before the string lookup, and a null view is rejected later by the
     * six-argument overload.
     */
    public static void snackbar(int resource, Type type, View vista, Context contexto) {

        if (contexto == null) {
            return;
        }
        snackbar(contexto.getString(resource), type, vista, contexto);
    }

    public static void snackbar(int resource, Type type, Fragment fragment) {
        snackbar(fragment.getContext().getString(resource), type, fragment.getView(), fragment.getContext());
    }

    public static void snackbar(String texto, Type tipo, Fragment fragment) {
        snackbar(texto, tipo, fragment.getView(), fragment.getContext());
    }

    public static void snackbar(String texto, Fragment fragment, View.OnClickListener listener,
                                String actionStr) {
        snackbar(texto, fragment.getView(), fragment.getContext(),
                listener, actionStr);
    }
    /**
     * With no listener the bar has no action, and its duration depends only on the text length.
     */
    public static void snackbar(String texto, Fragment fragment) {
        snackbar(texto, fragment.getView(), fragment.getContext(), null);
    }

    public static void snackbar(String texto, Type tipo, View vista, Context contexto) {
        snackbar(texto, tipo, vista, contexto, null, null);
    }

    public static void snackbar(String texto, View vista, Context contexto, View.OnClickListener listener) {
        snackbar(texto, vista, contexto, listener, null);
    }

    /**
     * Null or empty text returns here, before charAt(0) is read.
     */
    public static void snackbar(String texto, View vista, Context contexto, View.OnClickListener listener, String actionText) {
        if (TextUtils.isEmpty(texto)) {
            return;
        }

        SnackbarUtils.Type tipo;
        // Example: "+Saved" shows "Saved" with success colors, while "Saved" keeps its first
        // letter and shows with warning colors.
        switch(texto.charAt(0)) {
            case '+':
                tipo = SnackbarUtils.Type.SUCCESS;
                texto = texto.substring(1);
                break;
            case '-':
                tipo = SnackbarUtils.Type.ERROR;
                texto = texto.substring(1);
                break;
            case '*':
                tipo = SnackbarUtils.Type.NORMAL;
                texto = texto.substring(1);
                break;
            // The first character is not stripped here because it belongs to the message.
            default:
                tipo = SnackbarUtils.Type.WARNING;
                break;
        }

        snackbar(texto, tipo, vista, contexto, listener, actionText);
    }

    /**
     * Every other overload ends here, and a null type, view or context, or empty text, shows
     * nothing.
     */
    public static void snackbar(String texto, Type tipo, View vista, Context contexto, View.OnClickListener listener, String actionText) {
        // Filtrar parametros
        if(TextUtils.isEmpty(texto) || tipo == null || vista == null || contexto == null) {
            return;
        }

        int colorAction;
        int colorText;
        int colorBackground;
        switch(tipo) {
            case SUCCESS:
                colorBackground = R.color.snackbar_success_bg;
                colorText       = R.color.snackbar_success_text;
                colorAction     = R.color.snackbar_success_action;
                break;
            case ERROR:
                colorBackground = R.color.snackbar_error_bg;
                colorText       = R.color.snackbar_error_text;
                colorAction     = R.color.snackbar_error_action;
                break;
            case WARNING:
                colorBackground = R.color.snackbar_warning_bg;
                colorText       = R.color.snackbar_warning_text;
                colorAction     = R.color.snackbar_warning_action;
                break;
            default:
                colorAction     = R.color.snackbar_normal_action;
                colorText       = R.color.snackbar_normal_text;
                colorBackground = R.color.snackbar_normal_bg;
                break;
        }
        // The text is parsed as HTML and turned back into plain text, so tags are dropped and
        // entities decoded before the length check.
        texto = Html.fromHtml(texto).toString();

        // Example: 101 plain characters give LENGTH_LONG, while 100 give LENGTH_SHORT.
        int duration = texto.length() > 100 ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
        // A bar with an action is always long, whatever the text length.
        Snackbar s = Snackbar.make(vista, texto, listener == null ? duration : Snackbar.LENGTH_LONG);
        if(listener != null) {
            // A null or empty label falls back to "Ver".
            String action = (TextUtils.isEmpty(actionText)) ? "Ver" : actionText;
            s.setAction(action, listener);
        }

        int colorActionF;
        int colorTextF;
        int colorBackgroundF;
        // From API 23 the getColor overload that takes a theme is used with no theme, and older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorTextF = contexto.getResources().getColor(colorText,null);
            colorBackgroundF = contexto.getResources().getColor(colorBackground,null);
            colorActionF = contexto.getResources().getColor(colorAction,null);
        } else {
            colorTextF = contexto.getResources().getColor(colorText);
            colorBackgroundF = contexto.getResources().getColor(colorBackground);
            colorActionF = contexto.getResources().getColor(colorAction);
        }

        // The resolved color ints, not the resource ids, are applied to the bar before it is
        // shown.
        s.setBackgroundTint(colorBackgroundF);
        s.setTextColor(colorTextF);
        s.setActionTextColor(colorActionF);

        s.show();
    }
}
