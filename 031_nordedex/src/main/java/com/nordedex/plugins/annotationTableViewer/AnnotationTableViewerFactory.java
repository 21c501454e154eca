/*
 * Decides whether the annotation table viewer is offered for a selection by looking for
 * annotations in sequence lists, alignments and single sequences. createViewer calls
 * countAnnotations with firstOnly set to true, so every helper stops and returns 1 at the first
 * hit; with firstOnly false the same helpers return full totals. countAnnotations picks a branch
 * by document kind and hands off to the smaller counters, which use a SequenceListSummary where
 * one is available instead of visiting each sequence. Trimmed sequence ends are counted along with
 * annotations.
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
import java.util.Set;

public class AnnotationTableViewerFactory extends DocumentViewerFactory {
    /**
     * Both ranges run from zero to Integer.MAX_VALUE, so this signature sets no upper limit on how
     * many sequences may be selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, true)};
    }

    private boolean isAtMostOneAlignment(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        int count = 0;
        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                count++;
            }
            if(count == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null, meaning no viewer, in two cases: a single selected folder view document, or a
     * selection in which countAnnotations finds nothing. Because firstOnly is true, the search
     * ends at the first annotation or trimmed end it finds.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {

        if(annotatedPluginDocuments.length == 1 && annotatedPluginDocuments[0].getDocumentOrCrash() instanceof FolderViewDocument) {
            return null;
        }
        if(countAnnotations(annotatedPluginDocuments, true) > 0) {
            return new AnnotationTableViewer(annotatedPluginDocuments);
        }
        return null;
    }

    /**
     * The running count is shared by all documents and is never reset between them. For example,
     * three documents holding 2, 0 and 5 countable items give 7 when firstOnly is false. When
     * firstOnly is true, the method returns 1 right after the first document, because the total is
     * already positive.
     */
    static long countAnnotations(AnnotatedPluginDocument[] annotatedPluginDocuments, boolean firstOnly) {
        long count = 0;
        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            if(DocumentType.isSequenceList(doc)) {
                SequenceListDocument seqList = (SequenceListDocument)doc.getDocumentOrCrash();
                // Nucleotide and amino acid sequences in a list are added into the same total.
                count += countSequences(seqList.getNucleotideSequences(), firstOnly);
                count += countSequences(seqList.getAminoAcidSequences(), firstOnly);
                if(count > 0) {
                    if(firstOnly) {
                        return 1;
                    }
                }
            }

            // Alignments are counted from track annotations and consensus annotations. After that,
            // either the summary and the contig reference sequence are counted, or each sequence
            // is counted one by one.
            if(DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocumentOrCrash();
                count += countTrackAnnotations(alignment, firstOnly);
                if(count > 0) {
                    if(firstOnly) {
                        return 1;
                    }
                }
                List<SequenceAnnotation> annotations = alignment.getAnnotationsOnConsensus();
                // Consensus annotations are optional, so a null list adds nothing.
                if(annotations != null) {
                    count += countVisibleAnnotations(annotations, firstOnly);
                    if(count > 0) {
                        if(firstOnly) {
                            return 1;
                        }
                    }
                }
                SequenceListSummary summary = null;
                // The summary is used only when the alignment implements
                // SequenceListSummary.Provider and returns a non-null summary. Otherwise the else
                // branch walks every sequence.
                if(alignment instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)alignment).getSummary();
                }
                if(summary != null) {
                    count += countSummary(summary, firstOnly);
                    if(count > 0) {
                        if(firstOnly) {
                            return 1;
                        }
                    }
                    // The reference sequence is counted on top of the summary totals. A negative
                    // index skips this step.
                    int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
                    if(contigReferenceSequenceIndex >= 0) {
                        SequenceDocument sequence = alignment.getSequence(contigReferenceSequenceIndex);
                        count += countSequence(sequence, firstOnly);
                        if(count > 0) {
                            if(firstOnly) {
                                return 1;
                            }
                        }
                    }
                }
                else {
                    // no summary available, so count each sequence
                    for(SequenceDocument seq : alignment.getSequences()) {
                        count += countSequence(seq, firstOnly);
                        if(count > 0) {
                            if(firstOnly) {
                                return 1;
                            }
                        }
                    }
                }
            }

            if(DocumentType.isSequence(doc)) {
                count += countSequence((SequenceDocument)doc.getDocumentOrNull(), firstOnly);
                if(count > 0) {
                    if(firstOnly) {
                        return 1;
                    }
                }
            }

        }
        return count;
    }

    /**
     * When the list itself provides a summary, its totals are used and the individual sequences
     * are not visited.
     */
    private static long countSequences(List<? extends SequenceDocument> sequences, boolean firstOnly) {
        if(sequences instanceof SequenceListSummary.Provider) {
            return countSummary(((SequenceListSummary.Provider)sequences).getSummary(), firstOnly);
        }

        long count = 0;
        for(SequenceDocument seq : sequences) {
            count += countSequence(seq, firstOnly);
            if(firstOnly && count > 0) {
                return 1;
            }
        }
        return count;
    }

    /**
     * Starts from the number of trimmed sequences and adds the count of each annotation type for
     * which AnnotationTableViewer.a returns false. For example, 2 trimmed sequences plus type X
     * with 3 annotations gives 5; a type Y with 4 annotations for which a returns true adds
     * nothing.
     */
    public static long countSummary(SequenceListSummary summary, boolean firstOnly) {
        long count = summary.getNumberOfTrimmedSequences();
        if(count > 0 && firstOnly) {
            return 1;
        }
        for(String s : summary.getAnnotationTypes()) {
            if(!AnnotationTableViewer.a(s)) {
                count += summary.getNumberOfAnnotationsOfType(s);
            }
            if(count > 0 && firstOnly) {
                return 1;
            }
        }
        return count;
    }

    /**
     * An ImmutableSequence is judged only by its trims: each trimmed end adds one, so the result
     * is 0, 1 or 2. For example, a leading trim of 5 and a trailing trim of 0 give 1. Any other
     * sequence adds its track annotations to its visible annotations.
     */
    private static long countSequence(SequenceDocument seq, boolean firstOnly) {
        if(seq instanceof ImmutableSequence) {
            ImmutableSequence immutable = (ImmutableSequence)seq;
            long count = 0;
            if(immutable.getLeadingTrimLength() > 0) {
                count++;
            }
            if(immutable.getTrailingTrimLength() > 0) {
                count++;
            }
            // With firstOnly set, a result of 2 for two trimmed ends is reduced to 1.
            return count > 0 && firstOnly ? 1 : count;
        }
        
        long count = countTrackAnnotations(seq, firstOnly);
        count += countVisibleAnnotations(seq.getSequenceAnnotations(), firstOnly);
        if(count > 0) {
            if(firstOnly) {
                return 1;
            }
        }
        return count;
    }

    /**
     * Only documents that provide a track manager can add to this count, and a null manager gives
     * 0. Otherwise the getSequenceAnnotationCount value of each track is summed.
     */
    private static long countTrackAnnotations(PluginDocument seq, boolean firstOnly) {
        long annotationCountInTracks = 0;
        if(seq instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)seq).getTrackManager(true);
            if(trackManager != null) {
                List<SequenceTrack> tracks = trackManager.getTracks();
                for(SequenceTrack track : tracks) {
                    annotationCountInTracks += track.getSequenceAnnotationCount();
                    if(annotationCountInTracks > 0L && firstOnly) {
                        return 1;
                    }
                }
            }
        }
        return annotationCountInTracks;
    }

    /**
     * An annotation is counted only when AnnotationTableViewer.a returns false for its type. The
     * firstOnly check runs after every element, so it returns at the first annotation that is
     * counted.
     */
    private static long countVisibleAnnotations(List<SequenceAnnotation> seqAnnotations, boolean firstOnly) {
        long count = 0;
        for(SequenceAnnotation annotation : seqAnnotations) {
            if(!AnnotationTableViewer.a(annotation.getType())) {
                count ++;
            }
            if(count > 0 && firstOnly) {
                return 1;
            }
        }
        return count;
    }

    public boolean isProOnly() {
        return true;
    }

    public String getName() {
        return "Annotations";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and vice versa. The rows can be filtered " +
                "by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button. They " +
                "can be re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
}
