/*
 * Builds the navigation drawer entry for the preferences screen as a JSON object with short keys
 * holding a localized title, a relative path, a drawable resource URI and a dotted identifier.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of methods used on navigation drawer
 *
 */
public class MenuUtilities {
    // Type of headers
    public static final String USER_HEADER_TYPE = "USER_HEADER_TYPE";

    public static JSONObject createPreferences(Context context) {
        JSONObject menu = new JSONObject();
        try {
            menu.put("t", context.getString(R.string.preferences));
            menu.put("u", "servicio/preferencias/");
            menu.put("i", "android.resource://cl.ucampus.gendarmeria/drawable/ic_settings_grey500_48dp");
            menu.put("c", "ucursos.preferencias");
        } catch (JSONException exc) {
        }
        // If any put throws, the object comes back holding only the keys set before that point.
        return menu;
    }
}
