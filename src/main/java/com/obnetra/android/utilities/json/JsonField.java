package com.obnetra.android.utilities.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a public field to the JSON member of the given name (see JsonUtils). A required member
 * that is missing or null fails the parse; an optional one leaves the field as it is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String name();

    boolean required() default true;
}
