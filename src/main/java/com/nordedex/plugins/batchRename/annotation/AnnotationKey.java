/*
 * Holds an annotation type and name; INVALID_VALUE marks a key whose merged values conflicted.
 */
package com.nordedex.plugins.batchRename.annotation;

public class AnnotationKey {

    public static final Object INVALID_VALUE = "<invalid>";

    public final String type;
    public final String name;

    public AnnotationKey(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
