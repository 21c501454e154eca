package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.c.b;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.DefaultEventTableModelDev;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.evolution.sequences.SequenceType;

/**
 * A Thread subclass whose run method does the whole load; AnnotationTableViewer.startLoading
 * creates a new one for each load, and the trim-annotation button below can start another.
 */
class AnnotationTableLoader extends Thread {
    /**
     * Timestamp from Logs.start taken by the caller, so the duration logs cover the time from the
     * load request, not just from when this thread began running.
     */
    final long startTime;
    final AnnotationTableViewer viewer;

    AnnotationTableLoader(AnnotationTableViewer viewer, String name, long startTime) {
        super(name);
        this.viewer = viewer;
        this.startTime = startTime;
    }

    /**
     * Resets the viewer's preferences, collects rows, lays out columns and fills the table. Only
     * then does it queue AnnotationTableSetup, which expects the table model and comparator
     * chooser assigned here to exist.
     */
    public void run() {
        viewer.annotationTablePreferences = new AnnotationTablePreferences(viewer.annotatedDocuments);

        ArrayList<AnnotationRow> annotationRows = new ArrayList<AnnotationRow>();
        viewer.panel.preparePanelForLoadingStart();
        // Four running counters, one per sequence category, shared by all documents. A
        // SequenceIndex is therefore a position within its category across the whole document
        // array. For example, if the first list holds 3 nucleotide sequences, the next document's
        // first nucleotide sequence gets index 3.
        int currentAminoAcidSequenceIndex = 0;
        int currentNucleotideSequenceIndex = 0;
        int currentAminoAcidAlignmentSequenceIndex = 0;
        int currentNucleotideAlignmentSequenceIndex = 0;
        for (AnnotatedPluginDocument annotatedDocument : viewer.annotatedDocuments) {
            if (viewer.sortedList.isNoLongerViewed()) {
                break;
            }
            PluginDocument pluginDocument = annotatedDocument.getDocumentOrCrash();
            // Set only for combined alignment/sequence documents that show their sequence view. It
            // decides whether names get the " (Alignment View)" or " (Sequence View)" suffix
            // below; other documents get no suffix.
            boolean isSequenceView = false;
            if (pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
                isSequenceView = ((CombinedAlignmentAndSequenceDocument)pluginDocument).showSequenceView();
            }
            // The sequence-list, alignment and single-sequence checks are separate ifs, not an
            // else chain, so a document matching more than one is collected under each.
            if (DocumentType.isSequenceList(pluginDocument)) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)pluginDocument;
                List<? extends SequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
                List<? extends SequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
                // Pre-checks the trim count from the list summaries before collecting, so that
                // once the limit is known to be exceeded createRow skips trimmed rows instead of
                // building them. Example: limit 200000, 150000 already counted, summaries report
                // 60000, giving 210000 > 200000, so the limit is reached.
                if(!viewer.trimLimitReached) {
                    long numTrimAnnotations = 0;
                    if(aminoAcidSequences instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider)aminoAcidSequences).getSummary();
                        if(summary != null) {
                            numTrimAnnotations += AnnotationTableViewer.countTrimmedAnnotations(summary);
                        }
                    }

                    if(nucleotideSequences instanceof SequenceListSummary.Provider) {
                        SequenceListSummary summary = ((SequenceListSummary.Provider)nucleotideSequences).getSummary();
                        if(summary != null) {
                            numTrimAnnotations += AnnotationTableViewer.countTrimmedAnnotations(summary);
                        }
                    }

