package unnamed;

/**
 * Helpers for annotation type groups shown in the sequence viewer.
 */
public class AnnotationUtilities {

    /**
     * Annotation types used only internally (vector screening), never listed as a group of their own.
     */
    private static final String[] INTERNAL_TYPES = {"vector_weak", "vector_moderate", "vector_strong", "vector_suspect"};

    private AnnotationUtilities() {
    }

    /**
     * @param groupName the annotation type that names the group
     * @return true if annotations of this group can be shown to the user
     */
    public static boolean isDisplayable(String groupName) {
        if (groupName == null || groupName.isEmpty()) {
            return false;
        }
        for (String internal : INTERNAL_TYPES) {
            if (internal.equals(groupName)) {
                return false;
            }
        }
        return true;
    }
}
