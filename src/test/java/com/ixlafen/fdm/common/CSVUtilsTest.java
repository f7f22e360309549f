/*
 * Checks the CSV helpers: parseLine splits one line with quoted fields and doubled quotes, and
 * isCSVFile decides from sample text whether the content is CSV.
 */
package com.ixlafen.fdm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CSVUtilsTest {

  @Test
  public void parseLineQuotes() {
    // The trailing comma yields a final empty field, giving four values.
    assertEquals(Arrays.asList("a", "b,c", "say \"hi\"", ""),
        CSVUtils.parseLine("a,\"b,c\",\"say \"\"hi\"\"\","));
    assertTrue(CSVUtils.parseLine(null).isEmpty());
  }

  @Test
  public void detection() {
    assertTrue(CSVUtils.isCSVFile("id,name\n1,\"x,y\"\n\n2,z\n"));
    assertFalse("field count differs", CSVUtils.isCSVFile("id,name\n1,2,3\n"));
    assertFalse("no comma", CSVUtils.isCSVFile("name\nx\n"));
    // Lines starting with # are not taken as CSV, even though they contain a comma.
    assertFalse("schema file", CSVUtils.isCSVFile("#   Created at: 2020-01-02, 03\n#\n"));
    assertFalse("json", CSVUtils.isCSVFile("{\"a\":1,\"b\":2}\n{\"a\":3,\"b\":4}\n"));
  }
}
