package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.PointLigationOperation;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/** Compares the annotations of a sequence with those of the result of a point ligation on it */
@SuppressWarnings("WeakerAccess")
public class ParentDescendantCalculator {
    /**
     *  Computes the annotations of a reference sequence which are not on the result of a point ligation
     *
     * @param referenceSequence the sequence to ligate and compare against
     * @param ligations the ligations to perform
     * @param reactionLimit passed to the point ligation options
     * @return annotations which are on the reference sequence but not on the ligated sequence.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the ligated sequence does not
     * match the reference sequence, or a document is not a sequence.
     */
    static Set<SequenceAnnotation> computeDescendantAnnotations(
            URN referenceSequence,
            List<Ligation> ligations,
            @SuppressWarnings("SameParameterValue")
            int reactionLimit
    ) throws DocumentOperationException {
        SequenceDocument referenceDocument = toSequenceDocument(DocumentUtilities.getDocumentByURN(referenceSequence));
        HashSet<SequenceAnnotation> annotations = getAnnotationSet(referenceDocument);
        SequenceDocument ligatedDocument = performPointLigation(referenceSequence, ligations, reactionLimit);
        boolean sequencesEqual = CharSequenceUtilities.equalsIgnoreCase(referenceDocument.getCharSequence(), ligatedDocument.getCharSequence());
        if(!sequencesEqual) {
            throw new DocumentOperationException("Parent/descendant calculation resulted in wrong document");
        }

        // Returns a live view over both sets, not a copy.
        return Sets.difference(annotations, getAnnotationSet(ligatedDocument));
    }

    private static SequenceDocument performPointLigation(
            URN documentURN,
            List<Ligation> ligations,
            int reactionLimit
    ) throws DocumentOperationException {
        // The output of the operation is read from the first returned document only.
        PointLigationOperation operation = new PointLigationOperation("test", "test");
        PointLigationOptions pointLigationOptions = new PointLigationOptions(
                documentURN,
                ligations,
                Collections.emptySet(),
                reactionLimit
        );
        AnnotatedPluginDocument sDoc = operation.performOperation(Collections.emptyList(), ProgressListener.EMPTY, pointLigationOptions).get(0);
        return toSequenceDocument(sDoc);
    }

    private static HashSet<SequenceAnnotation> getAnnotationSet(SequenceDocument referenceDocument) {
        return new HashSet<SequenceAnnotation>(referenceDocument.getSequenceAnnotations());
    }

    private static SequenceDocument toSequenceDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        if (!DocumentType.isSequence(document)) {
            throw new DocumentOperationException("Unexpected document type. Expected a nucleotide or amino acid sequence, but got a "
                    + document.getDocumentType().humanReadableName + "(" + document.getDocumentClass().getName() + ") instead.");
        }
        return (SequenceDocument)document.getDocument();
    }
}