                    if(numTrimAnnotations + viewer.trimAnnotationCount > viewer.maxNumTrimAnnotations) {
                        viewer.trimLimitReached = true;
                    }
                }
                // Amino acid sequences are all indexed before nucleotide ones, each with its own
                // counter, so the two loops never collide on an index.
                for (SequenceDocument sequenceDocument : aminoAcidSequences) {
                    if (viewer.sortedList.isNoLongerViewed()) {
                        break;
                    }
                    viewer.collectAnnotations(sequenceDocument, new SequenceSelection.SequenceIndex(currentAminoAcidSequenceIndex, SequenceType.AMINO_ACID, SequenceSelection.SequenceDocumentType.Sequence), "", annotatedDocument, annotationRows);
                    currentAminoAcidSequenceIndex++;
                }
                for (SequenceDocument sequenceDocument : nucleotideSequences) {
                    if (viewer.sortedList.isNoLongerViewed()) {
                        break;
                    }
                    viewer.collectAnnotations(sequenceDocument, new SequenceSelection.SequenceIndex(currentNucleotideSequenceIndex, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), "", annotatedDocument, annotationRows);
                    currentNucleotideSequenceIndex++;
                }
            }
            if (DocumentType.isAlignment(pluginDocument)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
                SequenceType sequenceType = alignment.getSequenceType();
                SequenceTrack.Manager trackManager = null;
                if (alignment instanceof SequenceTrack.Manager.Provider) {
                    trackManager = ((SequenceTrack.Manager.Provider)alignment).getTrackManager(true);
                }
                List<SequenceAnnotation> annotations = alignment.getAnnotationsOnConsensus();
                if((annotations != null && !annotations.isEmpty()) || trackManager != null) {
                    SequenceDocument firstSequence = alignment.getSequence(0);
                    // The consensus chars are all gaps, at the length of sequence 0. Its type
                    // (nucleotide or amino acid) is also taken from sequence 0, so an alignment
                    // must have at least one sequence to get this far.
                    SequenceCharSequence consensusSequence = SequenceCharSequence.withOnlyGaps(firstSequence.getSequenceLength());
                    final AnnotationTableViewer.FakeConsensusSequenceDocument fakeSequenceDocument;
                    if (firstSequence instanceof NucleotideSequenceDocument) {
                        fakeSequenceDocument = new AnnotationTableViewer.FakeNucleotideConsensusSequenceDocument(consensusSequence, annotations, trackManager);
                    } else {
                        assert(firstSequence instanceof AminoAcidSequenceDocument);
                        fakeSequenceDocument = new AnnotationTableViewer.FakeAminoAcidConsensusSequenceDocument(consensusSequence, annotations, trackManager);
                    }
                    // Index -1 marks the consensus rather than a member sequence, and it does not
                    // advance either alignment counter.
                    SequenceSelection.SequenceIndex consensusSequenceIndex = new SequenceSelection.SequenceIndex(-1, sequenceType, SequenceSelection.SequenceDocumentType.Alignment);
                    viewer.collectAnnotations(fakeSequenceDocument, consensusSequenceIndex, isSequenceView ? " (Alignment View)" : "", annotatedDocument, annotationRows);
                }
                SequenceListSummary summary = null;
                if(alignment instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)alignment).getSummary();
                    if(!viewer.trimLimitReached && summary != null) {
                        long numTrimAnnotations = AnnotationTableViewer.countTrimmedAnnotations(summary);
                        if(numTrimAnnotations + viewer.trimAnnotationCount > viewer.maxNumTrimAnnotations) {
                            viewer.trimLimitReached = true;
                        }
                    }
                }
                // With no summary, or when the call on the summary returns nonzero, every member
                // sequence is collected. Otherwise only the contig reference sequence is
                // collected, if the alignment has one.
                if(summary == null || b.a(summary, true) != 0) {
                    for (SequenceDocument sequenceDocument : alignment.getSequences()) {
                        if (viewer.sortedList.isNoLongerViewed()) {
                            break;
                        }
                        int index;
                        if (sequenceType == SequenceType.NUCLEOTIDE) {
                            index = currentNucleotideAlignmentSequenceIndex;
                            currentNucleotideAlignmentSequenceIndex++;
                        } else {
                            index = currentAminoAcidAlignmentSequenceIndex;
                            currentAminoAcidAlignmentSequenceIndex++;
                        }
                        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(index, sequenceType, SequenceSelection.SequenceDocumentType.Alignment);
                        viewer.collectAnnotations(sequenceDocument, sequenceIndex, isSequenceView ? " (Alignment View)" : "", annotatedDocument, annotationRows);
                    }
                } else {
                    // This branch still advances the category counter by the full sequence count,
                    // so later alignments keep the same indices they would get if every sequence
                    // had been visited.
                    int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
                    if(contigReferenceSequenceIndex >= 0) {
                        SequenceDocument contigReferenceSequence = alignment.getSequence(contigReferenceSequenceIndex);
                        // The reference keeps its real position, offset by the running counter.
                        // Example: counter at 4 with the reference at position 0 gives index 4;
                        // after a 10-sequence alignment the counter becomes 14.
                        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(sequenceType == SequenceType.NUCLEOTIDE ? currentNucleotideAlignmentSequenceIndex + contigReferenceSequenceIndex : currentAminoAcidAlignmentSequenceIndex + contigReferenceSequenceIndex, sequenceType, SequenceSelection.SequenceDocumentType.Alignment);
                        viewer.collectAnnotations(contigReferenceSequence, sequenceIndex, isSequenceView ? " (Alignment View)" : "", annotatedDocument, annotationRows);
                    }
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        currentNucleotideAlignmentSequenceIndex += alignment.getNumberOfSequences();
                    } else {
                        currentAminoAcidAlignmentSequenceIndex += alignment.getNumberOfSequences();
                    }
                }
            }
            // A standalone sequence shares the sequence-list counters, so its index continues
            // after any list sequences of the same type seen earlier.
            if (DocumentType.isSequence(pluginDocument)) {
                SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
                SequenceType sequenceType = SequenceUtilities.getSequenceType(sequenceDocument);
                int index;
                if (sequenceType == SequenceType.NUCLEOTIDE) {
                    index = currentNucleotideSequenceIndex;
                    currentNucleotideSequenceIndex++;
                } else {
                    index = currentAminoAcidSequenceIndex;
                    currentAminoAcidSequenceIndex++;
                }
                SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(index, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
                viewer.collectAnnotations(sequenceDocument, sequenceIndex, isSequenceView ? " (Sequence View)" : "", annotatedDocument, annotationRows);
            }
        }

        // Stays null unless the trim limit was hit; AnnotationTableSetup only adds the button to
        // the filter bar when it is non-null.
        GButton showTrimAnnotationsButton = null;

        // Once the limit is reached, trimmed rows are shown not at all rather than partially. Rows
        // collected before the flag flipped are removed below, and the button offers the dialog
        // that can lift the limit.
        if(viewer.trimLimitReached) {
            showTrimAnnotationsButton = new GButton("<html><u>Trim annotations not available</u></html>");
            showTrimAnnotationsButton.setForeground(Color.blue);
            showTrimAnnotationsButton.setSmall(true);
            showTrimAnnotationsButton.setIcon(IconUtilities.getIconsFromPrefix("info").getIcon16());
            showTrimAnnotationsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            showTrimAnnotationsButton.setBorder(null);
            showTrimAnnotationsButton.setBorderPainted(false);
            showTrimAnnotationsButton.setContentAreaFilled(false);

            showTrimAnnotationsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // On an affirmative exit the flag is cleared and a full reload starts through
                    // startLoading, which runs a fresh loader thread. The trim count itself is not
                    // reset here.
                    AdvancedOptionsDialog dialog = new AdvancedOptionsDialog(true);
                    dialog.beginAt(GuiUtilities.getMainFrame());
                    if(dialog.wasAffirmativeExit()) {
                        viewer.trimLimitReached = false;
                        viewer.panel.displayBusyTable();
                        viewer.startLoading();
                    }
                }
            });

            // Removes every row whose type column reads "trimmed", including any built before the
            // limit was detected during collection.
            Iterator<AnnotationRow> it = annotationRows.iterator();
            while(it.hasNext()) {
                AnnotationRow row = it.next();
                if(row.getColumnValue(AnnotationTableViewer.typeColumn).equals("trimmed")) {
                    it.remove();
                }
            }
        }
        
        int maxTimeForUncancellableOperations = 500;
        String completionMessage = "to parse annotations";
        Logs.duration(startTime, maxTimeForUncancellableOperations, completionMessage);
        // Gathers every column name seen on any annotation type, sorted alphabetically while
        // ignoring case.
        TreeSet<String> allColumns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Set<String> columns : viewer.columnNamesByType.values()) {
            allColumns.addAll(columns);
        }
        // Insertion order becomes display order. Default columns come first in their fixed order,
        // with related extras placed right after them (track name after sequence name, the gap and
        // original-position variants after start, stop and length). Defaults are added even when
        // no row uses them.
        LinkedHashSet<String> columnNames = new LinkedHashSet<String>();
        for (String defaultColumnName : AnnotationTableViewer.defaultColumnNames) {
            columnNames.add(defaultColumnName);
            // Extras are removed from allColumns once placed, so the alphabetical tail does not
            // list them again.
            if (AnnotationTableViewer.sequenceNameColumn.equals(defaultColumnName)) {
                if (allColumns.contains(AnnotationTableViewer.trackNameColumn)) {
                    columnNames.add(AnnotationTableViewer.trackNameColumn);
                    allColumns.remove(AnnotationTableViewer.trackNameColumn);
                }
            }
            if (AnnotationTableViewer.startColumn.equals(defaultColumnName)) {
                if (allColumns.contains(AnnotationTableViewer.startWithGapsColumn)) {
                    columnNames.add(AnnotationTableViewer.startWithGapsColumn);
                    allColumns.remove(AnnotationTableViewer.startWithGapsColumn);
                }
                if (allColumns.contains(AnnotationTableViewer.startOriginalSequenceColumn)) {
                    columnNames.add(AnnotationTableViewer.startOriginalSequenceColumn);
                    allColumns.remove(AnnotationTableViewer.startOriginalSequenceColumn);
                }
            }
            if (AnnotationTableViewer.stopColumn.equals(defaultColumnName)) {
                if (allColumns.contains(AnnotationTableViewer.stopWithGapsColumn)) {
                    columnNames.add(AnnotationTableViewer.stopWithGapsColumn);
                    allColumns.remove(AnnotationTableViewer.stopWithGapsColumn);
                }
                if (allColumns.contains(AnnotationTableViewer.stopOriginalSequenceColumn)) {
                    columnNames.add(AnnotationTableViewer.stopOriginalSequenceColumn);
                    allColumns.remove(AnnotationTableViewer.stopOriginalSequenceColumn);
                }
            }
            if (AnnotationTableViewer.lengthColumn.equals(defaultColumnName)) {
                if (allColumns.contains(AnnotationTableViewer.lengthWithGapsColumn)) {
                    columnNames.add(AnnotationTableViewer.lengthWithGapsColumn);
                    allColumns.remove(AnnotationTableViewer.lengthWithGapsColumn);
                }
            }
        }
        // Remaining names follow alphabetically. A default that also sits in allColumns keeps its
        // earlier position, because a LinkedHashSet does not move an element that is added twice.
        columnNames.addAll(allColumns);

        // The rows are added under the sorted list's write lock. The join below then waits for any
        // adding thread the list started, so the table model is built over a fully populated list.
        // An interrupt during the wait aborts the load with a RuntimeException.
        viewer.sortedList.getReadWriteLock().writeLock().lock();
        viewer.sortedList.addAll(annotationRows);
        viewer.sortedList.getReadWriteLock().writeLock().unlock();
        try {
            if(viewer.sortedList.getAddingThread() != null) {
                viewer.sortedList.getAddingThread().join();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The model reads from the filtered list, which sits on top of the sorted list, with
        // columns supplied by columnNameList.
        viewer.tableModel = new DefaultEventTableModelDev<AnnotationRow>(viewer.filteredList, viewer.columnNameList, viewer.panel);
        viewer.table.setSelectionModel(viewer.selectionModel);
        viewer.table.setModel(viewer.tableModel);
        // Sorting is single-column. The chooser gets the preferences object created at the top of
        // run, and the sorted list keeps a reference back to the chooser.
        viewer.comparatorChooser = TableComparatorChooserDev.install(viewer.table, viewer.sortedList, TableComparatorChooserDev.SINGLE_COLUMN);
        viewer.comparatorChooser.setAnnotationTablePreferences(viewer.annotationTablePreferences);
        viewer.sortedList.setTableComparatorChooserDev(viewer.comparatorChooser);
        // The column names are set on the shared name list before the column model is attached and
        // default columns are created from the model, so the created columns reflect this layout.
        viewer.columnNameList.setColumnNames(columnNames);
        viewer.table.setColumnModel(viewer.columnModel);
        viewer.table.createDefaultColumnsFromModel();
        viewer.tableModel.fireTableStructureChanged();
        Logs.duration(startTime, maxTimeForUncancellableOperations, "to parse annotations and load rows into table" + (viewer.sortedList.isNoLongerViewed() ? ", until loading was cancelled" : ""));
        // The UI-side setup is passed as a Runnable through invokeNowOrLater rather than started
        // as a thread, carrying the trim button or null.
        ThreadUtilities.invokeNowOrLater(new AnnotationTableSetup(this, "setAnnotationTableContentAfterLoad", showTrimAnnotationsButton));
    }
}
