package com.ixlafen.fdm.common;

/**
 * The date format that DateUtils found for a piece of text.
 */
public class DateItemFormat {
  private String dateFormat;

  /**
   * @param dateFormat the SimpleDateFormat pattern that parses the text
   */
  public DateItemFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  /**
   * @return the SimpleDateFormat pattern, for example "yyyy/MM/dd HH:mm:ss"
   */
  public String getDateFormat() {
    return dateFormat;
  }
}
