/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client.types;

import java.util.Optional;

/**
 * The outcome of converting a Value: the converted value, or why there is none.
 */
public final class Result<T> {
    private final T value;
    private final String error;

    private Result(T value, String error) {
        this.value = value;
        this.error = error;
    }

    static <T> Result<T> ok(T value) {
        return new Result<>(value, null);
    }

    static <T> Result<T> fail(String error) {
        return new Result<>(null, error);
    }

    /**
     * @return the converted value
     * @throws IllegalStateException when there is none
     */
    public T get() {
        if (error != null)
            throw new IllegalStateException(error);
        return value;
    }

    /** @return the converted value, or empty when there is none */
    public Optional<T> getOptional() {
        return Optional.ofNullable(value);
    }
}
