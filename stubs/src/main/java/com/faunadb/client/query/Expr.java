/*
 * Stand-in: our own replacement of the FaunaDB client's called members, written from this
 * program's calls; not the maker's code.
 */
package com.faunadb.client.query;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * An expression sent to the database. Values are expressions too.
 */
public abstract class Expr {

    /**
     * The wire form of this expression (the stand-in's own protocol, read by faunastub.FaunaServer):
     * calls are {"@fn": name, "args": [...]}, objects to evaluate are {"@obj": {...}}, arrays are
     * JSON arrays and other values are written as the Value codec writes them.
     *
     * @return the JSON tree of this expression
     */
    public abstract JsonNode encode();

    @Override
    public String toString() {
        return encode().toString();
    }
}
