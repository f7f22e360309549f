package com.ixlafen.fdm.common;

/**
 * An S3 source given on the command line:
 * {@code -source aws=<secret> id=<id> region=<region> bucket=//bucket/folder}.
 */
public class FaunaAWS {
  private final String secret;
  private final String id;
  private final String region;
  private final String bucket;

  /**
   * @param prop names and values as commons-cli splits them
   * @throws ProcessArgs.ArgException when one of the four values is missing
   */
  public FaunaAWS(String[] prop) throws ProcessArgs.ArgException {
    secret = FaunaKey.requiredValue(prop, "aws");
    id = FaunaKey.requiredValue(prop, "id");
    region = FaunaKey.requiredValue(prop, "region");
    String tmp = FaunaKey.requiredValue(prop, "bucket");
    // PanelSourceAWS splits "bucket/folder" itself, so only the leading "//" goes.
    bucket = tmp.startsWith("//") ? tmp.substring(2) : tmp;
  }

  public String getSecret() {
    return secret;
  }

  public String getId() {
    return id;
  }

  public String getRegion() {
    return region;
  }

  /**
   * @return bucket and folder without the leading "//", e.g. "bucket/load"
   */
  public String getBucket() {
    return bucket;
  }
}
