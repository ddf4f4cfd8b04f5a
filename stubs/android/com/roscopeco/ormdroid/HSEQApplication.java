// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

/**
 * The app's Application base: it opens one SQLite database file, "hseq.db", and hands it to the
 * ORMDroid store, which keeps both the ORMDroid entities (Report, SJA, Checkpoint, ...) and the
 * ActiveAndroid models (Event, Infopage, ...) in it. Tables are made on first use.
 */
public class HSEQApplication extends Application {

    private static final String DATABASE_NAME = "hseq.db";

    @Override
    public void onCreate() {
        super.onCreate();
        Store.use(openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null));
        ActiveAndroid.initialize();
    }
}
