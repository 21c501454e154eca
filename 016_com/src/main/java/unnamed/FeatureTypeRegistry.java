/*
 * Maps annotation type names to renderers, filled once in a static block; any type not listed
 * falls back to a shared default arrow renderer.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FeatureTypeRegistry {

  public static final AnnotationRenderer defaultStyle = new ArrowRenderer(true);
  private static final Map<String, AnnotationRenderer> styleByType = new HashMap<String, AnnotationRenderer>(100);

  static {
    styleByType.put("helix", new RoundedRectRenderer());
    styleByType.put("strand", new SmallArrowRenderer());
    styleByType.put("turn", new ArrowRenderer2());
    styleByType.put("coil", new ZigZagRenderer());
    // One renderer instance is shared by the two primer types and the probe type.
    ArrowRenderer primerR = new ArrowRenderer(false);
    styleByType.put("primer_bind", primerR);
    styleByType.put("primer_bind_reverse", primerR);
    styleByType.put("DNA probe bind", primerR);
    styleByType.put("restriction site", new EndTickRenderer());
    styleByType.put("Excluded Region", new ArrowGlyphRenderer());
  }

  public static AnnotationRenderer
  styleFor(String type) {
    // The lookup needs an exact, case-sensitive match; a null type finds no entry in the HashMap
    // and so also gets defaultStyle.
    AnnotationRenderer renderer = styleByType.get(type);
    if (renderer != null) {
      return renderer;
    }
    return defaultStyle;
  }
}
