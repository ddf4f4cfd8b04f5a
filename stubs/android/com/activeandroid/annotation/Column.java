// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a stored field of a {@link com.activeandroid.Model}; name is its column (default: the field name). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Only name is offered here, while ActiveAndroid's Column also has length, notNull, unique and
     * similar settings.
     */
    String name() default "";
}
