/*
 * Stand-in FaunaDB server for local runs and tests: our own, holding everything in memory and
 * speaking the stand-in FaunaClient's own wire protocol; not the maker's code.
 */
package faunastub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.faunadb.client.types.Codec;
import com.faunadb.client.types.Value;
import com.faunadb.client.types.Value.ArrayV;
import com.faunadb.client.types.Value.BooleanV;
import com.faunadb.client.types.Value.DoubleV;
import com.faunadb.client.types.Value.LongV;
import com.faunadb.client.types.Value.NullV;
import com.faunadb.client.types.Value.ObjectV;
import com.faunadb.client.types.Value.QueryV;
import com.faunadb.client.types.Value.RefV;
import com.faunadb.client.types.Value.StringV;
import com.faunadb.client.types.Value.TimeV;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

/**
 * Evaluates the stand-in client's expressions over HTTP on 127.0.0.1:
 * {@code java -cp target/fdm.jar faunastub.FaunaServer <port> <root-secret> [<root-secret>...]}.
 * Each root secret reaches its own root database. One query is one transaction: queries run one at
 * a time, all writes of a query share its timestamp, and a failing query undoes its writes.
 */
public final class FaunaServer {

    private static final List<String> KINDS = List.of("collections", "indexes", "functions", "roles");
    private static final Map<String, String> KIND_NAME = Map.of("collections", "Collection", "indexes", "Index",
            "functions", "Function", "roles", "Role", "databases", "Database", "keys", "Key");
    private static final int DEFAULT_PAGE_SIZE = 64;

    /** Ids in order: numeric ones numerically and first, others as text. */
    private static final Comparator<String> ID_ORDER = (x, y) -> {
        boolean nx = x.matches("\\d+"), ny = y.matches("\\d+");
        if (nx && ny && x.length() != y.length())
            return Integer.compare(x.length(), y.length());
        if (nx != ny)
            return nx ? -1 : 1;
        return x.compareTo(y);
    };

    /** A database: child databases and schema objects by kind and name. */
    private static final class Db {
        final String name;
        final Db parent;
        final long ts;
        final Map<String, Db> children = new TreeMap<>(ID_ORDER);
        final Map<String, Map<String, Schema>> schema = new HashMap<>();

        Db(String name, Db parent, long ts) {
            this.name = name;
            this.parent = parent;
            this.ts = ts;
            for (String kind : KINDS)
                schema.put(kind, new TreeMap<>(ID_ORDER));
        }
    }

    /** A collection, index, function or role; collections hold documents. */
    private static final class Schema {
        final RefV ref;
        final long ts;
        final Map<String, Value> fields;
        final Map<String, Doc> docs = new TreeMap<>(ID_ORDER);
        long nextId = 1;

        Schema(RefV ref, long ts, Map<String, Value> fields) {
            this.ref = ref;
            this.ts = ts;
            this.fields = fields;
        }
    }

    /** A document: its versions (data) by timestamp. */
    private static final class Doc {
        final RefV ref;
        final TreeMap<Long, ObjectV> versions = new TreeMap<>();

        Doc(RefV ref) {
            this.ref = ref;
        }
    }

