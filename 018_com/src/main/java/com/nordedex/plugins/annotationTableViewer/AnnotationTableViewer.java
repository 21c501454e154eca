/*
 * Builds a sortable, filterable table of sequence annotations for the viewed documents. A
 * LoadThread walks the documents and calls addAnnotations, which turns each annotation into an
 * AnnotationRow through createRow and records the columns each annotation type and each track
 * needs. The rows go into sortedList, filterList reads from sortedList, and the table model and
 * selectionModel read filterList. Selection flows both ways: SelectionChangeListener sends the
 * table's selection out through sendSelection, and the incoming handler stores a requested
 * sequenceSelection under selectionLock and applies it through selectRowFor. Setting sortedList's
 * no-longer-viewed flag makes every loading loop stop early and makes the table skip immediate
 * painting.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.common.q;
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ExtractGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.FilterOnSingleColumnValuesAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ShowHideColumnsGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.TranslateGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.DefaultEventTableModelDev;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.FilterList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.SortedList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;
import com.nordedex.utilities.ae;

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

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;

import unnamed.AnnotationRow;
import unnamed.ColumnFormat;
import unnamed.ColumnVisibilityController;
import unnamed.PendingFlag;
import unnamed.PerformanceLogger;
import unnamed.RowMatcher;

/**
 * Shows the annotations of the viewed sequence documents in a sortable, filterable table.
 */
public class AnnotationTableViewer extends DocumentViewer {

    /**
     * Every new column set starts from these names. createRow seeds a type or track seen for the
     * first time with them. LoadThread puts them first, in this order, placing Track Name after
     * Sequence Name and each gap or original-sequence variant right after Minimum, Maximum or
     * Length.
     */
    public static final List<String> DEFAULT_COLUMNS =
            Collections.unmodifiableList(Arrays.asList("Document Name", "Sequence Name", "Type", "Name", "Sequence", "Minimum", "Maximum", "Length", "# Intervals", "Direction"));

    /**
     * Annotations of these types never get a row: createRow returns null for them before any trim
     * counting or column bookkeeping.
     */
    public static final List<String> EXCLUDED_TYPES = Collections.unmodifiableList(Arrays.asList("extracted region", "translated region"));

    /**
     * Read in order by LoadThread, and used by selectRowFor to turn an incoming SequenceIndex back
     * into a sequence document.
     */
    final AnnotatedPluginDocument[] documents;
    /**
     * Stays null until LoadThread creates it at the start of its run; it is then handed to
     * comparatorChooser.
     */
    AnnotationTablePreferences preferences;
    JTable table;

    JScrollPane scrollPane;

    final ShowHideColumnsGeneiousAction showHideColumnsAction = new ShowHideColumnsGeneiousAction();

    /**
     * Filters keyed on the Type and Track Name column values; addActions puts them first among the
     * toolbar actions.
     */
    final FilterOnSingleColumnValuesAction typeFilterAction = new FilterOnSingleColumnValuesAction("Type", "Types", "Filter rows by type", IconUtilities.getIcons("annotation16.png"), "TypesFilter");
    final FilterOnSingleColumnValuesAction trackFilterAction = new FilterOnSingleColumnValuesAction("Track Name", "Tracks", "Filter rows by track", IconUtilities.getIcons("train16.png"), "TracksFilter");

    final SearchPanel searchPanel = new SearchPanel("Filter", null, true);

    GeneiousAction copyAction; //< GeneiousAction returned by getActionProvider.

    /**
     * Maps each annotation type, and each track name, to the set of column names its rows can
     * fill. Rows outside any track are filed under "No track". createRow only ever adds to these
     * sets, and LoadThread unions the type sets to choose the visible columns.
     */
    final Map<String, Set<String>> typesToColumns = new HashMap<String, Set<String>>();
    final Map<String, Set<String>> tracksToColumns = new HashMap<String, Set<String>>();

    /**
     * Longest value seen for each qualifier name, in characters; createRow only ever raises an
     * entry.
     */
    final Map<String, Integer> maxQualifierLengths = new HashMap<String, Integer>();

