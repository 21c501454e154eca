/*
 * Holds one error entry from a query response: a message, a list of location maps and a path of
 * string segments, all public and also readable through getters.
 */
package com.nordedex.plugins.luma.models;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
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
