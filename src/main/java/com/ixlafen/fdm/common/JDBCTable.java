package com.ixlafen.fdm.common;

import com.ixlafen.fdm.loader.AbstractDataInput;
import com.ixlafen.fdm.loader.JDBCReader;
import com.faunadb.client.query.Expr;

/**
 * A table of a JDBC database to load into the collection of the same name, unless changed.
 */
public class JDBCTable implements DataSource {

  private final String tableName;
  private String collectionName;
  private String database = null;
  private String schema = null;
  private boolean selected = true;

  public JDBCTable(String tableName) {
    this.tableName = tableName;
    this.collectionName = tableName;
  }

  /**
   * @return the database (catalog), "" when the driver gives none (e.g. PostgreSQL)
   */
  public String getDatabase() {
    return (database == null) ? "" : database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  /**
   * @return the schema, "" when the driver gives none (e.g. MariaDB)
   */
  public String getSchema() {
    return (schema == null) ? "" : schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String getSourceTypeName() {
    return "JDBC Table";
  }

  /**
   * @return the table name
   */
  @Override
  public String getSourceName() {
    return tableName;
  }

  @Override
  public Expr createStatement() {
    return DataSource.createCollection(getCollectionName());
  }

  @Override
  public String getCollectionName() {
    return collectionName;
  }

  @Override
  public String setCollectionName(String collectionName) {
    this.collectionName = collectionName;
    return collectionName;
  }

  @Override
  public AbstractDataInput getDataQue() {
    return new JDBCReader();
  }

  @Override
  public long length() {
    return 0;
  }
}
