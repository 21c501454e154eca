/*
 * Shows the annotations of one or more sequence, sequence-list and alignment documents as a
 * sortable, filterable table with one row per annotation. Rows flow from a base event list through
 * a sorted list and a text-filtered list into the table model. AnnotationTableLoader fills the
 * list on a background thread and AnnotationTableSetup finishes the UI; both read and write this
 * viewer's package-level fields. Selection travels both ways: table selections are published as
 * sequence selections, and incoming selections are mapped back to rows. Trimmed regions are
 * counted against a user preference limit. The sorted list's no-longer-viewed flag stops loading
 * work and painting.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.common.Q;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ExtractGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.FilterOnSingleColumnValuesAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ShowHideColumnsGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.TranslateGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.ColumnFormat;
import com.nordedex.plugins.annotationTableViewer.glazedLists.SearchFilterList;
import com.nordedex.plugins.annotationTableViewer.glazedLists.ColumnNameList;
import com.nordedex.plugins.annotationTableViewer.glazedLists.PendingUpdateQueue;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.DefaultEventTableModelDev;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.FilterList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.SortedList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;

/**
 * Subclass of the platform DocumentViewer, built with the array of documents it displays. Many
 * fields are package-private so the loader and setup classes can reach them.
 */
public class AnnotationTableViewer extends DocumentViewer {

    public static final String documentNameColumn = AnnotationTableConstants.SpecialColumn.DOCUMENT_NAME.getName();
    public static final String sequenceNameColumn = AnnotationTableConstants.SpecialColumn.SEQUENCE_NAME.getName();
    public static final String nameColumn = AnnotationTableConstants.SpecialColumn.NAME.getName();
    public static final String typeColumn = AnnotationTableConstants.SpecialColumn.TYPE.getName();
    public static final String sequenceColumn = AnnotationTableConstants.SpecialColumn.SEQUENCE.getName();
    public static final String startColumn = AnnotationTableConstants.SpecialColumn.START.getName();
    public static final String stopColumn = AnnotationTableConstants.SpecialColumn.STOP.getName();
    public static final String lengthColumn = AnnotationTableConstants.SpecialColumn.LENGTH.getName();
    public static final String numberOfIntervalsColumn = AnnotationTableConstants.SpecialColumn.NUMBER_OF_INTERVALS.getName();
    public static final String directionColumn = AnnotationTableConstants.SpecialColumn.DIRECTION.getName();
    public static final String startWithGapsColumn = AnnotationTableConstants.SpecialColumn.START_WITH_GAPS.getName();
    public static final String stopWithGapsColumn = AnnotationTableConstants.SpecialColumn.STOP_WITH_GAPS.getName();
    public static final String lengthWithGapsColumn = AnnotationTableConstants.SpecialColumn.LENGTH_WITH_GAPS.getName();
    public static final String trackNameColumn = AnnotationTableConstants.SpecialColumn.TRACK_NAME.getName();
    public static final String startOriginalSequenceColumn = AnnotationTableConstants.SpecialColumn.START_ORIGINAL_SEQUENCE.getName();
    public static final String stopOriginalSequenceColumn = AnnotationTableConstants.SpecialColumn.STOP_ORIGINAL_SEQUENCE.getName();

    /**
     * Fixed display order of the leading columns. The loader places these first, and createRow
     * seeds every new type or track column set with all of them.
     */
    public static final List<String> defaultColumnNames = Collections.unmodifiableList(
            Arrays.asList(
                    documentNameColumn,
                    sequenceNameColumn,
                    typeColumn,
                    nameColumn,
                    sequenceColumn,
                    startColumn,
                    stopColumn,
                    lengthColumn,
                    numberOfIntervalsColumn,
                    directionColumn
            )
    );

    final AnnotatedPluginDocument[] annotatedDocuments;
    AnnotationTablePreferences annotationTablePreferences;

