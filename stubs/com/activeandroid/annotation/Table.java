/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The table that a Model subclass is stored in, and the name of its row-id column. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    String id() default "Id";
}
