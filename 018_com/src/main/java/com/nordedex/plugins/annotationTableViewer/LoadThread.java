/*
 * Does the viewer's loading work on a thread of its own. It walks the documents in order and turns
 * sequence lists, alignments and single sequences into addAnnotations calls that collect rows into
 * one list. Along the way it keeps four running indices, one per sequence kind for plain sequences
 * and for alignments, so each row's SequenceIndex refers to the right sequence. It then drops all
 * trim rows if the limit was hit, settles the column order, and adds the rows to sortedList under
 * its write lock. It waits for the list's adding thread, and only then builds the table model,
 * sorting and columns, before passing the final step to LoadCompleteRunnable.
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
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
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

import unnamed.AnnotationRow;
import unnamed.PerformanceLogger;

class LoadThread extends Thread {

    final long startTime;
    final AnnotationTableViewer viewer;

    LoadThread(AnnotationTableViewer viewer, String name, long startTime) {
        super(name);
        this.viewer = viewer;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Preferences are created before any rows, then handed to the comparator chooser near the
        // end.
        viewer.preferences = new AnnotationTablePreferences(viewer.documents);

        // The running indices are shared across all documents: the second nucleotide sequence met
        // in any list or single document gets index 1.
        int aminoSeqIndex = 0;
        int nucleotideSeqIndex = 0;
        int aminoAlignSeqIndex = 0;
        int nucleotideAlignSeqIndex = 0;

        ArrayList<AnnotationRow> annotationRows = new ArrayList<AnnotationRow>();
        viewer.panel.preparePanelForLoadingStart();
        for (AnnotatedPluginDocument loopedDoc : viewer.documents) {
            if (viewer.sortedList.isNoLongerViewed()){
                break;
            }
            PluginDocument pluginDocument = loopedDoc.getDocumentOrCrash();
            // Only combined alignment-and-sequence documents can turn this on; it chooses the view
            // suffix given to that document's rows.
            boolean sequenceViewString = false;
            if(pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
                sequenceViewString = ((CombinedAlignmentAndSequenceDocument)pluginDocument).showSequenceView();
            }

            if (DocumentType.isSequenceList(pluginDocument)) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
                List<AminoAcidSequenceDocument> aminoAcidSequenceDocumentList = sequenceListDocument.getAminoAcidSequences();
                List<NucleotideSequenceDocument> nucleotideSequenceDocumentList = sequenceListDocument.getNucleotideSequences();
                // Checks the summaries before loading the list: if the predicted trims plus those
                // already counted exceed the limit, no trim rows are made for this or any later
                // sequence.
                if(!viewer.trimmedLimitReached) {
                    // Stops too many trim annotations being added
                    long numTrimmed = 0;
                    if (aminoAcidSequenceDocumentList instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider) aminoAcidSequenceDocumentList).getSummary();
                        if (summary != null) {
                            numTrimmed += AnnotationTableViewer.countTrimmedRegions(summary);
                        }
                    }
                    if (nucleotideSequenceDocumentList instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider) nucleotideSequenceDocumentList).getSummary();
                        if (summary != null) {
                            numTrimmed += AnnotationTableViewer.countTrimmedRegions(summary);
                        }
                    }
                    // For example, with the limit at 200000, 150000 predicted plus 60000 counted
                    // gives 210000, so the limit is reached.
                    if(numTrimmed + viewer.trimmedCount > viewer.maxTrimAnnotations) {
                        viewer.trimmedLimitReached = true;
                    }
                }
                for (AminoAcidSequenceDocument sequenceDoc : aminoAcidSequenceDocumentList) {
                    if (viewer.sortedList.isNoLongerViewed()){
                        break;
                    }
                    SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(aminoSeqIndex, SequenceType.AMINO_ACID, SequenceSelection.SequenceDocumentType.Sequence);
                    viewer.addAnnotations(sequenceDoc, sequenceIndex, "", loopedDoc, annotationRows);
                    aminoSeqIndex++;
                }
                for (NucleotideSequenceDocument sequenceDoc : nucleotideSequenceDocumentList) {
                    if (viewer.sortedList.isNoLongerViewed()){
                        break;
                    }
                    SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(nucleotideSeqIndex, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
                    viewer.addAnnotations(sequenceDoc, sequenceIndex, "", loopedDoc, annotationRows);
                    nucleotideSeqIndex++;
                }
            }

            if (DocumentType.isAlignment(pluginDocument)) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) pluginDocument;
                SequenceType sequenceType = alignmentDocument.getSequenceType();
                SequenceTrack.Manager trackManager = null;
                if(alignmentDocument instanceof SequenceTrack.Manager.Provider) {
                    trackManager = ((SequenceTrack.Manager.Provider) alignmentDocument).getTrackManager(true);
                }
                List<SequenceAnnotation> consensusAnnotations = alignmentDocument.getAnnotationsOnConsensus();
                // Consensus rows are loaded only when the alignment has consensus annotations or a
                // track manager.
                if((consensusAnnotations != null && !consensusAnnotations.isEmpty()) || trackManager != null) {
                    SequenceDocument firstDoc = alignmentDocument.getSequence(0);
                    // The consensus characters are all gaps, as long as the first sequence of the
                    // alignment.
                    SequenceCharSequence chars = SequenceCharSequence.withOnlyGaps(firstDoc.getSequenceLength());
                    AnnotationTableViewer.FakeConsensusSequenceDocument doc;
                    if(firstDoc instanceof NucleotideSequenceDocument) {
                        doc = new AnnotationTableViewer.FakeNucleotideConsensusSequenceDocument(chars, consensusAnnotations, trackManager);
                    }
                    else {
                        assert firstDoc instanceof AminoAcidSequenceDocument;
                        doc = new AnnotationTableViewer.FakeAminoAcidConsensusSequenceDocument(chars, consensusAnnotations, trackManager);
                    }
                    // The consensus gets index -1 and advances none of the running indices.
                    SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(-1, sequenceType, SequenceSelection.SequenceDocumentType.Alignment);
                    viewer.addAnnotations(doc, sequenceIndex,sequenceViewString ? " (Alignment View)" : "", loopedDoc, annotationRows);
                }

                SequenceListSummary summary = null;
                if(alignmentDocument instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider) alignmentDocument).getSummary();
                    // The same up-front trim check as for sequence lists, using the alignment's
                    // own summary.
                    if (!viewer.trimmedLimitReached && summary != null) {
                        // Stops too many trim annotations being added
                        if(AnnotationTableViewer. countTrimmedRegions(summary) + viewer.trimmedCount > viewer.maxTrimAnnotations) {
                            viewer.trimmedLimitReached = true;
                        }
                    }
                }
                if(summary == null || AnnotationTableViewerFactory.a(summary)) {
                    // We need to load all the annotations from individual documents
                    List<SequenceDocument> sequenceDocuments = alignmentDocument.getSequences();
                    for (SequenceDocument seqDoc : sequenceDocuments) {
                        if (viewer.sortedList.isNoLongerViewed()){
                            break;
                        }
                        int index;
                        if (sequenceType == SequenceType.NUCLEOTIDE ) {
                            index = nucleotideAlignSeqIndex;
                            nucleotideAlignSeqIndex++;
                        } else {
                            index = aminoAlignSeqIndex;
                            aminoAlignSeqIndex++;
                        }
                        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(index, sequenceType, SequenceSelection.SequenceDocumentType.Alignment);

                        viewer.addAnnotations(seqDoc, sequenceIndex, sequenceViewString ? " (Alignment View)" : "", loopedDoc, annotationRows);
                    }
                }
                else{
                    // On this branch only the contig reference sequence is loaded, if there is
                    // one. With 10 earlier nucleotide alignment rows and the reference at position
                    // 0, it gets index 10. The running index then jumps by the whole alignment
                    // size, so the next alignment starts after all of this alignment's sequences.
                    int index = alignmentDocument.getContigReferenceSequenceIndex();
                    if(index >= 0) {
                        SequenceDocument seqDoc = alignmentDocument.getSequence(index);
                        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex((sequenceType == SequenceType.NUCLEOTIDE ? nucleotideAlignSeqIndex : aminoAlignSeqIndex) + index, sequenceType,
                                SequenceSelection.SequenceDocumentType.Alignment);
                        viewer.addAnnotations(seqDoc, sequenceIndex,sequenceViewString ? " (Alignment View)" : "", loopedDoc, annotationRows);
                    }
                    if (sequenceType == SequenceType.NUCLEOTIDE) {
                        nucleotideAlignSeqIndex += alignmentDocument.getNumberOfSequences();
                    } else {
                        aminoAlignSeqIndex += alignmentDocument.getNumberOfSequences();
                    }
                }
            }
            // A single sequence takes the next index of its kind; every type other than nucleotide
            // is counted as amino acid.
            if (DocumentType.isSequence(pluginDocument)) {
                SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
                SequenceType sequenceType = SequenceUtilities.getSequenceType(sequenceDocument);
                int index;
                if(sequenceType == SequenceType.NUCLEOTIDE) {
                    index = nucleotideSeqIndex;
                    nucleotideSeqIndex++;
                }
                else {
                    index = aminoSeqIndex;
                    aminoSeqIndex++;
                }
                SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(index, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
                viewer.addAnnotations(sequenceDocument, sequenceIndex,sequenceViewString ? " (Sequence View)" : "", loopedDoc, annotationRows);
            }
        }

        GButton trimmedButton = null;
        // Past the limit, every trim row is removed, including those created before the limit was
        // noticed, and a link-styled notice button is built for the final step.
        if(viewer.trimmedLimitReached) {
            trimmedButton = new GButton("<html><u>Trim annotations not available</u></html>");
            trimmedButton.setForeground(Color.blue);
            trimmedButton.setSmall(true);
            trimmedButton.setIcon(IconUtilities.getIcons("info16.png").getIcon16());
            trimmedButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            trimmedButton.setBorder(null);
            trimmedButton.setBorderPainted(false);
            trimmedButton.setContentAreaFilled(false);
            trimmedButton.addActionListener(new TrimNotAvailableListener(this));
            for(Iterator<AnnotationRow> iterator = annotationRows.iterator(); iterator.hasNext();) {
                AnnotationRow row = iterator.next();
                if(row.getValue("Type").equals("trimmed")) {
                    iterator.remove();
                }
            }
        }
        String loadMessage = "to parse annotations";
        PerformanceLogger.logIfSlow(startTime, 500, loadMessage);
        // Collects the column names of all types, ordered case-insensitively, so names that differ
        // only in case count as one column.
        TreeSet<String> columnNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for(Set<String> names : viewer.typesToColumns.values()) {
            columnNames.addAll(names);
        }
        // Builds the final order: DEFAULT_COLUMNS first, with Track Name after Sequence Name and
        // each variant after its base column, then all remaining names alphabetically. Each moved
        // name is removed from columnNames so it is not placed twice, and default names left there
        // are ignored by the set.
        LinkedHashSet<String> columnNames2 = new LinkedHashSet<String>();
        for(String column : AnnotationTableViewer.DEFAULT_COLUMNS) {
            columnNames2.add(column);
            if("Sequence Name".equals(column) && columnNames.contains("Track Name")) {
                columnNames2.add("Track Name");
                columnNames.remove("Track Name");
            }
            if("Minimum".equals(column)) {
                if(columnNames.contains("Min (with gaps)")) {
                    columnNames2.add("Min (with gaps)");
                    columnNames.remove("Min (with gaps)");
                }
                if(columnNames.contains("Min (original sequence)")) {
                    columnNames2.add("Min (original sequence)");
                    columnNames.remove("Min (original sequence)");
                }
            }
            if("Maximum".equals(column)) {
                if(columnNames.contains("Max (with gaps)")) {
                    columnNames2.add("Max (with gaps)");
                    columnNames.remove("Max (with gaps)");
                }
                if(columnNames.contains("Max (original sequence)")) {
                    columnNames2.add("Max (original sequence)");
                    columnNames.remove("Max (original sequence)");
                }
            }
            if("Length".equals(column)) {
                if(columnNames.contains("Length (with gaps)")) {
                    columnNames2.add("Length (with gaps)");
                    columnNames.remove("Length (with gaps)");
                }
            }
        }
        columnNames2.addAll(columnNames);

        viewer.sortedList.getReadWriteLock().writeLock().lock();
        // All rows go in with a single addAll while holding the write lock.
        viewer.sortedList.addAll(annotationRows);
        viewer.sortedList.getReadWriteLock().writeLock().unlock();

        /* wait for the sortedList adding thread to finish. */
        try {
            // The table model is built only after this join, so it starts with every row in place.
            // An interrupt is rethrown unchecked.
            if (viewer.sortedList.getAddingThread() != null){
                viewer.sortedList.getAddingThread().join();
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // The model reads filterList, so the table shows the sorted rows that pass the filter.
        viewer.tableModel = new DefaultEventTableModelDev<AnnotationRow>(
                viewer.filterList, viewer.columnVisibility, viewer.panel);
        viewer.table.setSelectionModel(viewer.selectionModel);
        viewer.table.setModel(viewer.tableModel);
        // Single-column sorting is installed on sortedList, the chooser receives the preferences,
        // and sortedList gets a reference back to the chooser.
        viewer.comparatorChooser = TableComparatorChooserDev.install (viewer.table, viewer.sortedList, TableComparatorChooserDev.SINGLE_COLUMN);
        viewer.comparatorChooser.setAnnotationTablePreferences(viewer.preferences);
        viewer.sortedList.setTableComparatorChooserDev(viewer.comparatorChooser);
        // The visible columns are set before the column model is swapped in, the columns are
        // rebuilt from the model, and the structure change is fired.
        viewer.columnVisibility.setVisibleColumns(columnNames2);

        viewer.table.setColumnModel(viewer.columnModel);
        viewer.table.createDefaultColumnsFromModel();
        viewer.tableModel.fireTableStructureChanged();

        loadMessage = "to parse annotations and load rows into table";
        // A cancelled load still reaches this point, because every loop only breaks, and the log
        // message notes the cancellation.
        if (viewer.sortedList.isNoLongerViewed()){
            loadMessage += ", until loading was cancelled";
        }
        PerformanceLogger.logIfSlow(startTime, 500, loadMessage );
        // The final step gets the notice button, which is null when the trim limit was not
        // reached.
        ThreadUtilities.invokeNowOrLater(
                new LoadCompleteRunnable(this, "setAnnotationTableContentAfterLoad", trimmedButton));
    }
}
