/*
 * Reads the per-install id from a private SharedPreferences file, or creates it lazily on the
 * first call.
 */
package org.vosk.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueIDGenerator {
    private static final String PREFS_NAME = "unique_id_prefs";
    private static final String KEY_ID = "unique_id";

    /** An id made once for this install and kept in its preferences. */
    public static synchronized String getUniqueID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk later, but the in-memory preferences already hold the id.
            // Because the method is synchronized, two first calls cannot make two different ids.
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
