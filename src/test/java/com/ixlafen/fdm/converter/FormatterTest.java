/*
 * Checks that Formatter parses comma-separated rules of the form name[->newname]:type[(config)]
 * into Formats. Malformed text is rejected with a message quoting the faulty entry. The test also
 * checks that text appended by Formats.toString(false) parses back.
 */
package com.ixlafen.fdm.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.List;

import org.junit.Test;

public class FormatterTest {

  @Test
  public void parseRules() throws ParseException {
    // Spaces around entries, the type's case and the empty entry between the two commas are all
    // tolerated; the comma inside date(...) does not split, so four rules come out.
    List<Formats> rules = new Formatter(" a:LONG, b->c:date(dd MMM, yyyy) ,, d:id,e:Number").getFormatters();
    assertEquals(4, rules.size());
    assertEquals("a", rules.get(0).getNewName());
    assertEquals(Formats.LONG, rules.get(0).getType());
    assertEquals("c", rules.get(1).getNewName());
    assertEquals("dd MMM, yyyy", rules.get(1).getConfig());
    assertEquals(Formats.ID_FIELD, rules.get(2).getType());
    assertEquals(Formats.NUMBER, rules.get(3).getType());
    assertTrue(new Formatter("").getFormatters().isEmpty());
  }

  @Test
  public void badRules() {
    // An unknown type, a rule with no type, and an unclosed date pattern.
    for (String text : new String[] {"a:float", "a:long,b", "a:date(yyyy"}) {
      try {
        new Formatter(text);
        fail(text);
      } catch (ParseException pe) {
        assertTrue(pe.getMessage(), pe.getMessage().contains("'a:") || pe.getMessage().contains("'b'"));
      }
    }
  }

  /** PanelFormat appends toString(false) to the rules so far and parses the whole again. */
  @Test
  public void appendRoundTrip() throws ParseException {
    String text = "id:id" + new Formats("age", "age", Formats.LONG, "").toString(false);
    text += new Formats("born", "birth", Formats.DATE, "d MMM, yyyy").toString(false);
    // All three rules parse back, so each toString(false) text must begin with its own separator.
    List<Formats> rules = new Formatter(text).getFormatters();
    assertEquals(3, rules.size());
    Formats born = rules.get(2);
    assertEquals("born birth Date d MMM, yyyy",
        String.join(" ", born.getCurName(), born.getNewName(), born.getTypePrettyName(), born.getConfig()));
  }
}