    /** An error answered with its HTTP status and message. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    /** Secrets to the databases they reach. */
    private final Map<String, Db> keys = new HashMap<>();
    /** Undo steps of the running query's writes. */
    private final List<Runnable> undo = new ArrayList<>();
    private long lastTs = 0;
    private long txnTs;
    private long keySeq = 1;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -cp fdm.jar faunastub.FaunaServer <port> <root-secret> [<root-secret>...]");
            System.exit(2);
        }
        FaunaServer server = new FaunaServer();
        for (int i = 1; i < args.length; i++)
            server.keys.put(args[i], new Db("", null, 0));
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("FaunaServer listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JsonNode expr = mapper.readTree(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            answer = mapper.writeValueAsString(run(auth == null ? "" : auth.replaceFirst("^Bearer ", ""), expr));
        } catch (Fail f) {
            status = f.status;
            answer = error(f.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error(e.toString());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String error(String message) {
        return mapper.createObjectNode().put("error", String.valueOf(message)).toString();
    }

    /** Runs one query as a transaction. */
    private synchronized Value run(String secret, JsonNode expr) {
        Db db = keys.get(secret);
        if (db == null)
            throw new Fail(401, "unauthorized");
        Instant now = Instant.now();
        txnTs = lastTs = Math.max(lastTs + 1, now.getEpochSecond() * 1_000_000L + now.getNano() / 1000);
        undo.clear();
        try {
            return eval(db, expr, Map.of());
        } catch (RuntimeException e) {
            for (int i = undo.size() - 1; i >= 0; i--)
                undo.get(i).run();
            throw e;
        } finally {
            undo.clear();
        }
    }

    private Value eval(Db db, JsonNode n, Map<String, Value> env) {
        if (n.isArray()) {
            List<Value> items = new ArrayList<>();
            n.forEach(x -> items.add(eval(db, x, env)));
            return new ArrayV(items);
        }
        if (n.isObject() && n.has("@fn"))
            return call(db, n.get("@fn").asText(), n, env);
        if (n.isObject() && n.has("@obj")) {
            Map<String, Value> m = new LinkedHashMap<>();
            n.get("@obj").fields().forEachRemaining(e -> m.put(e.getKey(), eval(db, e.getValue(), env)));
            return new ObjectV(m);
        }
        return Codec.fromJson(n);
    }

    private Value call(Db db, String fn, JsonNode n, Map<String, Value> env) {
        JsonNode args = n.path("args");
        IntFunction<Value> arg = i -> eval(db, args.get(i), env);
        switch (fn) {
        case "Var": {
            Value v = env.get(string(arg.apply(0), "Var name"));
            if (v == null)
                throw new Fail(400, "variable not found: " + args.get(0).asText());
            return v;
        }
        case "Lambda":
            return Codec.fromJson(mapper.createObjectNode().set("@query", n));
        case "Query": {
            Value q = arg.apply(0);
            if (!(q instanceof QueryV))
                throw new Fail(400, "Query needs a Lambda");
            return q;
        }
        case "If": {
            Value cond = arg.apply(0);
            if (!(cond instanceof BooleanV))
                throw new Fail(400, "If condition must be a boolean: " + cond);
            return arg.apply(cond.to(Boolean.class).get() ? 1 : 2);
        }
        case "Do": {
            Value last = NullV.NULL;
            for (int i = 0; i < args.size(); i++)
                last = arg.apply(i);
            return last;
        }
        case "Map":
            return map(db, arg.apply(0), arg.apply(1), env);
        case "Add": {
            long sum = 0;
            double dsum = 0;
            boolean dbl = false;
            for (int i = 0; i < args.size(); i++) {
                Value v = arg.apply(i);
                if (v instanceof LongV)
                    sum += v.to(Long.class).get();
                else if (v instanceof DoubleV) {
                    dbl = true;
                    dsum += v.to(Double.class).get();
                } else
                    throw new Fail(400, "Add needs numbers: " + v);
            }
            return dbl ? new DoubleV(sum + dsum) : new LongV(sum);
        }
        case "Now":
            return new TimeV(instant(txnTs));
        case "Null":
            return NullV.NULL;
        case "Collection":
        case "Index":
        case "Function":
        case "Role":
        case "Database": {
            String kind = fn.equals("Index") ? "indexes" : fn.toLowerCase() + "s";
            return new RefV(string(arg.apply(0), fn + " name"), new RefV(kind));
        }
        case "Ref": {
            Value id = arg.apply(1);
            return new RefV(id instanceof LongV ? id.to(Long.class).get().toString() : string(id, "Ref id"),
                    ref(arg.apply(0)));
        }
        case "Get":
            return doc(find(db, ref(arg.apply(0)), true));
        case "Exists":
            return new BooleanV(find(db, ref(arg.apply(0)), false) != null);
        case "Delete":
            return delete(db, ref(arg.apply(0)));
        case "Paginate":
            return paginate(db, n, env);
        case "Collections":
        case "Indexes":
        case "Functions":
        case "Roles":
        case "Documents":
            throw new Fail(400, fn + "() can only be used in Paginate");
        case "Events":
            // Events is rejected here, unlike Fauna, which supports Events for reading a
            // document's or set's history.
            throw new Fail(400, "not supported: Events");
        case "CreateCollection":
            return createSchema(db, "collections", object(arg.apply(0), fn + " params"));
        case "CreateIndex":
            return createSchema(db, "indexes", object(arg.apply(0), fn + " params"));
        case "CreateFunction":
            return createSchema(db, "functions", object(arg.apply(0), fn + " params"));
        case "CreateRole":
            return createSchema(db, "roles", object(arg.apply(0), fn + " params"));
        case "CreateDatabase":
            return createDatabase(db, object(arg.apply(0), fn + " params"));
        case "CreateKey":
            return createKey(db, object(arg.apply(0), fn + " params"));
        case "Create": {
            RefV r = ref(arg.apply(0));
            Map<String, Value> params = object(arg.apply(1), "Create params");
            if (isTop(r.getCollection(), "collections")) {
                Schema c = collection(db, r.getId());
                // New documents get ids counted up from 1, one past the highest numeric id the
                // collection has seen; Fauna assigns its own large numeric ids instead.
                while (c.docs.containsKey(String.valueOf(c.nextId)))
                    c.nextId++;
                return write(c, String.valueOf(c.nextId), txnTs, params);
            }
            if (find(db, r, false) != null)
                throw new Fail(400, "instance already exists: " + describe(r));
            return write(collection(db, documentCollection(r)), r.getId(), txnTs, params);
        }
        case "Insert": {
            RefV r = ref(arg.apply(0));
            long ts = micros(arg.apply(1));
            String action = string(arg.apply(2), "Insert action");
            Map<String, Value> params = object(arg.apply(3), "Insert params");
            // Only the "create" action is accepted, whereas Fauna's Insert also takes "update" and
            // "delete".
            if (!action.equals("create"))
                throw new Fail(400, "not supported: Insert action " + action);
            return write(collection(db, documentCollection(r)), r.getId(), ts, params);
        }
        default:
            // Any function not listed above fails here, though Fauna's query language offers many
            // more.
            throw new Fail(400, "unknown function: " + fn);
        }
    }

    /** Map over an array, or over a page's "data" keeping the page's other fields. */
    private Value map(Db db, Value coll, Value lambda, Map<String, Value> env) {
        if (!(lambda instanceof QueryV))
            throw new Fail(400, "Map needs a Lambda");
        List<Value> items = coll instanceof ObjectV ? coll.at("data").to(Codec.ARRAY).getOptional().orElse(null)
                : coll.to(Codec.ARRAY).getOptional().orElse(null);
        if (items == null)
            throw new Fail(400, "Map needs an array or a page: " + coll);
        JsonNode lam = ((QueryV) lambda).getLambda().encode();
        String param = lam.path("args").path(0).asText();
        List<Value> out = new ArrayList<>();
        for (Value item : items) {
            Map<String, Value> inner = new HashMap<>(env);
            inner.put(param, item);
            out.add(eval(db, lam.path("args").path(1), inner));
        }
        if (!(coll instanceof ObjectV))
            return new ArrayV(out);
        Map<String, Value> page = new LinkedHashMap<>(((ObjectV) coll).toMap(Value.class));
        page.put("data", new ArrayV(out));
        return new ObjectV(page);
    }

    /** One page of refs: {"data": [...], "after": ref of the next one, when more remain}. */
    private Value paginate(Db db, JsonNode n, Map<String, Value> env) {
        JsonNode set = n.path("args").path(0);
        String fn = set.path("@fn").asText();
        int size = n.has("size") ? n.get("size").asInt() : DEFAULT_PAGE_SIZE;
        Long at = n.has("ts") ? micros(eval(db, n.get("ts"), env)) : null;
        String after = n.has("after") ? ref(eval(db, n.get("after"), env)).getId() : null;
        List<RefV> all = new ArrayList<>();
        switch (fn) {
        case "Collections":
        case "Indexes":
        case "Functions":
        case "Roles":
            for (Schema s : db.schema.get(fn.toLowerCase()).values())
                if (at == null || s.ts <= at)
                    all.add(s.ref);
            break;
        case "Documents":
            for (Doc d : collection(db, ref(eval(db, set.path("args").path(0), env)).getId()).docs.values())
                if (at == null || d.versions.firstKey() <= at)
                    all.add(d.ref);
            break;
        case "Events":
            throw new Fail(400, "not supported: Events");
        default:
            throw new Fail(400, "Paginate needs Collections(), Indexes(), Functions(), Roles() or Documents()");
        }
        int start = 0;
        while (after != null && start < all.size() && ID_ORDER.compare(all.get(start).getId(), after) < 0)
            start++;
        int end = Math.min(all.size(), start + size);
        Map<String, Value> page = new LinkedHashMap<>();
        page.put("data", new ArrayV(all.subList(start, end)));
        // Only an "after" cursor is given; Fauna pages reached with an after cursor also carry a
        // "before" cursor, which this stub never returns.
        if (end < all.size())
            page.put("after", all.get(end));
        return new ObjectV(page);
    }

    private Value createSchema(Db db, String kind, Map<String, Value> params) {
        Map<String, Value> fields = new LinkedHashMap<>(params);
        String name = string(fields.remove("name"), "name");
        Map<String, Schema> objects = db.schema.get(kind);
        RefV ref = new RefV(name, new RefV(kind));
        if (objects.containsKey(name))
            throw new Fail(400, "instance already exists: " + describe(ref));
        if (kind.equals("indexes"))
            fields.put("active", new BooleanV(true));
        Schema s = new Schema(ref, txnTs, fields);
        put(objects, name, s);
        return doc(s);
    }

    private Value createDatabase(Db db, Map<String, Value> params) {
        String name = string(params.get("name"), "name");
        if (db.children.containsKey(name))
            throw new Fail(400, "instance already exists: " + describe(dbRef(name)));
        Db child = new Db(name, db, txnTs);
        put(db.children, name, child);
        return doc(child);
    }

    /** A new secret reaching the given database (default: the caller's). */
    private Value createKey(Db db, Map<String, Value> params) {
        Db target = db;
        Value database = params.get("database");
        if (database != null)
            target = (Db) find(db, ref(database), true);
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String secret = "fn" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // The new secret gets full access to its database whatever "role" was asked for: the role
        // is only echoed back in the answer, unlike Fauna, which limits a key to its role's
        // rights.
        put(keys, secret, target);
        Map<String, Value> key = new LinkedHashMap<>();
        key.put("ref", new RefV(String.valueOf(keySeq++), new RefV("keys")));
        key.put("ts", new LongV(txnTs));
        if (database != null)
            key.put("database", database);
        if (params.get("role") != null)
            key.put("role", params.get("role"));
        key.put("secret", new StringV(secret));
        return new ObjectV(key);
    }

    /** Writes a document version and answers {ref, ts, data} of it. */
    private Value write(Schema c, String id, long ts, Map<String, Value> params) {
        Value data = params.getOrDefault("data", new ObjectV(Map.of()));
        if (!(data instanceof ObjectV))
            throw new Fail(400, "data must be an object");
        Doc d = c.docs.get(id);
        if (d == null) {
            d = new Doc(new RefV(id, c.ref));
            put(c.docs, id, d);
        }
        put(d.versions, ts, (ObjectV) data);
        if (id.matches("\\d{1,18}"))
            c.nextId = Math.max(c.nextId, Long.parseLong(id) + 1);
        return docAt(d.ref, ts, (ObjectV) data);
    }

    private Value delete(Db db, RefV r) {
        Object o = find(db, r, true);
        Value gone = doc(o);
        if (o instanceof Db) {
            Db child = (Db) o;
            remove(db.children, child.name);
            for (Map.Entry<String, Db> k : new ArrayList<>(keys.entrySet()))
                if (within(k.getValue(), child))
                    remove(keys, k.getKey());
        } else if (o instanceof Schema) {
            remove(db.schema.get(r.getCollection().getId()), r.getId());
        } else {
            // The document is dropped with every version it had, so a later Paginate with an
            // earlier "ts" no longer lists it; Fauna keeps a deleted document's history.
            remove(collection(db, documentCollection(r)).docs, r.getId());
        }
        return gone;
    }

    /** @return the Db, Schema or Doc a ref names, or null (or fails, when required) */
    private Object find(Db db, RefV r, boolean required) {
        RefV c = r.getCollection();
        Object o;
        if (c == null)
            throw new Fail(400, "not an instance reference: " + describe(r));
        if (isTop(c, "databases"))
            o = db.children.get(r.getId());
        else if (c.getCollection() == null && db.schema.containsKey(c.getId()))
            o = db.schema.get(c.getId()).get(r.getId());
        else if (isTop(c.getCollection(), "collections")) {
            Schema coll = db.schema.get("collections").get(c.getId());
            o = coll == null ? null : coll.docs.get(r.getId());
        } else
            throw new Fail(400, "not supported: " + describe(r));
        if (o == null && required)
            throw new Fail(404, "instance not found: " + describe(r));
        return o;
    }

    private Value doc(Object o) {
        Map<String, Value> m = new LinkedHashMap<>();
        if (o instanceof Db) {
            Db d = (Db) o;
            m.put("ref", dbRef(d.name));
            m.put("ts", new LongV(d.ts));
            m.put("name", new StringV(d.name));
        } else if (o instanceof Schema) {
            Schema s = (Schema) o;
            m.put("ref", s.ref);
            m.put("ts", new LongV(s.ts));
            m.put("name", new StringV(s.ref.getId()));
            m.putAll(s.fields);
        } else {
            Doc d = (Doc) o;
            return docAt(d.ref, d.versions.lastKey(), d.versions.lastEntry().getValue());
        }
        return new ObjectV(m);
    }

    private static Value docAt(RefV ref, long ts, ObjectV data) {
        Map<String, Value> m = new LinkedHashMap<>();
        m.put("ref", ref);
        m.put("ts", new LongV(ts));
        m.put("data", data);
        return new ObjectV(m);
    }

    private Schema collection(Db db, String name) {
        return (Schema) find(db, new RefV(name, new RefV("collections")), true);
    }

    /** The collection name of a document ref. */
    private static String documentCollection(RefV r) {
        if (r.getCollection() == null || !isTop(r.getCollection().getCollection(), "collections"))
            throw new Fail(400, "not a document reference: " + describe(r));
        return r.getCollection().getId();
    }

    private static boolean isTop(RefV r, String id) {
        return r != null && r.getCollection() == null && r.getId().equals(id);
    }

    private static boolean within(Db d, Db ancestor) {
        for (; d != null; d = d.parent)
            if (d == ancestor)
                return true;
        return false;
    }

    private static RefV dbRef(String name) {
        return new RefV(name, new RefV("databases"));
    }

    /** Collection("x"), Ref(Collection("x"), "1"), ... for messages. */
    private static String describe(RefV r) {
        RefV c = r.getCollection();
        if (c == null)
            return r.getId();
        if (c.getCollection() == null)
            return KIND_NAME.getOrDefault(c.getId(), c.getId()) + "(\"" + r.getId() + "\")";
        return "Ref(" + describe(c) + ", \"" + r.getId() + "\")";
    }

    private static RefV ref(Value v) {
        if (!(v instanceof RefV))
            throw new Fail(400, "reference expected: " + v);
        return (RefV) v;
    }

    private static String string(Value v, String what) {
        if (!(v instanceof StringV))
            throw new Fail(400, what + " must be a string: " + v);
        return v.to(String.class).get();
    }

    private static Map<String, Value> object(Value v, String what) {
        if (!(v instanceof ObjectV))
            throw new Fail(400, what + " must be an object: " + v);
        return ((ObjectV) v).toMap(Value.class);
    }

    /** A timestamp given as microseconds or as a time value. */
    private static long micros(Value v) {
        if (v instanceof LongV)
            return v.to(Long.class).get();
        if (v instanceof TimeV) {
            Instant t = ((TimeV) v).toInstant();
            return t.getEpochSecond() * 1_000_000L + t.getNano() / 1000;
        }
        throw new Fail(400, "timestamp expected: " + v);
    }

    private static Instant instant(long micros) {
        return Instant.ofEpochSecond(Math.floorDiv(micros, 1_000_000L), Math.floorMod(micros, 1_000_000L) * 1000);
    }

    private <K, V> void put(Map<K, V> map, K key, V value) {
        boolean had = map.containsKey(key);
        V old = map.put(key, value);
        undo.add(() -> {
            if (had)
                map.put(key, old);
            else
                map.remove(key);
        });
    }

    private <K, V> void remove(Map<K, V> map, K key) {
        V old = map.remove(key);
        undo.add(() -> map.put(key, old));
    }
}
