/*
 * Finds which annotations of a parent sequence are lost when the given fragments are ligated back
 * into it. It loads the parent by URN and runs a point ligation with the same URN, fragments and
 * codon. It checks that the product's residues match the parent's, ignoring case, and then returns
 * the parent annotations the product lacks. toSequenceDocument guards both the loaded parent and
 * the ligation result, so a non-sequence document on either side stops the calculation with an
 * exception.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.pointligation.LigationFragment;
import com.nordedex.plugins.pointligation.PointLigationOperation;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class AnnotationDifference {

    /**
     * Returns Guava's Sets.difference view over the two sets, not a copy. For example, parent
     * annotations {A, B, C} and descendant annotations {A, C} give {B}.
     */
    static Set<SequenceAnnotation> calculateDifference(URN parentUrn, List<LigationFragment> fragments, int codon) throws DocumentOperationException {
        SequenceDocument parent = toSequenceDocument(DocumentUtilities.getDocumentByURN(parentUrn));
        HashSet<SequenceAnnotation> parentAnnotations = toAnnotationSet(parent);

        SequenceDocument descendant = performLigation(parentUrn, fragments, codon);
        // The difference only means something when the ligation rebuilt the parent's own sequence,
        // so any residue mismatch aborts instead of returning a misleading set.
        if (!CharSequenceUtilities.equalsIgnoreCase(parent.getCharSequence(), descendant.getCharSequence())) {
            throw new DocumentOperationException("Parent/descendant calculation resulted in wrong document");
        }
        return Sets.difference(parentAnnotations, toAnnotationSet(descendant));
    }

    private static SequenceDocument performLigation(URN parentUrn, 
                                                    List<LigationFragment> fragments, 
                                                    int codon) throws DocumentOperationException {
        PointLigationOperation ligationOperation = new PointLigationOperation("test", "test");
        // The excluded-annotation set is empty, so the ligation carries over every annotation it
        // can, and what is missing afterwards is exactly what it could not keep.
        PointLigationOptions ligationOptions = new PointLigationOptions(parentUrn, fragments, Collections.emptySet(), codon);
        // No input documents are passed because the parent is named in the options; only the first
        // result document is used.
        AnnotatedPluginDocument document = ligationOperation.performOperation(Collections.emptyList(), ProgressListener.EMPTY,
                ligationOptions).get(0);
        return toSequenceDocument(document);
    }

    /**
     * Set membership relies on SequenceAnnotation's equals and hashCode, and duplicate annotations
     * collapse to one entry.
     */
    private static HashSet<SequenceAnnotation> toAnnotationSet(SequenceDocument sequenceDocument) {
        return new HashSet<>(sequenceDocument.getSequenceAnnotations());
    }

    private static SequenceDocument toSequenceDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        if (DocumentType.isSequence(document)) {
            return (SequenceDocument) document.getDocument();
        }
        throw new DocumentOperationException(
                "Unexpected document type. Expected a nucleotide or amino acid sequence, but got a " +
                        document.getDocumentType().humanReadableName + "(" + document.getDocumentClass().getName() + ") instead.");
    }
}
