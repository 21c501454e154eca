/*
 * Enumerates three annotation schemes, Kabat, IMGT and Chothia, each holding a label string
 * identical to its constant name.
 */
package com.nordedex.plugins.nextgenBiologics;

public enum AnnotationStyle {
    Kabat("Kabat"),
    IMGT("IMGT"),
    Chothia("Chothia")
    ;

    private final String annotationType;

    AnnotationStyle(String annotationType) {
        this.annotationType = annotationType;
    }

    public String getAnnotationType() {
        return annotationType;
    }
}
