package unnamed;

import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;

/**
 * Looks up the {@link AnnotationIcon} for an annotation type.
 */
public class AnnotationIcons {

    private AnnotationIcons() {
    }

    /**
     * @param type the annotation type (or a special shape name such as "helix")
     * @return the icon registered for the type, or the default icon
     */
    public static AnnotationIcon getIcon(String type) {
        return new AnnotationIcon(ShapeRegistry.forType(type));
    }
}
