/*
 * Turns a raw byte response into parsed JSON for subclasses. The bytes are decoded as UTF-8, and a
 * bare 0/1 status is wrapped in an object. The text is then parsed as a JSONObject or JSONArray
 * and handed to the abstract object-based success method. A parse failure becomes a UcursosError.
 * Error and post-execution hooks do nothing unless overridden.
 */
package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import android.content.Context;

import cl.ucampus.gendarmeria.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.UcursosErrorCodes;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UcursosApiJsonCallback implements UcursosApiCallback {

    /**
     * Read only when parsing fails, to look up the error message, so it must be non-null by then.
     */
    protected Context context;

    public UcursosApiJsonCallback(Context context) {
        this.context = context;
    }

    public abstract void onUcursosApiSuccess(Object response);
    @Override
    public void onUcursosApiError(UcursosError error) {}
    @Override
    public void onUcursosApiPostExecution() {}

    @Override
    public void onUcursosApiSuccess(byte[] data) {
        try {
            String json = new String(data, StandardCharsets.UTF_8);

            // Wrap bare status responses (0, 1, "0", "1") in a JSON object
            if (json.matches("^\"[01]\"|[01]$"))
                json = String.format("{status : \"%s\"}", json.replaceAll("\"", ""));

            // matches() must cover the whole string, so only 0, 1, "0" and "1" are wrapped. For
            // example, "1" becomes {status : "1"}, whose unquoted key org.json accepts.
            Object jsonObject;
            if (json.startsWith("{"))
                jsonObject = new JSONObject(json);
            else if (json.startsWith("["))
                jsonObject = new JSONArray(json);
            else
                throw new JSONException("Invalid JSON resource");

            onUcursosApiSuccess(jsonObject);
        }

        catch (JSONException e) {
            // Reached for malformed JSON and for any body starting with neither a brace nor a
            // bracket.
            onUcursosApiError(new UcursosError(
                    context.getResources().getString(R.string.api_error_invalid_json_response),
                    UcursosErrorCodes.UcursosRequestJsonError
            ));
        }
    }

}
