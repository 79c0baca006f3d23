// Stand-in for the Qlassified library (com.q42.qlassified), which no registry here serves: only the
// members this app calls. It keeps each value under its key in the storage service it is given.
package com.q42.qlassified;

import android.content.Context;

import com.q42.qlassified.Storage.QlassifiedSharedPreferencesService;

public final class Qlassified {

    public static final Qlassified Service = new Qlassified();

    private QlassifiedSharedPreferencesService mStorage;

    private Qlassified() {
    }

    public void start(Context context) {
    }

    public void setStorageService(QlassifiedSharedPreferencesService storage) {
        mStorage = storage;
    }

    // null when nothing is stored under the key
    public String getString(String key) {
        return mStorage.get(key);
    }

    public boolean put(String key, String value) {
        return mStorage.put(key, value);
    }
}
