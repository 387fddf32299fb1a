/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** Runs the queries that com.activeandroid.query builds. */
public final class QueryRunner {
    public static <T extends Model> List<T> select(Class<T> type, String where, String[] args, String orderBy) {
        List<T> rows = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.database(type).query(ActiveAndroid.tableName(type), null, where, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                T row = type.newInstance();
                row.load(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public static void delete(Class<? extends Model> type, String where, String[] args) {
        ActiveAndroid.database(type).delete(ActiveAndroid.tableName(type), where, args);
    }
}
