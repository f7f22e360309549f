/*
 * Loads from an S3-compatible server through the program's aws= source and checks the database,
 * export folder and dry-run results. putObjects() stores a JSON-lines object and a CSV object
 * under a prefix unique to the run. It also writes a settings file that points aws.endpoint at the
 * server, and load() passes that file with -c. deleteObjects() removes both objects after the
 * tests. Field values are compared as sets, so the order in which documents are read does not
 * matter.
 */
package com.ixlafen.fdm;

import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.faunadb.client.query.Language;
import com.faunadb.client.types.Value;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The S3 source against s3rver (started by .ci/services): a folder, a single object and a bucket
 * that doesn't exist.
 */
public class S3SourceTest {
  /**
   * send() addresses objects as /load/<key> on this server, so load is the bucket that every test
   * reads.
   */
  private static final String S3 = "http://localhost:4569";
  private static String prefix;
  private static File settings;

  @BeforeClass
  public static void putObjects() throws Exception {
    fauna();
    // nanoTime in the prefix keeps the objects of separate runs apart within the one bucket.
    prefix = "fdm-test-" + System.nanoTime();
    send("PUT", prefix + "/b.json", "{\"name\":\"ann\",\"age\":31}\n{\"name\":\"bob\",\"age\":42}\n"
        + "{\"name\":\"cy\",\"age\":53}\n");
    // Leading zeros in zip let folderLoadsEveryObject show that CSV values stay text.
    send("PUT", prefix + "/c.csv", "city,zip\nOslo,0150\nRome,00100\nLima,15001\n");
    settings = write(folder(), "s3.properties", "aws.endpoint=" + S3 + "\n");
  }

  @AfterClass
  public static void deleteObjects() throws Exception {
    send("DELETE", prefix + "/b.json", "");
    send("DELETE", prefix + "/c.csv", "");
  }

  private static void send(String method, String key, String body) throws Exception {
    HttpRequest req = HttpRequest.newBuilder(URI.create(S3 + "/load/" + key))
        .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
    HttpResponse<String> res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
    // Any 2xx status passes; on any other status the response body becomes the failure message.
    assertEquals(res.body(), 2, res.statusCode() / 100);
  }

  /** Runs -source aws=... bucket=&lt;bucket&gt; -dest &lt;dest&gt;. */
  private static String load(String bucket, String... dest) throws Exception {
    // The credentials are fixed values. The bucket text starts with //, which FaunaAWS strips, as
    // FaunaKeyTest checks.
    List<String> args = new ArrayList<>(Arrays.asList("-c", settings.getPath(), "-source", "aws=S3RVER",
        "id=S3RVER", "region=us-east-1", "bucket=" + bucket, "-dest"));
    args.addAll(Arrays.asList(dest));
    return run(args.toArray(new String[0]));
  }

  /** The JSON forms of one field of the documents, e.g. "ann" quoted, 31 not. */
  private static Set<String> field(List<Value> docs, String name) {
    Set<String> out = new TreeSet<>();
    // Value.toString gives the JSON form, so strings keep their quotes and numbers don't; the
    // TreeSet drops duplicates and ignores order.
    for (Value d : docs) out.add(d.at("data", name).toString());
    return out;
  }

  @Test
  public void folderLoadsEveryObject() throws Exception {
    String secret = newDatabase("s3folder");
    // A bucket path ending at the prefix loads every object beneath it, each into a collection
    // named after its file name without the extension.
    load("//load/" + prefix, "key=" + secret);
    List<Value> b = documents(secret, "b");
    assertEquals(3, b.size());
    assertEquals(Set.of("\"ann\"", "\"bob\"", "\"cy\""), field(b, "name"));
    assertEquals(Set.of("31", "42", "53"), field(b, "age"));
    List<Value> c = documents(secret, "c");
    assertEquals(3, c.size());
    assertEquals(Set.of("\"Oslo\"", "\"Rome\"", "\"Lima\""), field(c, "city"));
    // CSV values stay text, leading zeros included.
    assertEquals(Set.of("\"0150\"", "\"00100\"", "\"15001\""), field(c, "zip"));

    String out = load("//load/" + prefix, "dryrun");
    assertTrue(out, out.contains("-> b documents 3 "));
    assertTrue(out, out.contains("-> c documents 3 "));
    // The panel built from these settings shows the objects read.
    JTable shown = (JTable) ((JScrollPane) Main.dsPanel.getComponent(1)).getViewport().getView();
    assertEquals(2, shown.getRowCount());
  }

  @Test
  public void singleObjectLoadsOnlyIt() throws Exception {
    String secret = newDatabase("s3single");
    load("//load/" + prefix + "/b.json", "key=" + secret);
    assertEquals(3, documents(secret, "b").size());
    // Only collection b exists, so c.csv was not read.
    assertEquals(1, schema(secret, Language.Collections()).size());

    File dir = folder();
    load("//load/" + prefix + "/b.json", "path=" + dir.getPath());
    assertEquals(3, read(new File(dir, "b.json")).trim().split("\n").length);
    assertFalse(new File(dir, "c.json").exists());
  }

  @Test
  public void missingBucketLoadsNothing() throws Exception {
    String secret = newDatabase("s3missing");
    // A bucket name unique to the run does not exist, so the read fails before loading and the new
    // database gets no collections.
    String out = load("//no-such-bucket-" + System.nanoTime() + "/" + prefix, "key=" + secret);
    assertTrue(out, out.contains("ERROR unable to read from aws bucket"));
    assertFalse(out, out.contains("Starting Load"));
    assertEquals(0, schema(secret, Language.Collections()).size());
  }
}
