/*
 * Runs the same check against MariaDB and PostgreSQL. createTables drops and recreates emp and
 * dept before each check, so reruns start from the same rows. load builds the -source jdbc=
 * arguments, pointing at the jar that holds the driver class, and runs the command line. rows
 * turns the chosen fields of each document into one line so results can be compared as sets. check
 * then loads one table, then every table, then tries a wrong password, each into a new database.
 */
package com.ixlafen.fdm;

import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.faunadb.client.query.Language;
import com.faunadb.client.types.Value;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC source against MariaDB and PostgreSQL (started by .ci/services): one table, every
 * table and a wrong password.
 */
public class JdbcSourceTest {

  @BeforeClass
  public static void start() throws Exception {
    fauna();
  }

  @Test
  public void mariadb() throws Exception {
    check("mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/fdmtest");
  }

  @Test
  public void postgresql() throws Exception {
    check("postgresql", "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/fdmtest");
  }

  /** Creates emp (3 rows, one NULL) and dept afresh. */
  private static void createTables(String url) throws Exception {
    try (Connection c = DriverManager.getConnection(url, "fdm", "fdm"); Statement s = c.createStatement()) {
      s.execute("DROP TABLE IF EXISTS emp");
      s.execute("DROP TABLE IF EXISTS dept");
      // emp holds a DECIMAL, a DATE and a nullable INTEGER so that number, date and null
      // conversion are all exercised.
      s.execute("CREATE TABLE emp (id INTEGER, sal DECIMAL(8,2), name VARCHAR(20), hired DATE, boss INTEGER)");
      s.execute("INSERT INTO emp VALUES (1, 1200.50, 'ann', '2020-01-15', NULL),"
          + " (2, 900.25, 'bob', '2021-03-01', 1), (3, 1500.00, 'cy', '2019-07-31', 1)");
      s.execute("CREATE TABLE dept (id INTEGER, name VARCHAR(20))");
      s.execute("INSERT INTO dept VALUES (10, 'sales'), (20, 'ops')");
    }
  }

  /** Runs -source jdbc=... with this password and the extra source options, -dest dest. */
  private static String load(String driver, String url, String password, String dest, String... extra)
      throws Exception {
    // The path comes from the class's code source, so the driver must already be on the test
    // classpath.
    String jar = Class.forName(driver).getProtectionDomain().getCodeSource().getLocation().getPath();
    List<String> args = new ArrayList<>(Arrays.asList("-source", "jdbc=" + jar, "driver=" + driver,
        "url=" + url, "user=fdm", "password=" + password));
    // The extra options go after the source options and before -dest, so they belong to the
    // source.
    args.addAll(Arrays.asList(extra));
    args.addAll(Arrays.asList("-dest", dest));
    return run(args.toArray(new String[0]));
  }

  /** The documents' fields as JSON, one line each: strings quoted, numbers and null not. */
  private static Set<String> rows(List<Value> docs, String... fields) {
    // A TreeSet makes the comparison independent of document order; two equal rows would collapse
    // into one.
    Set<String> out = new TreeSet<>();
    for (Value d : docs) {
      List<String> row = new ArrayList<>();
      // Row 1 becomes "1 1200.5 \"ann\" \"2020-01-15\" null": strings are quoted and the NULL boss
      // prints as null.
      for (String f : fields) row.add(d.at("data", f).toString());
      out.add(String.join(" ", row));
    }
    return out;
  }

  private void check(String name, String driver, String url) throws Exception {
    createTables(url);

    String secret = newDatabase(name + "-emp");
    load(driver, url, "fdm", "key=" + secret, "table=emp");
    List<Value> emp = documents(secret, "emp");
    // DECIMAL 1200.50 comes back as 1200.5 and 1500.00 as 1500.0, and the DATE comes back as a
    // quoted string.
    assertEquals(Set.of("1 1200.5 \"ann\" \"2020-01-15\" null", "2 900.25 \"bob\" \"2021-03-01\" 1",
        "3 1500.0 \"cy\" \"2019-07-31\" 1"), rows(emp, "id", "sal", "name", "hired", "boss"));
    // With table=emp, emp is the only collection created.
    assertEquals(1, schema(secret, Language.Collections()).size());

    // Without table= every table of the database is copied.
    secret = newDatabase(name + "-all");
    String out = load(driver, url, "fdm", "key=" + secret);
    // The output is the message so any SQL error text is shown.
    assertFalse(out, out.contains("SQL ERROR"));
    assertEquals(3, documents(secret, "emp").size());
    assertEquals(Set.of("10 \"sales\"", "20 \"ops\""), rows(documents(secret, "dept"), "id", "name"));

    secret = newDatabase(name + "-denied");
    out = load(driver, url, "wrong", "key=" + secret, "table=emp");
    // A wrong password fails at connect time, before any load starts, so the destination stays
    // empty.
    assertTrue(out, out.contains("SQL Connection Failed"));
    assertFalse(out, out.contains("Starting Load"));
    assertEquals(0, schema(secret, Language.Collections()).size());
  }
}
