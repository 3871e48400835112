// Stand-in for Firebase Analytics (Firebase is not served here): events are written to logcat.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * getInstance ignores its context, and a null params Bundle throws here, where Firebase Analytics
 * accepts null.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent ").append(name);
        for (String key : params.keySet()) {
            Object value = params.get(key);
            text.append(' ').append(key).append('=').append(value)
                    .append(" (").append(value == null ? "null" : value.getClass().getSimpleName()).append(')');
        }
        Log.i(TAG, text.toString());
    }
}
