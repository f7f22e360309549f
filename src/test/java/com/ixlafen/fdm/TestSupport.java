package com.ixlafen.fdm;

import static com.faunadb.client.query.Language.*;

import com.faunadb.client.FaunaClient;
import com.faunadb.client.query.Expr;
import com.faunadb.client.types.Value;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.FaunaObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs the program as a user would, against the FaunaDB server stand-in started in this JVM.
 */
public class TestSupport {
  /** The root secret of the stand-in server's database. */
  public static final String ROOT = "root-secret";
  private static String endpoint = null;

  /** Starts the server stand-in once per JVM and points the program's host setting at it. */
  public static synchronized String fauna() throws IOException {
    if (endpoint == null) {
      int port;
      try (ServerSocket s = new ServerSocket(0)) {
        port = s.getLocalPort();
      }
      faunastub.FaunaServer.main(new String[] { String.valueOf(port), ROOT });
      endpoint = "http://localhost:" + port;
    }
    Config.setHost(endpoint);
    return endpoint;
  }

  /** Runs Main with these arguments and returns what it printed. */
  public static String run(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      // Each run starts from the defaults, as a new start of the program would.
      Main.dsPanel = null;
      Config.setSnapShotTime(-1);
      Config.setSchemaCollection(FaunaObject.SchemaPolicy.EXISTS);
      Config.setSchemaIndex(FaunaObject.SchemaPolicy.EXISTS);
      Config.setDataPolicy(FaunaObject.DataPolicy.COPY);
      Main.main(args);
    } finally {
      System.setOut(old);
    }
    String text = buf.toString();
    old.print(text);
    return text;
  }

  public static Value query(String secret, Expr expr) throws Exception {
    return new FaunaClient(secret, endpoint).query(expr).get();
  }

  /** A new empty child database of the root; returns its secret. */
  public static String newDatabase(String name) throws Exception {
    query(ROOT, CreateDatabase(Obj("name", Value(name))));
    return query(ROOT, CreateKey(Obj("database", Database(name), "role", Value("admin"))))
        .at("secret").to(String.class).get();
  }

  /** The documents of a collection, in id order. */
  public static List<Value> documents(String secret, String collection) throws Exception {
    return query(secret, Map(Paginate(Documents(Collection(collection))).size(1000),
        Lambda("x", Get(Var("x"))))).at("data").to(com.faunadb.client.types.Codec.ARRAY).get();
  }

  /** The names of a database's schema objects of one kind, e.g. Indexes(). */
  public static List<Value> schema(String secret, Expr kind) throws Exception {
    return query(secret, Paginate(kind).size(1000)).at("data").to(com.faunadb.client.types.Codec.ARRAY).get();
  }

  public static File folder() throws IOException {
    return Files.createTempDirectory("fdm").toFile();
  }

  public static File write(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  public static String read(File f) throws IOException {
    return Files.readString(f.toPath());
  }
}
