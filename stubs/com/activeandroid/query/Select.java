/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Select().from(Type.class).where("col = ?", value).orderBy("col").execute() */
public final class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type, false);
    }
}
