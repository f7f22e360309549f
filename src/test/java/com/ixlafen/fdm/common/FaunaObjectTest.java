/*
 * Checks the create statement a FaunaObject gives under each schema policy, the document it
 * exports, and the order its comparator puts a mixed list in. Expected statements are built with
 * the same query language calls and compared as strings.
 */
package com.ixlafen.fdm.common;

import static com.faunadb.client.query.Language.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.faunadb.client.types.Value.RefV;
import com.ixlafen.fdm.common.FaunaObject.SchemaPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Create statements per schema policy, the exported document and the listing order. */
public class FaunaObjectTest {

  /**
   * A collection with ts 5 and history_days 30 and every other field null.
   */
  private static FaunaObject collection(String name, SchemaPolicy policy) {
    FaunaObject fo = new FaunaObject(null, policy, FaunaObject.DataPolicy.COPY);
    fo.setCreateCollection(name, 5L, null, 30L, null, null);
    return fo;
  }

  @Test
  public void createUnderTargetNameUnlessItExists() {
    FaunaObject fo = collection("a", SchemaPolicy.EXISTS);
    // Renaming changes only the target: the statement uses b while the exported document keeps a.
    fo.setCollectionName("b");
    String expected = If(Exists(Collection("b")), Value(true),
        CreateCollection(Obj("name", Value("b"), "history_days", Value(30)))).toString();
    assertEquals(expected, fo.createStatement().toString());
    // REPLACE objects are deleted first by the inserter, so the statement is the same.
    fo.setSchemaPolicy(SchemaPolicy.REPLACE);
    assertEquals(expected, fo.createStatement().toString());
    // The exported document keeps the source name and the ts; null fields are left out.
    assertEquals("{\"name\":\"a\",\"ts\":5,\"history_days\":30}", fo.getDoc().toString());

    FaunaObject idx = new FaunaObject(null, SchemaPolicy.EXISTS);
    RefV src = new RefV("a", new RefV("collections"));
    // Only the false and true flags appear in the statement, as unique and serialized; the null
    // arguments are left out.
    idx.setCreateIndex("i", 0L, null, src, null, null, false, true, null, null);
    assertEquals(If(Exists(Index("i")), Value(true), CreateIndex(Obj("name", Value("i"),
        "source", src, "unique", Value(false), "serialized", Value(true)))).toString(),
        idx.createStatement().toString());
  }

  @Test
  public void ignoreCreatesNothing() {
    FaunaObject fo = collection("a", SchemaPolicy.IGNORE);
    // IGNORE gives neither a statement nor an operation, so nothing is sent for this object.
    assertNull(fo.createStatement());
    assertNull(fo.getOp());
    FaunaObject role = new FaunaObject(null, SchemaPolicy.IGNORE);
    role.setCreateRole("r", null, 1L, null, null);
    assertNull(role.createStatement());
  }

  @Test
  public void sortsByTypeThenName() {
    FaunaObject role = new FaunaObject(null, SchemaPolicy.EXISTS);
    role.setCreateRole("a", null, 1L, null, null);
    FaunaObject fn = new FaunaObject(null, SchemaPolicy.EXISTS);
    fn.setCreateFunction("b", null, 1L, null, "admin", null, null);
    FaunaObject z = collection("z", SchemaPolicy.EXISTS);
    FaunaObject c = collection("c", SchemaPolicy.EXISTS);
    List<FaunaObject> list = new ArrayList<>(Arrays.asList(role, z, fn, c));
    // A FaunaObject built with no arguments serves only as the comparator. Collections sort first,
    // then the function, then the role, and collections sort by name, so c comes before z.
    Collections.sort(list, new FaunaObject());
    assertEquals(Arrays.asList(c, z, fn, role), list);
  }
}
