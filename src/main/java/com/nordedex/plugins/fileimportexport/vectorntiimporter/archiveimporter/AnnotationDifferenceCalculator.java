/*
 * Finds the annotations of a parent sequence document that a point ligation does not carry into
 * its product. It loads the parent by URN and rebuilds it through a ligation using the given
 * joins. It checks that the product's residues match the parent's, ignoring case, and returns the
 * parent annotations the product lacks. Both documents must be nucleotide or amino acid sequences,
 * or a DocumentOperationException is thrown.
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
import com.nordedex.plugins.pointligation.LigationPart;
import com.nordedex.plugins.pointligation.PointLigationOperation;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class AnnotationDifferenceCalculator {
    /**
     * The result is an unmodifiable Guava view backed by the parent's annotation set, compared by
     * SequenceAnnotation equality; for example, parent {A, B, C} and product {B} give {A, C}.
     */
    static Set<SequenceAnnotation> calculateDifference(URN parent,
                                                List<LigationPart> joins,
                                                int newDocumentType) throws DocumentOperationException {
        SequenceDocument parentDocument = toSequenceDocument(DocumentUtilities.getDocumentByURN(parent));
        HashSet<SequenceAnnotation> parentAnnotations = annotationSet(parentDocument);
        SequenceDocument withoutParentAnnotations = performLigation(parent, joins, newDocumentType);
        // If the residues differed, the joins did not rebuild the parent, and comparing the
        // annotation sets would be meaningless. Case is ignored so that lower- and upper-case
        // residues still match.
        if(!CharSequenceUtilities.equalsIgnoreCase(parentDocument.getCharSequence(), withoutParentAnnotations.getCharSequence())) {
            throw new DocumentOperationException("Parent/descendant calculation resulted in wrong document");
        }
        return Sets.difference(parentAnnotations, annotationSet(withoutParentAnnotations));
    }

    /**
     * No input documents are passed; the parent URN, joins, an empty set and the target document
     * type all go through the options. Only the first result document is used.
     */
    private static SequenceDocument performLigation(URN parent, List<LigationPart> joins, int newDocumentType) throws DocumentOperationException {
        PointLigationOperation pointLigationOperation = new PointLigationOperation("test", "test");
        PointLigationOptions options = new PointLigationOptions(parent, joins, Collections.emptySet(), newDocumentType);
        AnnotatedPluginDocument child = pointLigationOperation.performOperation(new AnnotatedPluginDocument[0], ProgressListener.EMPTY, options).get(0);
        return toSequenceDocument(child);
    }

    /**
     * Copies the annotations into a HashSet so that the difference is computed by equals and
     * hashCode.
     */
    private static HashSet<SequenceAnnotation> annotationSet(SequenceDocument parentDocument) {
        return new HashSet<SequenceAnnotation>(parentDocument.getSequenceAnnotations());
    }

    /**
     * Rejects non-sequence documents with a message naming the actual document type and class.
     */
    private static SequenceDocument toSequenceDocument(AnnotatedPluginDocument apd) throws DocumentOperationException {
        if(DocumentType.isSequence(apd)) {
            return (SequenceDocument)apd.getDocument();
        }
        else {
            throw new DocumentOperationException("Unexpected document type. Expected a nucleotide or amino acid sequence, " +
                    "but got a " + apd.getDocumentType().humanReadableName + "(" + apd.getDocumentClass().getName() + ") instead.");
        }
    }
}
