package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Switches for the viewer's special handling of gene annotations, kept in user preferences.
 */
public final class AnnotationSupport {
    private static final List<String> GENE_TYPES = Arrays.asList("gene", "mRNA", "CDS");

    private AnnotationSupport() {
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AnnotationSupport.class);
    }

    /** @return whether gene handling is switched on */
    public static boolean isEnabled() {
        return preferences().getBoolean("geneSupport", true);
    }

    /** @return whether genes are drawn compactly, at half height with the label inside */
    public static boolean isCompactGenes() {
        return preferences().getBoolean("compactGenes", false);
    }

    /** @return whether gene handling applies to annotations of this type */
    public static boolean appliesTo(String type) {
        for (String geneType : GENE_TYPES) {
            if (geneType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
