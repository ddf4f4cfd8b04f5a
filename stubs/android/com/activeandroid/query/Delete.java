// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a delete: {@code new Delete().from(Model.class).where(..).execute()}. */
public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
