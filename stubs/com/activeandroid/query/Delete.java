/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Delete().from(Type.class).where("col = ?", value).execute() */
public final class Delete {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type, true);
    }
}
