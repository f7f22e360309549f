/*
 * Holds the settings of a run as static fields shared by every caller in the process. loadConfig
 * overlays values from a properties file onto the current ones and remembers that file's path.
 * toProperties turns the same fields back into named entries: faunaSave writes them to the
 * remembered path, and faunaPropsPrint lists them. The getters and setters let the command line
 * and the panels read and change single values between those calls.
 */
package com.ixlafen.fdm.common;

import com.ixlafen.fdm.Main;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Static settings of a run. They can be loaded from and saved to a properties file, and the
 * command line and the panels change them.
 */
public class Config {
  /** The file the settings were loaded from, and where they are saved. */
  private static String configPath = "fdm.properties";

  /**
   * Debug level, tested as a threshold: 1 turns on the lite output, 2 adds medium and 3 adds
   * heavy, so level 2 makes getDebugLite and getDebugMed true.
   */
  private static int debug = 0;
  private static String format = "";
  private static int txnSize = 100;
  /** The FaunaDB endpoint every connection uses unless a key gives its own uri. */
  private static String host = "https://db.fauna.com:443";
  private static String[] loadFileList = new String[0];
  private static String exportDirectory = ".";
  /**
   * Compared by exact string: "dir" and "null" have their own tests, and
   * setInsertTargetFaunaDatabase stores "fauna".
   */
  private static String insertTarget = "fauna";
  private static String databaseKey = "";
  /**
   * Microseconds, or -1 for no snapshot; setSnapShotTime converts from milliseconds, so 1500 ms is
   * stored as 1500000.
   */
  private static long snapShotTimeMicros = -1;
  private static FaunaObject.SchemaPolicy schemaCollection = FaunaObject.SchemaPolicy.EXISTS;
  private static FaunaObject.SchemaPolicy schemaIndex = FaunaObject.SchemaPolicy.EXISTS;
  private static FaunaObject.SchemaPolicy schemaFunction = FaunaObject.SchemaPolicy.EXISTS;
  private static FaunaObject.SchemaPolicy schemaRole = FaunaObject.SchemaPolicy.EXISTS;
  private static FaunaObject.DataPolicy dataPolicy = FaunaObject.DataPolicy.COPY;
  private static String faunaViolations = "fauna_violations.txt";
  /** The S3 endpoint, for an S3 compatible service; null means the AWS region's endpoint. */
  private static String awsEndpoint = null;
  /** Extra JDBC connection properties, from the settings' "jdbc." entries. */
  private static Properties jdbcProps = new Properties();

  /**
   * Loads the settings file. Entries that are missing keep their current values.
   *
   * @return a message for the user
   */
  public static String loadConfig(String path) {
    Properties p = new Properties();
    // A read failure returns before any field changes, so the settings and configPath stay as they
    // were.
    try (InputStream in = new FileInputStream(path)) {
      p.load(in);
    } catch (IOException e) {
      return String.format("Unable to read settings file %s. %s", path, e.getMessage());
    }
    // Set only after a successful read, so faunaSave writes back to the file that was actually
    // loaded.
    configPath = path;
    // A value that is not a number makes parseInt throw out of loadConfig, and any entries applied
    // above stay applied.
    debug = Integer.parseInt(p.getProperty("debug", String.valueOf(debug)));
    format = p.getProperty("format", format);
    txnSize = Integer.parseInt(p.getProperty("tsize", String.valueOf(txnSize)));
    host = p.getProperty("host", host);
    if (p.containsKey("load.files")) {
      String files = p.getProperty("load.files");
      // An empty entry gives an empty list rather than one empty name. The list is split on the
      // platform path separator, so "a.json:b.csv" gives two files where that separator is ':'.
      loadFileList = files.isEmpty() ? new String[0] : files.split(java.io.File.pathSeparator);
    }
    exportDirectory = p.getProperty("export.directory", exportDirectory);
    insertTarget = p.getProperty("target", insertTarget);
    databaseKey = p.getProperty("key", databaseKey);
    // valueOf matches constant names exactly and with case, so the file must hold a value such as
    // "EXISTS" or "REPLACE".
    schemaCollection = FaunaObject.SchemaPolicy.valueOf(p.getProperty("schema.collection", schemaCollection.name()));
    schemaIndex = FaunaObject.SchemaPolicy.valueOf(p.getProperty("schema.index", schemaIndex.name()));
    schemaFunction = FaunaObject.SchemaPolicy.valueOf(p.getProperty("schema.function", schemaFunction.name()));
    schemaRole = FaunaObject.SchemaPolicy.valueOf(p.getProperty("schema.role", schemaRole.name()));
    dataPolicy = FaunaObject.DataPolicy.valueOf(p.getProperty("data.policy", dataPolicy.name()));
    faunaViolations = p.getProperty("violations", faunaViolations);
    awsEndpoint = p.getProperty("aws.endpoint", awsEndpoint);
    // The "jdbc." prefix is cut off, so "jdbc.ssl" becomes the connection property "ssl". Entries
    // are added to the existing set; none are removed.
    for (String name : p.stringPropertyNames()) {
      if (name.startsWith("jdbc.")) jdbcProps.put(name.substring(5), p.getProperty(name));
    }
    return String.format("Settings loaded from %s.", path);
  }