    /**
     * columnFormat is built on this column model, and rowMatcher on columnFormat; rowMatcher is
     * the matcher filterList applies, so filtering and display work from the same column model.
     */
    final HideableColumnsTableColumnModel columnModel = new HideableColumnsTableColumnModel();
    private final ColumnFormat columnFormat = new ColumnFormat(columnModel);
    final RowMatcher<AnnotationRow> rowMatcher = new RowMatcher<AnnotationRow>(columnFormat);

    // all rows; filled by the load thread started in loadAnnotations()
    final SortedList1_6OnThread<AnnotationRow> sortedList;

    // the rows of sortedList accepted by rowMatcher
    final FilterList1_6OnThread<AnnotationRow> filterList;

    /**
     * Receives the ordered visible column names from LoadThread and is passed to the table model.
     */
    final ColumnVisibilityController columnVisibility = new ColumnVisibilityController();

    /**
     * tableModel and comparatorChooser stay null until LoadThread builds them, after all rows have
     * been added.
     */
    DefaultEventTableModelDev<AnnotationRow> tableModel;

    EventSelectionModel1_6<AnnotationRow> selectionModel;

    TableComparatorChooserDev<AnnotationRow> comparatorChooser;

    /**
     * trimmedCount counts the "trimmed" rows created so far. trimmedLimitReached is set to true
     * when that count passes maxTrimAnnotations, or when a summary predicts it will. The limit
     * comes from a user setting, 200000 if absent. Nothing here sets the flag back to false, and
     * once it is set no more trim rows are made.
     */
    int trimmedCount = 0;
    boolean trimmedLimitReached = false;
    final int maxTrimAnnotations = UserEditablePreferences.getIntSettingIfNotPresent("AnnotationTable.maxNumTrimAnnotations", 200000);

    /**
     * Set around every selection change made in code, so SelectionChangeListener does not send
     * those changes back out.
     */
    boolean ignoreSelectionEvents = false;

    /**
     * Set by selectRowFor when a selection request arrives before the table has any rows.
     */
    SequenceAnnotation lastAnnotation;
    AnnotationTableJPanel panel;
    JPanel mainPanel;
    JComponent activityIcon;
    /**
     * Toolbar actions. The panel gets this list in the constructor, before addActions fills it.
     */
    final List<GeneiousAction> otherActions = new LinkedList<GeneiousAction>();

    /**
     * The same flag is given to sortedList and filterList. When it is pending, an incoming
     * selection is applied immediately and the flag is cleared.
     */
    private PendingFlag pendingFlag = new PendingFlag ();
    /**
     * @param documents The documents available to this viewer
     */
    public AnnotationTableViewer(AnnotatedPluginDocument[] documents) {
        this.documents = documents;
        // The panel has to exist before the lists, because both list constructors take it.
        panel = new AnnotationTableJPanel(this, otherActions);
        // The sorted list wraps an empty base list; LoadThread adds all rows to it later in one
        // step.
        sortedList = new SortedList1_6OnThread<AnnotationRow>(new BasicEventList<AnnotationRow>(), panel, pendingFlag);

        // filterList reads from sortedList, so the table shows the sorted rows that pass
        // rowMatcher.
        filterList = new FilterList1_6OnThread<AnnotationRow>(sortedList, rowMatcher, panel, pendingFlag);

        sortedList.setFilterList(filterList);
        /* create table*/
        createTable();
        /* create the selection model*/
        selectionModel = new EventSelectionModel1_6<AnnotationRow>(filterList);
        // The selection model is built over filterList, so its indices are the visible row
        // positions that selectRowFor iterates.
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Changes to the selection are sent to other viewers unless ignoreSelectionEvents is set.
        selectionModel.addListSelectionListener(new SelectionChangeListener(this));
    }

