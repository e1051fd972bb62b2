/*
 * Each Where appends to one builder in call order and returns itself, so a chain is one growing
 * string read by toString. No parentheses are added, so a chain mixing and and or follows SQL
 * precedence, where AND binds tighter.
 */
package com.obnetra.android.utilities;

import android.database.DatabaseUtils;

import java.util.Collection;

/**
 * Builds SQL selections: where("a").eq(1).and("b").noteq("x") gives "a = 1 AND b != 'x'". Text
 * values are quoted and escaped; a column with no comparison stands as a truth test.
 */
public class CursorUtils {

    public static Where where(String column) {
        return new Where(column);
    }

    public static class Where {

        private final StringBuilder clause = new StringBuilder();

        Where(String column) {
            // Column names are appended as given, with no quoting or escaping.
            clause.append(column);
        }

        public Where eq(Object value) {
            clause.append(" = ").append(quote(value));
            return this;
        }

        public Where noteq(Object value) {
            clause.append(" != ").append(quote(value));
            return this;
        }

        public Where in(Collection<?> values) {
            // An empty collection yields IN (); separator starts empty so no comma precedes the
            // first value.
            clause.append(" IN (");
            String separator = "";
            for (Object value : values) {
                clause.append(separator).append(quote(value));
                separator = ", ";
            }
            clause.append(')');
            return this;
        }

        public Where and(String column) {
            clause.append(" AND ").append(column);
            return this;
        }

        public Where or(String column) {
            clause.append(" OR ").append(column);
            return this;
        }

        @Override
        public String toString() {
            return clause.toString();
        }

        private static String quote(Object value) {
            // Numbers are written bare; any other value goes through String.valueOf and
            // sqlEscapeString, which single-quotes it and doubles inner quotes.
            return value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(value));
        }
    }
}
