package com.nordedex.plugins.fileimportexport.vectorntiimporter;

/**
 * A Vector NTI key (as written in its files, e.g. "VNTREPLTYPE") paired with the name shown for it here.
 */
public class VectorNtiKey {
    private final String vectorNtiKey;
    private final String name;

    protected VectorNtiKey(String vectorNtiKey, String name) {
        this.vectorNtiKey = vectorNtiKey;
        this.name = name;
    }

    /** @return the key as written in Vector NTI files */
    public String getKey() {
        return vectorNtiKey;
    }

    /** @return the code used for the field or note type made from this key: the Vector NTI key */
    public String getCode() {
        return vectorNtiKey;
    }

    /** @return the display name */
    public String getName() {
        return name;
    }
}