    /**
     * Creates the table, a scroll pane holding only an empty panel, a hidden activity icon and the
     * copy action. The table has no model or selection model yet; LoadThread sets both once the
     * rows are loaded.
     */
    private void createTable() {
        mainPanel = new JPanel(new BorderLayout());

        this.table = new GTable() {
            // Skip painting while hidden or once the viewer is no longer viewed.
            @Override
            public void repaint(Rectangle r) {
                if (isVisible()){
                    super.repaint(r);
                }
            }

            // Both paintImmediately overloads return without painting once sortedList has been
            // flagged as no longer viewed.
            @Override
            public void paintImmediately(int x, int y, int w, int h) {
                if (sortedList.isNoLongerViewed()){
                    return;
                }
                super.paintImmediately(x, y, w, h);
            }

            @Override
            public void paintImmediately(Rectangle r) {
                if (sortedList.isNoLongerViewed()){
                    return;
                }
                super.paintImmediately(r);
            }
        };

        this.scrollPane = new JScrollPane(new JPanel());

        this.activityIcon = AnimatedIcon.getActivityIcon().createComponent();
        activityIcon.setVisible(false);

        panel.initGUIComponents(mainPanel, scrollPane);
        // filterList is given the activity icon as its filtering icon.
        filterList.setFilteringIcon(activityIcon);

        copyAction = q.a(table);
        // The copy action starts out disabled.
        copyAction.setEnabled(false);
    }

    /**
     * Appends the toolbar actions in display order: the two filters, show/hide columns, a divider,
     * copy, a divider, then extract and translate. Extract and translate both work on
     * selectionModel and the table, and send their results through the outgoing message handler.
     */
    private void addActions() {
        otherActions.add(typeFilterAction);
        otherActions.add(trackFilterAction);
        otherActions.add(showHideColumnsAction);
        otherActions.add(new GeneiousAction.Divider());

        otherActions.add(copyAction);
        otherActions.add(new GeneiousAction.Divider());

        GeneiousAction extractAction = new ExtractGeneiousAction(selectionModel, table,getOutgoingMessageHandler() );
        otherActions.add(extractAction);

        GeneiousAction translateAction = new TranslateGeneiousAction(selectionModel, table, getOutgoingMessageHandler());
        otherActions.add(translateAction);
    }