    JTable table;
    JScrollPane scrollPane;
    final ShowHideColumnsGeneiousAction showHideColumnsAction = new ShowHideColumnsGeneiousAction();
    final FilterOnSingleColumnValuesAction typesFilterAction = new FilterOnSingleColumnValuesAction(typeColumn, "Types", "Filter rows by type", StandardIcons.annotation.getIcons(), "TypesFilter");
    final FilterOnSingleColumnValuesAction tracksFilterAction = new FilterOnSingleColumnValuesAction(trackNameColumn, "Tracks", "Filter rows by track", IconUtilities.getIcons("train16.png", "train32.png"), "TracksFilter");
    final SearchPanel searchPanel = new SearchPanel("Filter", null, true, false, "" , StandardIcons.filter.getIcons().getIcon16(), StandardIcons.platformClose.getIcons().getIcon16(), StandardIcons.platformCloseRollover.getIcons().getIcon16());
    GeneiousAction annotationsAction;
    /**
     * Map from annotation type to the names of columns that have values for rows of that type.
     * createRow fills it, and the types filter action reads it.
     */
    final Map<String, Set<String>> columnNamesByType = new HashMap<String, Set<String>>();
    /**
     * Same as the type map but keyed by track name, with rows outside any track filed under "No
     * Track"; the tracks filter reads it.
     */
    final Map<String, Set<String>> columnNamesByTrack = new HashMap<String, Set<String>>();
    /**
     * Longest displayed qualifier value seen per qualifier column, passed to the show/hide-columns
     * action.
     */
    final Map<String, Integer> maxValueLengthByColumn = new HashMap<String, Integer>();
    final HideableColumnsTableColumnModel columnModel = new HideableColumnsTableColumnModel();
    private final ColumnFormat columnFormat = new ColumnFormat(columnModel);
    /**
     * Text matcher used by the filtered list; it uses the column format built on the shared column
     * model.
     */
    final SearchFilterList<AnnotationRow> textFilterList = new SearchFilterList<AnnotationRow>(columnFormat);
    final SortedList1_6OnThread<AnnotationRow> sortedList;
    final FilterList1_6OnThread<AnnotationRow> filteredList;
    final ColumnNameList columnNameList = new ColumnNameList();
    DefaultEventTableModelDev<AnnotationRow> tableModel;
    EventSelectionModel1_6<AnnotationRow> selectionModel;
    TableComparatorChooserDev<AnnotationRow> comparatorChooser;

    /**
     * Running total of trimmed annotations given rows, and whether the limit was passed. The
     * loader sets the flag early from summaries; createRow sets it while counting.
     */
    int trimAnnotationCount = 0;
    boolean trimLimitReached = false;

    private static final String maxNumTrimAnnotationsKey = "AnnotationTable.maxNumTrimAnnotations";

    /**
     * Limit read from user preferences; 200000 is the default used when the setting is absent.
     */
    final int maxNumTrimAnnotations = UserEditablePreferences.getIntSettingIfNotPresent(maxNumTrimAnnotationsKey, 200000);

    /**
     * While true, selection-model events are not published back out, so selections applied
     * programmatically do not echo to other viewers.
     */
    boolean updatingSelection = false;
    /**
     * Annotation requested before the table had any selection state; AnnotationTableSetup
     * reselects it after loading.
     */
    SequenceAnnotation selectedAnnotation;

    AnnotationTableJPanel panel;
    JPanel contentPanel;
    JComponent loadingThrobber;
    final List<GeneiousAction> actions = new LinkedList<GeneiousAction>();
    private PendingUpdateQueue updateQueue = new PendingUpdateQueue();

