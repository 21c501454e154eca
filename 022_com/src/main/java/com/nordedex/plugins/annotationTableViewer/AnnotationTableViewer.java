/*
 * Builds one table row per annotation across the given documents. For each annotation type it
 * collects the qualifier names that have non-blank values, and the union of those names becomes
 * extra columns after the standard ones. Rows flow BasicEventList → SortedList → FilterList →
 * EventTableModel; these lists start empty, and AnnotationTableComponent fills them later through
 * the filter list. A one-row selection is sent out as a sequence selection, and incoming
 * selections are mirrored back onto the table, with updatingSelection stopping them from echoing.
 * With no annotations at all, table and component stay null, and most methods return null or
 * nothing.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.common.CSVTableExporter;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ExtractGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.FilterTypesGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ShowHideColumnsGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.TranslateGeneiousAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;

import unnamed.AnnotationRow;
import unnamed.ColumnTableFormat;
import unnamed.ColumnTextFilterator;
import unnamed.FilterMatcherEditor;

/**
 * This is the main UI component. It constructs the table, adds listeners and does the bulk of work
 * parsing the annotations out of the documents passed into the constructor.
 */
public class AnnotationTableViewer extends DocumentViewer {
    /**
     * Fixed leading columns, in display order; also the starting set of column names for every
     * annotation type in annotationQualifierNames.
     */
    public static final List<String> STANDARD_COLUMN_NAMES = Arrays.asList("Document","Type","Name","Sequence","Minimum","Maximum","Length", "# Intervals", "Direction");

    private final AnnotationTablePreferences documentSelection;
    private final AnnotationTableComponent annotationTableComponent;
    private final JTable table;
    /**
     * Maps each annotation type to the column names that apply to it: the standard names plus each
     * qualifier name seen with a non-blank value on that type. Filled by addAnnotations during
     * construction and handed to the type filter action.
     */
    private final Map<String, Set<String>> annotationQualifierNames = new HashMap<String, Set<String>>();

    private final HideableColumnsTableColumnModel columnModel = new HideableColumnsTableColumnModel();
    /**
     * The column model feeds the column filterator, which feeds rowMatcher, the matcher the
     * FilterList uses; the column and type actions also receive columnModel and rowMatcher.
     */
    private final ColumnTextFilterator columnVisibilityModel = new ColumnTextFilterator(columnModel);
    private final FilterMatcherEditor<AnnotationRow> rowMatcher = new FilterMatcherEditor<AnnotationRow>(columnVisibilityModel);
    private EventSelectionModel<AnnotationRow> selectionModel;
    private FilterList<AnnotationRow> filteredRows;
    private TableComparatorChooser<AnnotationRow> comparatorChooser;
    SearchPanel searchPanel = new SearchPanel("Filter", null, true);
    /**
     * True while this viewer changes the selection itself in response to an incoming selection, so
     * the listener does not send that change back out.
     */
    private boolean updatingSelection = false;


