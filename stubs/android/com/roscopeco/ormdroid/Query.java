// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query on the table of one entity class: an optional condition (see {@link #eql}, {@link #and},
 * {@link #or}) and an optional order, run by one of the execute methods.
 */
public class Query<T extends Entity> {

    private final Class<T> type;
    private String condition;
    private final List<Object> args = new ArrayList<>();
    private final List<String> order = new ArrayList<>();

    Query(Class<T> type) {
        this.type = type;
    }

    final void setCondition(String sql, List<Object> values) {
        condition = sql;
        args.clear();
        args.addAll(values);
    }

    /** Rows with column = value (or column IS NULL for a null value). */
    public static SQLExpression eql(String column, Object value) {
        List<Object> values = new ArrayList<>();
        if (value == null) {
            return new SQLExpression(Store.quote(column) + " IS NULL", values);
        }
        values.add(value);
        return new SQLExpression(Store.quote(column) + " = ?", values);
    }

    /** Rows that match every given condition. */
    public static SQLExpression and(SQLExpression... parts) {
        return join(" AND ", parts);
    }

    /** Rows that match at least one of the given conditions. */
    public static SQLExpression or(SQLExpression... parts) {
        return join(" OR ", parts);
    }

    private static SQLExpression join(String operator, SQLExpression[] parts) {
        StringBuilder sql = new StringBuilder("(");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            Query<?> part = parts[i];
            sql.append(i == 0 ? "" : operator).append(part.condition);
            values.addAll(part.args);
        }
        return new SQLExpression(sql.append(')').toString(), values);
    }

    /** Takes the condition of the given expression (any earlier condition is replaced). */
    public Query<T> where(Query<?> expression) {
        setCondition(expression.condition, expression.args);
        return this;
    }

    /** Sorts by the given columns, each optionally followed by ASC or DESC. */
    public Query<T> orderBy(String... columns) {
        Collections.addAll(order, columns);
        return this;
    }

    /** The first matching row, or null. */
    public T execute() {
        List<T> rows = run(condition, args, orderClause(), 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every matching row. */
    public List<T> executeMulti() {
        return run(condition, args, orderClause(), 0);
    }

    /** The 200 matching rows with the highest ids, newest (highest id) first. */
    public List<T> execute200OrderByIdDesc() {
        Store.Mapping m = mapping();
        return run(condition, args, " ORDER BY " + Store.quote(m.keyColumn) + " DESC", 200);
    }

    /**
     * The rows whose parent column "pid" is parentId (the risks of one SJA), ordered by their
     * "sort" column, rows of equal sort by id.
     */
    public List<T> executeOrderBySort(int parentId) {
        return runChildren("pid", parentId);
    }

    /**
     * The checkpoint rows whose "ai_id" is reportId (the checkpoints of one IA report), ordered by
     * their "sort" column, rows of equal sort by id.
     */
    public List<T> executeCheckpointOrderBySort(int reportId) {
        return runChildren("ai_id", reportId);
    }

    private List<T> runChildren(String parentColumn, int parentId) {
        Store.Mapping m = mapping();
        String sql = Store.quote(parentColumn) + " = ?";
        List<Object> values = new ArrayList<>();
        if (condition != null) {
            sql = "(" + condition + ") AND " + sql;
            values.addAll(args);
        }
        values.add(parentId);
        return run(sql, values, " ORDER BY " + Store.quote("sort") + " ASC, " + Store.quote(m.keyColumn) + " ASC", 0);
    }

    /** Deletes every matching row (every row when there is no condition). */
    public void deleteAll() {
        Store.Mapping m = mapping();
        Store.update(Store.database(m), "DELETE FROM " + Store.quote(m.table)
                + (condition == null ? "" : " WHERE " + condition), args);
    }

    private Store.Mapping mapping() {
        if (type == null) {
            throw new IllegalStateException("A condition alone cannot be executed; use Entity.query(Class)");
        }
        return Store.mapping(type);
    }

    private String orderClause() {
        if (order.isEmpty()) {
            return "";
        }
        return " ORDER BY " + String.join(", ", order);
    }

    private List<T> run(String where, List<Object> values, String orderSql, int limit) {
        Store.Mapping m = mapping();
        SQLiteDatabase db = Store.database(m);
        String sql = "SELECT * FROM " + Store.quote(m.table)
                + (where == null ? "" : " WHERE " + where)
                + orderSql
                + (limit > 0 ? " LIMIT " + limit : "");
        List<T> result = new ArrayList<>();
        Cursor c = Store.select(db, sql, values);
        try {
            while (c.moveToNext()) {
                T entity = m.load(c);
                entity.setTransient(false);
                result.add(entity);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
