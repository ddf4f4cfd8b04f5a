// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import java.util.Collections;

/**
 * Base of the stored models. Each subclass is one table (its simple name in lower case) whose
 * columns are its public, non-static, non-transient fields of type int, long, double, float,
 * boolean (or their boxes), String or Date; the field marked {@code @Column(primaryKey = true)}
 * is the AUTOINCREMENT key.
 *
 * <p>An entity is "transient" while it stands for no stored row: a new object, an object read
 * back from a Serializable extra (this class is not Serializable, so the flag starts over as
 * true), or one the app marks with {@code setTransient(true)} to store a copy. Saving a transient
 * entity inserts a new row with a new id; saving any other entity updates the row of its id.
 */
public abstract class Entity {

    private boolean mTransient = true;

    public static <T extends Entity> Query<T> query(Class<T> type) {
        return new Query<>(type);
    }

    /**
     * Stores the entity and returns its id. A transient entity (or one with no id yet) is
     * inserted and gets a new id; otherwise the row of its id is updated.
     */
    public int save() {
        Store.Mapping m = Store.mapping(getClass());
        int id = m.getId(this);
        id = (int) Store.write(Store.database(m), m.table, m.keyColumn, m.columns, Store.values(m.fields, this),
                !mTransient && id > 0 ? id : null);
        m.setId(this, id);
        mTransient = false;
        return id;
    }

    /** Removes the row of this entity's id; a later save() stores it as a new row. */
    public void delete() {
        Store.Mapping m = Store.mapping(getClass());
        Store.update(Store.database(m), "DELETE FROM " + Store.quote(m.table) + " WHERE " + Store.quote(m.keyColumn)
                + " = ?", Collections.singletonList(m.getId(this)));
        mTransient = true;
    }

    /**
     * true: the next save() inserts a new row with a new id (used to store a copy);
     * false: the entity stands for the stored row of its id, so save() updates that row.
     */
    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }
}
