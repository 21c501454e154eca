/*
 * Document viewer that lists the annotations of its documents in a Swing table with sorting,
 * filtering and two-way selection. The constructor chains a Glazed Lists BasicEventList into
 * SortedList1_6OnThread and then FilterList1_6OnThread, and puts the selection model on the
 * filtered list. loadAnnotations starts a background thread that builds rows through
 * addAnnotationsFromSequence and createRow. Along the way these record the columns seen per
 * annotation type and per track, the longest qualifier values and the running trim count. Table
 * selections go out through sendSelection on the event thread, while incoming selections are held
 * under selectionLock until selectInTable matches them to a row.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.common.q;
import com.nordedex.geneious.common.talkback.client.a;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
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
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants.SpecialColumn;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ExtractGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.FilterOnSingleColumnValuesAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.ShowHideColumnsGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.TranslateGeneiousAction;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.DefaultEventTableModelDev;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.FilterList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.SortedList1_6OnThread;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;

import unnamed.bO;
import unnamed.dL;
import unnamed.fB;
import unnamed.fE;
import unnamed.fU;
import unnamed.hq;

public class AnnotationTableViewer extends DocumentViewer {
    /**
     * Key in trackColumns for rows that do not come from a track.
     */
    public static final String NO_TRACK = "No track";
    public static final String DOCUMENT_NAME = SpecialColumn.DOCUMENT_NAME.getName();
    public static final String SEQUENCE_NAME = SpecialColumn.SEQUENCE_NAME.getName();
    public static final String NAME = SpecialColumn.NAME.getName();
    public static final String TYPE = SpecialColumn.TYPE.getName();
    public static final String SEQUENCE = SpecialColumn.SEQUENCE.getName();

    public static final String START = SpecialColumn.START.getName();
    public static final String STOP = SpecialColumn.STOP.getName();
    public static final String LENGTH = SpecialColumn.LENGTH.getName();
    public static final String NUMBER_OF_INTERVALS = SpecialColumn.NUMBER_OF_INTERVALS.getName();
    public static final String DIRECTION = SpecialColumn.DIRECTION.getName();

    public static final String START_WITH_GAPS = SpecialColumn.START_WITH_GAPS.getName();
    public static final String STOP_WITH_GAPS = SpecialColumn.STOP_WITH_GAPS.getName();
    public static final String LENGTH_WITH_GAPS = SpecialColumn.LENGTH_WITH_GAPS.getName();
    public static final String TRACK_NAME = SpecialColumn.TRACK_NAME.getName();
    public static final String START_ORIGINAL_SEQUENCE = SpecialColumn.START_ORIGINAL_SEQUENCE.getName();
    public static final String STOP_ORIGINAL_SEQUENCE = SpecialColumn.STOP_ORIGINAL_SEQUENCE.getName();

    /**
     * Seed of every per-type and per-track column set, and the fixed leading part of the column
     * order built by the loader thread.
     */
    public static final List<String> DEFAULT_COLUMNS = Collections.unmodifiableList(Arrays.asList(DOCUMENT_NAME, SEQUENCE_NAME, TYPE, NAME, SEQUENCE, START, STOP, LENGTH, NUMBER_OF_INTERVALS, DIRECTION));


    /**
     * Also used in selectInTable to turn an incoming selection's sequence index back into a
     * sequence.
     */
    final AnnotatedPluginDocument[] documents;
    e preferences;
    JTable table;
    JScrollPane tableScrollPane;

    final ShowHideColumnsGeneiousAction showHideColumnsAction = new ShowHideColumnsGeneiousAction();
    final FilterOnSingleColumnValuesAction typeFilterAction = new FilterOnSingleColumnValuesAction(TYPE, "Types", "Filter rows by type", IconUtilities.getIcons("annotation16.png"), "TypesFilter");
    final FilterOnSingleColumnValuesAction trackFilterAction = new FilterOnSingleColumnValuesAction(TRACK_NAME, "Tracks", "Filter rows by track", IconUtilities.getIcons("train16.png"), "TracksFilter");

    final SearchPanel searchPanel = new SearchPanel("Filter", null, true);

    GeneiousAction copyAction;

    /**
     * Maps each annotation type to the set of column names its rows use; createRow fills it and
     * the loader merges all its sets into the column order.
     */
    final Map<String, Set<String>> typeColumns = new HashMap<String, Set<String>>();
    /**
     * Same as typeColumns, but keyed by track name, or NO_TRACK for rows outside tracks.
     */
    final Map<String, Set<String>> trackColumns = new HashMap<String, Set<String>>();

    /**
     * Longest displayed value length seen per qualifier name; entries only ever grow.
     */
    final Map<String, Integer> maxQualifierLengths = new HashMap<String, Integer>();
    final HideableColumnsTableColumnModel columnModel = new HideableColumnsTableColumnModel();
    private final fE columnModelHelper = new fE(columnModel);
    final fB<fU> tableFormat = new fB<fU>(columnModelHelper);
    /**
     * Sorted list over the base list; the filtered list wraps it. Its no-longer-viewed flag is
     * checked by the loading loops and by the table's paintImmediately.
     */
    final SortedList1_6OnThread<fU> sortedList;
    final FilterList1_6OnThread<fU> filteredList;
    final dL columnOrder = new dL();

    /**
     * Types that never get a row; see isExcludedType.
     */
    private static final List<String> DERIVED_REGION_TYPES = Collections.unmodifiableList(Arrays.asList("extracted region", "translated region"));
    DefaultEventTableModelDev<fU> tableModel;
    EventSelectionModel1_6<fU> selectionModel;
    TableComparatorChooserDev<fU> comparatorChooser;

    /**
     * Raised by createRow for each trim row it keeps, and compared both with maxTrimAnnotations
     * and with the summary estimates in the loader.
     */
    int trimAnnotationCount = 0;
    /**
     * Shown code only ever sets this to true, so once trims are cut off they stay cut off for this
     * viewer.
     */
    boolean trimLimitReached = false;
    private static final String MAX_TRIM_ANNOTATIONS_PREFERENCE = "AnnotationTable.maxNumTrimAnnotations";
    // once more trim annotations than this are found, trim annotations are left out of the table
    final int maxTrimAnnotations = UserEditablePreferences.getIntSettingIfNotPresent(MAX_TRIM_ANNOTATIONS_PREFERENCE, 200000);

    /**
     * Set around selection changes made by code, so the selection listener does not send them back
     * out.
     */
    boolean ignoreSelectionChanges = false;
    /**
     * Holds the incoming annotation when selectInTable runs while the selection model has no rows
     * at all.
     */
    SequenceAnnotation pendingAnnotation;

    AnnotationTableJPanel tablePanel;
    JPanel tableWrapper;

    JComponent loadingIcon;
    final List<GeneiousAction> actions = new LinkedList<GeneiousAction>();

    /**
     * The same instance is given to both lists and consulted by setSequenceSelection before an
     * incoming selection is applied.
     */
    private hq sequenceSelectionSync = new hq();

    JPanel component;

    public AnnotationTableViewer(AnnotatedPluginDocument[] documents) {
        this.documents = documents;

        // Order matters: the lists need tablePanel, initComponents needs filteredList for the
        // loading icon, and the selection model needs the filtered list.
        tablePanel = new AnnotationTableJPanel(this, actions);
        sortedList = new SortedList1_6OnThread(new BasicEventList(), tablePanel, sequenceSelectionSync);
        filteredList = new FilterList1_6OnThread<fU>(sortedList, tableFormat, tablePanel, sequenceSelectionSync);
        // The sorted list keeps a link back to the filtered list that wraps it.
        sortedList.setFilterList(filteredList);

        initComponents();

        // Built on the filtered list, so selected indices are positions among the filtered rows,
        // as selectInTable expects.
        selectionModel = new EventSelectionModel1_6(filteredList);
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events and changes made by this class itself are dropped, so only
                // settled user selections are sent out.
                if(e.getValueIsAdjusting() || ignoreSelectionChanges) {
                    return;
                }

                Runnable sendSelection = new Runnable() {
                    public void run() {
                        sendSelection(selectionModel, getOutgoingMessageHandler());
                    }
                };

                // sendSelection asserts it is on the event thread, so from any other thread it is
                // run with invokeAndWait, which blocks until it finishes.
                if(EventQueue.isDispatchThread()) {
                    sendSelection.run();
                }
                else {
                    try {
                        ThreadUtilities.invokeAndWait(sendSelection);
                    } catch (InterruptedException e1) {
                        String msg = "AnnotationTable InterruptedException (GEN-15155 + GEN-15880): "+e1.getMessage();
                        bO.d(msg);
                        a.a(msg + " class="+AnnotationTableViewer.class.getName());
                    } catch (InvocationTargetException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        });
    }

    // Stands in for an alignment consensus so that its annotations and tracks can be listed like a sequence's
    public abstract static class FakeConsensusSequenceDocument implements SequenceDocument, SequenceTrack.Manager.Provider {

        private final SequenceCharSequence charSequence;
        private final List<SequenceAnnotation> annotations;
        /**
         * May be null; the loader passes null when the alignment has no track manager.
         */
        private final SequenceTrack.Manager trackManager;

        protected FakeConsensusSequenceDocument(SequenceCharSequence charSequence, List<SequenceAnnotation> annotations, SequenceTrack.Manager trackManager) {
            this.charSequence = charSequence;
            this.annotations = annotations;
            this.trackManager = trackManager;
        }

        /**
         * Only implicit requests are expected, matching the true passed by
         * addAnnotationsFromSequence.
         */
        public SequenceTrack.Manager getTrackManager(boolean isImplicitRequest) {
            assert(isImplicitRequest);
            return trackManager;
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

        public Object getFieldValue(String code) {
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

        public void fromXML(Element xml) throws XMLSerializationException {
            throw new RuntimeException("Not Implemented!");
        }
    }

    /**
     * Exists so type checks see an amino acid sequence; the loader chooses between the two
     * subclasses from the alignment's first sequence.
     */
    static class FakeAminoAcidConsensusSequenceDocument extends FakeConsensusSequenceDocument implements AminoAcidSequenceDocument {

        FakeAminoAcidConsensusSequenceDocument(SequenceCharSequence charSequence, List<SequenceAnnotation> annotations, SequenceTrack.Manager trackManager) {
            super(charSequence, annotations, trackManager);
        }
    }

    /**
     * Nucleotide counterpart, picked when the first sequence is a NucleotideSequenceDocument.
     */
    static class FakeNucleotideConsensusSequenceDocument extends FakeConsensusSequenceDocument implements NucleotideSequenceDocument {
        FakeNucleotideConsensusSequenceDocument(SequenceCharSequence charSequence, List<SequenceAnnotation> annotations, SequenceTrack.Manager trackManager) {
            super(charSequence, annotations, trackManager);
        }
    }

    /**
     * Builds a panel advising the sequence view table for large annotation sets. An HTML label
     * sits above a row with a button for the given action and a button that sends a
     * "selectAnnotationOptions" message to the outgoing handler. Other classes reach it through
     * recommendationPanelFor.
     */
    private JComponent createRecommendationPanel(Action action) {

        // The icon's URL goes into an img tag so the HTML label can show it inline.
        String icon = "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("annotation16.png").getIcon16()) + "\"/>";
        String recommendHtml = "<html><center><h2>Sequence view table recommended</h2>";
        recommendHtml += "You are about to view lots of annotations.<br>Performance will be much better if you use the table in the Sequence/Alignment View.<br><br>";
        recommendHtml += "You can access it from the " + icon + " 'Annotations' section of the Sequence/Alignment View controls.</center></html>";
        GLabel recommendLabel = new GLabel(recommendHtml) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Called with false on every paint of the label, before normal painting.
                AnnotationTableViewerPlugin.a(false);
                super.paintComponent(graphics);
            }
        };
        recommendLabel.setBorder(new EmptyBorder(20, 0, 0, 0));
        recommendLabel.setHorizontalAlignment(JLabel.CENTER);

        JButton actionButton = new JButton(action);

        JButton useSequenceViewButton = new JButton(new AbstractAction("Use Sequence View (fast)") {
            public void actionPerformed(ActionEvent e) {
                Element selectOptionsMessage = new Element("selectAnnotationOptions");
                getOutgoingMessageHandler().handleMessage(selectOptionsMessage, getClass().getSimpleName(), true);
            }
        });

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(actionButton);
        buttonBox.add(useSequenceViewButton);
        buttonBox.add(Box.createHorizontalGlue());

        Box box = Box.createVerticalBox();
        box.add(Box.createVerticalStrut(20));
        box.add(buttonBox);
        box.add(Box.createVerticalGlue());

        JPanel panel = new GPanel(new BorderLayout(5, 5));
        panel.add(recommendLabel, BorderLayout.NORTH);
        panel.add(box, BorderLayout.CENTER);
        return panel;
    }

    private void initComponents() {

        // Outer component; AnnotationTableViewer$4$1$1 later replaces its children with tablePanel
        // in the center.
        component = new AnnotationTableViewer$4(this, new BorderLayout());

        tableWrapper = new JPanel(new BorderLayout());

        // The overrides skip area repaints while the table is hidden, and all immediate painting
        // once the view is gone.
        table = new GTable() {
            @Override
            public void repaint(Rectangle r) {
                if (isVisible()) {
                    super.repaint(r);
                }
            }

            @Override
            public void paintImmediately(int x, int y, int w, int h) {
                if (sortedList.isNoLongerViewed()) {
                    return;
                }
                super.paintImmediately(x, y, w, h);
            }

            @Override
            public void paintImmediately(Rectangle r) {
                if (sortedList.isNoLongerViewed()) {
                    return;
                }
                super.paintImmediately(r);
            }
        };

        // The scroll pane starts around an empty placeholder panel; tablePanel.initGUIComponents
        // receives it together with tableWrapper.
        tableScrollPane = new JScrollPane(new JPanel());

        // Hidden at first and handed to the filtered list.
        loadingIcon = AnimatedIcon.getActivityIcon().createComponent();
        loadingIcon.setVisible(false);

        tablePanel.initGUIComponents(tableWrapper, tableScrollPane);

        filteredList.setFilteringIcon(loadingIcon);

        copyAction = q.a(table);
        copyAction.setEnabled(false);
    }

    /**
     * Fills actions in menu order: the two filters and the column chooser, a divider, copy, a
     * divider, then extract and translate. The last two are created here rather than in
     * initComponents because they need selectionModel, which the constructor creates after
     * initComponents, and the outgoing handler.
     */
    private void addActions() {
        actions.add(typeFilterAction);
        actions.add(trackFilterAction);
        actions.add(showHideColumnsAction);
        actions.add(new GeneiousAction.Divider());
        actions.add(copyAction);
        actions.add(new GeneiousAction.Divider());
        ExtractGeneiousAction extractAction = new ExtractGeneiousAction(selectionModel, table, getOutgoingMessageHandler());
        actions.add(extractAction);
        TranslateGeneiousAction translateAction = new TranslateGeneiousAction(selectionModel, table, getOutgoingMessageHandler());
        actions.add(translateAction);
    }

    /**
     * The actions list is filled by addActions when getOtherActions is called.
     */
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                addActions();
                return actions;
            }
        };
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Returns at once; the work runs on a thread one step below normal priority, started with the
     * time from bO.a().
     */
    public void loadAnnotations() {
        long startTime = bO.a();
        Thread loadAnnotationsAndThenTableRows = new AnnotationTableViewer$1(this, "Parse annotations and load into table", startTime);

        loadAnnotationsAndThenTableRows.setPriority(Thread.NORM_PRIORITY - 1);
        loadAnnotationsAndThenTableRows.start();

    }


    /**
     * For one sequence, adds rows in this order: trim rows made from an ImmutableSequence's
     * leading and trailing trims, rows for every annotation of every track, then rows for the
     * sequence's own annotations. The gap information and the list of "extracted region"
     * annotations are worked out once and shared by all rows of the sequence.
     */
    void addAnnotationsFromSequence(SequenceDocument seq, SequenceIndex sequenceIndex, String alignmentSequenceSuffix, AnnotatedPluginDocument document, ArrayList<fU> list) {

        SequenceCharSequence gappedSequence = seq.getCharSequence();
        SequenceGapInformation sequenceGapInformation = null;
        // Gap information is built only when the sequence holds a '-'; otherwise it stays null and
        // createRow adds no gap columns.
        if(gappedSequence.contains('-')) {
            long startTime = bO.a();
            sequenceGapInformation = new SequenceGapInformation(gappedSequence);
            bO.a(startTime, 500, "getting sequenceGapInformation for " + seq.getName());
        }

        List<SequenceAnnotation> extractedRegions = SequenceUtilities.getAnnotationsOfType(seq, "extracted region", false);

        // Trim rows are not made at all once the limit is reached.
        if (!trimLimitReached && seq instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence) seq;
            if (immutableSequence.getLeadingTrimLength() > 0) {
                // Example: with 3 leading gaps and a leading trim of 5, the trim covers 4 to 8;
                // with trailing gaps starting at 100 and a trailing trim of 10, it covers 91 to
                // 100.
                int start = immutableSequence.getLeadingGapsLength() + 1;
                int end = immutableSequence.getLeadingGapsLength() + immutableSequence.getLeadingTrimLength();
                SequenceAnnotation trimAnnotation = SequenceAnnotation.createTrimAnnotation(start, end);
                list.add(createRow(trimAnnotation, sequenceIndex, seq, extractedRegions, alignmentSequenceSuffix, document, gappedSequence, sequenceGapInformation, null));
            }

            if (immutableSequence.getTrailingTrimLength() > 0) {
                int start = immutableSequence.getTrailingGapsStartIndex() - immutableSequence.getTrailingTrimLength() + 1;
                int end = immutableSequence.getTrailingGapsStartIndex();
                SequenceAnnotation trimAnnotation = SequenceAnnotation.createTrimAnnotation(start, end);
                list.add(createRow(trimAnnotation, sequenceIndex, seq, extractedRegions, alignmentSequenceSuffix, document, gappedSequence, sequenceGapInformation, null));
            }
        }

        if (seq instanceof SequenceTrack.Manager.Provider) {
            long startTime = bO.a();
            int thresholdMillis = 400;
            SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider) seq).getTrackManager(true);
            if (trackManager != null) {
                List<SequenceTrack> tracks = trackManager.getTracks();
                for (SequenceTrack track : tracks) {
                    // Both loops stop as soon as the view is gone, keeping the rows made so far.
                    if(sortedList.isNoLongerViewed()) {
                        break;
                    }
                    long start = bO.a();
                    List<SequenceAnnotation> trackSequenceAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    bO.a(start, thresholdMillis, "getting " + trackSequenceAnnotations.size() + " trackSequenceAnnotations for track '" + track.getName() + "'");
                    for (SequenceAnnotation trackSequenceAnnotation : trackSequenceAnnotations) {
                        if(sortedList.isNoLongerViewed()) {
                            break;
                        }
                        list.add(createRow(trackSequenceAnnotation, sequenceIndex, seq, extractedRegions, alignmentSequenceSuffix, document, gappedSequence, sequenceGapInformation, track));
                    }
                    bO.a(start, thresholdMillis, "getting and parsing " + trackSequenceAnnotations.size() + " trackSequenceAnnotations for track '" + track.getName() + "'");
                }
                bO.a(startTime, 2000, "parsing " + tracks.size() + " tracks for sequenceDocument '" + seq.getName() + "'");
            }
        }
        List<SequenceAnnotation> sequenceAnnotations = seq.getSequenceAnnotations();
        // createRow returns null for excluded types and for trims past the limit, so those are
        // skipped here.
        for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
            if(sortedList.isNoLongerViewed()) {
                break;
            }
            fU row = createRow(sequenceAnnotation, sequenceIndex, seq, extractedRegions, alignmentSequenceSuffix, document, gappedSequence, sequenceGapInformation, null);
            if (row != null) {
                list.add(row);
            }
        }
    }

    /**
     * Makes one row unless the type is excluded or it is a trim past the limit. As a side effect
     * it records the row's columns under its type and its track, and updates maxQualifierLengths.
     */
    private fU createRow(SequenceAnnotation sequenceAnnotation, SequenceSelection.SequenceIndex sequenceIndex, SequenceDocument seq, List<SequenceAnnotation> extractedRegions, String alignmentSequenceSuffix, AnnotatedPluginDocument document, SequenceCharSequence gappedSequence, SequenceGapInformation sequenceGapInformation, SequenceTrack track) {
            String type = sequenceAnnotation.getType();
            if(isExcludedType(type)) {
                return null;
            }

            if("trimmed".equals(type)) {
                if(trimLimitReached) {
                    return null;
                }
                // The trim that crosses the limit still gets its row; only later ones are refused.
                // Example with a limit of 2: the third trim makes the count 3, sets the flag and
                // is returned, and the fourth returns null.
                trimAnnotationCount++;
                if(trimAnnotationCount > maxTrimAnnotations) {
                    trimLimitReached = true;
                }

            }
            // A new set starts from DEFAULT_COLUMNS; the put calls at the end store it, and put
            // stores the same set again when it already exists.
            Set<String> columns = typeColumns.get(type);

            if (columns == null) {
                columns = new HashSet<String>(DEFAULT_COLUMNS);
            }

            String trackName = track == null ? NO_TRACK : track.getName();
            Set<String> trackColumnSet = trackColumns.get(trackName);

            if(trackColumnSet == null) {
                trackColumnSet = new HashSet<String>(DEFAULT_COLUMNS);
            }

            // Rows of a gapped sequence add the three with-gaps columns to both sets.
            boolean showGaps = sequenceGapInformation != null;
            if (showGaps) {
                columns.add(START_WITH_GAPS);
                columns.add(STOP_WITH_GAPS);
                columns.add(LENGTH_WITH_GAPS);

                trackColumnSet.add(START_WITH_GAPS);
                trackColumnSet.add(STOP_WITH_GAPS);
                trackColumnSet.add(LENGTH_WITH_GAPS);
            }

            if(track != null) {
                columns.add(TRACK_NAME);
                trackColumnSet.add(TRACK_NAME);
            }

            List<SequenceAnnotationQualifier> qualifiers = sequenceAnnotation.getQualifiers();
            for (SequenceAnnotationQualifier qualifier : qualifiers) {
                // Qualifiers whose name starts with ".hidden_", and those with a blank displayed
                // value, add no column.
                if (qualifier.getName().startsWith(".hidden_")) {
                    continue;
                }
                String displayedValue = qualifier.getDisplayedValue(false);
                if (displayedValue != null && !displayedValue.trim().equals("")) {
                    String qualifierName = qualifier.getName();
                    columns.add(qualifierName);
                    trackColumnSet.add(qualifierName);
                    // A missing entry counts as 0, so any non-blank value is stored. Example:
                    // "note" values of length 3, then 6, then 4 leave 6.
                    Integer currentLongest = maxQualifierLengths.get(qualifierName);
                    int newCurrentLongest = currentLongest == null ? 0 : currentLongest;
                    if (displayedValue.length() > newCurrentLongest) {
                        maxQualifierLengths.put(qualifierName, displayedValue.length());
                    }
                }
            }

            fU newFU = new fU(sequenceAnnotation, sequenceIndex, track, seq, extractedRegions, alignmentSequenceSuffix, gappedSequence, sequenceGapInformation, document);
            // When newFU.a() is true, the original-sequence start and stop columns are added to
            // both sets.
            if (newFU.a()) {
                columns.add(START_ORIGINAL_SEQUENCE);
                trackColumnSet.add(START_ORIGINAL_SEQUENCE);
                columns.add(STOP_ORIGINAL_SEQUENCE);
                trackColumnSet.add(STOP_ORIGINAL_SEQUENCE);
            }
            typeColumns.put(type, columns);
            trackColumns.put(trackName, trackColumnSet);
            return newFU;
    }

    /**
     * True for "extracted region", "translated region" and any type starting with "invisible_".
     */
    public static boolean isExcludedType(String type) {
        return DERIVED_REGION_TYPES.contains(type) || type.startsWith("invisible_");
    }

    /**
     * The summary's count of trimmed regions of immutable sequences plus its count of "trimmed"
     * annotations, used to judge the limit before rows exist.
     */
    static long countTrimAnnotations(SequenceListSummary summary) {
        return summary.getNumberOfImmutableSequenceTrimmedRegions() + summary.getNumberOfAnnotationsOfType("trimmed");
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // The selection is stored under selectionLock and applied at once only when
            // sequenceSelectionSync.a_2() is true, after which sequenceSelectionSync.a() is
            // called. Otherwise it waits in incomingSelection for applyIncomingSelection. It
            // always returns true, and a newer selection replaces one still waiting.
            public boolean setSequenceSelection(SequenceSelection sequenceSelection, String source) {
                synchronized(selectionLock) {
                    incomingSelection = sequenceSelection;
                    if (sequenceSelectionSync.a_2()) {
                        applyIncomingSelection();
                        sequenceSelectionSync.a();
                    }
                }
                return true;
            }

            // No message is handled here.
            public boolean handleMessage(Element xmlElementContainingMessage, String source, boolean allowUserInteraction) {
                return false;
            }
        };
    }

    /**
     * Applies and clears a waiting selection at most once. Calling it from setSequenceSelection
     * while selectionLock is held works because Java monitors are reentrant.
     */
    public void applyIncomingSelection() {
        synchronized (selectionLock) {
            if(incomingSelection != null) {
                selectInTable();
                incomingSelection = null;
            }
        }
    }

    /**
     * Guards incomingSelection, which the message handler writes and applyIncomingSelection reads
     * and clears.
     */
    private final Object selectionLock = new Object();
    private SequenceSelection incomingSelection = null;

    /**
     * Selects the filtered row matching the incoming annotation on the incoming sequence and
     * scrolls to it. A null annotation or no match clears the selection instead. It always returns
     * true.
     */
    private boolean selectInTable() {
        SequenceAnnotation annotation = incomingSelection.getAnnotation();
        int countSelectedRows = selectionModel.getSelected().size() + selectionModel.getDeselected().size();

        if(countSelectedRows == 0) {
            // no rows in the selection model yet, so keep the annotation for later
            pendingAnnotation = annotation;
            return true;
        }
        if(annotation == null) {
            ignoreSelectionChanges = true;
            selectionModel.clearSelection();
            ignoreSelectionChanges = false;
            return true;
        }
        SequenceIndex sequenceIndex = incomingSelection.getAnnotationSequenceIndex();
        SequenceDocument sequence;
        try {
            // The index is resolved against this viewer's documents; a failure becomes a
            // RuntimeException.
            sequence = sequenceIndex.getSequence(Arrays.asList(documents));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }

        boolean selected = false;
        try {
            // The scan holds the filtered list's read lock so rows cannot change under it, and the
            // lock is released in finally.
            filteredList.getReadWriteLock().readLock().lock();
            int size = filteredList.size();
            // A linear scan comparing row.a_2 with the resolved sequence and row.a with the
            // annotation; the first match wins. Example: a match at position 120 selects 120 to
            // 120 and scrolls the cell at row 120, column 0 into view.
            for (int i = 0; i < size; i++) {
                fU row = filteredList.get(i);
                if(row.a_2.equals(sequence) && row.a.equals(annotation)) {
                    ignoreSelectionChanges = true;
                    selectionModel.setSelectionInterval(i, i);
                    ignoreSelectionChanges = false;
                    Rectangle cellRect = table.getCellRect(i, 0, false);
                    table.scrollRectToVisible(cellRect);
                    selected = true;
                    break;
                }
            }
        }
        finally {
            filteredList.getReadWriteLock().readLock().unlock();
        }
        if(!selected) {
            ignoreSelectionChanges = true;
            selectionModel.clearSelection();
            ignoreSelectionChanges = false;
        }
        return true;
    }


    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            // A cancelled view changes nothing. Otherwise the sorted list's flag stops the loading
            // loops and immediate painting, and the table panel is disposed.
            public void noLongerViewed(boolean viewCancelled) {
                if (viewCancelled) {
                    return;
                }
                sortedList.setNoLongerViewed(true);
                tablePanel.dispose();
            }
        };
    }

    public JComponent getPrintableComponent() {
        return tableScrollPane;
    }

    /**
     * Turns the selected rows into one SequenceSelection, passes it to handler and returns the
     * handler's answer. No rows give an empty selection, one row gives a selection of that row's
     * annotation with row.a_4, and several rows give one interval per annotation interval.
     * Example: two rows with 1 and 3 intervals give 4 intervals.
     */
    public static boolean sendSelection(EventSelectionModel1_6<fU> selectionModel, DocumentViewerMessageHandler handler) {
        Utils.assertIsDispatchThread();
        SequenceSelection sequenceSelection = new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>());
        EventList<fU> selectedRows = selectionModel.getSelected();
        try {
            if (selectedRows.size() == 0) {
                sequenceSelection = new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>());
            } else if (selectedRows.size() == 1) {
                fU row = selectedRows.get(0);
                sequenceSelection = new SequenceSelection(row.a_4, row.a);
            } else {
                List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
                for (fU row : selectedRows) {
                    for (SequenceAnnotationInterval interval : row.a.getIntervals()) {
                        intervals.add(new SequenceSelection.SelectionInterval(row.a_4, interval.asInterval()));
                    }
                }
                sequenceSelection = new SequenceSelection(intervals);
            }
        } catch (IndexOutOfBoundsException e) {
            String msg = "AnnotationTable eventSelectionModel IndexOutOfBoundsException (GEN-15150): "+e.getMessage();
            bO.d(msg);
            a.a(msg + " class="+AnnotationTableViewer.class.getName());
        }

        return handler.setSequenceSelection(sequenceSelection, AnnotationTableViewer.class.getName());
    }

    /**
     * Static way into the private createRecommendationPanel.
     */
    static JComponent recommendationPanelFor(AnnotationTableViewer viewer, Action action) {
        return viewer.createRecommendationPanel(action);
    }

}
