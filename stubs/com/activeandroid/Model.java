/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

/** A row of the table that the subclass's @Table names; its @Column fields are the columns. */
public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it once it has an id. */
    public final Long save() {
        Class<? extends Model> type = getClass();
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(type)) {
                String name = field.getAnnotation(com.activeandroid.annotation.Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null) {
            // A failed insert throws here, whereas ActiveAndroid's save calls insert and keeps -1
            // as the id.
            id = ActiveAndroid.database(type).insertOrThrow(ActiveAndroid.tableName(type), null, values);
        } else {
            ActiveAndroid.database(type).update(ActiveAndroid.tableName(type), values,
                    ActiveAndroid.idName(type) + " = ?", new String[]{id.toString()});
        }
        return id;
    }

    public final void delete() {
        if (id != null) {
            Class<? extends Model> type = getClass();
            ActiveAndroid.database(type).delete(ActiveAndroid.tableName(type),
                    ActiveAndroid.idName(type) + " = ?", new String[]{id.toString()});
            id = null;
        }
    }

    /** Fills the fields from the cursor's current row. */
    final void load(Cursor cursor) throws IllegalAccessException {
        Class<? extends Model> type = getClass();
        id = cursor.getLong(cursor.getColumnIndexOrThrow(ActiveAndroid.idName(type)));
        for (Field field : ActiveAndroid.columns(type)) {
            int index = cursor.getColumnIndex(field.getAnnotation(com.activeandroid.annotation.Column.class).name());
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            // Fields of other types, such as enums or model references, stay unfilled in this
            // stub, whereas ActiveAndroid loads those as well.
            Class<?> t = field.getType();
            if (t == String.class) {
                field.set(this, cursor.getString(index));
            } else if (t == long.class || t == Long.class) {
                field.set(this, cursor.getLong(index));
            } else if (t == int.class || t == Integer.class) {
                field.set(this, cursor.getInt(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(this, cursor.getInt(index) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(this, cursor.getDouble(index));
            } else if (t == float.class || t == Float.class) {
                field.set(this, cursor.getFloat(index));
            }
        }
    }
}
