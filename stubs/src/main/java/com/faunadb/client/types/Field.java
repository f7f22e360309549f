/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client.types;

/**
 * A path into a Value, read with Value.getOptional(Field).
 */
public final class Field<T> {
    final String[] path;
    final Class<T> type;

    private Field(String[] path, Class<T> type) {
        this.path = path;
        this.type = type;
    }

    /** The value at this path of object keys. */
    public static Field<Value> at(String... path) {
        return new Field<>(path, Value.class);
    }
}
