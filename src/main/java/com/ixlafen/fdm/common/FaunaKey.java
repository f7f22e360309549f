package com.ixlafen.fdm.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A Fauna database given on the command line: {@code -source key=<secret> [uri=<prot://host:port>]
 * [pit=<time>]}. Without uri= the endpoint is Config.getHost(), read when it is asked for.
 */
public class FaunaKey {
  /** The database secret. */
  protected String key = null;
  /** The endpoint from uri=, or null to use Config.getHost(). */
  private URI uri = null;

  /** An empty key, for FaunaDestKey's window path. */
  protected FaunaKey() {
  }

  /**
   * Reads key=, uri= and pit= from the option's name/value list. pit= sets the snapshot time in
   * Config.
   *
   * @param prop names and values as commons-cli splits them, e.g. ["key","abc","pit","12/1/2018"]
   * @throws ProcessArgs.ArgException on a missing key, a bad uri or a time that does not parse
   */
  public FaunaKey(String[] prop) throws ProcessArgs.ArgException {
    parseKey(prop);
    String pit = optionValue(prop, "pit");
    if (pit != null) {
      Config.setSnapShotTime(parsePit(pit));
    }
  }

  /**
   * Reads key= (required) and uri= (optional).
   */
  protected void parseKey(String[] prop) throws ProcessArgs.ArgException {
    key = requiredValue(prop, "key");
    String tmp = optionValue(prop, "uri");
    if (tmp != null) {
      uri = parseUri(tmp);
    }
  }

  /**
   * Returns the value that follows a name in the list, or null when the name is absent. Names
   * match without regard to case, as ProcessArgs.contains does.
   *
   * @throws ProcessArgs.ArgException when the name is the last entry and has no value
   */
  static String optionValue(String[] prop, String name) throws ProcessArgs.ArgException {
    int i = ProcessArgs.contains(prop, name);
    if (i < 0) {
      return null;
    }
    if (i + 1 >= prop.length) {
      throw new ProcessArgs.ArgException(String.format("Missing value for %s=.", name));
    }
    return prop[i + 1];
  }

  /**
   * Like optionValue, but an absent name or an empty value is an error.
   */
  static String requiredValue(String[] prop, String name) throws ProcessArgs.ArgException {
    String tmp = optionValue(prop, name);
    if (tmp == null || tmp.length() < 1) {
      throw new ProcessArgs.ArgException(String.format("Missing %s=<value>.", name));
    }
    return tmp;
  }

  private static URI parseUri(String text) throws ProcessArgs.ArgException {
    try {
      URI tmp = new URI(text);
      if (tmp.getScheme() != null && tmp.getHost() != null) {
        return tmp;
      }
    } catch (URISyntaxException e) {
      // reported below
    }
    throw new ProcessArgs.ArgException(String.format("Bad uri (%s), expected uri=<prot://host:port>.", text));
  }

  /**
   * @return the time as epoch milliseconds, in the default time zone
   */
  private static long parsePit(String text) throws ProcessArgs.ArgException {
    DateItemFormat dif = DateUtils.dateItemFormat(text);
    if (dif != null) {
      try {
        return new SimpleDateFormat(dif.getDateFormat()).parse(text).getTime();
      } catch (ParseException e) {
        // reported below
      }
    }
    throw new ProcessArgs.ArgException(String.format("Bad point in time (pit=%s), not a known date format.", text));
  }

  private URI endpoint() {
    return (uri != null) ? uri : URI.create(Config.getHost());
  }

  public String getKey() {
    return key;
  }

  public String getHost() {
    return endpoint().getHost();
  }

  /**
   * @return the port, or the protocol's default (80 for http, 443 otherwise) when none is given
   */
  public int getPort() {
    URI tmp = endpoint();
    if (tmp.getPort() >= 0) {
      return tmp.getPort();
    }
    return "http".equalsIgnoreCase(tmp.getScheme()) ? 80 : 443;
  }

  public String getProtocol() {
    return endpoint().getScheme();
  }

  /**
   * Shows the endpoint and only the first four characters of the secret.
   */
  @Override
  public String toString() {
    String shown = (key == null) ? "none" : key.substring(0, Math.min(4, key.length())) + "****";
    return String.format("key=%s uri=%s://%s:%d", shown, getProtocol(), getHost(), getPort());
  }
}
