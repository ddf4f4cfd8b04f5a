// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The table that holds a {@link com.activeandroid.Model} subclass. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * ActiveAndroid's Table also has an id() element; here the key column is always "Id".
     */
    String name();
}
