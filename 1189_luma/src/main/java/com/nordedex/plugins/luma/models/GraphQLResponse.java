/*
 * Holds a GraphQL reply's data map and errors; a null or empty error list counts as success.
 */
package com.nordedex.plugins.luma.models;

import java.util.List;
import java.util.Map;

public class GraphQLResponse {

  public Map data;

  public List<ErrorObject> errors;

  public boolean isError() {
    return (errors != null && !errors.isEmpty());
  }

  public String getErrorMessages() {
    if (!isError()) {
      return null;
    }
    // Each message gets a trailing space, e.g. "A B " for two errors.
    StringBuilder sb = new StringBuilder();
    for (ErrorObject error : errors) {
      sb.append(error.getMessage()).append(" ");
    }
    return sb.toString();
  }
}
