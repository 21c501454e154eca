/*
 * Counts the annotations in each input document and returns one duplicate per input, in input
 * order, tagged with that count as a text field. Single sequences, sequence lists and alignments
 * are each broken down into sequences, and each sequence's count is summed. Any other document
 * type keeps a count of zero. A count adds annotations whose type is not flagged invisible to the
 * annotation totals reported by the document's sequence tracks.
 */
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

public class AnnotationCounter {

    private static Class getOwnClass(){
        return AnnotationCounter.class;
    }

    public static List<AnnotatedPluginDocument> countAnnotationsInDocuments(List<AnnotatedPluginDocument> docs,
                                                                                Options options,
                                                                                ProgressListener progressListener)
            throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // The field is created once and reused for every result. It is a string field, so the
        // count is written as decimal text.
        DocumentField numAnnotationsField = DocumentField.createStringField("#Annotations",
                "The number of annotations in the document", "annotationCount");
        for(AnnotatedPluginDocument doc : docs) {
            PluginDocument pluginDocument = doc.getDocument();
            // Documents that match none of the three branches still get a result, with the value
            // "0".
            int annotationCount = 0;
            if (pluginDocument instanceof SequenceDocument) {
                SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
                annotationCount = countDocumentAnnotations(sequenceDocument);
            } else if (pluginDocument instanceof SequenceListDocument) {
                SequenceListDocument seqListDocument = (SequenceListDocument) pluginDocument;
                // Nucleotide and amino acid sequences are summed in two passes. For example, two
                // nucleotide sequences with 3 annotations each plus one protein with 1 gives 7.
                for (SequenceDocument seqDoc : seqListDocument.getNucleotideSequences()) {
                    annotationCount += countDocumentAnnotations(seqDoc);
                }
                for (SequenceDocument seqDoc : seqListDocument.getAminoAcidSequences()) {
                    annotationCount += countDocumentAnnotations(seqDoc);
                }
            } else if (pluginDocument instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) pluginDocument;
                for (SequenceDocument seqDoc : alignmentDocument.getSequences()) {
                    annotationCount += countDocumentAnnotations(seqDoc);
                }
                // Alignments also add the consensus annotations and the alignment's own tracks, on
                // top of those on the member sequences.
                annotationCount += countVisibleAnnotations(alignmentDocument.getAnnotationsOnConsensus());
                annotationCount += countTrackAnnotations(SequenceTrack.getTrackManager(alignmentDocument));
            }
            // The count is set on the copy, so doc itself is not given the field by this method.
            AnnotatedPluginDocument resultDoc = DocumentUtilities.duplicateDocument(doc, false);
            results.add(resultDoc);
            // The value is set after the copy is added, which still shows in results because the
            // list holds the same object.
            resultDoc.setFieldValue(numAnnotationsField, "" + annotationCount);
        }
        return results;
    }

    private static int countDocumentAnnotations(SequenceDocument doc) {
        return countVisibleAnnotations(doc.getSequenceAnnotations()) + countTrackAnnotations(SequenceTrack.getTrackManager(doc));
    }

    private static int countVisibleAnnotations(List<SequenceAnnotation> anns) {
        int count = 0;
        for(SequenceAnnotation ann : anns) {
            String type = ann.getType();
            // Annotations of invisible types are skipped so they do not inflate the count.
            if(!SequenceAnnotation.isInvisibleAnnotationType(type)) {
                count++;
            }
        }
        return count;
    }

    private static int countTrackAnnotations(SequenceTrack.Manager trackManager) {
        int count = 0;
        // A null manager counts as zero, so a document without tracks adds nothing here.
        if(trackManager != null) {
            for(SequenceTrack track : trackManager.getTracks()) {
                // Track counts are taken as reported, with no visibility filter like the one in
                // countVisibleAnnotations.
                count += track.getSequenceAnnotationCount();
            }
        }
        return count;
    }
}
