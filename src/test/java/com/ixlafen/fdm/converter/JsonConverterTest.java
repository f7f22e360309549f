/*
 * Runs JsonConverter over records queued in advance and checks the converted records. It covers
 * each formatter type applied to a text row, bad values kept with a message, and a JSON array
 * split into one record per element. It also covers an exported line whose id and ts are taken out
 * of the data. Rules are set through the static Main.format, which clearFormat() resets after each
 * test.
 */
package com.ixlafen.fdm.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.insert.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.junit.After;
import org.junit.Test;

public class JsonConverterTest {
  private ObjectMapper mapper = new ObjectMapper();

  /** Queue the records, then run the stopped converter: it drains the queue and ends. */
  private List<Record> convert(String rules, Record... recs) throws Exception {
    Main.format = new Formatter(rules);
    LinkedBlockingDeque<Record> docQue = new LinkedBlockingDeque<Record>();
    // Bounded at 300 records; each test yields at most two, so run() never blocks on it.
    LinkedBlockingDeque<Record> convertQue = new LinkedBlockingDeque<Record>(300);
    for (Record rec : recs) docQue.add(rec);
    JsonConverter converter = new JsonConverter(docQue, convertQue);
    // Stopping before run() makes the converter drain the queue once and return rather than wait
    // for more records, so no thread is needed.
    converter.stop();
    converter.run();
    return new ArrayList<Record>(convertQue);
  }

  private Record row(String json) throws Exception {
    return new Record((ObjectNode) mapper.readTree(json), "people");
  }

  @After
  public void clearFormat() {
    Main.format = null;
  }

  @Test
  public void csvRowEachType() throws Exception {
    // Every value is text, as a CSV row gives it, except s, which is a number and comes out as a
    // string.
    Record rec = convert("n->num:long, d:double, b:boolean, s:string, born:date(d/M/yyyy), "
        + "at:timestamp, key:id, hist:historic, skip:ignore",
        row("{\"n\":\"42\",\"d\":\"2.5\",\"b\":\"true\",\"s\":7,\"born\":\"2/1/2020\","
        + "\"at\":\"2020-01-02T03:04:05Z\",\"key\":\"7\",\"hist\":\"1577934245000\",\"skip\":\"y\",\"o\":\"z\"}")).get(0);
    assertFalse(rec.getMessage(), rec.isConvertFailed());
    // num holds n's value as a long. key and hist leave the data to become the id and the ts, skip
    // is dropped, and o, which has no rule, passes through unchanged.
    assertEquals("{\"num\":42,\"d\":2.5,\"b\":true,\"s\":\"7\",\"born\":{\"@date\":\"2020-01-02\"},"
        + "\"at\":{\"@ts\":\"2020-01-02T03:04:05Z\"},\"o\":\"z\"}", rec.getJsonData().toString());
    assertEquals(7, rec.getId());
    // hist is in milliseconds and getTs() is in microseconds, so 1577934245000 becomes
    // 1577934245000000.
    assertEquals(1577934245000L * 1000, rec.getTs());
  }

  @Test
  public void badValuesStillQueued() throws Exception {
    // Both the failed conversion and the unparsable line still come out on the queue, each marked
    // as failed.
    List<Record> out = convert("n:long", row("{\"n\":\"abc\"}"), new Record("not json", "people"));
    assertEquals(2, out.size());
    // The failure message begins with the field name.
    assertTrue(out.get(0).getMessage(), out.get(0).getMessage().startsWith("n: "));
    assertTrue(out.get(1).isConvertFailed());
  }

  @Test
  public void arrayFileOneRecordPerElement() throws Exception {
    List<Record> out = convert("a:string",
        new Record(mapper.readTree("[{\"a\":1},{\"a\":2}]"), "things"));
    assertEquals(2, out.size());
    assertEquals("{\"a\":\"2\"}", out.get(1).getJsonData().toString());
    assertEquals("things", out.get(1).getCollectionName());
  }

  @Test
  public void exportedLineKeepsIdAndTs() throws Exception {
    String line = "{ \"ref\":{\"@ref\":{\"id\":\"123\",\"collection\":{\"@ref\":{\"id\":\"people\","
        + "\"collection\":{\"@ref\":{\"id\":\"collections\"}}}}}}, \"ts\": 1600000000000000, \"fauna\":1, "
        + "\"data\": { \"a\":\"x\" } }";
    // With empty rules, the id comes from ref and the ts from the line, and only data's content
    // remains; the fauna field is not carried over.
    Record rec = convert("", new Record(line, "people")).get(0);
    assertFalse(rec.getMessage(), rec.isConvertFailed());
    assertEquals(123, rec.getId());
    assertEquals(1600000000000000L, rec.getTs());
    assertEquals("{\"a\":\"x\"}", rec.getJsonData().toString());
  }
}
