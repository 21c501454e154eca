/*
 * Maps an annotation type string to the glyph object that draws it, testing exact, case-sensitive
 * names in order. Any unmatched or null type falls through every test and gets ArrowGlyph(true).
 */
package unnamed;

public class AnnotationModelFactory {

    public static AnnotationGlyph forAnnotationType(String annotationType) {
        if ("helix".equals(annotationType)) {
            return new HelixModel();
        }
        if ("strand".equals(annotationType)) {
            return new StrandModel();
        }
        // The three primer and probe binding types share one arrow built with false, which sets
        // them apart from the fallback arrow below.
        if ("primer_bind".equals(annotationType) || "primer_bind_reverse".equals(annotationType) || "DNA probe bind".equals(annotationType)) {
            return new ArrowGlyph(false);
        }
        if ("turn".equals(annotationType)) {
            return new DirectionalArrowRenderer();
        }
        if ("coil".equals(annotationType)) {
            return new WaveGlyphRenderer();
        }
        if ("restriction site".equals(annotationType)) {
            return new RestrictionSiteModel();
        }
        if ("Excluded Region".equals(annotationType)) {
            return new DiamondGlyphRenderer();
        }
        return new ArrowGlyph(true);
    }
}