    /**
     * The sorted list wraps an empty base list, and the filtered list wraps the sorted list with
     * the text matcher. The sorted list gets a back reference to the filtered list. initTable must
     * run after both exist because it hands the throbber to the filtered list.
     */
    public AnnotationTableViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        this.annotatedDocuments = annotatedDocuments;
        panel = new AnnotationTableJPanel(this, actions);
        sortedList = new SortedList1_6OnThread<AnnotationRow>(new BasicEventList<AnnotationRow>(), panel, updateQueue);
        filteredList = new FilterList1_6OnThread<AnnotationRow>(sortedList, textFilterList, panel, updateQueue);
        sortedList.setFilterList(filteredList);
        initTable();
        selectionModel = new EventSelectionModel1_6<AnnotationRow>(filteredList);
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Publishes each user selection change. When navigation happens and the change only adds
        // rows with two or more selected, it stops publishing until the Swing queue reaches the
        // invokeLater below, which clears the flag.
        selectionModel.addListSelectionListener(new ListSelectionListener() { public void valueChanged(ListSelectionEvent e) {
            if (!updatingSelection) {
                boolean navigationHappening = publishSelection(selectionModel, getOutgoingMessageHandler());
                if (navigationHappening && selectionModel.getDeselected().size() == 0 && selectionModel.getSelected().size() >= 2) {
                    //ignore selection changes until the pending events have been processed
                    updatingSelection = true;
                    SwingUtilities.invokeLater(new Runnable() { public void run() {
                        updatingSelection = false;
                    }});
                }
            }
        }});
    }

    /**
     * Creates the content panel and table, and starts the scroll pane with an empty placeholder
     * panel that AnnotationTableSetup later swaps for the table.
     */
    private void initTable() {
        contentPanel = new JPanel(new BorderLayout());
        // Rectangle repaints are skipped while the table is hidden, and immediate painting is
        // skipped once the viewer is permanently closed.
        table = new GTable(){
            public void repaint(Rectangle r) {
                if (isVisible()) {
                    super.repaint(r);
                }
            }
            public void paintImmediately(int x, int y, int w, int h) {
                if (sortedList.isNoLongerViewed()) {
                    return;
                }
                super.paintImmediately(x, y, w, h);
            }

            public void paintImmediately(Rectangle r) {
                if (sortedList.isNoLongerViewed()) {
                    return;
                }
                super.paintImmediately(r);
            }
        };
        scrollPane = new JScrollPane(new JPanel());

        loadingThrobber = GuiUtilities.getAnimatedLoadingThrobber(16);
        loadingThrobber.setVisible(false);
        panel.initGUIComponents(contentPanel, scrollPane);
        filteredList.setFilteringIcon(loadingThrobber);
        // Uses a document-specific title only when exactly one document is shown; otherwise the
        // title is just "Annotations".
        String title = annotatedDocuments.length == 1 ? FileUtils.a(annotatedDocuments)+" Annotations" : "Annotations";
        annotationsAction = Q.a(table, title);
        annotationsAction.setEnabled(false);
    }

    /**
     * Appends the filters, column toggling, the annotations action and the extract and translate
     * actions, split by dividers, to the shared actions list. It runs on each getOtherActions
     * call.
     */
    private void addActions() {
        actions.add(typesFilterAction);
        actions.add(tracksFilterAction);
        actions.add(showHideColumnsAction);
        actions.add(new GeneiousAction.Divider());
        actions.add(annotationsAction);
        actions.add(new GeneiousAction.Divider());
        ExtractGeneiousAction action = new ExtractGeneiousAction(selectionModel, table, getOutgoingMessageHandler());
        actions.add(action);
        TranslateGeneiousAction action1 = new TranslateGeneiousAction(selectionModel, table, getOutgoingMessageHandler());
        actions.add(action1);

    }

    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                addActions();
                return actions;
            }
        };
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Each call starts a new loader thread, one step below normal priority. The start time is
     * passed in so the loader's duration logs include time spent before the thread starts.
     */
    public void startLoading() {
        final long start = Logs.start();
        Thread thread = new AnnotationTableLoader(this, "Parse annotations and load into table", start);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }
    
    /**
     * Adds rows for one sequence into annotationRows in three passes: synthetic trim rows for an
     * immutable sequence, then annotations from every track, then the document's own annotations.
     * Each pass stops once the viewer is no longer viewed. Rows for which createRow returns null
     * are skipped.
     */
    void collectAnnotations(
            SequenceDocument sequenceDocument, SequenceSelection.SequenceIndex sequenceIndex, String nameExtension, AnnotatedPluginDocument annotatedDocument, ArrayList<AnnotationRow> annotationRows) {
        SequenceCharSequence seq = sequenceDocument.getCharSequence();
        SequenceGapInformation sequenceGapInformation = null;
        // Gap information is built only when the chars contain '-'. A null value tells createRow
        // not to add the with-gaps columns.
        if (seq.contains('-')) {
            long start = Logs.start();
            sequenceGapInformation = new SequenceGapInformation(seq);
            Logs.duration(start, 500L, "getting sequenceGapInformation for "+sequenceDocument.getName());
        }
        //annotations of type 'extracted region' on this sequence
        List<SequenceAnnotation> annotationsOfTypeExtractedRegion = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region", false);   //$NON-NLS-1$
        // Trim rows are built from the immutable sequence's trim and gap lengths, and only while
        // the trim limit has not been reached.
        if (!trimLimitReached && sequenceDocument instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = ((ImmutableSequence)sequenceDocument);
            if (immutableSequence.getLeadingTrimLength() > 0) {
                // Leading trim covers positions leadingGaps+1 through leadingGaps+leadingTrim.
                // Example: 3 leading gaps and 5 trimmed chars give a trim annotation from 4 to 8.
                AnnotationRow annotationRow = createRow(SequenceAnnotation.createTrimAnnotation(immutableSequence.getLeadingGapsLength()+1, immutableSequence.getLeadingGapsLength()+immutableSequence.getLeadingTrimLength()), sequenceIndex, sequenceDocument, annotationsOfTypeExtractedRegion, nameExtension, annotatedDocument, seq, sequenceGapInformation, null);
                if (annotationRow != null) {
                    annotationRows.add(annotationRow);
                }
            }
            if (immutableSequence.getTrailingTrimLength() > 0) {
                // Trailing trim ends at the trailing-gaps start index and spans trailingTrim
                // positions. Example: start index 100 with 10 trimmed chars gives 91 to 100.
                AnnotationRow annotationRow = createRow(SequenceAnnotation.createTrimAnnotation(immutableSequence.getTrailingGapsStartIndex()-immutableSequence.getTrailingTrimLength()+1, immutableSequence.getTrailingGapsStartIndex()), sequenceIndex, sequenceDocument, annotationsOfTypeExtractedRegion, nameExtension, annotatedDocument, seq, sequenceGapInformation, null);
                if (annotationRow != null) {
                    annotationRows.add(annotationRow);
                }
            }
        }
        if (sequenceDocument instanceof SequenceTrack.Manager.Provider) {
            long start = Logs.start();
            final int trackAnnotationCountToLog = 400;
            // getTrackManager(true) may return null, which is checked below and means the sequence
            // has no tracks.
            final SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)sequenceDocument).getTrackManager(true);
            if (trackManager != null) {
                final List<SequenceTrack> tracks = trackManager.getTracks();
                for (SequenceTrack track : tracks) {
                    if (sortedList.isNoLongerViewed()) {
                        break;
                    }
                    long trackStart = Logs.start();
                    List<SequenceAnnotation> trackSequenceAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    Logs.duration(trackStart, trackAnnotationCountToLog, "getting "+trackSequenceAnnotations.size()+" trackSequenceAnnotations for track '"+track.getName()+"'");
                    for (SequenceAnnotation sequenceAnnotation : trackSequenceAnnotations) {
                        if (sortedList.isNoLongerViewed()) {
                            break;
                        }
                        AnnotationRow annotationRow = createRow(sequenceAnnotation, sequenceIndex, sequenceDocument, annotationsOfTypeExtractedRegion, nameExtension, annotatedDocument, seq, sequenceGapInformation, track);
                        if (annotationRow != null) {
                            annotationRows.add(annotationRow);
                        }
                    }
                    Logs.duration(trackStart, trackAnnotationCountToLog, "getting and parsing "+trackSequenceAnnotations.size()+" trackSequenceAnnotations for track '"+track.getName()+"'");
                }
                Logs.duration(start, 2000L, "parsing "+tracks.size()+" tracks for sequenceDocument '"+sequenceDocument.getName()+"'");
            }
        }
        // The document's own annotations come last and get a null track, so createRow files them
        // under "No Track".
        for (SequenceAnnotation sequenceAnnotation : sequenceDocument.getSequenceAnnotations()) {
            if (sortedList.isNoLongerViewed()) {
                break;
            }
            AnnotationRow annotationRow = createRow(sequenceAnnotation, sequenceIndex, sequenceDocument, annotationsOfTypeExtractedRegion, nameExtension, annotatedDocument, seq, sequenceGapInformation, null);
            if (annotationRow != null) {
                annotationRows.add(annotationRow);
            }
        }
    }

    /**
     * Returns null for invisible annotations, and for trimmed ones once the limit is reached.
     * Otherwise it builds the row and records which columns its type and its track use.
     */
    private AnnotationRow createRow(SequenceAnnotation sequenceAnnotation, SequenceSelection.SequenceIndex sequenceIndex, SequenceDocument sequenceDocument, List<SequenceAnnotation> annotationsOfTypeExtractedRegion, String nameExtension, AnnotatedPluginDocument annotatedDocument, SequenceCharSequence seq, SequenceGapInformation sequenceGapInformation, SequenceTrack sequenceTrack) {
        String annotationType = sequenceAnnotation.getType();
        if (sequenceAnnotation.isInvisible()) {
            return null;
        }

        // Counting happens before the check against the limit, so the row that passes the limit is
        // still returned. Example: with a limit of 200000, the 200001st trimmed annotation gets a
        // row and sets the flag, and every later one returns null.
        if("trimmed".equals(annotationType)) {
            if(trimLimitReached) return null;

            trimAnnotationCount++;

            if(trimAnnotationCount > maxNumTrimAnnotations) {
                trimLimitReached = true;
            }
        }
        // The first time a type is seen, its set starts as a copy of the default columns. Sets
        // taken from the maps are changed in place and stored back at the end.
        Set<String> columnNames = columnNamesByType.get(annotationType);
        if (columnNames == null) {
            columnNames = new HashSet<String>(defaultColumnNames);
        }
        String trackName = sequenceTrack == null ? "No Track" : sequenceTrack.getName();
        Set<String> trackColumnNames = columnNamesByTrack.get(trackName);
        if (trackColumnNames == null) {
            trackColumnNames = new HashSet<String>(defaultColumnNames);
        }
        if (sequenceGapInformation != null) {
            columnNames.add(startWithGapsColumn);
            columnNames.add(stopWithGapsColumn);
            columnNames.add(lengthWithGapsColumn);
            trackColumnNames.add(startWithGapsColumn);
            trackColumnNames.add(stopWithGapsColumn);
            trackColumnNames.add(lengthWithGapsColumn);
        }
        if (sequenceTrack != null) {
            columnNames.add(trackNameColumn);
            trackColumnNames.add(trackNameColumn);
        }
        // Qualifiers whose names start with ".hidden_" and qualifiers with blank displayed values
        // add no column and do not count toward the maximum value length.
        for (SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
            if(qualifier.getName().startsWith(".hidden_")) {
                continue;
            }
            String value = qualifier.getDisplayedValue(false);
            if(value == null || value.trim().equals("")) {
                continue;
            }
            String qualifierName = qualifier.getName();
            columnNames.add(qualifierName);
            trackColumnNames.add(qualifierName);

            Integer currentMaxLength = maxValueLengthByColumn.get(qualifierName);
            // Keeps the longest value per column. Example: values of length 4 and then 9 leave 9;
            // a later value of length 6 leaves 9.
            if(currentMaxLength == null || value.length() > currentMaxLength) {
                maxValueLengthByColumn.put(qualifierName, value.length());
            }
        }

        AnnotationRow nextRow = new AnnotationRow(sequenceAnnotation, sequenceIndex, sequenceTrack, sequenceDocument, annotationsOfTypeExtractedRegion, nameExtension, seq, sequenceGapInformation, annotatedDocument);
        // The original-sequence start and stop columns appear only for types and tracks that have
        // at least one row reporting original positions.
        if (nextRow.hasOriginalSequencePositions()) {
            columnNames.add(startOriginalSequenceColumn);
            trackColumnNames.add(startOriginalSequenceColumn);
            columnNames.add(stopOriginalSequenceColumn);
            trackColumnNames.add(stopOriginalSequenceColumn);
        }
        columnNamesByType.put(annotationType, columnNames);
        columnNamesByTrack.put(trackName, trackColumnNames);
        return nextRow;
    }

    /**
     * Total trimmed items a summary reports: immutable-sequence trimmed regions plus annotations
     * of type "trimmed". The loader compares this with the limit before collecting.
     */
    static long countTrimmedAnnotations(SequenceListSummary summary) {
        return summary.getNumberOfImmutableSequenceTrimmedRegions() + summary.getNumberOfAnnotationsOfType("trimmed");
    }

    /**
     * Latest incoming selection not yet applied; it is guarded by selectionLock, and a newer
     * request replaces an older pending one.
     */
    private SequenceSelection pendingSelection = null;
    private final Object selectionLock = new Object();
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // No XML messages are handled; the method always returns false.
            public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                return false;
            }
            // Stores the request under the lock and applies it right away only when the update
            // queue allows. Otherwise it stays pending until applyPendingSelection is called. It
            // always returns true.
            public boolean setSequenceSelection(final SequenceSelection newSelection, final String senderName) {
                synchronized (selectionLock) {
                    pendingSelection = newSelection;
                    if (pendingSelection != null && pendingSelection.getAnnotation() != null) {
                    }
                    if (updateQueue.canApplySelection()) {
                        applyPendingSelection();
                        updateQueue.selectionApplied();
                    }
                }
                return true;
            }
        };
    }

    /**
     * Applies and then clears the pending selection under the same lock, so a concurrent request
     * either lands before the apply or becomes the next pending one.
     */
    public void applyPendingSelection() {
        synchronized (selectionLock) {
            if (pendingSelection != null) {
                if (pendingSelection.getAnnotation() != null) {
                }
                selectPendingAnnotation();
                pendingSelection = null;
            }
        }
    }

    /**
     * Maps the pending selection onto a table row. A null annotation clears the selection.
     * Otherwise the row must match both the resolved sequence document and the annotation; a miss
     * also clears the selection.
     */
    private boolean selectPendingAnnotation() {
        SequenceAnnotation sequenceAnnotation = pendingSelection.getAnnotation();
        if (selectionModel.getSelected().size() + selectionModel.getDeselected().size() == 0) {
            //remember the annotation so that it can be selected once the table has been loaded
            selectedAnnotation = sequenceAnnotation;
            return true;
        }

        // Programmatic selection changes are wrapped in updatingSelection so the listener set up
        // in the constructor does not publish them back out.
        if (sequenceAnnotation == null) {
            updatingSelection = true;
            selectionModel.clearSelection();
            updatingSelection = false;
            return true;
        }
        SequenceSelection.SequenceIndex annotationSequenceIndex = pendingSelection.getAnnotationSequenceIndex();
        SequenceDocument sequenceDocument;
        try {
            // Resolves the selection's sequence index against this viewer's documents; a
            // DocumentOperationException is rethrown unchecked.
            sequenceDocument = annotationSequenceIndex.getSequence(Arrays.asList(annotatedDocuments));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        boolean foundSelection = false;

        try {
            filteredList.getReadWriteLock().readLock().lock();
            // The scan runs under the filtered list's read lock, so it sees only visible rows. The
            // first match is selected and scrolled into view.
            for (int i = 0; i < filteredList.size(); i++) {
                AnnotationRow annotationRow = filteredList.get(i);
                if (annotationRow.sequenceDocument.equals(sequenceDocument) && annotationRow.annotation.equals(sequenceAnnotation)) {
                    foundSelection = true;
                    updatingSelection = true;
                    selectionModel.setSelectionInterval(i, i);
                    updatingSelection = false;
                    table.scrollRectToVisible(table.getCellRect(i, 0, false));
                    break;
                }
            }
        } finally {
            filteredList.getReadWriteLock().readLock().unlock();
        }

        if (!foundSelection) {
            updatingSelection = true;
            selectionModel.clearSelection();
            updatingSelection = false;
        }
        return true;
    }

    /**
     * Acts only on permanent closure: it sets the flag that the loader loops and paint overrides
     * check, and disposes the panel.
     */
    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() { public void noLongerViewed(boolean isTemporary) {
            if (!isTemporary) {
                sortedList.setNoLongerViewed(true);
                panel.dispose();
            }
        }};
    }

    public JComponent getPrintableComponent() {
        return scrollPane;
    }

    /**
     * Converts the table selection into a SequenceSelection: no rows gives an empty selection; one
     * row gives its sequence index and annotation; several rows give one interval per annotation
     * interval. It returns the handler's result, which the selection listener uses to decide
     * whether navigation is happening.
     */
    public static boolean publishSelection(EventSelectionModel1_6<AnnotationRow> eventSelectionModel, DocumentViewerMessageHandler messageHandler) {
        Utils.j();
        SequenceSelection sequenceSelection = new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>());
        EventList selected = eventSelectionModel.getSelected();
        try {
            if (selected.size() ==0) {
                sequenceSelection = new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>());
            } else if (selected.size() == 1) {
                AnnotationRow annotationRow = (AnnotationRow) selected.get(0);
                sequenceSelection = new SequenceSelection(annotationRow.sequenceIndex, annotationRow.annotation);
            } else {
                List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
                for (Object oSelected : selected) {
                    AnnotationRow annotationRow = (AnnotationRow) oSelected;
                    for (SequenceAnnotationInterval interval : annotationRow.annotation.getIntervals()) {
                        intervals.add(new SequenceSelection.SelectionInterval(annotationRow.sequenceIndex, interval.asInterval()));
                    }
                }
                sequenceSelection = new SequenceSelection(intervals);
            }
        } catch (IndexOutOfBoundsException e) {
            String message = "AnnotationTable eventSelectionModel IndexOutOfBoundsException (GEN-15150): " + e.getMessage();
            Logs.warning(message);
            com.nordedex.geneious.common.talkback.client.e.b(message + " class=" + AnnotationTableViewer.class.getName());
        }
        return messageHandler.setSequenceSelection(sequenceSelection, AnnotationTableViewer.class.getName());
    }


    /**
     * This class allows an AnnotationRow to contain a sequence of type nucleotide or amino acid without having to have a specific sequence document
     */
    static class FakeNucleotideConsensusSequenceDocument extends FakeConsensusSequenceDocument implements NucleotideSequenceDocument {
        FakeNucleotideConsensusSequenceDocument(SequenceCharSequence fakeConsensusCharSequence, List<SequenceAnnotation> consensusSequenceAnnotations, SequenceTrack.Manager trackManager) {
            super(fakeConsensusCharSequence, consensusSequenceAnnotations, trackManager);
        }
    }
    
    static class FakeAminoAcidConsensusSequenceDocument extends FakeConsensusSequenceDocument implements AminoAcidSequenceDocument {
        FakeAminoAcidConsensusSequenceDocument(SequenceCharSequence fakeConsensusCharSequence, List<SequenceAnnotation> consensusSequenceAnnotations, SequenceTrack.Manager trackManager) {
            super(fakeConsensusCharSequence, consensusSequenceAnnotations, trackManager);
        }
    }

    public static abstract class FakeConsensusSequenceDocument implements SequenceDocument, SequenceTrack.Manager.Provider {
        private final SequenceCharSequence charSequence;
        private final List<SequenceAnnotation> annotations;
        private final SequenceTrack.Manager trackManager;

        protected FakeConsensusSequenceDocument(SequenceCharSequence fakeConsensusCharSequence, List<SequenceAnnotation> consensusSequenceAnnotations, SequenceTrack.Manager trackManager) {
            this.charSequence = fakeConsensusCharSequence;
            this.annotations = consensusSequenceAnnotations;
            this.trackManager = trackManager;
        }
        public String getSequenceString() {
            throw new RuntimeException("Not Implemented!");
        }
        public int getSequenceLength() {
            throw new RuntimeException("Not Implemented!");
        }
        public SequenceCharSequence getCharSequence() {
            return charSequence;
        }
        public List<SequenceAnnotation> getSequenceAnnotations() {
            return annotations;
        }
        public boolean isCircular() {
            return false;
        }
        public List<DocumentField> getDisplayableFields() {
            throw new RuntimeException("Not Implemented!");
        }
        public Object getFieldValue(String fieldCodeName) {
            throw new RuntimeException("Not Implemented!");
        }
        public String getName() {
            return "Consensus";
        }
        public URN getURN() {
            throw new RuntimeException("Not Implemented!");
        }
        public Date getCreationDate() {
            throw new RuntimeException("Not Implemented!");
        }
        public String getDescription() {
            throw new RuntimeException("Not Implemented!");
        }
        public String toHTML() {
            throw new RuntimeException("Not Implemented!");
        }
        public Element toXML() {
            throw new RuntimeException("Not Implemented!");
        }
        public void fromXML(Element element) throws XMLSerializationException {
            throw new RuntimeException("Not Implemented!");
        }
        /**
         * The assertion requires callers to accept null, since the stored track manager may be
         * null.
         */
        public SequenceTrack.Manager getTrackManager(boolean mayReturnNullIfNoTracks) {
            assert mayReturnNullIfNoTracks;
            return trackManager;
        }
    }
}
