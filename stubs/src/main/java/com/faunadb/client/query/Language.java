/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.faunadb.client.types.Value;
import com.faunadb.client.types.Value.BooleanV;
import com.faunadb.client.types.Value.DoubleV;
import com.faunadb.client.types.Value.LongV;
import com.faunadb.client.types.Value.StringV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The query language: static builders of expressions. Nothing is evaluated here; the server
 * evaluates the expression tree.
 */
public final class Language {

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    private Language() {
    }

    /** Actions of Insert. */
    public enum Action {
        CREATE
    }

    /**
     * Paginate(set) with its options; each option setter returns this same expression.
     */
    public static final class Pagination extends Expr {
        private final Expr set;
        private Integer size;
        private Expr ts;
        private Expr after;

        Pagination(Expr set) {
            this.set = set;
        }

        /** Page size (the server's default is 64). */
        public Pagination size(int size) {
            this.size = size;
            return this;
        }

        /** Only what existed at this time in microseconds. */
        public Pagination ts(long ts) {
            this.ts = new LongV(ts);
            return this;
        }

        /** Only what existed at this time (microseconds or a time value). */
        public Pagination ts(Expr ts) {
            this.ts = ts;
            return this;
        }

        /** Starts at the cursor a previous page gave as its "after". */
        public Pagination after(Expr cursor) {
            this.after = cursor;
            return this;
        }

        @Override
        public JsonNode encode() {
            ObjectNode o = call("Paginate", set);
            if (size != null)
                o.put("size", size);
            if (ts != null)
                o.set("ts", ts.encode());
            if (after != null)
                o.set("after", after.encode());
            return o;
        }
    }

    /** A call of a function of the language on its argument expressions. */
    private static final class Fn extends Expr {
        private final String name;
        private final Expr[] args;

        Fn(String name, Expr... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public JsonNode encode() {
            return call(name, args);
        }
    }

    /** An object whose values are expressions. */
    private static final class ObjE extends Expr {
        private final Map<String, Expr> fields;

        ObjE(Map<String, ? extends Expr> fields) {
            this.fields = new LinkedHashMap<>(fields);
        }

        @Override
        public JsonNode encode() {
            ObjectNode o = JSON.objectNode();
            fields.forEach((k, v) -> o.set(k, enc(v)));
            ObjectNode w = JSON.objectNode();
            w.set("@obj", o);
            return w;
        }
    }

    /** An array whose elements are expressions. */
    private static final class ArrE extends Expr {
        private final List<Expr> items;

        ArrE(List<? extends Expr> items) {
            this.items = new ArrayList<>(items);
        }

        @Override
        public JsonNode encode() {
            ArrayNode a = JSON.arrayNode();
            items.forEach(e -> a.add(enc(e)));
            return a;
        }
    }

    private static JsonNode enc(Expr e) {
        return e == null ? JSON.nullNode() : e.encode();
    }

    private static ObjectNode call(String name, Expr... args) {
        ObjectNode o = JSON.objectNode();
        o.put("@fn", name);
        ArrayNode a = o.putArray("args");
        for (Expr e : args)
            a.add(enc(e));
        return o;
    }

