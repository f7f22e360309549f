/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.faunadb.client.query.Expr;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A value given to or returned by the database. Navigation (at) never fails: a missing path gives
 * a "no value" whose orNull() is null and whose conversions are empty.
 */
@JsonSerialize(using = Codec.Serializer.class)
@JsonDeserialize(using = Codec.Deserializer.class)
public abstract class Value extends Expr {

    private static final Value NONE = new None();

    Value() {
    }

    /** @return the value at this path of object keys */
    public Value at(String... path) {
        Value v = this;
        for (String key : path)
            v = v.get(key);
        return v;
    }

    /** @return the array element at this index */
    public Value at(int index) {
        return NONE;
    }

    Value get(String key) {
        return NONE;
    }

    /** @return this value, or null for "no value" */
    public Value orNull() {
        return this;
    }

    /** The Java value a scalar holds (String, Long, Double, Boolean), else null. */
    Object raw() {
        return null;
    }

    /** @return this value as a Value class, or its Java value as String, Long, Double or Boolean */
    public <T> Result<T> to(Class<T> type) {
        if (type.isInstance(this))
            return Result.ok(type.cast(this));
        if (type.isInstance(raw()))
            return Result.ok(type.cast(raw()));
        return Result.fail("cannot convert " + this + " to " + type.getSimpleName());
    }

    public <T> Result<T> to(Codec<T> codec) {
        return codec.decode(this);
    }

    /** @return the value at the field's path, if there is one */
    public <T> Optional<T> getOptional(Field<T> field) {
        return at(field.path).to(field.type).getOptional();
    }

    @Override
    public JsonNode encode() {
        return Codec.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Codec.toJson(this).equals(Codec.toJson((Value) o));
    }

    @Override
    public int hashCode() {
        return Codec.toJson(this).hashCode();
    }

    /** @return the JSON form */
    @Override
    public String toString() {
        return Codec.toJson(this).toString();
    }

    /** The "no value" of a missing path. */
    private static final class None extends Value {
        @Override
        public Value orNull() {
            return null;
        }

        @Override
        public <T> Result<T> to(Class<T> type) {
            return Result.fail("no value");
        }

        @Override
        public String toString() {
            return "no value";
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class ObjectV extends Value {
        final Map<String, Value> values;

        public ObjectV(Map<String, ? extends Value> values) {
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        @Override
        Value get(String key) {
            Value v = values.get(key);
            return v == null ? NONE : v;
        }

        /** @return the fields, in order, each converted to type */
        public <T> Map<String, T> toMap(Class<T> type) {
            Map<String, T> m = new LinkedHashMap<>();
            values.forEach((k, v) -> m.put(k, v == null ? null : v.to(type).get()));
            return m;
        }

        /** Inside an expression the fields are expressions, so they are wrapped as {"@obj": ..}. */
        @Override
        public JsonNode encode() {
            ObjectNode o = JsonNodeFactory.instance.objectNode();
            values.forEach((k, v) -> o.set(k, v == null ? JsonNodeFactory.instance.nullNode() : v.encode()));
            return JsonNodeFactory.instance.objectNode().set("@obj", o);
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class ArrayV extends Value {
        final List<Value> values;

        public ArrayV(List<? extends Value> values) {
            this.values = Collections.unmodifiableList(new ArrayList<>(values));
        }

        @Override
        public Value at(int index) {
            return index >= 0 && index < values.size() && values.get(index) != null ? values.get(index) : NONE;
        }

        @Override
        public JsonNode encode() {
            ArrayNode a = JsonNodeFactory.instance.arrayNode();
            values.forEach(v -> a.add(v == null ? JsonNodeFactory.instance.nullNode() : v.encode()));
            return a;
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class StringV extends Value {
        final String value;

        public StringV(String value) {
            this.value = value;
        }

        @Override
        Object raw() {
            return value;
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class LongV extends Value {
        final long value;

        public LongV(long value) {
            this.value = value;
        }

        @Override
        Object raw() {
            return value;
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class DoubleV extends Value {
        final double value;

        public DoubleV(double value) {
            this.value = value;
        }

        @Override
        Object raw() {
            return value;
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class BooleanV extends Value {
        final boolean value;

        public BooleanV(boolean value) {
            this.value = value;
        }

        @Override
        Object raw() {
            return value;
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class NullV extends Value {
        public static final NullV NULL = new NullV();

        private NullV() {
        }
    }

    /**
     * A reference: a document id in a collection, a schema object (collection RefV("collections"),
     * "indexes", "functions", "roles", "databases", "keys") or one of those top ones (no collection).
     */
    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class RefV extends Value {
        private final String id;
        private final RefV collection;

        public RefV(String id) {
            this(id, null);
        }

        public RefV(String id, RefV collection) {
            this.id = id;
            this.collection = collection;
        }

        public String getId() {
            return id;
        }

        /** @return the collection this ref belongs to, or null for a top one */
        public RefV getCollection() {
            return collection;
        }
    }

    /** A stored query: keeps its lambda expression. */
    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class QueryV extends Value {
        private final Expr lambda;

        public QueryV(Expr lambda) {
            this.lambda = lambda;
        }

        public Expr getLambda() {
            return lambda;
        }
    }

    /** An instant with microseconds. */
    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class TimeV extends Value {
        private static final DateTimeFormatter ISO = DateTimeFormatter
                .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
        private final Instant value;

        public TimeV(Instant value) {
            this.value = value;
        }

        public Instant toInstant() {
            return value;
        }

        /** @return ISO text such as 2026-12-17T10:00:00.123456Z */
        @Override
        public String toString() {
            return ISO.format(value);
        }
    }

    @JsonSerialize(using = Codec.Serializer.class)
    @JsonDeserialize(using = Codec.Deserializer.class)
    public static final class DateV extends Value {
        private final LocalDate value;

        public DateV(LocalDate value) {
            this.value = value;
        }

        /** @return yyyy-MM-dd */
        @Override
        public String toString() {
            return value.toString();
        }
    }
}
