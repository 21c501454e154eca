package com.nordedex.plugins.ncbi.blast.server.stubs;

/**
 * A key and value pair (such as a BLAST parameter) sent to the server BLAST service.
 */
public class StringToStringEntry {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
