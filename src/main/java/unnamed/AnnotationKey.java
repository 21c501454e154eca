/*
 * Holds an annotation type and qualifier name pair, which AnnotationKeyParser produces and
 * AnnotationQualifiers.keyOf encodes.
 */
package unnamed;

public class AnnotationKey {
    public static final Object INVALID_VALUE = "<invalid>";

    public final String annotationType;
    public final String qualifierName;

    public AnnotationKey(String annotationType, String qualifierName) {
        this.annotationType = annotationType;
        this.qualifierName = qualifierName;
    }
}
