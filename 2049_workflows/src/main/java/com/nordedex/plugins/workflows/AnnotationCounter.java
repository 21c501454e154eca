package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Counts how many visible annotations are on each document and puts the count into a "#Annotations" field on the document
 */
@SuppressWarnings({"UnusedDeclaration"})
public class AnnotationCounter {
    private static Class getPluginClass() {
        return AnnotationCounter.class;
    }

    public static List<AnnotatedPluginDocument> countAnnotations(List<AnnotatedPluginDocument> documents, Options options, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> output = new ArrayList<AnnotatedPluginDocument>();

        // The count is stored as a string field, so sorting by it in the document table is
        // lexical, e.g. "10" before "9".
        final DocumentField annotationCountField = DocumentField.createStringField("#Annotations", "The number of annotations in the document", "annotationCount");

        for (AnnotatedPluginDocument document : documents) {
            PluginDocument doc = document.getDocument();

            // Documents of any other type still get a copy with a count of 0.
            int i = 0;
            if (doc instanceof SequenceDocument) {
                i = countDocumentAnnotations((SequenceDocument)doc);
            }
            else if (doc instanceof SequenceListDocument) {
                SequenceListDocument contig = (SequenceListDocument)doc;
                // Both nucleotide and amino acid sequences of a list are counted.
                for (SequenceDocument sequence : contig.getNucleotideSequences()) {
                    i += countDocumentAnnotations(sequence);
                }
                for (SequenceDocument sequence : contig.getAminoAcidSequences()) {
                    i += countDocumentAnnotations(sequence);
                }
            }
            else if (doc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
                for (SequenceDocument sequence : alignment.getSequences()) {
                    i += countDocumentAnnotations(sequence);
                }

                // we also have to count any annotations on the consensus sequence or alignment tracks
                i += countVisibleAnnotations(alignment.getAnnotationsOnConsensus());
                i += countTrackAnnotations(SequenceTrack.getTrackManager(alignment));

            }

            // The copy keeps the input document unchanged; the field is set on the copy after
            // adding it to the output.
            AnnotatedPluginDocument ann = DocumentUtilities.duplicateDocument(document, false);
            output.add(ann);
            ann.setFieldValue(annotationCountField, ""+i);  // add the annotation count to the annotated document
        }

        return output;
    }

    /**
     * Counts the visible annotations on a sequence document plus any attached track annotations
     *
     * @param doc the document
     * @return the sum total of annotations on the document
     */
    private static int countDocumentAnnotations(SequenceDocument doc) {
        int sum = countVisibleAnnotations(doc.getSequenceAnnotations());
        // Track annotations are counted in full with no visibility filter, unlike the sequence's
        // own annotations.
        sum += countTrackAnnotations(SequenceTrack.getTrackManager(doc));
        return sum;
    }

    /**
     * Counts the number of visible annotations in a list
     * @param annotations the annotations
     * @return the number of annotations
     */
    private static int countVisibleAnnotations(List<SequenceAnnotation> annotations) {
        int sum = 0;
        for (SequenceAnnotation ann : annotations) {
            if (!SequenceAnnotation.isInvisibleAnnotationType(ann.getType())) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Gets the total number of annotations on a set of tracks.
     * @param trackManager the tracks
     * @return the sum total of annotations on the tracks
     */
    private static int countTrackAnnotations(SequenceTrack.Manager trackManager) {
        int sum = 0;
        // Documents without a track manager have no tracks and contribute 0.
        if(trackManager != null) {
            for(SequenceTrack t : trackManager.getTracks()) {
                sum += t.getSequenceAnnotationCount();
            }
        }
        return sum;
    }
}
