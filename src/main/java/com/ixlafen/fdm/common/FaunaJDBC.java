package com.ixlafen.fdm.common;

/**
 * A JDBC source given on the command line: {@code -source jdbc=<driver jar path> driver=<class>
 * url=<jdbc url> user=<user> password=<pass> [database=<dbs>] [table=<table>]}.
 */
public class FaunaJDBC {
  private final String jdbc;
  private final String driver;
  private final String url;
  private final String user;
  private final String password;
  private final String database;
  private final String table;

  /**
   * user= and password= must be present but may be empty; database= and table= are null when
   * absent, which lists every table.
   *
   * @param prop names and values as commons-cli splits them
   * @throws ProcessArgs.ArgException when a required name or value is missing
   */
  public FaunaJDBC(String[] prop) throws ProcessArgs.ArgException {
    jdbc = FaunaKey.requiredValue(prop, "jdbc");
    driver = FaunaKey.requiredValue(prop, "driver");
    url = FaunaKey.requiredValue(prop, "url");
    user = present(prop, "user");
    password = present(prop, "password");
    database = FaunaKey.optionValue(prop, "database");
    table = FaunaKey.optionValue(prop, "table");
  }

  private static String present(String[] prop, String name) throws ProcessArgs.ArgException {
    String tmp = FaunaKey.optionValue(prop, name);
    if (tmp == null) {
      throw new ProcessArgs.ArgException(String.format("Missing %s=<value>.", name));
    }
    return tmp;
  }

  /** @return the path of the driver jar */
  public String getJdbc() {
    return jdbc;
  }

  /** @return the driver class name */
  public String getDriver() {
    return driver;
  }

  public String getUrl() {
    return url;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  /** @return the database (catalog) to list, or null for all */
  public String getDatabase() {
    return database;
  }

  /** @return the table name pattern, or null for all */
  public String getTable() {
    return table;
  }
}
