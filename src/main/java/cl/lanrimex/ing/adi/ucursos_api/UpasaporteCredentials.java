package cl.lanrimex.ing.adi.ucursos_api;

import android.text.TextUtils;

/**
 * Par de tokens entregado por U-Pasaporte: el secretToken (sc), que permite renovar la sesión,
 * y el accessToken (token), que va como cookie en cada petición.
 */
public class UpasaporteCredentials {
    private final String secretToken;
    private final String accessToken;

    public UpasaporteCredentials(String secretToken, String accessToken) {
        this.secretToken = secretToken;
        this.accessToken = accessToken;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return true si ambos tokens vienen y no están vacíos
     */
    public boolean areValid() {
        return !TextUtils.isEmpty(secretToken) && !TextUtils.isEmpty(accessToken);
    }
}
