/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field stored as a column of its model's table. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean notNull() default false;
}
