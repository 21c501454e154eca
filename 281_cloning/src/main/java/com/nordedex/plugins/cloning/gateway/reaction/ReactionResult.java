package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Store the results of a reaction.
 *
 */
public abstract class ReactionResult {

    private final List<AnnotatedPluginDocument> annotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Maps a product to the reactions that formed it; those reactions may name intermediate
     * documents that have their own entries, which flatten follows.
     */
    private HashMap<PluginDocument, List<? extends GatewayReaction>> annotationsByDocument = new HashMap<PluginDocument, List<? extends GatewayReaction>>();
    private HashMap<PluginDocument, PluginDocument> documentSubstitutes = new HashMap<PluginDocument, PluginDocument>();

    public ReactionResult() {
    }

    public ReactionResult(ReactionResult... results) {
        mergeFrom(results);
    }

    /**
     * Later results overwrite earlier ones for the same key, and document lists are concatenated,
     * so duplicates are kept.
     */
    public void mergeFrom(ReactionResult... results) {
        for (ReactionResult result : results) {
            annotationsByDocument.putAll(result.annotationsByDocument);
            documentSubstitutes.putAll(result.documentSubstitutes);
            annotatedDocuments.addAll(result.annotatedDocuments);
        }
    }

    /**
     * Record a product formed by the reaction.
     * @param document the raw document underneath
     * @param annotatedDocument the annotated Plugin Document
     */
    public void addProduct(PluginDocument document, AnnotatedPluginDocument annotatedDocument) {
        annotatedDocuments.add(annotatedDocument);
        // A substitute is recorded only when annotations already exist for the raw document, and
        // it is keyed by the annotated document's own content, which may differ from the raw
        // document.
        if(annotationsByDocument.containsKey(document)) {
            putSubstitute(annotatedDocument.getDocumentOrNull(), document);
        }
    }

    /**
     * Record a "substitute" for the document actually produced by the reaction.  So for instance {@link ReactionResult#getAnnotationsFor(AnnotatedPluginDocument)}
     * with {@literal substitute} will return any annotations recorded for {@literal replace}.
     * @param substitute the document standing in for the product
     * @param replace the document actually produced by the reaction
     */
    public void putSubstitute(PluginDocument substitute, PluginDocument replace) {
        documentSubstitutes.put(substitute, replace);
    }

    public PluginDocument getSubstitute(PluginDocument product) {
        return documentSubstitutes.get(product);
    }

    public abstract String describe(boolean editMode);

    public List<AnnotatedPluginDocument> getAnnotatedDocuments() {
        return annotatedDocuments;
    }

    /**
     * Return information about the reaction that produced a document.
     *
     * @param document the document whose reaction information you want to retrieve
     */
    public List<? extends GatewayReaction> getAnnotationsFor(AnnotatedPluginDocument document) {
        // The lookup only goes through the substitute map; a document with no substitute yields an
        // empty list, even if annotations were stored for it directly.
        return getAnnotationsForDocument(documentSubstitutes.get(document.getDocumentOrNull()));
    }

    public List<? extends GatewayReaction> getAnnotationsForDocument(PluginDocument document) {
        return flattenAll(annotationsByDocument.get(document));
    }

    /**
     * Recursively replaces each reaction whose document was itself a product with the reactions
     * that made that document, yielding the original leaf reactions. Cyclic entries would recurse
     * without end.
     */
    private List<GatewayReaction> flatten(GatewayReaction r) {
        List<GatewayReaction> result = new ArrayList<GatewayReaction>();
        List<? extends GatewayReaction> children = annotationsByDocument.get(r.getCurrentDocument());
        if (children == null) {
            children =  annotationsByDocument.get(documentSubstitutes.get(r.getCurrentDocument()));
        }
        if(children == null) {
            result.add(r);
        } else {
            for(GatewayReaction child : children) {
                result.addAll(flatten(child));
            }
        }
        return result;
    }

    private List<? extends GatewayReaction> flattenAll(List<? extends GatewayReaction> rs) {
        List<GatewayReaction> result = new ArrayList<GatewayReaction>();
        // Returns an empty list for an unknown document instead of null.
        if(rs == null) {
            return result;
        }
        for (GatewayReaction r : rs) {
            result.addAll(flatten(r));
        }
        return result;
    }

    public void putAnnotations(PluginDocument document, List<? extends GatewayReaction> reactions) {
        annotationsByDocument.put(document, reactions);
    }
}
