package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.GatewaySiteType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Encapsulates the logic for modelling a particular reaction. To actually perform a reaction, call {@link #execute}
 * or similar on your operation
 */
public abstract class ReactionOperation {

    public static String sitesConflictMessage(GatewaySiteType first, GatewaySiteType second) {
        return "Sites " + first + " and " + second + " appeared on more than one sequence.\n\n" +
                "Multiple pairs with the same sites must be combined in separate operations.";
    }

    protected ReactionOperation() {
    }

    /**
     * Returns a list of all the products formed by running the reaction on the supplied inputs
     *
     * @param isReversedOrientation if the reaction should be run in reversed orientation.
     * @param sequences sequences that react
     * @return the products of the reaction
     */
    protected abstract List<SequenceDocument> runReaction(boolean isReversedOrientation, List<SequenceDocument> sequences) throws DocumentOperationException;

    /**
     * By default the second set is ignored and only the first set reacts; subclasses that need
     * both sets override this.
     */
    protected List<SequenceDocument> runReaction(boolean isReversedOrientation, List<SequenceDocument> firstSet, List<SequenceDocument> secondSet) throws DocumentOperationException {
        return runReaction(isReversedOrientation, firstSet);
    }

    protected abstract ReactionResult createResult();

    public final ReactionResult execute(boolean isReversed, AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        return execute(isReversed, documents, null);
    }

    /**
     * The multi-cassette path is tried first and, when it applies, the second set of documents and
     * runReaction are never used.
     */
    public final ReactionResult execute(boolean isReversed, AnnotatedPluginDocument[] documents, @Nullable AnnotatedPluginDocument[] secondSetOfDocuments) throws DocumentOperationException {
        final List<SequenceDocument> docs = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument apd : documents) {
            // Every input must wrap a SequenceDocument; any other document type fails here with a
            // ClassCastException.
            docs.add((SequenceDocument) apd.getDocument());
        }
        
        // A fresh GatewayReaction2 is created on every call, so no state is carried between
        // executions.
        GatewayReaction2 reaction = createGatewayReaction();
        if (reaction.canBuild(docs)) {
            return reaction.buildResult(docs);
        }

        List<SequenceDocument> products;
        if(secondSetOfDocuments != null) {
            List<SequenceDocument> secondSet = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument apd : secondSetOfDocuments) {
                secondSet.add((SequenceDocument) apd.getDocument());
            }
            products = runReaction(isReversed, docs, secondSet);
        } else {
            products = runReaction(isReversed, docs);
        }
        // The result comes from createResult, so any annotations a subclass recorded there during
        // runReaction are kept with the products.
        ReactionResult result = createResult();
        for (SequenceDocument product : products) {
            // Products that already belong to an annotated document reuse it, so the result points
            // at the existing document rather than a duplicate.
            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(product);
            if(annotatedPluginDocument != null) {
                result.addProduct(product, annotatedPluginDocument);
            } else {
                result.addProduct(product, DocumentUtilities.createAnnotatedPluginDocument(product));
            }
        }
        return result;
    }

    protected abstract GatewayReaction2 createGatewayReaction();
}
