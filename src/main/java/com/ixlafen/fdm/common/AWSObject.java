package com.ixlafen.fdm.common;

import com.amazonaws.services.s3.model.S3Object;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.loader.AWSReader;
import com.ixlafen.fdm.loader.AbstractDataInput;
import com.faunadb.client.query.Expr;

/**
 * An S3 object to load. Its format comes from the first character of its first lines, as for a
 * LoadFile, and its collection name from the file name before the first dot.
 */
public class AWSObject implements DataSource {

  private final S3Object s3Object;
  private final String name;
  private int type; // -1 unknown, 1 == JSON ARRAY, 2 == JSON LINE, 3 == CSV
  private String desc;
  private boolean selected = true;
  private String collectionName;

  /**
   * @param s3o the object
   * @param preview up to its first five lines, each ending in a newline; null when empty
   */
  public AWSObject(S3Object s3o, String preview) {
    this.s3Object = s3o;
    String key = s3o.getKey();
    this.name = key.substring(key.lastIndexOf('/') + 1);
    String[] tokens = name.split("\\.");
    collectionName = (tokens.length < 1) ? name : tokens[0];
    setType(preview);
  }

  private void setType(String preview) {
    char first = (preview != null && preview.length() > 0) ? preview.charAt(0) : 0;
    if (preview == null) {
      desc = "Unknown";
      type = -1;
    } else if (first == '[') {
      desc = "JSON Array";
      type = 1;
    } else if (first == '{') {
      desc = "JSON Line";
      type = 2;
    } else if (first == '"' || CSVUtils.isCSVFile(preview)) {
      desc = "CSV";
      type = 3;
    } else {
      desc = "Unknown";
      type = -1;
    }
    // Objects of unknown type are not loaded.
    if (type == -1) {
      selected = false;
    }
    if (Config.getDebugLite()) {
      Main.out.println(String.format("AWS object %s is of type %s.", name, desc));
    }
  }

  /**
   * @return -1 unknown, 1 JSON array, 2 JSON lines, 3 CSV
   */
  public int getType() {
    return type;
  }

  public S3Object getS3Object() {
    return s3Object;
  }

  /**
   * @return the last part of the key
   */
  public String getName() {
    return name;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * @return the format, e.g. "JSON Line", "CSV" or "Unknown"
   */
  @Override
  public String getSourceTypeName() {
    return desc;
  }

  /**
   * @return the object's key
   */
  @Override
  public String getSourceName() {
    return s3Object.getKey();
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

  /**
   * @return a reader for JSON lines and CSV, the formats AWSReader reads; null otherwise
   */
  @Override
  public AbstractDataInput getDataQue() {
    return (type == 2 || type == 3) ? new AWSReader() : null;
  }

  /**
   * @return the object's content length in bytes
   */
  @Override
  public long length() {
    return s3Object.getObjectMetadata().getContentLength();
  }
}
