package com.ixlafen.fdm.common;

import java.util.ArrayList;

/**
 * Small helpers for comma separated text: splitting one line into its fields and deciding whether
 * the first lines of a file look like CSV.
 */
public class CSVUtils {
  private static final char SEPARATOR = ',';
  private static final char QUOTE = '"';

  /**
   * parseLine - split one CSV line into its fields.
   *
   * A field may be quoted; inside quotes a comma is part of the field and a doubled quote stands
   * for one quote: <code>a,"b,c","say ""hi"""</code> gives <code>a</code>, <code>b,c</code> and
   * <code>say "hi"</code>. Blanks before an opening quote are dropped; other blanks are kept. A
   * quote that does not open a field is an ordinary character.
   *
   * @param line one line of text, without its line end
   * @return the fields; "" gives one empty field and null gives an empty list
   */
  public static ArrayList<String> parseLine(String line) {
    ArrayList<String> fields = new ArrayList<String>();
    if (line == null) return fields;

    StringBuilder field = new StringBuilder();
    boolean inQuotes = false;
    boolean quoted = false;
    int len = line.length();
    for (int i = 0; i < len; i++) {
      char c = line.charAt(i);
      if (inQuotes) {
        if (c != QUOTE) {
          field.append(c);
        } else if (i + 1 < len && line.charAt(i + 1) == QUOTE) {
          // "" inside quotes is one quote
          field.append(QUOTE);
          i++;
        } else {
          inQuotes = false;
        }
      } else if (c == SEPARATOR) {
        fields.add(field.toString());
        field.setLength(0);
        quoted = false;
      } else if (c == QUOTE && !quoted && field.toString().trim().isEmpty()) {
        field.setLength(0);
        inQuotes = true;
        quoted = true;
      } else {
        field.append(c);
      }
    }
    fields.add(field.toString());
    return fields;
  }

  /**
   * isCSVFile - decide from the first lines of a file whether it is CSV.
   *
   * The first line must hold at least two fields (one comma outside quotes) and every other
   * non-empty line the same number of fields. A first line starting with '#' (a comment, like the
   * export's fauna_schema file), '{' or '[' (JSON) is never CSV.
   *
   * @param preview the first lines of the file, each ending in \n
   * @return true when the text looks like CSV
   */
  public static boolean isCSVFile(String preview) {
    if (preview == null) return false;
    String[] lines = preview.split("\n");
    if (lines.length < 1) return false;

    String first = lines[0].trim();
    if (first.startsWith("#") || first.startsWith("{") || first.startsWith("[")) return false;

    int columns = parseLine(lines[0]).size();
    if (columns < 2) return false;
    for (int i = 1; i < lines.length; i++) {
      if (lines[i].trim().isEmpty()) continue;
      if (parseLine(lines[i]).size() != columns) return false;
    }
    return true;
  }
}