    /**
     * Each call returns a new provider whose getOtherActions runs addActions and then returns the
     * shared otherActions list.
     */
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                addActions();
                return otherActions;
            }
        };
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Parses the annotations and loads them into the table on a background thread.
     */
    public void loadAnnotations() {
        // The timer starts here, so LoadThread's log messages measure from the load request. The
        // thread runs one step below normal priority.
        long startTime = PerformanceLogger.startTimer();
        Thread laterThread = new LoadThread(this, "Parse annotations and load into table", startTime);
        laterThread.setPriority(Thread.NORM_PRIORITY - 1);
        laterThread.start();
    }

    /**
     * Appends to annotationRows the rows for one sequence, in three passes. First come synthetic
     * trim annotations for an ImmutableSequence's leading and trailing trims, then every track's
     * annotations if the document provides tracks, then the document's own annotations. Each pass
     * stops as soon as the viewer is no longer viewed. Gap information is built only when the
     * characters contain '-', so only those rows add the "with gaps" columns.
     */
    void addAnnotations(SequenceDocument sequenceDocument, SequenceSelection.SequenceIndex sequenceIndex, String sequenceViewString, AnnotatedPluginDocument annotatedPluginDocument, ArrayList<AnnotationRow> annotationRows) {
        SequenceCharSequence chars =  sequenceDocument.getCharSequence();
        SequenceGapInformation sequenceGapInformation = null;
        if (chars.contains('-'))
        {
            long t0 = PerformanceLogger.startTimer();
            sequenceGapInformation = new SequenceGapInformation(chars);
            PerformanceLogger.logIfSlow(t0, 500, "getting sequenceGapInformation for "+ sequenceDocument.getName());
        }
        // Extracted-region annotations are fetched once per sequence and passed to every row, even
        // though rows of that type are themselves excluded by createRow.
        List<SequenceAnnotation> extractionAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region",false);
        // Trim rows are skipped for the whole sequence once the trim limit has been reached,
        // whether it was predicted from a summary or counted.
        if (!trimmedLimitReached && sequenceDocument instanceof ImmutableSequence) {
            ImmutableSequence iSeq = (ImmutableSequence) sequenceDocument;
            if (iSeq.getLeadingTrimLength() > 0) {
                // Covers the trim that sits just after the leading gaps, with inclusive bounds: 3
                // leading gaps and a trim length of 5 give positions 4 to 8.
                SequenceAnnotation trimAnnotation = SequenceAnnotation.createTrimAnnotation(iSeq.getLeadingGapsLength() + 1, iSeq.getLeadingGapsLength() + iSeq.getLeadingTrimLength());
                AnnotationRow row = createRow(trimAnnotation, sequenceIndex, sequenceDocument, extractionAnnotations, sequenceViewString, annotatedPluginDocument, chars, sequenceGapInformation, null);
                // createRow returns null for excluded types and for trims past the limit, so only
                // real rows are added.
                if (row != null) {
                    annotationRows.add(row);
                }
            }
            if (iSeq.getTrailingTrimLength() > 0) {
                // Covers the trim that ends at the trailing gaps start index: an index of 100 and
                // a trim length of 10 give positions 91 to 100.
                SequenceAnnotation trimAnnotation = SequenceAnnotation.createTrimAnnotation(iSeq.getTrailingGapsStartIndex() - iSeq.getTrailingTrimLength() + 1, iSeq.getTrailingGapsStartIndex());
                AnnotationRow row = createRow(trimAnnotation, sequenceIndex, sequenceDocument, extractionAnnotations, sequenceViewString, annotatedPluginDocument, chars, sequenceGapInformation, null);
                if (row != null) {
                    annotationRows.add(row);
                }
            }
        }

        if(sequenceDocument instanceof SequenceTrack.Manager.Provider)
        {
            long t0 = PerformanceLogger.startTimer();
            int expectedSequenceCount = 400;
            // Asks for read-write access, the only access FakeConsensusSequenceDocument accepts. A
            // null manager means the sequence gets no track rows.
            SequenceTrack.Manager manager = ((SequenceTrack.Manager.Provider) sequenceDocument).getTrackManager(true);
            if(manager != null)
            {
                List<SequenceTrack> tracks = manager.getTracks();
                for(SequenceTrack track : tracks)
                {
                    if (sortedList.isNoLongerViewed()){
                        break;
                    }
                    long lData = PerformanceLogger.startTimer();
                    List<SequenceAnnotation> sequenceAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    PerformanceLogger.logIfSlow(lData, 400, "getting " +sequenceAnnotations.size() +" trackSequenceAnnotations for track '" + track.getName()+"'");
                    for(SequenceAnnotation annotation : sequenceAnnotations)
                    {
                        // This break only leaves the annotation loop; the check at the top of the
                        // track loop then ends that loop as well.
                        if (sortedList.isNoLongerViewed()){
                            break;
                        }
                        // Track rows carry their track, so they are filed under the track's name
                        // and add the Track Name column.
                        AnnotationRow row = createRow(annotation, sequenceIndex, sequenceDocument, extractionAnnotations, sequenceViewString, annotatedPluginDocument, chars, sequenceGapInformation, track);
                        if (row != null) {
                            annotationRows.add(row);
                        }
                    }
                    PerformanceLogger.logIfSlow(lData, 400, "getting and parsing " +sequenceAnnotations.size() +" trackSequenceAnnotations for track '" + track.getName()+"'");
                }
                PerformanceLogger.logIfSlow(t0, 2000, "parsing " + tracks.size() + " tracks for sequenceDocument '" +sequenceDocument.getName()+"'");
            }
        }
        // The document's own annotations get a null track, so their rows fall under "No track".
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();

        for(SequenceAnnotation annotation : annotations)
        {
            if (sortedList.isNoLongerViewed()){
                break;
            }
            AnnotationRow row = createRow(annotation, sequenceIndex, sequenceDocument, extractionAnnotations, sequenceViewString, annotatedPluginDocument, chars, sequenceGapInformation, null);
            if (row != null) {
                annotationRows.add(row);
            }
        }
    }

    /**
     * Returns null for excluded types, and for trim annotations once the limit is reached.
     * Otherwise it builds the row and widens the column sets for its type and its track with the
     * gap columns, Track Name, every visible non-blank qualifier and, when the row has them, the
     * original-sequence bounds. A type or track seen for the first time starts from
     * DEFAULT_COLUMNS.
     */
    private AnnotationRow createRow(SequenceAnnotation annotation, SequenceSelection.SequenceIndex sequenceIndex, SequenceDocument sequenceDocument, List<SequenceAnnotation> extractionAnnotations, String sequenceViewString, AnnotatedPluginDocument annotatedPluginDocument, SequenceCharSequence chars, SequenceGapInformation sequenceGapInformation, SequenceTrack track) {
        String type = annotation.getType();
        if (EXCLUDED_TYPES.contains(type)){
            return null;
        }
        if("trimmed".equals(type)) {
            if(trimmedLimitReached) {
                return null;
            }
            // The count rises before the check, so the trim that pushes it past the limit still
            // gets a row. With a limit of 2, the third trim sets the flag and is kept, and the
            // fourth returns null. LoadThread then removes every trim row.
            trimmedCount++;
            if(trimmedCount > maxTrimAnnotations) {
                trimmedLimitReached = true;
            }
        }
        // A new set is not in the map until the put at the end, which stores it even when the
        // annotation adds no qualifiers.
        Set<String> toAddTo = typesToColumns.get(type);
        if(toAddTo == null){
            toAddTo = new HashSet<String>(DEFAULT_COLUMNS);
        }
        String trackName;
        if (track == null) {
             trackName = "No track";
         }
        else{
            trackName = track.getName();
        }
        Set<String> toAddToTrackColumns = tracksToColumns.get(trackName);
        if(toAddToTrackColumns == null){
            toAddToTrackColumns = new HashSet<String>(DEFAULT_COLUMNS);
        }
        if (sequenceGapInformation != null)
        {
            toAddTo.add("Min (with gaps)");
            toAddTo.add("Max (with gaps)");
            toAddTo.add("Length (with gaps)");

            toAddToTrackColumns.add("Min (with gaps)");
            toAddToTrackColumns.add("Max (with gaps)");
            toAddToTrackColumns.add("Length (with gaps)");

        }

        if(track != null) {
            toAddTo.add("Track Name");
            toAddToTrackColumns.add("Track Name");
        }

        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()){
            // Qualifiers named with the ".hidden_" prefix, and those with null or blank values,
            // add neither a column nor a length.
            if(qualifier.getName().startsWith(".hidden_")){
                continue;
            }
            String value = qualifier.getValue();
            if (value == null || value.trim().equals("")){
                continue;
            }
            String qualifierName = qualifier.getName();
            toAddTo.add(qualifierName);
            toAddToTrackColumns.add(qualifierName);
            Integer existingMax = maxQualifierLengths.get(qualifierName);
            // Keeps the longest length seen: values of length 3, then 7, then 5 leave 7.
            if(existingMax == null || value.length() > existingMax) {
                maxQualifierLengths.put(qualifierName, value.length());
            }
        }

        AnnotationRow newRow = new AnnotationRow(annotation, sequenceIndex, track, sequenceDocument, extractionAnnotations, sequenceViewString, chars, sequenceGapInformation, annotatedPluginDocument);

        // The original-sequence columns depend on the built row, so they are checked after
        // construction rather than from the annotation.
        if(newRow.hasOriginalSequenceBounds()) {
            toAddTo.add("Min (original sequence)");
            toAddToTrackColumns.add("Min (original sequence)");

            toAddTo.add("Max (original sequence)");
            toAddToTrackColumns.add("Max (original sequence)");
        }
        typesToColumns.put(type, toAddTo);
        tracksToColumns.put(trackName,toAddToTrackColumns) ;
        return newRow;
    }
    /**
     * Predicts the number of trim rows a summary stands for: the immutable-sequence trimmed
     * regions plus the annotations already of type "trimmed". LoadThread adds this to trimmedCount
     * and compares the sum with maxTrimAnnotations.
     */
    static long countTrimmedRegions(SequenceListSummary summary) {
        return summary.getNumberOfImmutableSequenceTrimmedRegions() + summary.getNumberOfAnnotationsOfType("trimmed");
    }

    /**
     * The latest selection requested by another viewer. It is read and written only while holding
     * selectionLock, and it is cleared once it has been applied.
     */
    private SequenceSelection sequenceSelection = null;
    private final Object selectionLock = new Object();

    /**
     * Each call returns a new handler. setSequenceSelection always reports success, and
     * handleMessage declines every XML message.
     */
    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler()
    {
        return new DocumentViewerMessageHandler()
        {
            public boolean setSequenceSelection(SequenceSelection newSelection, String selectionCauseTag)
            {
                synchronized (selectionLock)
                {
                    // The request is stored even when it is not applied now; it stays in
                    // sequenceSelection until applyPendingSelection runs.
                    sequenceSelection = newSelection;
                    if(sequenceSelection != null && sequenceSelection.getAnnotation() != null)
                    {
                    }
                    // Applies the request at once only while pendingFlag is pending, then clears
                    // the flag. The nested lock taken in applyPendingSelection is the same
                    // monitor, which Java lets a thread re-enter.
                    if(pendingFlag.isPending())
                    {
                        applyPendingSelection();
                        pendingFlag.clear();
                    }
                }
                return true;
            }

            @Override
            public boolean handleMessage(final Element xmlMessageRoot, String fromReference, boolean isBroadcast) {
                return false;
            }
        };
    }
    /**
     * Applies the stored selection and then discards it, and does nothing when none is stored. It
     * holds selectionLock, so it cannot interleave with a new incoming request.
     */
    public void applyPendingSelection()
    {
        synchronized (selectionLock){
            if (sequenceSelection != null)
            {
                if (sequenceSelection.getAnnotation() != null)
                {
                }
                selectRowFor ();
                sequenceSelection = null;
            }
        }
    }


    /** Apply sequenceSelection to selectionModel, or deselect all.
     * Does not clear sequenceSelection, which must be non-null.
     * */
    private final boolean selectRowFor ()
    {
        SequenceAnnotation annotation = sequenceSelection.getAnnotation();
        // Selected plus deselected covers every row of filterList. When both are empty, the
        // annotation is only remembered and nothing is selected.
        if(selectionModel.getSelected().size()+selectionModel.getDeselected().size() ==0)  //< table has no rows yet
        {
            lastAnnotation = annotation;
            return true;
        }
        // A selection without an annotation clears the table selection, with events suppressed so
        // the clear is not sent back out.
        if(annotation == null)
        {
            ignoreSelectionEvents = true;
            selectionModel.clearSelection();
            ignoreSelectionEvents = false;
            return true;
        }
        Set<SequenceSelection.SequenceIndex> sequenceIndices = sequenceSelection.getSelectedSequenceIndices();
        SequenceSelection.SequenceIndex[] sequenceIndex1 = sequenceIndices.toArray(new SequenceSelection.SequenceIndex[sequenceIndices.size()]);
        // Only the first selected sequence index is used; the assert states that exactly one is
        // expected.
        assert sequenceIndex1.length == 1;
        SequenceSelection.SequenceIndex sequenceIndex = sequenceIndex1[0];
        SequenceDocument sequenceDocument;
        boolean found = false;
        try
        {
            // The index is resolved against this viewer's documents, and a failure is rethrown
            // unchecked.
            sequenceDocument = sequenceIndex.getSequence(Arrays.asList(documents));
        } catch (DocumentOperationException e)
        {
            throw new RuntimeException(e);
        }
        try
        {
            // The read lock is held for the whole linear scan, so rows cannot change under the
            // indices. It is released in finally, even if an exception is thrown.
            filterList.getReadWriteLock().readLock().lock();
            for(int i = 0; i < filterList.size(); i++)
            {
                AnnotationRow row = filterList.get(i);
                // A row matches when both its sequence document and its annotation are equal. The
                // first match is selected on its own and scrolled into view.
                if(row.document.equals(sequenceDocument) && row.annotation.equals(annotation))
                {
                    ignoreSelectionEvents = true;
                    selectionModel.setSelectionInterval(i, i);
                    ignoreSelectionEvents = false;
                    table.scrollRectToVisible(table.getCellRect(i, 0, false));
                    found = true;
                    break;
                }
            }
        } finally{
            filterList.getReadWriteLock().readLock().unlock();
        }
        // An annotation that is not among the filtered rows, for example one that has been
        // filtered out, leaves nothing selected.
        if(!found)
        {
            ignoreSelectionEvents = true;
            selectionModel.clearSelection();
            ignoreSelectionEvents = false;
        }
        return true;
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {

            // Undocking does not count as closing. Otherwise the lists are flagged as no longer
            // viewed, which stops the loading loops and painting, and the panel is disposed.
            public void noLongerViewed(boolean isUndocking) {
                if (!isUndocking) {
                    sortedList.setNoLongerViewed(true);
                    panel.dispose();
                }
            }
        };
    }

    public JComponent getPrintableComponent() {
        return scrollPane;
    }


    /**
     * Sends the current selection as one message, tagged with this class's name. With no row
     * selected it sends an empty interval list. With one row it sends that row's document and
     * whole annotation. With several rows it sends one interval per annotation interval, so two
     * rows with 2 and 1 intervals send 3.
     */
    public static boolean sendSelection(EventSelectionModel1_6<AnnotationRow> selectionModel, DocumentViewerMessageHandler messageHandler) {
        ae.a();
        EventList<AnnotationRow> selected = selectionModel.getSelected();
        if(selected.size() == 0) {
            return messageHandler.setSequenceSelection(new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>()), AnnotationTableViewer.class.getName());
        }
        else if(selected.size() == 1)
        {
            AnnotationRow selectRow = selected.get(0);
            return messageHandler.setSequenceSelection(new SequenceSelection(selectRow.annotatedDocument, selectRow.annotation), AnnotationTableViewer.class.getName());
        }
        else{
            List<SequenceSelection.SelectionInterval> selectedAnnotations = new ArrayList<SequenceSelection.SelectionInterval>();
            for(AnnotationRow row : selected)
            {
                for(SequenceAnnotationInterval interval : row.annotation.getIntervals())
                {
                    selectedAnnotations.add(new SequenceSelection.SelectionInterval(row.annotatedDocument, interval.asInterval()));
                }
            }
            return messageHandler.setSequenceSelection(new SequenceSelection(selectedAnnotations), AnnotationTableViewer.class.getName());
        }
    }

    /**
     * The two subclasses differ only in which sequence interface they implement; LoadThread picks
     * one from the kind of the alignment's first sequence.
     */
    static class FakeNucleotideConsensusSequenceDocument  extends FakeConsensusSequenceDocument implements NucleotideSequenceDocument {
        FakeNucleotideConsensusSequenceDocument(SequenceCharSequence sequence,  List<SequenceAnnotation> annotations, SequenceTrack.Manager manager){
            super(sequence, annotations, manager);
        }
    }

    static class FakeAminoAcidConsensusSequenceDocument  extends FakeConsensusSequenceDocument implements AminoAcidSequenceDocument {
        FakeAminoAcidConsensusSequenceDocument(SequenceCharSequence sequence,  List<SequenceAnnotation> annotations, SequenceTrack.Manager manager){
            super(sequence, annotations, manager);
        }
    }

    /**
     * Presents an alignment's consensus as a SequenceDocument, so addAnnotations can read it like
     * any sequence. It serves the given characters, annotations and track manager, reports that it
     * is not circular, and names itself "Consensus".
     */
    public static abstract class FakeConsensusSequenceDocument implements SequenceDocument, SequenceTrack.Manager.Provider {
        private final SequenceCharSequence sequence;
        private final List<SequenceAnnotation> annotations;
        private final SequenceTrack.Manager trackManager;

        protected FakeConsensusSequenceDocument(SequenceCharSequence sequence,  List<SequenceAnnotation> annotations, SequenceTrack.Manager manager) {
            this.sequence = sequence;
            this.annotations = annotations;
            this.trackManager = manager;
        }

        public SequenceTrack.Manager getTrackManager(boolean readWrite) {
            // Every caller in this code passes true.
            assert readWrite;
            return trackManager;
        }

        public String getSequenceString() {
            throw new RuntimeException("Not Implemented!");
        }

        public int getSequenceLength() {
            throw new RuntimeException("Not Implemented!");
        }

        public SequenceCharSequence getCharSequence() {
            return sequence;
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

        public Object getFieldValue(String documentField) {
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
    }
}
