/*
 * Applies the field rules in RULES to a three-row CSV. Once the data goes into a database and once
 * into an export folder. A final test shows that an unknown type is rejected before anything
 * loads. The shared folder is written once in @BeforeClass. Bob's age "abc" cannot become a long,
 * so only two documents load and his row is expected in the violations file.
 */
package com.ixlafen.fdm;

import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.*;

import com.faunadb.client.types.Value;
import com.ixlafen.fdm.common.Config;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Field rules (-f) applied to a CSV load, into a database and an export folder. */
public class FormatRulesTest {
  /**
   * As the asserts below show, id:id turns the field into the ref id, name->fullname renames the
   * field, and secret:ignore drops it.
   */
  static final String RULES = "id:id,name->fullname:string,age:long,price:double,active:boolean,"
      + "born:date(dd.MM.yyyy),seen:timestamp(yyyy-MM-dd HH:mm:ss),secret:ignore";
  static File dir;

  @BeforeClass
  public static void files() throws Exception {
    fauna();
    dir = folder();
    // With dd.MM.yyyy, "01.02.1980" is 1 February 1980, which the tests expect as "1980-02-01".
    write(dir, "people.csv", "id,name,age,price,active,born,seen,secret\n"
        + "11,Ann,41,9.5,true,01.02.1980,2020-01-02 03:04:05,x\n"
        + "12,Bob,abc,1.25,false,03.04.1990,2021-05-06 07:08:09,y\n"
        + "13,Cy,7,3,true,05.06.2000,2022-07-08 09:10:11,z\n");
  }

  @Test
  public void rulesIntoDatabase() throws Exception {
    String secret = newDatabase("rules");
    run("-f", RULES, "-source", "path=" + dir, "-dest", "key=" + secret);
    List<Value> docs = documents(secret, "people");
    // Ann and Cy load; Bob's row fails the long rule for age.
    assertEquals(2, docs.size());
    Value ann = docs.get(0);
    assertEquals("11", ann.at("ref").to(Value.RefV.class).get().getId());
    assertEquals("Ann", ann.at("data", "fullname").to(String.class).get());
    assertEquals(Long.valueOf(41), ann.at("data", "age").to(Long.class).get());
    assertEquals(Double.valueOf(9.5), ann.at("data", "price").to(Double.class).get());
    assertEquals(Boolean.TRUE, ann.at("data", "active").to(Boolean.class).get());
    assertEquals("1980-02-01", ann.at("data", "born").to(Value.DateV.class).get().toString());
    assertEquals("2020-01-02T03:04:05.000000Z", ann.at("data", "seen").to(Value.TimeV.class).get().toString());
    // Both the ignored field and the field's old name must be missing from the document.
    assertFalse(ann.at("data", "secret").to(Value.class).getOptional().isPresent());
    assertFalse(ann.at("data", "name").to(Value.class).getOptional().isPresent());

    String violations = read(new File(Config.getFaunaViolations()));
    assertTrue(violations.contains("age"));
    // The violation may be recorded either as the raw CSV line or with the name quoted.
    assertTrue(violations.contains("12,Bob,abc") || violations.contains("\"Bob\""));
  }

  @Test
  public void rulesIntoFolder() throws Exception {
    File out = folder();
    run("-f", RULES, "-source", "path=" + dir, "-dest", "path=" + out);
    String first = read(new File(out, "people.json")).split("\n")[0];
    // Passing the line as the message shows what was written when a check fails.
    assertTrue(first, first.startsWith("{ \"ref\":{\"@ref\":{\"id\":\"11\","));
    assertTrue(first, first.contains("\"born\":{ \"@date\":\"1980-02-01\" }"));
    assertTrue(first, first.contains("\"seen\":{ \"@ts\":\"2020-01-02T03:04:05.000000Z\" }"));
  }

  @Test
  public void unknownTypeStartsNoLoad() throws Exception {
    // float is not one of the types used in RULES; the dryrun destination means no database is
    // needed.
    String out = run("-f", "age:float", "-source", "path=" + dir, "-dest", "dryrun");
    assertTrue(out.contains("ERROR bad format rule."));
    assertFalse(out.contains("Starting Load"));
  }
}