  /** The settings as they are saved and printed. */
  private static Properties toProperties() {
    Properties p = new Properties();
    p.setProperty("debug", String.valueOf(debug));
    p.setProperty("format", format);
    p.setProperty("tsize", String.valueOf(txnSize));
    p.setProperty("host", host);
    // Joined with the separator that loadConfig splits on, so an empty list is saved as "" and
    // loads back as an empty list.
    p.setProperty("load.files", String.join(java.io.File.pathSeparator, loadFileList));
    p.setProperty("export.directory", exportDirectory);
    p.setProperty("target", insertTarget);
    p.setProperty("key", databaseKey);
    p.setProperty("schema.collection", schemaCollection.name());
    p.setProperty("schema.index", schemaIndex.name());
    p.setProperty("schema.function", schemaFunction.name());
    p.setProperty("schema.role", schemaRole.name());
    p.setProperty("data.policy", dataPolicy.name());
    p.setProperty("violations", faunaViolations);
    // Written only when set, because Properties, a Hashtable, rejects a null value.
    if (awsEndpoint != null) p.setProperty("aws.endpoint", awsEndpoint);
    for (String name : jdbcProps.stringPropertyNames()) {
      p.setProperty("jdbc." + name, jdbcProps.getProperty(name));
    }
    return p;
  }

  /**
   * Writes the settings to the file they were loaded from (fdm.properties by default).
   *
   * @return a message for the user
   */
  public static String faunaSave() {
    // FileOutputStream replaces the whole file, so entries in it that toProperties does not
    // produce are lost.
    try (OutputStream out = new FileOutputStream(configPath)) {
      toProperties().store(out, "FDM settings");
    } catch (IOException e) {
      return String.format("Unable to save settings to %s. %s", configPath, e.getMessage());
    }
    return String.format("Settings saved to %s.", configPath);
  }

  /** Prints the settings, one per line, sorted by name. */
  public static void faunaPropsPrint() {
    // A TreeMap orders the entries by name, and every name here is a String; %-20s pads each name
    // to 20 columns.
    for (java.util.Map.Entry<Object, Object> e : new TreeMap<Object, Object>(toProperties()).entrySet()) {
      Main.out.println(String.format("%-20s %s", e.getKey(), e.getValue()));
    }
  }

  public static int getDebug() { return debug; }
  public static void setDebug(int level) { debug = level; }
  /**
   * Each level includes the lower ones, since all three tests use >=.
   */
  public static boolean getDebugLite() { return debug >= 1; }
  public static boolean getDebugMed() { return debug >= 2; }
  public static boolean getDebugHeavy() { return debug >= 3; }

  public static String getFormat() { return format; }
  public static void setFormat(String rules) { format = rules; }

  public static int getTxnSize() { return txnSize; }
  public static void setTxnSize(int size) { txnSize = size; }

  public static String getHost() { return host; }
  public static void setHost(String endpoint) { host = endpoint; }

  public static String[] getLoadFileList() { return loadFileList; }
  public static void setLoadFileList(String[] files) { loadFileList = files; }

  public static String getExportDirectory() { return exportDirectory; }
  public static void setExportDirectory(String directory) { exportDirectory = directory; }

  public static boolean isInsertTargetNull() { return insertTarget.equals("null"); }
  public static void setInsertTargetNull() { insertTarget = "null"; }
  public static boolean isInsertTargetDir() { return insertTarget.equals("dir"); }
  public static void setInsertTargetDir() { insertTarget = "dir"; }
  public static void setInsertTargetFaunaDatabase() { insertTarget = "fauna"; }

  public static String getFaunaDatabaseKey() { return databaseKey; }
  public static void setDatabaseKey(String key) { databaseKey = key; }

  /** Sets the snapshot time in milliseconds; -1 means none (read the current data). */
  public static void setSnapShotTime(long ms) { snapShotTimeMicros = (ms < 0) ? -1 : ms * 1000L; }
  public static long getSnapShotTimeMicros() { return snapShotTimeMicros; }
  public static void setSnapShotTimeMicros(long micros) { snapShotTimeMicros = micros; }

  public static FaunaObject.SchemaPolicy getSchemaCollection() { return schemaCollection; }
  public static void setSchemaCollection(FaunaObject.SchemaPolicy policy) { schemaCollection = policy; }
  public static FaunaObject.SchemaPolicy getSchemaIndex() { return schemaIndex; }
  public static void setSchemaIndex(FaunaObject.SchemaPolicy policy) { schemaIndex = policy; }
  public static FaunaObject.SchemaPolicy getSchemaFunction() { return schemaFunction; }
  public static void setSchemaFunction(FaunaObject.SchemaPolicy policy) { schemaFunction = policy; }
  public static FaunaObject.SchemaPolicy getSchemaRole() { return schemaRole; }
  public static void setSchemaRole(FaunaObject.SchemaPolicy policy) { schemaRole = policy; }
  public static FaunaObject.DataPolicy getDataPolicy() { return dataPolicy; }
  public static void setDataPolicy(FaunaObject.DataPolicy policy) { dataPolicy = policy; }

  /** The file that records the documents that failed conversion. */
  public static String getFaunaViolations() { return faunaViolations; }

  public static String getAwsEndpoint() { return awsEndpoint; }

  /**
   * Returns the live set, not a copy, so a caller's changes are also what toProperties saves.
   */
  public static Properties getJdbcProps() { return jdbcProps; }
}
