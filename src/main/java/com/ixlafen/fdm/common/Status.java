package com.ixlafen.fdm.common;

/** Outcome of a reader or inserter step. */
public enum Status {
  OK, ERROR
}
