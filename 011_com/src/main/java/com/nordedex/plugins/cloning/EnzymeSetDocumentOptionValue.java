/*
 * Wraps an enzyme set document as a selectable option value and pairs it with the annotated
 * document it came from. The shared all-enzymes set maps to a single value keyed "default". Any
 * other set is keyed by a URN string and labelled with its name and enzyme count.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Options;

public class EnzymeSetDocumentOptionValue extends Options.OptionValue {

    private AnnotatedPluginDocument annotatedPluginDocument;
    private EnzymeSetDocument document;

    /**
     * Shared value for the all-enzymes set, which getInstance returns instead of building a new
     * one.
     */
    public static final EnzymeSetDocumentOptionValue ALL_VALUE = new EnzymeSetDocumentOptionValue();

    public static EnzymeSetDocumentOptionValue getInstance(AnnotatedPluginDocument annotatedPluginDocument, final EnzymeSetDocument enzymeSetDocument) {
        // This is an identity comparison, so only the exact ALL_ENZYMES_DOCUMENT instance reuses
        // ALL_VALUE. Otherwise annotatedPluginDocument must be non-null, because its URN is read.
        if(enzymeSetDocument == EnzymeSetDocumentOption.ALL_ENZYMES_DOCUMENT) {
            return EnzymeSetDocumentOptionValue.ALL_VALUE;
        }
        return new EnzymeSetDocumentOptionValue(annotatedPluginDocument, enzymeSetDocument, annotatedPluginDocument.getURN());
    }

    public EnzymeSetDocumentOptionValue() {
        super("default", EnzymeSetDocumentOption.ALL_ENZYMES_DOCUMENT.getName());
        annotatedPluginDocument = null;
        document = EnzymeSetDocumentOption.ALL_ENZYMES_DOCUMENT;
    }

    public EnzymeSetDocumentOptionValue(AnnotatedPluginDocument annotatedPluginDocument, EnzymeSetDocument document, URN urn) {
        super(urn.toString(), getName(annotatedPluginDocument, document));
        this.annotatedPluginDocument = annotatedPluginDocument;
        this.document = document;
    }

    /**
     * A document named "Common" holding 12 enzymes is labelled "Common (12)". Without an annotated
     * document, only the set's own name is used.
     */
    private static String getName(AnnotatedPluginDocument annotatedPluginDocument, EnzymeSetDocument document) {
        if(annotatedPluginDocument == null) {
            return document.getName();
        }
        return annotatedPluginDocument.getName() + " (" + document.enzymes().size() + ")";
    }

    public EnzymeSetDocument document() {
        return document;
    }

    public AnnotatedPluginDocument annotatedPluginDocument() {
        return annotatedPluginDocument;
    }

    /**
     * Gives the same key that getInstance assigns: "default" for the all-enzymes set, otherwise
     * the annotated document's URN string.
     */
    public static String generateDocumentIdentifier(EnzymeSetDocumentOptionValue enzymeSetDocumentOptionValue) {
        if(enzymeSetDocumentOptionValue.document.equals(EnzymeSetDocumentOption.ALL_ENZYMES_DOCUMENT)) {
            return "default";
        }
        return enzymeSetDocumentOptionValue.annotatedPluginDocument.getURN().toString();
    }
}
