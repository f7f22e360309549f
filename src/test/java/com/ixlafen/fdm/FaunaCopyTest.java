/*
 * Copies from one FaunaDB database into others by running the command line. The @BeforeClass step
 * builds the demo database once and keeps its secret in the static source field, which every test
 * reads. Each test creates a fresh destination with newDatabase. The tests cover a plain copy, a
 * second copy and collection=replace, the ignore policies, a pit= point in time, an export folder
 * loaded back in, and a wrong source key.
 */
package com.ixlafen.fdm;

import static com.faunadb.client.query.Language.*;
import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.*;

import com.faunadb.client.types.Value;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A FaunaDB database as the source: schema and documents, policies, a point in time, export. */
public class FaunaCopyTest {
  static String source;

  @BeforeClass
  public static void demo() throws Exception {
    fauna();
    source = DemoDatabaseTest.demo();
  }

  /**
   * Compares position by position, so both lists must come back in the same order; equal refs mean
   * the ids were kept.
   */
  static void assertSameDocuments(String dest, String collection) throws Exception {
    List<Value> from = documents(source, collection);
    List<Value> to = documents(dest, collection);
    assertEquals(from.size(), to.size());
    for (int i = 0; i < from.size(); i++) {
      assertEquals(from.get(i).at("ref"), to.get(i).at("ref"));
      assertEquals(from.get(i).at("data"), to.get(i).at("data"));
    }
  }

  @Test
  public void copyThenPolicies() throws Exception {
    String dest = newDatabase("copy");
    String out = run("-source", "key=" + source, "-dest", "key=" + dest);
    // The counts match those checked in DemoDatabaseTest: 7 collections, 6 indexes, 1 function and
    // 1 role.
    assertTrue(out.contains("Collections: 7 Indexes: 6 Functions: 1 Roles: 1"));
    for (String c : new String[] { "posts4", "address", "dept", "employee" })
      assertSameDocuments(dest, c);
    assertEquals(6, schema(dest, Indexes()).size());
    assertEquals(query(source, Get(Function("double"))).at("body"), query(dest, Get(Function("double"))).at("body"));
    assertTrue(query(dest, Exists(Role("new-role"))).to(Boolean.class).get());

    // Existing objects stay, without errors.
    out = run("-source", "key=" + source, "-dest", "key=" + dest);
    assertFalse(out.contains("Error"));
    assertSameDocuments(dest, "posts1");

    // Replaced collections lose what the source does not have.
    query(dest, Create(Collection("dept"), Obj("data", Obj("extra", Value(true)))));
    out = run("-source", "key=" + source, "-dest", "key=" + dest, "collection=replace");
    // All seven collections are removed and written again, which drops the extra dept document.
    assertTrue(out.contains("Removed Collections: 7"));
    assertSameDocuments(dest, "dept");
  }

  @Test
  public void ignorePolicies() throws Exception {
    String dest = newDatabase("schemaonly");
    // Collections and the function are still copied; no indexes and no documents are.
    run("-source", "key=" + source, "-dest", "key=" + dest, "index=ignore", "data=ignore");
    assertEquals(7, schema(dest, Collections()).size());
    assertEquals(0, documents(dest, "employee").size());
    assertEquals(0, schema(dest, Indexes()).size());
    assertEquals(1, schema(dest, Functions()).size());
  }

  @Test
  public void pointInTime() throws Exception {
    String src = newDatabase("pitsource");
    File dir = folder();
    write(dir, "log.json", "{\"n\":1}\n{\"n\":2}\n");
    // Loads the two JSON lines into src, in a collection named after the file.
    run("-source", "path=" + dir, "-dest", "key=" + src);
    // pit is formatted to whole seconds, so a pause of more than a second on each side puts it
    // strictly after the first load and before the third document.
    Thread.sleep(1100);
    String pit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    Thread.sleep(1100);
    query(src, Create(Collection("log"), Obj("data", Obj("n", Value(3)))));

    String dest = newDatabase("pitdest");
    run("-source", "key=" + src, "pit=" + pit, "-dest", "key=" + dest);
    // Only the two documents that existed at pit are copied; n=3 is left out.
    assertEquals(2, documents(dest, "log").size());
  }

  @Test
  public void exportThenLoadBack() throws Exception {
    File out = folder();
    run("-source", "key=" + source, "-dest", "path=" + out);
    String schema = read(new File(out, "fauna_schema"));
    assertTrue(schema.contains("{ \"name\":\"double\" "));
    // Apart from four lines, the schema file must hold 15 lines, the sum 7 + 6 + 1 + 1 of the
    // schema objects counted above.
    assertEquals(15, schema.split("\n").length - 4);
    assertTrue(read(new File(out, "dept.json")).startsWith("{ \"ref\":{\"@ref\":{\"id\":\"10\""));

    String dest = newDatabase("reload");
    // The exported folder is read back as a file source, and the documents must match the original
    // database.
    run("-source", "path=" + out, "-dest", "key=" + dest);
    for (String c : new String[] { "posts1", "dept", "employee" })
      assertSameDocuments(dest, c);
  }

  @Test
  public void wrongSourceKey() throws Exception {
    String dest = newDatabase("nothing");
    String out = run("-source", "key=wrong", "-dest", "key=" + dest);
    assertTrue(out.contains("ERROR insufficient privilages to read all collections."));
    // The bad key stops the run before any load starts, so the destination gets no collections.
    assertFalse(out.contains("Starting Load"));
    assertEquals(0, schema(dest, Collections()).size());
  }
}