    public AnnotationTableViewer(AnnotatedPluginDocument[] documents) {

        // Insertion-ordered, so the standard columns come first and the qualifier columns follow
        // in the order they are added below.
        LinkedHashSet<String> standardColumnNames = new LinkedHashSet<String>();
        standardColumnNames.addAll(STANDARD_COLUMN_NAMES);
        ArrayList<AnnotationRow> rows = new ArrayList<AnnotationRow>();

        long l = Logs.start();
        for (AnnotatedPluginDocument doc : documents) {
            // Sequence lists add protein sequences before nucleotide ones; alignments add
            // consensus annotations, then each member sequence; anything else is cast to a single
            // SequenceDocument.
            if (DocumentType.isSequenceList(doc)) {
                SequenceListDocument seqListDoc = (SequenceListDocument)doc.getDocumentOrCrash();
                for (AminoAcidSequenceDocument pro : seqListDoc.getAminoAcidSequences()) {
                    addAnnotations(pro, rows);
                }
                for (NucleotideSequenceDocument nuc : seqListDoc.getNucleotideSequences()) {
                    addAnnotations(nuc, rows);
                }
            } else if (DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocumentOrCrash();
                List<SequenceAnnotation> consensusAnnotations = alignment.getAnnotationsOnConsensus();
                if (consensusAnnotations != null && !consensusAnnotations.isEmpty()) {

                    // Consensus annotations belong to no sequence document, so they are wrapped in
                    // a FakeConsensusSequenceDocument. Its sequence is all gaps and as long as the
                    // first aligned sequence, and its kind, nucleotide or amino acid, follows that
                    // sequence's kind.
                    final SequenceDocument aSequence = alignment.getSequence(0);
                    SequenceCharSequence consensusSequence = SequenceCharSequence.withOnlyGaps(aSequence.getSequenceLength());
                    FakeConsensusSequenceDocument fakeConsensus;
                    if (aSequence instanceof NucleotideSequenceDocument) {
                        fakeConsensus = new FakeNucleotideConsensusSequenceDocument(alignment.getName(), consensusSequence, consensusAnnotations);    
                    } else {
                        assert aSequence instanceof AminoAcidSequenceDocument;
                        fakeConsensus = new FakeAminoAcidConsensusSequenceDocument(alignment.getName(), consensusSequence, consensusAnnotations);
                    }
                    addAnnotations(fakeConsensus, rows);

                }
                for (SequenceDocument seq : alignment.getSequences()) {
                    addAnnotations(seq, rows);
                }
            } else {
                addAnnotations((SequenceDocument)doc.getDocumentOrNull(), rows);
            }
        }
        Logs.duration(l, 100 , "iterating over annotations");

        documentSelection = new AnnotationTablePreferences(documents);

        // Case-insensitive ordering merges names that differ only in case, e.g. "note" and "Note"
        // become one column with only one spelling kept, and sorts the rest alphabetically.
        TreeSet<String> allQualifiers =  new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Set<String> annotationQualifiers : annotationQualifierNames.values()) {
            allQualifiers.addAll(annotationQualifiers);
        }
        // Names equal to a standard column are not added twice, since the LinkedHashSet compares
        // exactly; a qualifier "name" would still get its own column beside "Name".
        standardColumnNames.addAll(allQualifiers);
        // No annotations anywhere: no table is built, and getComponent, getPrintableComponent and
        // the action list then return null or an empty list.
        if(rows.isEmpty()) {
            table = null;
            annotationTableComponent = null;
        }
        else {
            table = new GTable();
            ColumnTableFormat tableFormat = new ColumnTableFormat(standardColumnNames);

            // The base list starts empty; rows arrive later, when AnnotationTableComponent's
            // loading thread adds them through filteredRows after the component is first painted.
            EventList<AnnotationRow> eventList = new BasicEventList<AnnotationRow>();
            SortedList<AnnotationRow> sortedList = new SortedList<AnnotationRow>(eventList);
            filteredRows = new FilterList<AnnotationRow>(sortedList, rowMatcher);
            EventTableModel<AnnotationRow> tableModel = new EventTableModel<AnnotationRow>(filteredRows, tableFormat);
            table.setModel(tableModel);

            // Selection indexes follow filteredRows, the list the table shows, and only one row
            // can be selected at a time.
            selectionModel = new EventSelectionModel<AnnotationRow>(filteredRows);
            selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setSelectionModel(selectionModel);

            // Header clicks sort sortedList, which sits under the filter, so sorting and filtering
            // combine.
            comparatorChooser = new TableComparatorChooser<AnnotationRow>(table, sortedList, false);

            // The hideable column model must be set before the columns are created from the table
            // format, so that the columns land in it.
            table.setColumnModel(columnModel);
            table.createDefaultColumnsFromModel();

            annotationTableComponent = new AnnotationTableComponent(table, rows, filteredRows, searchPanel);

            selectionModel.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Ignored mid-drag and while this viewer is applying an incoming selection,
                    // which would otherwise be echoed back to its sender.
                    if(e.getValueIsAdjusting() || updatingSelection) {
                        return;
                    }
                    final EventList<AnnotationRow> selected = selectionModel.getSelected();
                    final SequenceSelection selection;
                    if(selected.size() == 0) {
                        selection = new SequenceSelection(new ArrayList<>());
                    } else {
                        assert selected.size() == 1;
                        AnnotationRow row = selected.get(0);
                        // A consensus row has no real document, so selecting it sends an empty
                        // selection, as does clearing the table selection.
                        if(row.document instanceof FakeConsensusSequenceDocument) {
                            selection = new SequenceSelection(new ArrayList<>());
                        } else {
                            selection = new SequenceSelection(row.document, row.annotation);
                        }
                    }
                    getOutgoingMessageHandler().setSequenceSelection(selection, getClass().getName());
                }
            });
        }
    }

    /**
     * Adds one row per annotation of doc, skipping the types "extracted region" and "translated
     * region", and widens that type's column-name set. A qualifier counts only if its value is
     * non-null and not blank after trimming. Example: a CDS with gene="abc" and note=" " adds just
     * "gene" to the CDS set, which starts as the nine standard names the first time CDS is seen.
     */
    private void addAnnotations(SequenceDocument doc, ArrayList<AnnotationRow> rows) {
        SequenceCharSequence sequence = doc.getCharSequence();
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            String type = annotation.getType();
            if(type.equals("extracted region") || type.equals("translated region")) {
                continue;
            }
            Set<String> annotationQualifierNames = this.annotationQualifierNames.get(type);
            if(annotationQualifierNames == null) {
                annotationQualifierNames = new HashSet<String>(STANDARD_COLUMN_NAMES);
            }
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                String value = qualifier.getValue();
                if(value == null || value.trim().equals("")) {
                    continue;
                }
                annotationQualifierNames.add(qualifier.getName());
            }
            // Put back every time so that a set created on the first sighting of a type gets
            // stored; later calls re-put the same set.
            this.annotationQualifierNames.put(type, annotationQualifierNames);
            // Every row of this document shares the same char sequence, read once above.
            rows.add(new AnnotationRow(annotation, doc, sequence));
        }
    }

    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            @Override
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new LinkedList<GeneiousAction>();

                // With no annotations there is nothing to filter, export, extract or translate, so
                // no actions are offered.
                if(table == null) {
                    return actions;
                }

                // The column action is built first because the type filter action takes it as an
                // argument; both share rowMatcher and documentSelection.
                final ShowHideColumnsGeneiousAction showHideColumnsGeneiousAction = new ShowHideColumnsGeneiousAction(columnModel, comparatorChooser, rowMatcher, documentSelection);
                actions.add(new FilterTypesGeneiousAction(annotationQualifierNames, rowMatcher, searchPanel, showHideColumnsGeneiousAction, documentSelection));
                actions.add(showHideColumnsGeneiousAction);
                actions.add(new GeneiousAction.Divider());
                actions.add(CSVTableExporter.createExportAction(table));
                actions.add(new GeneiousAction.Divider());
                actions.add(new ExtractGeneiousAction(selectionModel, table));
                actions.add(new TranslateGeneiousAction(selectionModel, table));

                return actions;
            }
        };
    }

    @Override
    public JComponent getComponent() {
        if(table == null) {
            return null;
        }
        return annotationTableComponent;
    }

    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element elementToInterpret, String sourceDocumentViewer, boolean opening) {
                // Messages other than selections are not handled.
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String sourceDocumentViewerName) {
                if(table == null) {
                    return false;
                }
                SequenceAnnotation annotation = selection.getAnnotation();
                // Selected plus deselected counts every row in filteredRows, so zero means the
                // table shows no rows, e.g. before loading has added any; the annotation is kept
                // on the component instead.
                if(selectionModel.getSelected().size() + selectionModel.getDeselected().size() == 0) {
                    annotationTableComponent.setAnnotationToSelectWhenTableLoaded(annotation);
                    return true;
                } else {
                    // A selection without an annotation clears the table selection, with
                    // updatingSelection set so the clear is not sent back out.
                    if(annotation == null) {
                        updatingSelection = true;
                        selectionModel.clearSelection();
                        updatingSelection = false;
                        return true;
                    }
                    boolean rowFound = false;
                    // Linear search of the shown rows by equals; only the first match is selected
                    // and scrolled into view, so an annotation hidden by the filter is not found.
                    for (int i = 0; i < filteredRows.size(); i++) {
                        if(filteredRows.get(i).annotation.equals(annotation)) {
                            updatingSelection = true;
                            selectionModel.setSelectionInterval(i, i);
                            updatingSelection = false;
                            table.scrollRectToVisible(table.getCellRect(i, 0, false));
                            rowFound = true;
                            break;
                        }
                    }
                    // Not found among the shown rows: the selection is cleared so the table does
                    // not keep showing a different annotation.
                    if(!rowFound) {
                        updatingSelection = true;
                        selectionModel.clearSelection();
                        updatingSelection = false;
                    }
                }
                return true;
            }
        };
    }

    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            @Override
            public void noLongerViewed(boolean viewerWasRenderedInTabs) {
                // Loading is cancelled only when the viewer was not shown in tabs; when shown in
                // tabs, it keeps loading.
                if(!viewerWasRenderedInTabs && annotationTableComponent != null) {
                    annotationTableComponent.cancelLoading();
                }
            }
        };
    }

    @Override
    public JComponent getPrintableComponent() {
        if(table == null) {
            return null;
        }
        // Printing uses the component's scroll pane rather than the whole panel.
        return annotationTableComponent.getScrollPane();
    }

    /**
     * Marks the consensus wrapper as nucleotide, so type checks on a row's document match the
     * alignment's kind.
     */
    private static class FakeNucleotideConsensusSequenceDocument extends FakeConsensusSequenceDocument implements NucleotideSequenceDocument {
        FakeNucleotideConsensusSequenceDocument(String alignmentName, SequenceCharSequence fakeConsensusCharSequence, List<SequenceAnnotation> consensusSequenceAnnotations) {
            super(alignmentName, fakeConsensusCharSequence, consensusSequenceAnnotations);
        }
    }

    private static class FakeAminoAcidConsensusSequenceDocument extends FakeConsensusSequenceDocument implements AminoAcidSequenceDocument {
        FakeAminoAcidConsensusSequenceDocument(String alignmentName, SequenceCharSequence fakeConsensusCharSequence, List<SequenceAnnotation> consensusSequenceAnnotations) {
            super(alignmentName, fakeConsensusCharSequence, consensusSequenceAnnotations);
        }
    }
    /**
     * Minimal SequenceDocument for an alignment's consensus annotations. Only the char sequence,
     * annotation list, name and isCircular (always false) return values; every other method throws
     * RuntimeException. addAnnotations calls only getCharSequence and getSequenceAnnotations on
     * it.
     */
    public static abstract class FakeConsensusSequenceDocument implements SequenceDocument {
        private final SequenceCharSequence fakeConsensusCharSequence;
        private final List<SequenceAnnotation> consensusSequenceAnnotations;
        private final String alignmentName;

        protected FakeConsensusSequenceDocument(String alignmentName, SequenceCharSequence fakeConsensusCharSequence, List<SequenceAnnotation> consensusSequenceAnnotations) {
            this.alignmentName = alignmentName;
            this.fakeConsensusCharSequence = fakeConsensusCharSequence;
            this.consensusSequenceAnnotations = consensusSequenceAnnotations;
        }

        public String getSequenceString() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public int getSequenceLength() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public SequenceCharSequence getCharSequence() {
            return fakeConsensusCharSequence;
        }

        public List<SequenceAnnotation> getSequenceAnnotations() {
            return consensusSequenceAnnotations;
        }

        public boolean isCircular() {
            return false;
        }

        public List<DocumentField> getDisplayableFields() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public Object getFieldValue(String fieldCode) {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public String getName() {
            return alignmentName;
        }

        public URN getURN() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public Date getCreationDate() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public String getDescription() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public String toHTML() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public Element toXML() {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }

        public void fromXML(Element element) throws XMLSerializationException {
            //noinspection ProhibitedExceptionThrown
            throw new RuntimeException("Not Implemented!");
        }
    }
}
