/*
 * Builds FaunaKey, FaunaDestKey and FaunaAWS from arrays of alternating option names and values,
 * the form the -source and -dest arguments take. The tests check the endpoint, the secret, the
 * snapshot time and the schema and data policies. Some options write static Config settings, so
 * resetConfig() restores the host, the snapshot time and every policy after each test to keep the
 * tests independent.
 */
package com.ixlafen.fdm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.ixlafen.fdm.common.FaunaObject.DataPolicy;
import com.ixlafen.fdm.common.FaunaObject.SchemaPolicy;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;

/** Option parsing of -source key=, -dest key=, aws= and their errors. */
public class FaunaKeyTest {

  @After
  public void resetConfig() {
    Config.setHost("https://db.fauna.com:443");
    Config.setSnapShotTime(-1);
    Config.setSchemaCollection(SchemaPolicy.EXISTS);
    Config.setSchemaIndex(SchemaPolicy.EXISTS);
    Config.setSchemaFunction(SchemaPolicy.EXISTS);
    Config.setSchemaRole(SchemaPolicy.EXISTS);
    Config.setDataPolicy(DataPolicy.COPY);
  }

  @Test
  public void endpointFromUriElseFromConfigHost() throws Exception {
    // Option names match regardless of case, as KEY and Uri show.
    FaunaKey k = new FaunaKey(new String[] {"KEY", "secret123", "Uri", "http://localhost:8443"});
    assertEquals("secret123", k.getKey());
    assertEquals("http://localhost:8443", endpoint(k));
    // toString leaves the secret out.
    assertFalse(k.toString().contains("secret123"));

    Config.setHost("https://example.test:9443");
    // With no uri, the endpoint comes from Config's host as it is when the key is built.
    k = new FaunaKey(new String[] {"key", "abc"});
    assertEquals("https://example.test:9443", endpoint(k));

    // The window's path: an empty destination key given a secret afterwards.
    FaunaDestKey d = new FaunaDestKey();
    d.setKey("xyz");
    assertEquals("xyz", d.getKey());
    assertEquals("https://example.test:9443", endpoint(d));
  }

  @Test
  public void pitSetsSnapshotTime() throws Exception {
    new FaunaKey(new String[] {"key", "abc", "pit", "12/1/2018"});
    long ms = new SimpleDateFormat("MM/dd/yyyy").parse("12/01/2018").getTime();
    // pit is parsed as a date and stored in microseconds, so it is the milliseconds value times
    // 1000.
    assertEquals(ms * 1000L, Config.getSnapShotTimeMicros());
  }

  @Test
  public void destPoliciesGoToConfig() throws Exception {
    new FaunaDestKey(new String[] {"key", "abc", "collection", "replace", "index", "ignore",
        "function", "REPLACE", "role", "exists", "data", "ignore"});
    assertEquals(SchemaPolicy.REPLACE, Config.getSchemaCollection());
    assertEquals(SchemaPolicy.IGNORE, Config.getSchemaIndex());
    assertEquals(SchemaPolicy.REPLACE, Config.getSchemaFunction());
    assertEquals(SchemaPolicy.EXISTS, Config.getSchemaRole());
    assertEquals(DataPolicy.IGNORE, Config.getDataPolicy());
  }

  @Test
  public void badOptionsThrowArgException() {
    assertBadSource("key");
    assertBadSource("key", "");
    assertBadSource("uri", "http://localhost:8443");
    // A uri with no protocol is refused.
    assertBadSource("key", "abc", "uri", "localhost");
    assertBadSource("key", "abc", "pit", "not a time");
    // collection=ignore is refused, although index and data accept ignore in
    // destPoliciesGoToConfig; keep and move are not policies at all.
    assertBadDest("key", "abc", "collection", "ignore");
    assertBadDest("key", "abc", "index", "keep");
    assertBadDest("key", "abc", "data", "move");
  }

  @Test
  public void awsBucketLosesLeadingSlashes() throws Exception {
    FaunaAWS aws = new FaunaAWS(new String[] {"aws", "s", "id", "i", "region", "us-east-1",
        "bucket", "//bucket/load"});
    assertEquals("bucket/load", aws.getBucket());
    // With no region option, the constructor throws ArgException.
    assertThrows(ProcessArgs.ArgException.class,
        () -> new FaunaAWS(new String[] {"aws", "s", "id", "i", "bucket", "//b"}));
  }

  private static String endpoint(FaunaKey k) {
    return k.getProtocol() + "://" + k.getHost() + ":" + k.getPort();
  }

  private static void assertBadSource(String... prop) {
    assertThrows(ProcessArgs.ArgException.class, () -> new FaunaKey(prop));
  }

  private static void assertBadDest(String... prop) {
    assertThrows(ProcessArgs.ArgException.class, () -> new FaunaDestKey(prop));
  }
}
