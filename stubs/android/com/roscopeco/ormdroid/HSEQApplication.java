// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;

/**
 * The app's Application base: it opens one SQLite database file, "hseq.db", and hands it to the
 * ORMDroid store, which keeps both the ORMDroid entities (Report, SJA, Checkpoint, ...) and the
 * ActiveAndroid models (Event, Infopage, ...) in it. Tables are made on first use.
 */
public class HSEQApplication extends Application {

    private static final String DATABASE_NAME = "hseq.db";

    /** The open database; a later Application instance in the same process (tests) closes it. */
    private static SQLiteDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (HSEQApplication.class) {
            if (database != null && database.isOpen()) {
                database.close();
            }
            database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
            Store.use(database);
            ActiveAndroid.initialize();
        }
    }
}
