/*
 * Plain data holder for one error entry of a GraphQL response: its message, source locations and
 * result path.
 */
package com.nordedex.plugins.luma.models;

import java.util.List;
import java.util.Map;

public class ErrorObject {
  public String message;
  public List<Map<String, Object>> locations;
  public String[] path;

  public String getMessage() {
    return message;
  }

  public List<Map<String, Object>> getLocations() {
    return locations;
  }

  public String[] getPath() {
    return path;
  }
}
