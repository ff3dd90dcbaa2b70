package cl.lanrimex.ing.adi.ucursos_api;

import cl.ucampus.gendarmeria.R;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Petición a Ucursos creada por UcursosApi (makeGetRequest, makePostRequest, getHeadersRequest).
 * Se ejecuta con asyncExecute o blockingExecute; en ambos casos el callback recibe el éxito o el
 * error, y después onUcursosApiPostExecution.
 */
public class UcursosRequest {
    private final UcursosApi api;
    private final Request request;
    private final boolean headersOnly;

    UcursosRequest(UcursosApi api, Request request, boolean headersOnly) {
        this.api = api;
        this.request = request;
        this.headersOnly = headersOnly;
    }

    /**
     * Ejecuta la petición fuera del thread principal y entrega el resultado en el thread
     * principal. Sin conexión informa UcursosNoNetworkConnectionError de inmediato.
     */
    public void asyncExecute(final UcursosApiCallback callback) {
        if (!NetworkUtilities.isConnected(api.getContext())) {
            final Outcome outcome = new Outcome(api.getNoNetworkError());
            ApplicationUtilities.postOnMainThread(() -> deliver(outcome, callback));
            return;
        }
        api.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failedRequest, IOException e) {
                final Outcome outcome = new Outcome(api.getErrorFor(e));
                ApplicationUtilities.postOnMainThread(() -> deliver(outcome, callback));
            }

            @Override
            public void onResponse(Response response) {
                final Outcome outcome = read(response);
                ApplicationUtilities.postOnMainThread(() -> deliver(outcome, callback));
            }
        });
    }

    /**
     * Ejecuta la petición en el thread actual (no el principal) y entrega el resultado en ese
     * mismo thread.
     */
    public void blockingExecute(UcursosApiCallback callback) {
        if (!NetworkUtilities.isConnected(api.getContext())) {
            deliver(new Outcome(api.getNoNetworkError()), callback);
            return;
        }
        Outcome outcome;
        try {
            outcome = read(api.getHttpClient().newCall(request).execute());
        } catch (IOException e) {
            outcome = new Outcome(api.getErrorFor(e));
        }
        deliver(outcome, callback);
    }

    private static void deliver(Outcome outcome, UcursosApiCallback callback) {
        if (callback == null) {
            return;
        }
        if (outcome.error != null) {
            callback.onUcursosApiError(outcome.error);
        } else {
            callback.onUcursosApiSuccess(outcome.data);
        }
        callback.onUcursosApiPostExecution();
    }

    /**
     * Lee la respuesta: el cuerpo (o los encabezados como JSON) si fue exitosa, el error si no.
     */
    private Outcome read(Response response) {
        try {
            if (!response.isSuccessful()) {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Sigue en 401 después de renovar el token
                    return new Outcome(new UcursosError(
                            api.getContext().getString(R.string.api_error_invalid_tokens),
                            UcursosErrorCodes.UpasaporteAccessTokenInvalid, body));
                }
                return new Outcome(new UcursosError(
                        api.getContext().getString(R.string.api_error_server_error),
                        UcursosErrorCodes.UcursosServerError, body));
            }
            if (headersOnly) {
                response.body().close();
                return new Outcome(headersAsJson(response.headers())
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            return new Outcome(response.body().bytes());
        } catch (IOException e) {
            return new Outcome(api.getErrorFor(e));
        } catch (JSONException e) {
            return new Outcome(new UcursosError(
                    api.getContext().getString(R.string.api_error_invalid_json_response),
                    UcursosErrorCodes.UcursosRequestJsonError));
        }
    }

    /**
     * Los nombres van en su forma usual ("Content-Disposition"), sin importar cómo los escribió el
     * servidor. Valores repetidos se unen con ", ".
     */
    private static JSONObject headersAsJson(Headers headers) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < headers.size(); i++) {
            String name = canonicalHeaderName(headers.name(i));
            String value = headers.value(i);
            if (json.has(name)) {
                value = json.getString(name) + ", " + value;
            }
            json.put(name, value);
        }
        return json;
    }

    private static String canonicalHeaderName(String name) {
        StringBuilder canonical = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            canonical.append(upper ? Character.toUpperCase(c) : c);
            upper = c == '-';
        }
        return canonical.toString();
    }

    /**
     * Resultado de una petición: los datos o el error
     */
    private static class Outcome {
        private final byte[] data;
        private final UcursosError error;

        Outcome(byte[] data) {
            this.data = data;
            this.error = null;
        }

        Outcome(UcursosError error) {
            this.data = null;
            this.error = error;
        }
    }
}
