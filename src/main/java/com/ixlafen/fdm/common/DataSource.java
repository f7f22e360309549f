package com.ixlafen.fdm.common;

import com.faunadb.client.query.Expr;
import com.faunadb.client.query.Language;
import com.ixlafen.fdm.loader.AbstractDataInput;

/**
 * One source of documents: a load file, a Fauna schema object, an S3 object or a JDBC table.
 */
public interface DataSource {
  boolean isSelected();
  void setSelected(boolean selected);
  String getSourceTypeName();
  String getSourceName();
  /** The statement that creates the target collection (or schema object), or null. */
  Expr createStatement();
  String getCollectionName();
  String setCollectionName(String collectionName);
  /** The reader for this source, or null when there is none. */
  AbstractDataInput getDataQue();
  /** Size in bytes, 0 when unknown. */
  long length();

  /** The statement that creates the named collection unless it exists. */
  static Expr createCollection(String name) {
    return Language.If(Language.Exists(Language.Collection(name)), Language.Value(true),
        Language.CreateCollection(Language.Obj("name", Language.Value(name))));
  }
}
