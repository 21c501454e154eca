/*
 * Background loader that turns the annotations of every document in the viewer into table rows,
 * then installs the finished model on the table. Sequence lists, alignments and single sequences
 * are walked in document order. Each hands its rows to addAnnotationsFromSequence with a
 * SequenceIndex built from running counters kept per kind and per residue type. Trim annotations
 * are weighed against the viewer's limit, from summaries before rows exist and from createRow's
 * count as rows are made; past the limit, trim rows are dropped and a notice button is prepared.
 * Rows enter the sorted list in one batch, the column order is derived from the per-type column
 * sets, and a last step is queued through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceDocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.DefaultEventTableModelDev;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;

import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.evolution.sequences.SequenceType;

import unnamed.bO;
import unnamed.fU;

class AnnotationTableViewer$1 extends Thread {
    /**
     * Taken in loadAnnotations before the thread starts, and passed to both bO.a calls near the
     * end of run.
     */
    final long startTime;
    final AnnotationTableViewer viewer;

    AnnotationTableViewer$1(AnnotationTableViewer viewer, String name, long startTime) {
        super(name);
        this.viewer = viewer;
        this.startTime = startTime;
    }

    @Override
    public void run() {

        // A fresh preferences object is built from the same documents on each run; it is later
        // given to the comparator chooser.
        viewer.preferences = new e(viewer.documents);

        // Rows collect in this local list, away from the shared sorted list, and are added to it
        // in one batch under its write lock once parsing is done.
        final ArrayList<fU> list = new ArrayList<fU>();
        viewer.tablePanel.preparePanelForLoadingStart();

        // The four counters run across all documents, not per document. For example, two single
        // nucleotide sequence documents followed by a list of three nucleotide sequences give list
        // numbers 0 and 1, then 2, 3 and 4, because single sequences and list members share the
        // list counters.
        int nucleotideListNumber = 0,
                aminoAcidListNumber = 0;
        int nucleotideAlignmentNumber = 0,
                aminoAcidAlignmentNumber = 0;
        for (AnnotatedPluginDocument document : viewer.documents) {
            // Once the view is gone the remaining documents are skipped, but the method still goes
            // on to build the columns and install the model.
            if (viewer.sortedList.isNoLongerViewed()) {
                break;
            }
            PluginDocument doc = document.getDocumentOrCrash();
            // Only combined alignment-and-sequence documents can set this. It decides whether
            // alignment and single-sequence rows get a view suffix; sequence list rows always get
            // an empty one.
            boolean showingInSequenceView = false;
            if (doc instanceof CombinedAlignmentAndSequenceDocument) {
                showingInSequenceView = ((CombinedAlignmentAndSequenceDocument) doc).showSequenceView();
            }
            // The three checks are separate ifs, not else-ifs, so a document that passes more than
            // one gets rows from each matching branch.
            if (DocumentType.isSequenceList(doc)) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) doc;
                List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
                List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
                // The summaries give a count before any row is built. Example with the limit at
                // 200000: 150000 trims already counted plus 60000 in these summaries makes 210000,
                // so the flag is set and addAnnotationsFromSequence stops making trim rows for
                // this and later sequences.
                if(!viewer.trimLimitReached) {
                    long numAnnotations = 0;
                    // A list whose sequences give no summary, or a null one, adds nothing to the
                    // estimate.
                    if(aminoAcidSequences instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider) aminoAcidSequences).getSummary();
                        if(summary != null) {
                            numAnnotations += AnnotationTableViewer.countTrimAnnotations(summary);
                        }
                    }
                    if(nucleotideSequences instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider) nucleotideSequences).getSummary();
                        if(summary != null) {
                            numAnnotations += AnnotationTableViewer.countTrimAnnotations(summary);
                        }
                    }
                    if(numAnnotations + viewer.trimAnnotationCount > viewer.maxTrimAnnotations) {
                        viewer.trimLimitReached = true;
                    }
                }
                for (AminoAcidSequenceDocument seq : aminoAcidSequences) {
                    if (viewer.sortedList.isNoLongerViewed()) {
                        break;
                    }
                    // Amino acid members of a list take their numbers before its nucleotide
                    // members, each from its own counter.
                    SequenceIndex sequenceIndex = new SequenceIndex(aminoAcidListNumber, SequenceType.AMINO_ACID, SequenceDocumentType.Sequence);
                    viewer.addAnnotationsFromSequence(seq, sequenceIndex, "", document, list);
                    aminoAcidListNumber++;
                }
                for (NucleotideSequenceDocument seq : nucleotideSequences) {
                    if (viewer.sortedList.isNoLongerViewed()) {
                        break;
                    }
                    SequenceIndex sequenceIndex = new SequenceIndex(nucleotideListNumber, SequenceType.NUCLEOTIDE, SequenceDocumentType.Sequence);
                    viewer.addAnnotationsFromSequence(seq, sequenceIndex, "", document, list);
                    nucleotideListNumber++;
                }
            }
            if (DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument seqAlignDoc = (SequenceAlignmentDocument) doc;

                SequenceType sequenceType = seqAlignDoc.getSequenceType();
                // Stays null unless the alignment provides a track manager.
                SequenceTrack.Manager trackManager = null;
                if(seqAlignDoc instanceof SequenceTrack.Manager.Provider) {
                    trackManager = ((SequenceTrack.Manager.Provider)seqAlignDoc).getTrackManager(true);
                }
                List<SequenceAnnotation> consensusAnnotations = seqAlignDoc.getAnnotationsOnConsensus();
                // && binds tighter than ||, so consensus rows are made when the consensus has at
                // least one annotation, or when a track manager exists even if the consensus list
                // is null or empty.
                if(consensusAnnotations != null && !consensusAnnotations.isEmpty() || trackManager != null) {
                    SequenceDocument doc0 = seqAlignDoc.getSequence(0);
                    SequenceCharSequence gappedConsensusSequence = SequenceCharSequence.withOnlyGaps(doc0.getSequenceLength());

                    SequenceDocument consensusSequenceDocument;
                    if(doc0 instanceof NucleotideSequenceDocument) {
                        consensusSequenceDocument = new AnnotationTableViewer.FakeNucleotideConsensusSequenceDocument(gappedConsensusSequence, consensusAnnotations, trackManager);
                    }
                    else {
                        assert(doc0 instanceof AminoAcidSequenceDocument);
                        consensusSequenceDocument = new AnnotationTableViewer.FakeAminoAcidConsensusSequenceDocument(gappedConsensusSequence, consensusAnnotations, trackManager);
                    }
                    // The consensus gets index -1, apart from member numbers, which start at 0;
                    // the counters are not advanced for it.
                    SequenceIndex sequenceIndex = new SequenceIndex(-1, sequenceType, SequenceDocumentType.Alignment);
                    viewer.addAnnotationsFromSequence(consensusSequenceDocument, sequenceIndex, showingInSequenceView ? " (Alignment View)" : "", document, list);
                }
                // Same limit estimate as for lists, but taken from the alignment's own summary,
                // which is also kept for the choice below.
                SequenceListSummary summary = null;
                if(seqAlignDoc instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)seqAlignDoc).getSummary();
                    if(!viewer.trimLimitReached && summary != null) {
                        long numAnnotations = AnnotationTableViewer.countTrimAnnotations(summary);
                        if(numAnnotations + viewer.trimAnnotationCount > viewer.maxTrimAnnotations) {
                            viewer.trimLimitReached = true;
                        }
                    }
                }
                // With no summary, or when AnnotationTableViewerFactory.a(summary, true) is
                // non-zero, every member sequence is listed; otherwise only the contig reference
                // sequence, if any, gets rows.
                if(summary == null || AnnotationTableViewerFactory.a(summary, true) != 0) {
                    for (SequenceDocument seq : seqAlignDoc.getSequences()) {
                        if (viewer.sortedList.isNoLongerViewed()) {
                            break;
                        }
                        // Each member takes the next alignment number for the alignment's sequence
                        // type, so numbering continues across alignments.
                        int number;
                        if(sequenceType == SequenceType.NUCLEOTIDE) {
                            number = nucleotideAlignmentNumber;
                            nucleotideAlignmentNumber++;
                        }
                        else {
                            number = aminoAcidAlignmentNumber;
                            aminoAcidAlignmentNumber++;
                        }
                        SequenceIndex sequenceIndex = new SequenceIndex(number, sequenceType, SequenceDocumentType.Alignment);
                        viewer.addAnnotationsFromSequence(seq, sequenceIndex, showingInSequenceView ? " (Alignment View)" : "", document, list);
                    }
                }
                else {
                    // Numbers still advance by the full member count, so later alignments get the
                    // numbers they would have had if every member were listed. Example: with the
                    // nucleotide counter at 4, the reference at index 2 and ten members, the
                    // reference rows get number 6 and the counter moves to 14.
                    int contigReferenceSequenceIndex = seqAlignDoc.getContigReferenceSequenceIndex();
                    // With a negative index no rows are added for this alignment, but the counter
                    // below still moves on.
                    if(contigReferenceSequenceIndex >= 0) {
                        SequenceDocument seq = seqAlignDoc.getSequence(contigReferenceSequenceIndex);
                        int number;
                        if(sequenceType == SequenceType.NUCLEOTIDE) {
                            number = nucleotideAlignmentNumber + contigReferenceSequenceIndex;
                        }
                        else {
                            number = aminoAcidAlignmentNumber + contigReferenceSequenceIndex;
                        }
                        SequenceIndex sequenceIndex = new SequenceIndex(number, sequenceType, SequenceDocumentType.Alignment);
                        viewer.addAnnotationsFromSequence(seq, sequenceIndex, showingInSequenceView ? " (Alignment View)" : "", document, list);
                    }
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        nucleotideAlignmentNumber += seqAlignDoc.getNumberOfSequences();
                    }
                    else {
                        aminoAcidAlignmentNumber += seqAlignDoc.getNumberOfSequences();
                    }
                }

            }
            // A single sequence uses the list counters, so it is numbered in the same series as
            // sequence list members of its type.
            if (DocumentType.isSequence(doc)) {
                SequenceDocument seqDoc = (SequenceDocument) doc;
                SequenceType sequenceType = SequenceUtilities.getSequenceType(seqDoc);
                int number;
                if(sequenceType == SequenceType.NUCLEOTIDE) {
                    number = nucleotideListNumber;
                    nucleotideListNumber++;
                }
                else {
                    number = aminoAcidListNumber;
                    aminoAcidListNumber++;
                }
                SequenceIndex sequenceIndex = new SequenceIndex(number, sequenceType, SequenceDocumentType.Sequence);
                viewer.addAnnotationsFromSequence(seqDoc, sequenceIndex, showingInSequenceView ? " (Sequence View)" : "", document, list);
            }
        }
        // Stays null when the limit was not reached; either way it is passed on to the final
        // queued step.
        GButton recommendationMessage = null;
        if(viewer.trimLimitReached) {
            recommendationMessage = new GButton("<html><u>Trim annotations not available</u></html>");
            recommendationMessage.setForeground(Color.blue);
            recommendationMessage.setSmall(true);
            recommendationMessage.setIcon(IconUtilities.getIcons("info16.png").getIcon16());
            recommendationMessage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            recommendationMessage.setBorder(null);
            recommendationMessage.setBorderPainted(false);
            recommendationMessage.setContentAreaFilled(false);
            recommendationMessage.addActionListener(new f(this));
            // Every trim row collected so far is removed, including those made before the limit
            // was found, so the table shows either all trim annotations or none. Rows are matched
            // by a fU.a(TYPE) value of "trimmed".
            for(Iterator<fU> it = list.iterator(); it.hasNext();) {
                fU fu = it.next();
                if(fu.a(AnnotationTableViewer.TYPE).equals("trimmed")) {
                    it.remove();
                }
            }
        }
        // The same threshold and label go to bO.a here and again after the rows are loaded, with
        // the label extended.
        int logMinimumMillis = 500;
        String operation = "to parse annotations";
        bO.a(startTime, logMinimumMillis, operation);

        // Every type's column set is merged into one set sorted without regard to case; names that
        // differ only in case count as one entry.
        TreeSet<String> additionalColumns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Set<String> columns : viewer.typeColumns.values()) {
            additionalColumns.addAll(columns);
        }
        // Each default column is placed in order, followed by its related extra columns, which are
        // taken out of the sorted extras so they are not repeated; the rest are appended
        // alphabetically. Defaults also sit in the extras, since each type's set starts from
        // DEFAULT_COLUMNS, but the LinkedHashSet keeps their first position on the final addAll.
        LinkedHashSet<String> columnOrder = new LinkedHashSet<String>();
        for (String defaultColumn : AnnotationTableViewer.DEFAULT_COLUMNS) {
            columnOrder.add(defaultColumn);

            if (AnnotationTableViewer.SEQUENCE_NAME.equals(defaultColumn)) {
                if (additionalColumns.contains(AnnotationTableViewer.TRACK_NAME)) {
                    columnOrder.add(AnnotationTableViewer.TRACK_NAME);
                    additionalColumns.remove(AnnotationTableViewer.TRACK_NAME);
                }
            }
            if (AnnotationTableViewer.START.equals(defaultColumn)) {
                if (additionalColumns.contains(AnnotationTableViewer.START_WITH_GAPS)) {
                    columnOrder.add(AnnotationTableViewer.START_WITH_GAPS);
                    additionalColumns.remove(AnnotationTableViewer.START_WITH_GAPS);
                }
                if (additionalColumns.contains(AnnotationTableViewer.START_ORIGINAL_SEQUENCE)) {
                    columnOrder.add(AnnotationTableViewer.START_ORIGINAL_SEQUENCE);
                    additionalColumns.remove(AnnotationTableViewer.START_ORIGINAL_SEQUENCE);
                }
            }
            if (AnnotationTableViewer.STOP.equals(defaultColumn)) {
                if (additionalColumns.contains(AnnotationTableViewer.STOP_WITH_GAPS)) {
                    columnOrder.add(AnnotationTableViewer.STOP_WITH_GAPS);
                    additionalColumns.remove(AnnotationTableViewer.STOP_WITH_GAPS);
                }
                if (additionalColumns.contains(AnnotationTableViewer.STOP_ORIGINAL_SEQUENCE)) {
                    columnOrder.add(AnnotationTableViewer.STOP_ORIGINAL_SEQUENCE);
                    additionalColumns.remove(AnnotationTableViewer.STOP_ORIGINAL_SEQUENCE);
                }
            }
            if (AnnotationTableViewer.LENGTH.equals(defaultColumn)) {
                if (additionalColumns.contains(AnnotationTableViewer.LENGTH_WITH_GAPS)) {
                    columnOrder.add(AnnotationTableViewer.LENGTH_WITH_GAPS);
                    additionalColumns.remove(AnnotationTableViewer.LENGTH_WITH_GAPS);
                }
            }
        }
        columnOrder.addAll(additionalColumns);

        // All rows enter the sorted list in one addAll under its write lock.
        viewer.sortedList.getReadWriteLock().writeLock().lock();
        viewer.sortedList.addAll(list);
        viewer.sortedList.getReadWriteLock().writeLock().unlock();
        // If the sorted list has an adding thread, this waits for it, so the model below is built
        // only after that thread ends; an interrupt becomes a RuntimeException.
        try {
            if(viewer.sortedList.getAddingThread() != null) {
                viewer.sortedList.getAddingThread().join();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The model reads the filtered list, which wraps the sorted list, so the table shows the
        // filtered rows in sorted order; the comparator chooser below is installed on the sorted
        // list.
        viewer.tableModel = new DefaultEventTableModelDev<fU>(viewer.filteredList, viewer.columnOrder, viewer.tablePanel);
        viewer.table.setSelectionModel(viewer.selectionModel);
        viewer.table.setModel(viewer.tableModel);
        viewer.comparatorChooser = TableComparatorChooserDev.install(viewer.table, viewer.sortedList, TableComparatorChooserDev.SINGLE_COLUMN);
        viewer.comparatorChooser.setAnnotationTablePreferences(viewer.preferences);
        viewer.sortedList.setTableComparatorChooserDev(viewer.comparatorChooser);
        // The computed order is handed to viewer.columnOrder before the column model is set and
        // the columns are created from the model.
        viewer.columnOrder.a(columnOrder);
        viewer.table.setColumnModel(viewer.columnModel);
        viewer.table.createDefaultColumnsFromModel();

        // Fired after the columns exist, so listeners see the final structure.
        viewer.tableModel.fireTableStructureChanged();
        operation += " and load rows into table";
        // If loading was cut short, the label says so.
        if (viewer.sortedList.isNoLongerViewed()) {
            operation += ", until loading was cancelled";
        }
        bO.a(startTime, logMinimumMillis, operation);
        final GButton finalRecommendation = recommendationMessage;
        // k receives this thread, the string "setAnnotationTableContentAfterLoad" and the notice
        // button, which may be null.
        ThreadUtilities.invokeNowOrLater(new k(this, "setAnnotationTableContentAfterLoad", finalRecommendation));
    }
}
