// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import java.util.List;

/**
 * A WHERE condition with its parameter values, made by {@link Query#eql}, {@link Query#and} and
 * {@link Query#or}. It is a Query that is bound to no entity class, so the app can hold it in a
 * {@code Query} variable and hand it to {@link Query#where}; it cannot be executed itself.
 */
public final class SQLExpression extends Query<Entity> {

    SQLExpression(String sql, List<Object> args) {
        super(null);
        setCondition(sql, args);
    }
}
