package com.ixlafen.fdm.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Recognises the date and time forms a user may type for a point in time (the snapshot field and
 * <code>pit=</code>).
 */
public class DateUtils {
  /**
   * Candidate patterns, tried in this order. The year-first forms come before the month-first ones,
   * so "2018/12/01" is never read as a month.
   */
  private static final String[] PATTERNS = {
    "yyyy/MM/dd HH:mm:ss",
    "yyyy/MM/dd",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd",
    "M/d/yyyy HH:mm:ss",
    "M/d/yyyy",
  };

  /**
   * dateItemFormat - find the pattern that parses the whole text.
   *
   * Each pattern is tried strictly (no lenient roll-over, so month 13 or day 32 fail) and must
   * consume every character of the text.
   *
   * @param text the text to recognise, for example "2018/12/01 10:00:00" or "12/1/2018"
   * @return the format of the text, or null when no pattern fits
   */
  public static DateItemFormat dateItemFormat(String text) {
    if (text == null) return null;
    for (String pattern : PATTERNS) {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      sdf.setLenient(false);
      ParsePosition pos = new ParsePosition(0);
      Date date = sdf.parse(text, pos);
      if (date != null && pos.getIndex() == text.length()) {
        return new DateItemFormat(pattern);
      }
    }
    return null;
  }
}
