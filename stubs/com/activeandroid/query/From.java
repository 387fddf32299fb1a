/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small SQLite mapper written for
 * this project. See README.md.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A select or delete on one model's table; the where clauses are joined with AND. */
public final class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... values) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object value : values) {
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows; a delete removes them and returns none. */
    public List<T> execute() {
        String clause = where.length() > 0 ? where.toString() : null;
        String[] values = args.toArray(new String[0]);
        if (delete) {
            QueryRunner.delete(type, clause, values);
            return Collections.emptyList();
        }
        return QueryRunner.select(type, clause, values, orderBy);
    }

    public T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
