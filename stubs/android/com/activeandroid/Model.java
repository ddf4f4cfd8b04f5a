// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid;

import com.roscopeco.ormdroid.Store;

import java.util.Collections;

/**
 * Base of the ActiveAndroid models: a subclass is one table ({@code @Table(name)}) whose columns
 * are its {@code @Column} fields, plus the "Id" key that {@link #getId()} returns.
 */
public abstract class Model {

    private Long mId;

    /** The row id, or null while the model has not been saved. */
    public final Long getId() {
        return mId;
    }

    void setStoredId(long id) {
        mId = id;
    }

    /** Inserts the model (it gets an id) or updates the row of its id; returns the id. */
    public final Long save() {
        ActiveAndroid.TableInfo info = ActiveAndroid.info(getClass());
        mId = Store.write(ActiveAndroid.database(getClass()), info.table, ActiveAndroid.ID_COLUMN, info.columns,
                Store.values(info.fields, this), mId);
        return mId;
    }

    /** Removes the row of this model; the model then has no id. */
    public final void delete() {
        if (mId == null) {
            return;
        }
        ActiveAndroid.TableInfo info = ActiveAndroid.info(getClass());
        Store.update(ActiveAndroid.database(getClass()), "DELETE FROM " + Store.quote(info.table)
                + " WHERE " + Store.quote(ActiveAndroid.ID_COLUMN) + " = ?", Collections.singletonList(mId));
        ActiveAndroid.forget(info.table + "@" + mId);
        mId = null;
    }

    /** Two models are equal when they stand for the same row of the same table. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Model && mId != null && getClass() == obj.getClass() && mId.equals(((Model) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : getClass().hashCode() * 31 + mId.hashCode();
    }
}