    private static Expr pairs(Object... kv) {
        Map<String, Expr> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], (Expr) kv[i + 1]);
        return new ObjE(m);
    }

    // Literal values

    public static Value Value(String value) {
        return new StringV(value);
    }

    public static Value Value(long value) {
        return new LongV(value);
    }

    public static Value Value(boolean value) {
        return new BooleanV(value);
    }

    public static Value Value(double value) {
        return new DoubleV(value);
    }

    public static Expr Null() {
        return Value.NullV.NULL;
    }

    // Objects and arrays

    public static Expr Obj(String k1, Expr v1) {
        return pairs(k1, v1);
    }

    public static Expr Obj(String k1, Expr v1, String k2, Expr v2) {
        return pairs(k1, v1, k2, v2);
    }

    public static Expr Obj(String k1, Expr v1, String k2, Expr v2, String k3, Expr v3) {
        return pairs(k1, v1, k2, v2, k3, v3);
    }

    public static Expr Obj(String k1, Expr v1, String k2, Expr v2, String k3, Expr v3, String k4, Expr v4) {
        return pairs(k1, v1, k2, v2, k3, v3, k4, v4);
    }

    public static Expr Obj(String k1, Expr v1, String k2, Expr v2, String k3, Expr v3, String k4, Expr v4,
            String k5, Expr v5) {
        return pairs(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5);
    }

    public static Expr Obj(Map<String, ? extends Expr> fields) {
        return new ObjE(fields);
    }

    public static Expr Arr(Expr... items) {
        return new ArrE(Arrays.asList(items));
    }

    public static Expr Arr(List<? extends Expr> items) {
        return new ArrE(items);
    }

    // Control, lambdas and arithmetic

    /** Evaluates each in order and returns the last. */
    public static Expr Do(Expr... exprs) {
        return new Fn("Do", exprs);
    }

    public static Expr Do(List<? extends Expr> exprs) {
        return new Fn("Do", exprs.toArray(new Expr[0]));
    }

    public static Expr If(Expr cond, Expr then, Expr otherwise) {
        return new Fn("If", cond, then, otherwise);
    }

    public static Expr Lambda(String param, Expr body) {
        return new Fn("Lambda", new StringV(param), body);
    }

    public static Expr Lambda(Expr param, Expr body) {
        return new Fn("Lambda", param, body);
    }

    public static Expr Var(String name) {
        return new Fn("Var", new StringV(name));
    }

    /** Applies the lambda to each element of an array, or of a page's "data". */
    public static Expr Map(Expr collection, Expr lambda) {
        return new Fn("Map", collection, lambda);
    }

    public static Expr Add(Expr... terms) {
        return new Fn("Add", terms);
    }

    /** The lambda as a stored query (a QueryV). */
    public static Expr Query(Expr lambda) {
        return new Fn("Query", lambda);
    }

    public static Expr Now() {
        return new Fn("Now");
    }

    // Sets and paging

    public static Pagination Paginate(Expr set) {
        return new Pagination(set);
    }

    public static Expr Collections() {
        return new Fn("Collections");
    }

    public static Expr Indexes() {
        return new Fn("Indexes");
    }

    public static Expr Functions() {
        return new Fn("Functions");
    }

    public static Expr Roles() {
        return new Fn("Roles");
    }

    public static Expr Documents(Expr collection) {
        return new Fn("Documents", collection);
    }

    public static Expr Events(Expr ref) {
        return new Fn("Events", ref);
    }

    // References

    public static Expr Collection(String name) {
        return Collection(new StringV(name));
    }

    public static Expr Collection(Expr name) {
        return new Fn("Collection", name);
    }

    public static Expr Index(String name) {
        return new Fn("Index", new StringV(name));
    }

    public static Expr Function(String name) {
        return new Fn("Function", new StringV(name));
    }

    public static Expr Role(String name) {
        return new Fn("Role", new StringV(name));
    }

    public static Expr Database(String name) {
        return Database(new StringV(name));
    }

    public static Expr Database(Expr name) {
        return new Fn("Database", name);
    }

    /** The document of a collection with this id. */
    public static Expr Ref(Expr collection, Expr id) {
        return new Fn("Ref", collection, id);
    }

    // Reads and writes

    public static Expr Get(Expr ref) {
        return new Fn("Get", ref);
    }

    public static Expr Exists(Expr ref) {
        return new Fn("Exists", ref);
    }

    public static Expr Delete(Expr ref) {
        return new Fn("Delete", ref);
    }

    public static Expr CreateCollection(Expr params) {
        return new Fn("CreateCollection", params);
    }

    public static Expr CreateIndex(Expr params) {
        return new Fn("CreateIndex", params);
    }

    public static Expr CreateFunction(Expr params) {
        return new Fn("CreateFunction", params);
    }

    public static Expr CreateRole(Expr params) {
        return new Fn("CreateRole", params);
    }

    public static Expr CreateDatabase(Expr params) {
        return new Fn("CreateDatabase", params);
    }

    public static Expr CreateKey(Expr params) {
        return new Fn("CreateKey", params);
    }

    /** A new document; a collection ref gets a new id from the server. */
    public static Expr Create(Expr ref, Expr params) {
        return new Fn("Create", ref, params);
    }

    /** Writes a version of the document at the time ts (microseconds or a time value). */
    public static Expr Insert(Expr ref, Expr ts, Action action, Expr params) {
        return new Fn("Insert", ref, ts, new StringV(action.name().toLowerCase()), params);
    }

    public static Expr Insert(Expr ref, long ts, Action action, Expr params) {
        return Insert(ref, new LongV(ts), action, params);
    }
}
