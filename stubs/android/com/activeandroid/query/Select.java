// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query: {@code new Select().from(Model.class)...execute()}. */
public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
