package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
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

/**
 * Checks that replaying the ligations reproduces the imported sequence, and finds annotations the
 * replay does not reproduce.
 */
public class ParentDescendantCalculator {

    static Set<SequenceAnnotation> findDifferingAnnotations(URN importedURN,
            List<Ligation> listOfLigations, int ligationStart) throws DocumentOperationException {

        NucleotideSequenceDocument original =
                asNucleotideDocument(DocumentUtilities.getDocumentByURN(importedURN));

        HashSet<SequenceAnnotation> originalAnnotationSet = getAnnotationSet(original);
        NucleotideSequenceDocument descendant = performLigation(importedURN, listOfLigations, ligationStart);

        CharSequence originalSequence = original.getCharSequence();
        CharSequence descendantSequence = descendant.getCharSequence();
        // The replayed sequence must equal the imported one ignoring case, otherwise the ligation
        // data is taken as wrong and import fails.
        if(!CharSequenceUtilities.equalsIgnoreCase(originalSequence, descendantSequence)) {
            throw new DocumentOperationException("Parent/descendant calculation resulted in wrong document. Please send the file being imported to reports@helpdesk.example");
        }
        HashSet<SequenceAnnotation> descendantAnnotationSet = getAnnotationSet(descendant);

        // Returns a live view of annotations in the original but absent from the replay; equality
        // follows SequenceAnnotation.equals.
        Set<SequenceAnnotation> difference = Sets.difference(originalAnnotationSet, descendantAnnotationSet);

        return difference;
    }

    /**
     * Create a new sequence document by performing a ligation of the parent with the other sequences listed in the ligation list.
     * @param parentDocumentUrn The Urn of the parent sequence document to use as the base.
     * @param listOfLigations An list of the ligations to perform on the parent.
     * @param ligationStart The start value to use for the ligation.
     * @return A new sequence document representing the parent-ligation-descendant sequence.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException in case of error performing the operation.
     */
    private static NucleotideSequenceDocument performLigation(URN parentDocumentUrn,
            List<Ligation> listOfLigations, int ligationStart)
            throws DocumentOperationException {
        PointLigationOperation testOp = new PointLigationOperation("test", "test");
        PointLigationOptions options = new PointLigationOptions(parentDocumentUrn, listOfLigations,
                Collections.<SequenceAnnotation>emptySet(), ligationStart);
        // The operation gets no input documents because the parent is identified by URN in the
        // options; only the first result is used.
        return asNucleotideDocument(testOp.performOperation(Collections.<AnnotatedPluginDocument>emptyList(),
                ProgressListener.EMPTY, options).get(0));

    }

    private static HashSet<SequenceAnnotation> getAnnotationSet(NucleotideSequenceDocument original) {
        return new HashSet<SequenceAnnotation>(original.getSequenceAnnotations());
    }

    private static NucleotideSequenceDocument asNucleotideDocument(AnnotatedPluginDocument doc)
            throws DocumentOperationException {
        // The cast fails if the document is not a nucleotide sequence.
        return (NucleotideSequenceDocument) doc.getDocument();
    }
}
