/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.faunadb.client.query.Expr;
import com.faunadb.client.types.Value.ArrayV;
import com.faunadb.client.types.Value.BooleanV;
import com.faunadb.client.types.Value.DateV;
import com.faunadb.client.types.Value.DoubleV;
import com.faunadb.client.types.Value.LongV;
import com.faunadb.client.types.Value.NullV;
import com.faunadb.client.types.Value.ObjectV;
import com.faunadb.client.types.Value.QueryV;
import com.faunadb.client.types.Value.RefV;
import com.faunadb.client.types.Value.StringV;
import com.faunadb.client.types.Value.TimeV;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a Value into another type (Codec.ARRAY), and holds the one JSON codec of Values used by
 * Jackson (through the annotations on Value), the client and the stand-in server.
 * <p>
 * JSON form: objects, arrays, strings, numbers (integral ones are LongV), booleans and null as
 * plain JSON; {"@ref": {"id": .., "collection": {"@ref": ..}}}, {"@ts": "ISO instant"},
 * {"@date": "yyyy-MM-dd"} and {"@query": lambda expression} for the special values.
 */
public interface Codec<T> {

    Result<T> decode(Value value);

    /** An ArrayV as its list of elements. */
    Codec<List<Value>> ARRAY = v -> v instanceof ArrayV
            ? Result.ok(((ArrayV) v).values)
            : Result.fail("expected an array but got " + v);

    /** @return the JSON form of a value */
    static JsonNode toJson(Value v) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (v instanceof ObjectV o) {
            ObjectNode n = f.objectNode();
            o.values.forEach((k, x) -> n.set(k, toJson(x)));
            return n;
        } else if (v instanceof ArrayV a) {
            ArrayNode n = f.arrayNode();
            a.values.forEach(x -> n.add(toJson(x)));
            return n;
        } else if (v instanceof StringV s) {
            return f.textNode(s.value);
        } else if (v instanceof LongV l) {
            return f.numberNode(l.value);
        } else if (v instanceof DoubleV d) {
            return f.numberNode(d.value);
        } else if (v instanceof BooleanV b) {
            return f.booleanNode(b.value);
        } else if (v instanceof RefV r) {
            ObjectNode in = f.objectNode().put("id", r.getId());
            if (r.getCollection() != null)
                in.set("collection", toJson(r.getCollection()));
            return f.objectNode().set("@ref", in);
        } else if (v instanceof TimeV || v instanceof DateV) {
            return f.objectNode().put(v instanceof TimeV ? "@ts" : "@date", v.toString());
        } else if (v instanceof QueryV q) {
            return f.objectNode().set("@query", q.getLambda().encode());
        }
        return f.nullNode();
    }

    /** @return the value of a JSON form */
    static Value fromJson(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode())
            return NullV.NULL;
        if (n.isArray()) {
            List<Value> l = new ArrayList<>();
            n.forEach(x -> l.add(fromJson(x)));
            return new ArrayV(l);
        }
        if (n.isObject()) {
            // Only these four tagged forms become special values, and each only when it is the
            // object's sole key; an {"@obj": ...} wrapper, {"@bytes": ...} or {"@set": ...} falls
            // through and stays a plain ObjectV in this stub, unlike the FaunaDB driver, which
            // decodes them to the wrapped object, a bytes value and a set ref.
            if (n.size() == 1 && n.get("@ref") != null && n.get("@ref").isObject()) {
                JsonNode r = n.get("@ref");
                Value c = r.has("collection") ? fromJson(r.get("collection")) : null;
                // A ref keeps only its id and collection here; any "database" field is dropped,
                // whereas the driver's RefV also reads it.
                return new RefV(r.path("id").asText(), c instanceof RefV ? (RefV) c : null);
            }
            if (n.size() == 1 && n.has("@ts") && n.get("@ts").isTextual())
                return new TimeV(Instant.parse(n.get("@ts").asText()));
            if (n.size() == 1 && n.has("@date") && n.get("@date").isTextual())
                return new DateV(LocalDate.parse(n.get("@date").asText()));
            if (n.size() == 1 && n.has("@query")) {
                JsonNode lambda = n.get("@query");
                return new QueryV(new Expr() {
                    @Override
                    public JsonNode encode() {
                        return lambda;
                    }
                });
            }
            Map<String, Value> m = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                m.put(e.getKey(), fromJson(e.getValue()));
            }
            return new ObjectV(m);
        }
        if (n.isTextual())
            return new StringV(n.asText());
        if (n.isIntegralNumber())
            return new LongV(n.asLong());
        if (n.isNumber())
            return new DoubleV(n.asDouble());
        if (n.isBoolean())
            return new BooleanV(n.asBoolean());
        return NullV.NULL;
    }

    /** Jackson writer of every Value. */
    class Serializer extends JsonSerializer<Value> {
        @Override
        public void serialize(Value value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            toJson(value).serialize(gen, provider);
        }
    }

    /** Jackson reader of every Value; it fails when the JSON gives another kind than asked for. */
    class Deserializer extends JsonDeserializer<Value> implements ContextualDeserializer {
        private final Class<?> target;

        public Deserializer() {
            this(Value.class);
        }

        private Deserializer(Class<?> target) {
            this.target = target;
        }

        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
            return ctxt.getContextualType() == null ? this
                    : new Deserializer(ctxt.getContextualType().getRawClass());
        }

        @Override
        public Value deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            Value v = fromJson(ctxt.readTree(p));
            if (!target.isInstance(v))
                return (Value) ctxt.reportInputMismatch(target, "expected %s but got %s", target.getSimpleName(), v);
            return v;
        }
    }
}
