package com.ixlafen.fdm.common;

import com.faunadb.client.FaunaClient;

/**
 * A connection to one Fauna database: a secret and the endpoint it is used against. The client is
 * built on the first getConnection() and kept until close().
 */
public class FaunaConnection {
  private final String secret;
  private final String endpoint;
  private FaunaClient client = null;

  /**
   * Connects with the endpoint every connection uses, Config.getHost().
   *
   * @param key the database secret
   */
  public FaunaConnection(String key) {
    this.secret = key;
    this.endpoint = Config.getHost();
  }

  /**
   * Connects to the endpoint protocol://host:port, as a FaunaKey gives them.
   *
   * @param key the database secret
   * @param host host name
   * @param port port number
   * @param protocol http or https
   */
  public FaunaConnection(String key, String host, int port, String protocol) {
    this.secret = key;
    this.endpoint = String.format("%s://%s:%d", protocol, host, port);
  }

  /**
   * @return the client, built once for this connection
   */
  public synchronized FaunaClient getConnection() {
    if (client == null) {
      client = new FaunaClient(secret, endpoint);
    }
    return client;
  }

  /**
   * Closes the client if one was built. A later getConnection() builds a new one.
   */
  public synchronized void close() {
    if (client != null) {
      client.close();
      client = null;
    }
  }
}
