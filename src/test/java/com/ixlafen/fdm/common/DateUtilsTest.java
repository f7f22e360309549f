/*
 * Checks that dateItemFormat picks the matching pattern for each accepted date form and returns
 * null for null or unmatched text.
 */
package com.ixlafen.fdm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilsTest {

  @Test
  public void acceptedForms() {
    String[][] cases = {
      {"2018/12/01 10:20:30", "yyyy/MM/dd HH:mm:ss"},
      {"12/1/2018", "M/d/yyyy"},
      {"2018-12-01", "yyyy-MM-dd"},
      {"2018-12-01 10:20:30", "yyyy-MM-dd HH:mm:ss"},
      {"2018-12-01T10:20:30", "yyyy-MM-dd'T'HH:mm:ss"},
    };
    for (String[] c : cases) {
      // The input text is the failure message, so a failing assertion names its case.
      assertEquals(c[0], c[1], DateUtils.dateItemFormat(c[0]).getDateFormat());
    }
  }

  @Test
  public void rejectedText() {
    assertNull(DateUtils.dateItemFormat(null));
    assertNull(DateUtils.dateItemFormat("now"));
    // The layout matches but month 13 does not exist, so the value is checked as well as the
    // shape.
    assertNull("month 13", DateUtils.dateItemFormat("2018-13-01"));
    assertNull("trailing text", DateUtils.dateItemFormat("12/1/2018 noon"));
  }
}
