package cl.lanrimex.ing.adi.ucursos.utilities;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

/**
 * Reporte de errores a Crashlytics.
 */
public class CrashUtilities {

    /**
     * Asocia los reportes siguientes al usuario (vacío si aún no se conoce).
     */
    public static void setup(String username) {
        FirebaseCrashlytics.getInstance().setUserId(username == null ? "" : username);
    }

    /**
     * Reporta una excepción capturada.
     */
    public static void report(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Reporta una excepción capturada junto con los datos que la produjeron, que quedan en el log
     * del reporte.
     */
    public static void report(Throwable throwable, byte[] data) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (data != null) {
            crashlytics.log("Datos: " + new String(data, StandardCharsets.UTF_8));
        }
        crashlytics.recordException(throwable);
    }
}
