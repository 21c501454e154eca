package com.nordedex.plugins.cloning.sharedCloning.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

/**
 * Resolves the sequence document used by certain cloning-related workflows
 * and the derived state needed to work with that document.
 */
public final class SequenceDocumentResolver {

    /**
     * Static-only helper class.
     */
    private SequenceDocumentResolver() {
    }

    /**
     * Returns the base sequence document used for viewing and related operations.
     *
     * <p>The linked Geneious document is used when available (reverse-complemented if the sequence is), otherwise
     * an embedded fallback document.
     *
     * @param sequence the sequence currently selected in the options
     * @return the document to use for viewer operations, or {@code null} if no sequence is selected
     */
    public static PluginDocument getViewerDocument(CloningSequenceWrapper<?> sequence) {
        if (sequence == null) {
            return null;
        }
        final PluginDocument linkedDocument = getLinkedDocument(sequence);
        if (linkedDocument != null) {
            // Only a single sequence is reversed; a linked list document is returned as is even
            // when reverse-complemented.
            return sequence.isReverseComplemented() && linkedDocument instanceof SequenceDocument seq
                    ? SequenceExtractionUtilities.reverseComplement(seq)
                    : linkedDocument;
        }
        // Without a linked document the reverse-complement flag is ignored here; the selection
        // settings below match this.
        return getFallbackDocument(sequence);
    }

    /**
     * @param sequence the sequence currently selected in the options
     * @return {@code true} if restriction sites can currently be analyzed for the sequence
     */
    public static boolean canAnalyzeRestrictionSites(CloningSequenceWrapper<?> sequence) {
        if (sequence == null || !sequence.hasEnzymeSite()) {
            return false;
        }

        // An unlinked sequence analyses its embedded document, so only the enzyme site is
        // required.
        if (sequence.getDocumentUrn() == null) {
            return true;
        }

        // A linked sequence whose document cannot be loaded cannot be analysed.
        return getLinkedDocument(sequence) != null;
    }

    /**
     * Determines how a restriction site selection should be translated onto the sequence represented in the viewer.
     */
    public static SelectionSettings getSelectionSettings(CloningSequenceWrapper<?> sequence) {
        if (sequence == null) {
            return SelectionSettings.create(null, false);
        }

        final PluginDocument linkedDocument = getLinkedDocument(sequence);
        final PluginDocument document = linkedDocument != null
                ? linkedDocument
                : getFallbackDocument(sequence);
        // The reverse-complement flag applies only to linked documents, as in the viewer document
        // choice above.
        return SelectionSettings.create(document, linkedDocument != null && sequence.isReverseComplemented());
    }

    /**
     * Returns the Geneious document linked to the current sequence, if one is available.
     */
    private static PluginDocument getLinkedDocument(CloningSequenceWrapper<?> sequence) {
        if (!sequence.isDocumentLinked()) {
            return null;
        }
        final AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getDocumentByURN(sequence.getDocumentUrn());
        // Null if the URN does not resolve or the document cannot be loaded.
        return annotatedDocument == null ? null : annotatedDocument.getDocumentOrNull();
    }

    /**
     * Returns the embedded fallback document used when no linked document is available.
     */
    private static PluginDocument getFallbackDocument(CloningSequenceWrapper<?> sequence) {
        // A modified embedded document takes priority over the stored one.
        if (sequence.getModifiedDocument() != null) {
            return sequence.getModifiedDocument();
        }
        return sequence.getStoredDocument();
    }
}
