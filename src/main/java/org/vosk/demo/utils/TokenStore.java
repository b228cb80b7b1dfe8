package org.vosk.demo.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps tokens with their expiry time (epoch milliseconds). getToken gives "expired" once that
 * time has passed, and null for a key never saved.
 */
public class TokenStore {
    private static final TokenStore INSTANCE = new TokenStore();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private TokenStore() {
    }

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    public void saveToken(String key, String value, long expiryTime) {
        values.put(key, value);
        expiries.put(key, expiryTime);
    }

    public String getToken(String key) {
        String value = values.get(key);
        if (value == null) {
            return null;
        }
        Long expiry = expiries.get(key);
        return expiry != null && System.currentTimeMillis() >= expiry ? "expired" : value;
    }

    /** The value as saved, without the expiry rule. */
    public String getNormal(String key) {
        return values.get(key);
    }
}
