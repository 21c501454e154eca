package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.plugins.sequenceviewer.annotations.GeneAnnotationLinker;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a registry for determining how annotations of a particular type should be drawn
 */
public class ShapeRegistry {
    /**
     * The default shape to use.
     */
    public final static GlyphRenderer DEFAULT_SHAPE = new ArrowRenderer(true, false);

    /**
     * The registry
     */
    private final static Map<String, GlyphRenderer> SHAPES_BY_TYPE = new HashMap<String, GlyphRenderer>(100);

    /**
     * Initialises the registry
     */
    static {
        SHAPES_BY_TYPE.put("helix", new RoundedBoxGlyph());
        SHAPES_BY_TYPE.put("strand", new FlatGlyph());
        SHAPES_BY_TYPE.put("turn", new TurnShape());
        SHAPES_BY_TYPE.put("coil", new ZigZagGlyph());
        // The three primer and probe types share one renderer instance, so any state it holds is
        // shared between them.
        GlyphRenderer namedGlyph = new ArrowRenderer(false, false);

        SHAPES_BY_TYPE.put("primer_bind", namedGlyph);
        SHAPES_BY_TYPE.put("primer_bind_reverse", namedGlyph);
        SHAPES_BY_TYPE.put("DNA probe bind", namedGlyph);

        // Genes get their own arrow only when gene linking is enabled; otherwise they fall through
        // to the default shape.
        if(GeneAnnotationLinker.isEnabled())   {
            GlyphRenderer geneGlyph = new ArrowRenderer(true, true);
            SHAPES_BY_TYPE.put("gene", geneGlyph);
        }
        SHAPES_BY_TYPE.put("restriction site", new BracketGlyph());
        SHAPES_BY_TYPE.put("potential restriction site", new BracketGlyph());
        
        SHAPES_BY_TYPE.put("Excluded Region", new DiamondGlyph());
    }

    /**
     * Determines the glyph renderer to use, given the type of an annotation.
     *
     * @param type The type of the annotation that the glyph is representing
     *
     * @return The registered glyph renderer, if any. Otherwise the default glyph
     */
    public static GlyphRenderer forType(String type) {
        // Lookup is an exact, case-sensitive match on the type string; a null or unregistered type
        // yields the default shape.
        GlyphRenderer sh = SHAPES_BY_TYPE.get(type);

        if(sh != null) {
            return sh;
        }

        return DEFAULT_SHAPE;
    }
}
