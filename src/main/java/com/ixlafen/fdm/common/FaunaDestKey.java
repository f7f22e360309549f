package com.ixlafen.fdm.common;

/**
 * The destination Fauna database: {@code -dest key=<secret> [uri=<prot://host:port>]
 * [collection=exists|replace] [index=|function=|role=exists|replace|ignore] [data=copy|ignore]}.
 * The policies are stored in Config, where the source panel reads them for each schema object.
 */
public class FaunaDestKey extends FaunaKey {

  /**
   * An empty key for the window; setKey gives the secret and the endpoint is Config.getHost().
   */
  public FaunaDestKey() {
    super();
  }

  /**
   * Reads key=, uri= and the schema and data policies.
   *
   * @param prop names and values as commons-cli splits them
   * @throws ProcessArgs.ArgException on a missing key, a bad uri or a policy that is not allowed
   */
  public FaunaDestKey(String[] prop) throws ProcessArgs.ArgException {
    super();
    parseKey(prop);

    FaunaObject.SchemaPolicy[] existsReplace = {
        FaunaObject.SchemaPolicy.EXISTS, FaunaObject.SchemaPolicy.REPLACE };
    FaunaObject.SchemaPolicy[] all = FaunaObject.SchemaPolicy.values();
    FaunaObject.SchemaPolicy p;

    if ((p = schemaPolicy(prop, "collection", existsReplace)) != null) Config.setSchemaCollection(p);
    if ((p = schemaPolicy(prop, "index", all)) != null) Config.setSchemaIndex(p);
    if ((p = schemaPolicy(prop, "function", all)) != null) Config.setSchemaFunction(p);
    if ((p = schemaPolicy(prop, "role", all)) != null) Config.setSchemaRole(p);

    String tmp = optionValue(prop, "data");
    if (tmp != null) {
      Config.setDataPolicy(dataPolicy(tmp));
    }
  }

  private static FaunaObject.DataPolicy dataPolicy(String text) throws ProcessArgs.ArgException {
    for (FaunaObject.DataPolicy d : FaunaObject.DataPolicy.values()) {
      if (d.name().equalsIgnoreCase(text)) {
        return d;
      }
    }
    throw new ProcessArgs.ArgException(String.format("Bad value data=%s, expected copy | ignore.", text));
  }

  /**
   * @return the policy named by the option, or null when the option is absent
   * @throws ProcessArgs.ArgException when the value is not one of allowed
   */
  private static FaunaObject.SchemaPolicy schemaPolicy(String[] prop, String name,
      FaunaObject.SchemaPolicy[] allowed) throws ProcessArgs.ArgException {
    String tmp = optionValue(prop, name);
    if (tmp == null) {
      return null;
    }
    StringBuilder names = new StringBuilder();
    for (FaunaObject.SchemaPolicy p : allowed) {
      if (p.name().equalsIgnoreCase(tmp)) {
        return p;
      }
      names.append(names.length() > 0 ? " | " : "").append(p.name().toLowerCase());
    }
    throw new ProcessArgs.ArgException(String.format("Bad value %s=%s, expected %s.", name, tmp, names));
  }

  public void setKey(String key) {
    this.key = key;
  }
}
