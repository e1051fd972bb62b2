/*
 * Small functional and collection helpers: factories for lists, maps and sets, a Pair type, and
 * Function, Filter and Procedure classes that compose through map, chain and then. The cursor
 * helpers walk rows from the first to the last. mapCursor collects a Function's result for each
 * row, and doMap feeds each row to a Procedure and then closes the cursor.
 */
package com.obnetra.android.utilities;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

public class CollectionUtils {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static class Pair<A, B> implements java.io.Serializable {
        private A first;
        private B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }

        public A first() {
            return first;
        }
        public B second() {
            return second;
        }
    }

    public static class StringPair extends Pair<String, String> {
        public StringPair(String first, String second) {
            super(first, second);
        }
    }


    @SuppressWarnings("unchecked")
    public static <T> T[] array(T... a) {
        return a;
    }

    public static <T> ArrayList<T> newList() {
        return (ArrayList<T>) new ArrayList<T>();
    }

    public static <T> ArrayList<T> newList(T... a) {
        ArrayList<T> res = new ArrayList<T>(a.length);

        for (T t : a) {
            res.add(t);
        }

        return res;
    }

    public static <T1, T2> HashMap<T1, T2> newMap() {
        return (HashMap<T1, T2>) new HashMap<T1, T2>();
    }

    /**
     * Reads params as key, value, key, value. An odd count drops the last item:
     * ("a","1","b","2","c") loops 5/2 = 2 times and gives {a=1, b=2}. A repeated key keeps its
     * later value.
     */
    public static <T> HashMap<T, T> newMap(T... params) {
        HashMap<T,T> m = new HashMap<T, T>();
        for (int i = 0; i < (params.length / 2); i++) {
            m.put(params[i * 2], params[i * 2 + 1]);
        }

        return m;
    }

    public static <T> HashSet<T> newSet() {
        return (HashSet<T>) new HashSet<T>();
    }

    public static <T, R> Function<List<T>, List<R>> map(final Function<T, R> fun) {
        return new Function<List<T>, List<R>>() {
            @Override public List<R> apply(List<T> t) {
                List<R> res = newList();
                for (T val : t) {
                    res.add(fun.apply(val));
                }
                return res;
            }
        };
    }

    /**
     * A Filter is already a Function over lists, so it is returned unchanged.
     */
    public static <T> Function<List<T>, List<T>> filter(final Filter<T> fun) {
        return fun;
    }

    public static <R> Function<Cursor, List<R>> mapCursor(final Function<Cursor, R> fun) {
        return new Function<Cursor, List<R>>() {
            @Override
            public List<R> apply(Cursor c) {
                List<R> res = newList();
                // A null, closed or empty cursor yields an empty list, and the cursor is left open
                // either way.
                if (c != null && !c.isClosed() && c.moveToFirst()) {
                    do {
                        res.add(fun.apply(c));
                    } while (c.moveToNext());
                }
                return res;
            }
        };
    }

    public static <R> void doMap(Procedure<Cursor> proc, Cursor c) {
        // Fails before the try, so a cursor rejected here is not closed by this method.
        Assert.assertFalse(c == null || c.isClosed());
        try {
            if (c.moveToFirst()) {
                do {
                    proc.apply(c);
                } while (c.moveToNext());
            }
            // Runs only after every row was applied without an exception. Any Throwable from a row
            // or from here is logged and swallowed, and the cursor is always closed, so callers
            // must not use it afterwards.
            proc.postProcess();
        } catch (Throwable t) {
            QLog.e("CollectionUtils", "Unhandled exception", t);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static <T> String str(String glue, Collection<T> strings) {
        StringBuilder res = new StringBuilder();
        if (strings != null && glue != null && !strings.isEmpty()) {
            for (T val : strings)
                res.append(val).append(glue);
            // Each item is followed by glue, and then the last glue is cut. With ", " and [a, b],
            // this builds "a, b, " and deletes its final two chars to give "a, b". A null or empty
            // collection, or null glue, gives "".
            res.delete(res.length() - glue.length(), res.length());
        }
        return res.toString();
    }

    /**
     * Gives null both for a null or empty list and for a list whose first item is null.
     */
    public static <T> T first(ArrayList<T> values) {
        return values != null && values.size() > 0 ? values.get(0) : null;
    }

    public static <T> T last(ArrayList<T> values) {
        return values != null && values.size() > 0 ? values.get(values.size()-1) : null;
    }

    public static <A, B, C> Function<A, C> chain(final Function<A, B> fun1, final Function<B, C> fun2) {
        return new Function<A, C>() {
            @Override
            public C apply(A a) {
                return fun2.apply(fun1.apply(a));
            }
        };
    }

    public static <A, B> Pair<A, B> pair(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    /**
     * A pair whose first value is already a key overwrites it, so the later second value wins.
     */
    public static <A, B, P extends Pair<A, B>> HashMap<A, B> toMap(List<P> elementList) {
        HashMap<A, B> res = newMap();
        for (P pair : elementList) {
            res.put(pair.first(), pair.second());
        }
        return res;
    }

    //
    // Inner types
    //

    public static abstract class Function<A, B> {
        public abstract B apply(A a);
        /**
         * Runs this function first, then fun on its result.
         */
        public <C> Function<A, C> then(Function<B, C> fun) {
            return chain(this, fun);
        }
    }

    public static abstract class Filter<T> extends Function<List<T>, List<T>> {
        public  abstract List<T> apply(List<T> list);
    }

    public static abstract class Procedure<T> {
        public abstract void apply(T object);
        /**
         * Called once by doMap after all rows have been applied; it does nothing unless
         * overridden.
         */
        public void postProcess() {
        }
    }
}
