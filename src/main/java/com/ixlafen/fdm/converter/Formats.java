package com.ixlafen.fdm.converter;

/**
 * One field format rule: the field <code>curName</code> is stored as <code>newName</code>,
 * converted to <code>type</code>. <code>config</code> is the SimpleDateFormat pattern of the date,
 * timestamp and historic timestamp types ("" for their default).
 *
 * The type numbers are the ones PanelFormat offers.
 */
public class Formats {
  public static final int BOOLEAN = 512;
  public static final int LONG = 768;
  /** Double and Number share one type. */
  public static final int NUMBER = 1024;
  public static final int STRING = 1280;
  public static final int DATE = 4096;
  public static final int TIMESTAMP = 8192;
  public static final int HISTORIC_TS = 12288;
  public static final int IGNORE = 16384;
  public static final int ID_FIELD = 20480;

  private String curName;
  private String newName;
  private int type;
  private String config;

  /**
   * @param curName the field name in the source
   * @param newName the field name in the target; null or blank keeps curName
   * @param type one of the type numbers above
   * @param config the type's configuration, "" or null for none
   */
  public Formats(String curName, String newName, int type, String config) {
    this.curName = curName;
    this.newName = (newName == null || newName.trim().isEmpty()) ? curName : newName;
    this.type = type;
    this.config = config;
  }

  /**
   * typeOf - the type number of a rule's type name.
   *
   * @param name boolean, long, double, number, string, date, timestamp, historic, ignore or id, in
   *        any case
   * @return the type number, or -1 for an unknown name
   */
  public static int typeOf(String name) {
    switch (name.toLowerCase()) {
      case "boolean": return BOOLEAN;
      case "long": return LONG;
      case "double":
      case "number": return NUMBER;
      case "string": return STRING;
      case "date": return DATE;
      case "timestamp": return TIMESTAMP;
      case "historic": return HISTORIC_TS;
      case "ignore": return IGNORE;
      case "id": return ID_FIELD;
      default: return -1;
    }
  }

  /**
   * @return the type name used in the rule text, null for an unknown type
   */
  public String getTypeName() {
    switch (type) {
      case BOOLEAN: return "boolean";
      case LONG: return "long";
      case NUMBER: return "double";
      case STRING: return "string";
      case DATE: return "date";
      case TIMESTAMP: return "timestamp";
      case HISTORIC_TS: return "historic";
      case IGNORE: return "ignore";
      case ID_FIELD: return "id";
      default: return null;
    }
  }

  /**
   * @return the name PanelFormat shows for the type
   */
  public String getTypePrettyName() {
    switch (type) {
      case BOOLEAN: return "Boolean";
      case LONG: return "Long";
      case NUMBER: return "Double";
      case STRING: return "String";
      case DATE: return "Date";
      case TIMESTAMP: return "Timestamp";
      case HISTORIC_TS: return "Historic TS";
      case IGNORE: return "Ignore";
      case ID_FIELD: return "ID Field";
      default: return "Unknown";
    }
  }

  /**
   * toString - the rule as text.
   *
   * @param pretty true for a line to show the user; false for the rule text Formatter parses,
   *        <code>,name[->new-name]:type[(config)]</code>, led by a comma so that it can follow
   *        the rules so far
   * @return the rule text
   */
  public String toString(boolean pretty) {
    boolean hasConfig = (config != null && config.length() > 0);
    if (pretty) {
      return String.format("%-20s -> %-20s %-12s %s", curName, newName, getTypePrettyName(),
          hasConfig ? config : "");
    }
    StringBuilder sb = new StringBuilder(",").append(curName);
    if (!newName.equals(curName)) sb.append("->").append(newName);
    sb.append(':').append(getTypeName());
    if (hasConfig) sb.append('(').append(config).append(')');
    return sb.toString();
  }

  @Override
  public String toString() {
    return toString(true);
  }

  public String getCurName() {
    return curName;
  }

  public String getNewName() {
    return newName;
  }

  public int getType() {
    return type;
  }

  public String getConfig() {
    return config;
  }
}
