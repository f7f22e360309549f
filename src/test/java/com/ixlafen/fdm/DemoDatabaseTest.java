/*
 * Runs the --demo path of the command line and checks what it builds. demo() runs it with ROOT and
 * pulls the new database's secret out of the printed output. The tests use that secret to count
 * the created collections, documents, indexes, function and role. They also check that a second
 * run replaces the database and kills the old secret, that a refused collection load is reported
 * through hasError, and that a bad key prints an error.
 */
package com.ixlafen.fdm;

import static com.faunadb.client.query.Language.*;
import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.*;

import com.ixlafen.fdm.gui.DemoDatabase;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** --demo creates the demo database, replaces it when run again, and reports a bad key. */
public class DemoDatabaseTest {

  static String demo() throws Exception {
    String out = run("--demo", ROOT);
    // The four lines must appear together and in this order, each ended by a newline.
    assertTrue(out.contains("Collections Created\nIndexes Created\nFunctions Created\nRoles Created\n"));
    Matcher m = Pattern.compile("Database <fdm-demo> created with secret <(.+)>").matcher(out);
    // Passing the output as the message shows everything printed when the secret line is missing.
    assertTrue(out, m.find());
    return m.group(1);
  }

  @Test
  public void demoDatabase() throws Exception {
    fauna();
    String secret = demo();
    assertEquals(7, schema(secret, Collections()).size());
    String[] names = { "posts1", "posts2", "posts3", "posts4", "address", "dept", "employee" };
    int[] counts = { 101, 102, 103, 104, 3, 4, 12 };
    // names and counts are parallel arrays, so index 0 pairs "posts1" with 101 documents; the name
    // is the message on failure.
    for (int i = 0; i < names.length; i++)
      assertEquals(names[i], counts[i], documents(secret, names[i]).size());
    // The first employee document returned must carry ref id "7369".
    assertEquals("7369", documents(secret, "employee").get(0).at("ref").to(
        com.faunadb.client.types.Value.RefV.class).get().getId());
    assertEquals(6, schema(secret, Indexes()).size());
    assertTrue(query(secret, Exists(Function("double"))).to(Boolean.class).get());
    assertTrue(query(secret, Exists(Role("new-role"))).to(Boolean.class).get());

    // Again: the demo database is replaced, not doubled, and the old secret no longer works.
    String again = demo();
    assertEquals(101, documents(again, "posts1").size());
    // fail() throws an AssertionError, which is not an Exception, so the empty catch only accepts
    // a failure of the query itself.
    try {
      query(secret, Collections());
      fail("old secret still works");
    } catch (Exception expected) {
    }
  }

  @Test
  public void failedLoadIsAnError() throws Exception {
    fauna();
    // For "address" the override returns false without calling super, because && stops early;
    // every other collection loads normally.
    DemoDatabase demo = new DemoDatabase(ROOT) {
      @Override
      public boolean loadCollection(String colName, HashMap<Integer, String> data) {
        // The address documents are refused, as a server may refuse a load.
        return !colName.equals("address") && super.loadCollection(colName, data);
      }
    };
    // Gives this run its own database name instead of the one demo() uses.
    demo.setDbName("fdm-demo-partial");
    demo.run();
    assertTrue(demo.hasError());
  }

  @Test
  public void wrongKey() throws Exception {
    fauna();
    String out = run("--demo", "not-a-secret");
    assertTrue(out.contains("unauthorized"));
    assertTrue(out.contains("ERROR the demo database was not created."));
  }
}
