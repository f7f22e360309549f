package com.ixlafen.fdm.converter;

import com.ixlafen.fdm.Main;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The field format rules of a load, parsed from text such as
 * <code>age->years:long, born:date(dd MMM, yyyy), id:id, note:ignore</code>.
 *
 * Each rule is <code>&lt;field-name&gt;[->new-name]:&lt;field-type&gt;[(config)]</code>; rules are
 * separated by commas, and a comma inside the parentheses belongs to the config. Type names are
 * boolean, long, double, number, string, date, timestamp, historic, ignore and id, in any case.
 */
public class Formatter {
  private List<Formats> formats = new ArrayList<Formats>();
  /** The first rule of each source field name. */
  private HashMap<String, Formats> byName = new HashMap<String, Formats>();

  /**
   * @param rules the rule text; null or "" gives no rules, empty rules and blanks around a rule
   *        are skipped
   * @throws ParseException a rule has no ':', no field name, an unknown type, misplaced
   *         parentheses or a bad date pattern
   */
  public Formatter(String rules) throws ParseException {
    if (rules == null) return;
    int depth = 0;
    int start = 0;
    for (int i = 0; i < rules.length(); i++) {
      char c = rules.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')' && depth > 0) {
        depth--;
      } else if (c == ',' && depth == 0) {
        parseRule(rules.substring(start, i), start);
        start = i + 1;
      }
    }
    parseRule(rules.substring(start), start);
  }

  /**
   * Parse one rule and add it.
   *
   * @param text the rule, possibly with blanks around it
   * @param offset where the rule starts in the whole text
   */
  private void parseRule(String text, int offset) throws ParseException {
    String rule = text.trim();
    if (rule.isEmpty()) return;

    String head = rule;
    String config = "";
    int open = rule.indexOf('(');
    if (open >= 0) {
      if (!rule.endsWith(")")) {
        throw new ParseException(String.format("Format rule '%s': the config must end the rule with ')'.", rule), offset);
      }
      head = rule.substring(0, open);
      config = rule.substring(open + 1, rule.length() - 1);
    } else if (rule.indexOf(')') >= 0) {
      throw new ParseException(String.format("Format rule '%s': ')' without '('.", rule), offset);
    }

    int colon = head.lastIndexOf(':');
    if (colon < 0) {
      throw new ParseException(String.format("Format rule '%s' has no ':<field-type>'.", rule), offset);
    }
    String names = head.substring(0, colon);
    String typeName = head.substring(colon + 1).trim();
    String curName = names;
    String newName = "";
    int arrow = names.indexOf("->");
    if (arrow >= 0) {
      curName = names.substring(0, arrow);
      newName = names.substring(arrow + 2).trim();
    }
    curName = curName.trim();
    if (curName.isEmpty()) {
      throw new ParseException(String.format("Format rule '%s' has no field name.", rule), offset);
    }

    int type = Formats.typeOf(typeName);
    if (type < 0) {
      throw new ParseException(String.format("Format rule '%s': unknown field type '%s' "
          + "(boolean, long, double, number, string, date, timestamp, historic, ignore, id).", rule, typeName), offset);
    }
    if (config.length() > 0 && (type == Formats.DATE || type == Formats.TIMESTAMP || type == Formats.HISTORIC_TS)) {
      try {
        new SimpleDateFormat(config);
      } catch (IllegalArgumentException iae) {
        throw new ParseException(String.format("Format rule '%s': bad date format '%s'. %s", rule, config, iae.getMessage()), offset);
      }
    }

    Formats fmt = new Formats(curName, newName, type, config);
    formats.add(fmt);
    byName.putIfAbsent(curName, fmt);
  }

  /**
   * @return the rules in the order of the text
   */
  public List<Formats> getFormatters() {
    return formats;
  }

  /**
   * getFormat - the rule for a source field.
   *
   * @param curName the field name in the source
   * @return the first rule for the field, or null when it has none
   */
  public Formats getFormat(String curName) {
    return byName.get(curName);
  }

  /**
   * printFormats - print one line per rule.
   */
  public void printFormats() {
    if (formats.isEmpty()) {
      Main.out.println("Field formats: none");
      return;
    }
    for (Formats fmt : formats) {
      Main.out.println("Field format: " + fmt.toString(true));
    }
  }
}
