/*
 * Plain holder for one GraphQL error: its message text and its locations, each location an untyped
 * key-value map.
 */
package com.nordedex.plugins.luma.models;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorObject {
    public String message;

    public List<Map<String, Object>> locations;

    public String getMessage() {
        return message;
    }

    public List<Map<String, Object>> getLocations() {
        return locations;
    }
}
