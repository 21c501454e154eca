/*
 * Decides whether the annotation table is offered for a selection and, if so, builds an
 * AnnotationTableViewer over the whole selection. createViewer walks the documents and returns a
 * viewer at the first that has something to show: trimmed ends, annotations on sequence tracks, or
 * annotations whose type is not contained in AnnotationTableViewer.b; it returns null when none
 * qualifies. Where a SequenceListSummary is provided, the decision is taken from it instead of
 * scanning each sequence. The static helpers apply these tests to summaries, single sequences,
 * track managers and annotation lists.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.List;

public class AnnotationTableViewerFactory extends DocumentViewerFactory {
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A single signature covering nucleotide and protein sequences, with its numeric bounds
        // set at 0 and Integer.MAX_VALUE.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, true)};
    }
    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // A lone folder view document never gets this viewer.
        if(documents.length == 1 && (documents[0].getDocumentOrCrash() instanceof FolderViewDocument)) {
            return null;
        }

        // One qualifying document is enough, and the viewer always receives the full documents
        // array, not only that document.
        for(AnnotatedPluginDocument document : documents) {
            // The type checks are separate ifs, not else-ifs, so a document matching more than one
            // kind is tested under each.
            if(DocumentType.isSequenceList(document)) {
                SequenceListDocument seqList = (SequenceListDocument)document.getDocumentOrCrash();
                if(hasAnnotatedSequences(seqList.getNucleotideSequences()) || hasAnnotatedSequences(seqList.getAminoAcidSequences())) {
                    return new AnnotationTableViewer(documents);
                }
            }
            // Alignments are tested in order: annotations on tracks, annotations on the consensus,
            // then either the summary or each member sequence.
            if(DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument seqList = (SequenceAlignmentDocument)document.getDocumentOrCrash();
                if(hasTrackAnnotations(seqList)) {
                    return new AnnotationTableViewer(documents);
                }
                List<SequenceAnnotation> anns = seqList.getAnnotationsOnConsensus();
                if(anns != null && hasUnlistedAnnotation(anns)) {
                    return new AnnotationTableViewer(documents);
                }

                SequenceListSummary summary = null;
                if(seqList instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)seqList).getSummary();
                }
                // With a summary, only the summary and the contig reference sequence are examined;
                // member sequences are scanned one by one only when no summary is provided.
                if(summary != null) {
                    if(hasInterestingSummary(summary)) {
                        return new AnnotationTableViewer(documents);
                    }

                    // A negative index skips the reference check.
                    int referenceIndex = seqList.getContigReferenceSequenceIndex();
                    if(referenceIndex >= 0 && hasInterestingSequence(seqList.getSequence(referenceIndex))) {
                        return new AnnotationTableViewer(documents);
                    }
                } else {
                    for(SequenceDocument sequence : seqList.getSequences()) {
                        if(hasInterestingSequence(sequence)) {
                            return new AnnotationTableViewer(documents);
                        }
                    }
                }
            }
            if(DocumentType.isSequence(document)) {
                SequenceDocument seqList = (SequenceDocument) document.getDocumentOrNull();
                if(hasInterestingSequence(seqList)) {
                    return new AnnotationTableViewer(documents);
                }
            }
        }
        return null;
    }

    /**
     * A list that provides its own summary is judged by that summary alone; otherwise sequences
     * are tested until one qualifies, and an empty list gives false.
     */
    private static boolean hasAnnotatedSequences(List<? extends SequenceDocument> sequenceList) {
        if(sequenceList instanceof SequenceListSummary.Provider) {
            return hasInterestingSummary(((SequenceListSummary.Provider)sequenceList).getSummary());
        }
        for(SequenceDocument sequence : sequenceList) {
            if(hasInterestingSequence(sequence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param summary A summary of the sequences in question
     * @return true if the summary reveals interesting stuff in the annotation table, for example, trim annotations or annotations that aren't default types.
     */
    public static boolean hasInterestingSummary(SequenceListSummary summary) {
        // Trimmed sequences qualify on their own, even when every annotation type is contained in
        // AnnotationTableViewer.b; zero trimmed sequences and no annotation types give false.
        if(summary.getNumberOfTrimmedSequences() > 0) {
            return true;
        }
        for(String type : summary.getAnnotationTypes()) {
            if(!AnnotationTableViewer.b.contains(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests trim, track annotations and unlisted annotation types in that order, stopping at the
     * first hit; the trim test applies only to ImmutableSequence instances.
     */
    private static boolean hasInterestingSequence(SequenceDocument seq) {
        if(seq instanceof ImmutableSequence) {
            ImmutableSequence imSeq = (ImmutableSequence)seq;
            if(imSeq.getLeadingTrimLength() > 0 || imSeq.getTrailingTrimLength() > 0) {
                return true;
            }
        }
        if(hasTrackAnnotations(seq)) {
            return true;
        }

        List<SequenceAnnotation> anns = seq.getSequenceAnnotations();
        return hasUnlistedAnnotation(anns);
    }

    /**
     * Only documents that provide a SequenceTrack.Manager can pass; a null manager, or tracks that
     * each hold zero annotations, give false.
     */
    private static boolean hasTrackAnnotations(PluginDocument seqList) {
        if (seqList instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager manager = ((SequenceTrack.Manager.Provider) seqList).getTrackManager(true);
            if(manager != null) {
                for(SequenceTrack track : manager.getTracks()) {
                    if(track.getSequenceAnnotationCount() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True at the first annotation whose type is not contained in AnnotationTableViewer.b; an
     * empty list gives false.
     */
    private static boolean hasUnlistedAnnotation(List<SequenceAnnotation> anns) {
        for(SequenceAnnotation annotation : anns) {
            if (!AnnotationTableViewer.b.contains(annotation.getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getName() {
        return "Annotations";
    }

    @Override
    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    @Override
    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and vice versa. The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button. They can be re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
}
