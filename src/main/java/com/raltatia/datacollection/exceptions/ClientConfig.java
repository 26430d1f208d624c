package com.raltatia.datacollection.exceptions;

import android.text.TextUtils;

import com.raltatia.datacollection.AppContextHolder;

/**
 * The client's identity towards the upload server: its id and the key its uploads are signed
 * with, taken from the app's settings.
 */
public class ClientConfig {
    public static ClientConfig instance;

    public final String clientId;
    public final String hmacKey;

    public ClientConfig(String clientId, String hmacKey) {
        this.clientId = clientId;
        this.hmacKey = hmacKey;
    }

    /**
     * The configured client, or null when the app gives no client id or key.
     */
    public static synchronized ClientConfig get() {
        if (instance == null && AppContextHolder.context != null) {
            instance = new ClientConfig(AppContextHolder.setting("raltatia_client_id"),
                    AppContextHolder.setting("raltatia_hmac_key"));
        }
        return instance == null || TextUtils.isEmpty(instance.clientId) || TextUtils.isEmpty(instance.hmacKey)
                ? null : instance;
    }

    public String getClientId() {
        return clientId;
    }

    public String getHmacKey() {
        return hmacKey;
    }
}
