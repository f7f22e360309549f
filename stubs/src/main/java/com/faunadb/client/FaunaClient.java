/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.faunadb.client.query.Expr;
import com.faunadb.client.types.Codec;
import com.faunadb.client.types.Value;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Sends expressions to a database endpoint. Wire protocol (our own, served by
 * faunastub.FaunaServer): POST of the expression's JSON (Expr.encode()) with
 * "Authorization: Bearer &lt;secret&gt;"; 200 answers the result in the Value codec's JSON, any
 * other status answers {"error": "&lt;message&gt;"}.
 */
public class FaunaClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final String secret;
    private final URI endpoint;

    /**
     * @param secret   the key's secret
     * @param endpoint e.g. http://localhost:8443
     */
    public FaunaClient(String secret, String endpoint) {
        this.secret = secret;
        this.endpoint = URI.create(endpoint);
    }

    /**
     * Sends the expression without waiting.
     *
     * @return the result; on failure the future completes exceptionally with the server's
     *         message (or the connection failure)
     */
    public CompletableFuture<Value> query(Expr expr) {
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .header("Authorization", "Bearer " + secret)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(expr.encode().toString()))
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, failure) -> {
            if (failure != null) {
                Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                        ? failure.getCause() : failure;
                throw new CompletionException(new IOException("cannot reach " + endpoint + ": " + cause, cause));
            }
            JsonNode body;
            try {
                body = MAPPER.readTree(response.body());
            } catch (IOException e) {
                throw new CompletionException(new IOException("bad answer from " + endpoint + " (HTTP "
                        + response.statusCode() + "): " + e.getMessage(), e));
            }
            if (response.statusCode() != 200)
                throw new CompletionException(new RuntimeException(
                        body.path("error").asText("HTTP " + response.statusCode())));
            return Codec.fromJson(body);
        });
    }

    /** Nothing to release: the HTTP client closes idle connections itself. */
    public void close() {
    }
}
