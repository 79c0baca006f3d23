// Stand-in for the Qlassified library's SharedPreferences storage, which no registry here serves.
// It keeps the values in the private SharedPreferences file of the given name, without the
// library's Keystore encryption (no Android Keystore under the app's host here).
package com.q42.qlassified.Storage;

import android.content.Context;
import android.content.SharedPreferences;

public class QlassifiedSharedPreferencesService {

    private final SharedPreferences mPreferences;

    public QlassifiedSharedPreferencesService(Context context, String storageName) {
        mPreferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return mPreferences.getString(key, null);
    }

    public boolean put(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }
}
