package cl.lanrimex.ing.adi.ucursos.utilities;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utilidades de fechas.
 */
public class DateUtilities {

    /**
     * Formato ISO 8601 de las fechas de publicaciones y notificaciones, por ejemplo
     * "2024-03-05T14:07:09.512-0300". Al leer acepta también menos dígitos de fracción, como
     * "2024-03-05T14:07:09.09-0300" que escribe UcursosNotification.
     * Se comparte entre hilos, por eso formatear y leer están sincronizados.
     */
    public static final SimpleDateFormat ISO_DATE_FORMATTER = new SynchronizedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private DateUtilities() {
    }

    /**
     * SimpleDateFormat que se puede usar desde varios hilos a la vez.
     */
    private static class SynchronizedDateFormat extends SimpleDateFormat {

        SynchronizedDateFormat(String pattern) {
            super(pattern, Locale.US);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }
}
