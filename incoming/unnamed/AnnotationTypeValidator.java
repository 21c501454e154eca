package unnamed;

/**
 * Checks annotation type names entered by the user.
 */
public class AnnotationTypeValidator {

    private AnnotationTypeValidator() {
    }

    /**
     * @return true if the type name can be used for a new annotation: it has some non-blank text and no
     * control characters
     */
    public static boolean isValid(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < type.length(); i++) {
            if (Character.isISOControl(type.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
