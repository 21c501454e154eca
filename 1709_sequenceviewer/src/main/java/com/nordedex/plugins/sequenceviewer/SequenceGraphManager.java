/*
 * Creates the graph entries a sequence viewer draws, one set for each installed
 * SequenceGraphFactory, and organises them for display and event routing. Entries live in three
 * structures. The flat list graphs holds them in creation order, and graphGroups holds runs of
 * consecutive entries created under the same group index. graphsBySequence, filled by
 * rebuildGraphGroups with the currently visible entries, is indexed by sequence index plus two, so
 * whole-document graphs at index -2 sit in slot 0. Lookups by sequence find nothing until
 * rebuildGraphGroups has run with graphs shown. Reordering rows rewrites that array and each
 * entry's sequence index; residues, colour schemes, invalidation and mouse events are forwarded to
 * the entries.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.RuntimeFlags;
import com.nordedex.geneious.common.privateapi.DebugSettings;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Holds the sequence graphs shown by a sequence viewer.
 */
public final class SequenceGraphManager {
    /**
     * Every entry in creation order; residue updates, colour schemes, invalidation and waiting all
     * iterate this list.
     */
    private List<GraphEntry> graphs = new ArrayList<GraphEntry>();
    /**
     * Entries grouped by the group index given to addGraph; a new group starts whenever that index
     * differs from the one in the previous stored call.
     */
    private List<List<GraphEntry>> graphGroups = new ArrayList<List<GraphEntry>>();
    // indexed by sequence index + 2; the first two elements hold the graphs with sequence index -2 and -1

    private List<GraphEntry>[] graphsBySequence;

    private final SequenceViewerManager context;
    private GraphSupport support;
    private SequenceGraph.SequencePropertyRetriever propertyRetriever;
    /**
     * Recorded by createGraphs and passed to every new entry.
     */
    private boolean isAlignment;

    /**
     * Set once any sequence's nucleotide graph has chromatogram positions for its residues; never
     * cleared.
     */
    private boolean hasChromatogramGraphs = false;

    /**
     * Sequence-count limit for per-sequence graphs, read once in the constructor from the user
     * preference, with 1000 as the default.
     */
    private final int maxSequencesForGraphs;

    public int getMaxSequencesForGraphs() {
        return maxSequencesForGraphs;
    }

    public List<List<GraphEntry>> getGraphGroups() {
        return graphGroups;
    }

    /**
     * Whole-document graphs live at sequence index -2.
     */
    public List<GraphEntry> getDocumentGraphs() {
        return getGraphsForSequence(-2);
    }

    /**
     * False when graphsBySequence is not built, when the index lies beyond it, or when the group
     * is empty.
     */
    public boolean hasGraphs(int sequenceIndex) {
        List<GraphEntry> graphsForSequence = getGraphGroup(sequenceIndex);
        return graphsForSequence != null && !graphsForSequence.isEmpty();
    }

    /**
     * True if any entry in the group currently has non-empty residues.
     */
    public boolean hasGraphWithResidues(int sequenceIndex) {
        List<GraphEntry> graphsForSequence = getGraphGroup(sequenceIndex);
        if(graphsForSequence == null || graphsForSequence.isEmpty()) {
            return false;
        }
        for(GraphEntry node : graphsForSequence) {
            if(node.getResidues() != null && node.getResidues().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the graphs for the given sequence, or an empty list if there are none.
     *
     * @param sequenceNumber the sequence index
     * @return the list of {@link GraphEntry} for that sequence
     */
    public List<GraphEntry> getGraphsForSequence(int sequenceNumber){
        List<GraphEntry> graphsForSequence = getGraphGroup(sequenceNumber);
        if(graphsForSequence == null){
            return Collections.emptyList();
        }
        return graphsForSequence;
    }

    /**
     * Wraps a non-null graph in an entry and files it in both graphs and graphGroups. Null graphs
     * and index -1 are dropped before lastGroupIndex changes, so they never start a group.
     * GraphEntry receives the negation of documentBased.
     */
    private void addGraph(int sequenceIndex, boolean documentBased, SequenceGraph graph, int groupIndex) {
        if(graph == null) return;
        if(sequenceIndex == -1) {
            return; // graphs with sequence index -1 are not added
        }
        GraphEntry graphEntry = new GraphEntry(isAlignment, sequenceIndex, !documentBased,  graph, propertyRetriever);
        if(groupIndex != lastGroupIndex) {
            lastGroupIndex = groupIndex;
            List<GraphEntry> newGroup = new ArrayList<GraphEntry>();
            newGroup.add(graphEntry);
            graphGroups.add(newGroup);
        }
        else {
            graphGroups.get(graphGroups.size() - 1).add(graphEntry);
        }
        graphs.add(graphEntry);
    }

    /**
     * Group index of the last stored entry. It starts at -1, so the first entry, with index 0,
     * opens a new group. It is not reset between factories, whose group indices keep counting
     * upward.
     */
    private int lastGroupIndex = -1;

    /**
     * Creates entries for each factory in turn with one group counter shared by all factories, so
     * no two factories share a group. Creates nothing if the viewer is already disposed.
     */
    private void createGraphs(int numberOfSequences, AnnotatedPluginDocument[] underlyingDocuments, PluginDocument alignment, boolean protein, List<NucleotideGraph> nucleotideGraphs, boolean isAlignment, boolean showMultipleAlignments, SequenceListSummary summary) {
        this.isAlignment = isAlignment;
        if (context.isDisposed()) {
            return;
        }
        int graphGroupIndex = 0;
        SequenceDocument.Alphabet alphabet = protein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;

        boolean isCombinedAlignmentAndSequenceDocument = false;
        if(isAlignment) {
            // A combined document is unwrapped to its alignment, and the flag suppresses the plain
            // document-based graph below.
            if(alignment instanceof CombinedAlignmentAndSequenceDocument) {
                alignment = ((CombinedAlignmentAndSequenceDocument)alignment).getAlignmentDocument();
                isCombinedAlignmentAndSequenceDocument = true;
            }
        }
        boolean hasQualityForEveryNonReferenceSequence = false;
        if(isAlignment) {
            SequenceAlignmentDocument alignmentDocument1 = (SequenceAlignmentDocument) alignment;
            // Without a summary, every non-reference sequence is checked for a nucleotide graph,
            // stopping at the first one missing. With a summary, the number of sequences with
            // quality is compared to the total number.
            if(summary == null) {
                hasQualityForEveryNonReferenceSequence = true;
                int sequenceCount = alignmentDocument1.getNumberOfSequences();
                for(int i = 0; i < sequenceCount; i++) {
                    if(alignmentDocument1.getContigReferenceSequenceIndex() != i) {
                        boolean found = nucleotideGraphs.get(i) != null;
                        if(!found) {
                            hasQualityForEveryNonReferenceSequence = false;
                            break;
                        }
                    }
                }
            }
            else {
                hasQualityForEveryNonReferenceSequence = summary.getNumberOfSequencesWithQuality() == summary.getNumberOfSequences();
            }
        }

        for (SequenceGraphFactory factory : PluginUtilities.getSequenceGraphFactories()) {
            try {
                // The probe graph is discarded; only whether the call throws matters.
                factory.createResidueBasedGraph(alphabet, true, true , true);
            }
            // factories that don't implement this method are skipped
            catch (AbstractMethodError e) {
                continue;
            }
            if (isAlignment) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) alignment;
                final int numberOfSequences1 = alignmentDocument.getNumberOfSequences();
                if(numberOfSequences1 > 0) {
                    // Per-sequence graphs read nucleotideGraphs by sequence index, so for a
                    // non-empty alignment the two counts must agree.
                    if(numberOfSequences1 != nucleotideGraphs.size()) {
                        throw new IllegalStateException("alignment.getNumberOfSequences()="+numberOfSequences1+
                                ". nucleotideGraphs.size="+nucleotideGraphs.size()+" document class="+alignmentDocument.getClass().getName());
                    }
                }

                // Alignments with more sequences than the preference allows get only
                // whole-document graphs.
                boolean isMultipleAlignment = numberOfSequences1 <= maxSequencesForGraphs;
                // sequence index -2 holds the graphs for the whole document
                if (showMultipleAlignments) {
                    // Each document-level graph gets a group index of its own.
                    addGraph(-2, true, factory.createDocumentBasedGraphForAlignment(underlyingDocuments[0]), graphGroupIndex++);
                }
                if (isMultipleAlignment && !isCombinedAlignmentAndSequenceDocument && showMultipleAlignments) {
                    addGraph(-2, true, factory.createDocumentBasedGraph(underlyingDocuments[0]), graphGroupIndex++);
                }

                // This residue-based document graph is added for every alignment, whatever its
                // size.
                addGraph(-2, false, factory.createResidueBasedGraph(alphabet, true, hasQualityForEveryNonReferenceSequence, alignmentDocument.isContig()), graphGroupIndex++);

                if(isMultipleAlignment) {
                    // Index -1 is dropped by addGraph, so this call only creates the graph; the
                    // per-sequence entries after it share one group, which the increment after
                    // this block closes.
                    addGraph(-1, false, factory.createResidueBasedGraph(alphabet, false, false, false), graphGroupIndex);
                    for (int i = 0; i < numberOfSequences1; i++) {
                        // A sequence counts as having a chromatogram only if its nucleotide graph
                        // exists and has chromatogram positions. The flag is passed to the factory
                        // and remembered for hasChromatogramGraphs.
                        boolean hasChromatogram = nucleotideGraphs.get(i) != null && nucleotideGraphs.get(i).hasChromatogramPositionsForResidues();
                        if (hasChromatogram) {
                            hasChromatogramGraphs = true;
                        }
                        addGraph(i, false, factory.createResidueBasedGraph(alphabet, false, hasChromatogram, false), graphGroupIndex);
                    }
                }
                graphGroupIndex++;
            } else {

                // For sequence lists, graphs are created only up to the preference limit.
                if (numberOfSequences <= maxSequencesForGraphs) {
                    long t = Logs.start();
                    // Document-based graphs need exactly one underlying document per sequence, so
                    // that index i refers to the same sequence in both.
                    if (showMultipleAlignments && underlyingDocuments.length == numberOfSequences) {
                        for (int i = 0; i < underlyingDocuments.length; i++) {
                            if (SequenceDocument.class.isAssignableFrom(underlyingDocuments[i].getDocumentClass())) {
                                // Combined alignment-and-sequence documents skip the plain
                                // document-based graph but still get the sequence-specific one.
                                if (!CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(underlyingDocuments[i].getDocumentClass())) {
                                    addGraph(i, true, factory.createDocumentBasedGraph(underlyingDocuments[i]), graphGroupIndex);
                                }
                                addGraph(i, true, factory.createDocumentBasedGraphForSequence(underlyingDocuments[i]), graphGroupIndex);
                            }
                        }
                    }
                    // Within a factory, the document-based graphs form one group and the
                    // residue-based graphs form the next.
                    graphGroupIndex++;
                    for (int i = 0; i < numberOfSequences; i++) {

                        boolean hasChromatogram = nucleotideGraphs.get(i) != null && nucleotideGraphs.get(i).hasChromatogramPositionsForResidues();
                        if (hasChromatogram) {
                            hasChromatogramGraphs = true;
                        }

                        addGraph(i, false, factory.createResidueBasedGraph(alphabet, false, hasChromatogram, false), graphGroupIndex);
                    }
                    graphGroupIndex++;
                    Logs.duration(t, 100, "to create " + numberOfSequences + " graphs for " + factory.getClass().getName());
                }
            }
        }
    }

    public boolean hasChromatogramGraphs() {
        return hasChromatogramGraphs;
    }



    public SequenceGraphManager(SequenceViewerManager context, int numberOfSequences, AnnotatedPluginDocument[] underlyingDocuments, PluginDocument alignment, boolean protein, GraphSupport support, List<NucleotideGraph> nucleotideGraphs, boolean isAlignment, boolean showMultipleAlignments, SequenceGraph.SequencePropertyRetriever propertyRetriever, SequenceListSummary summary) {
        this.maxSequencesForGraphs = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplaySequenceGraphsOn", 1000);

        this.context = context;
        this.support = support;
        this.propertyRetriever = propertyRetriever;
        long t = Logs.start();
        // Sleeps one second when the debug setting asks for slow operations to be simulated.
        if(DebugSettings.simulateSlowOperations) {
            ThreadUtilities.sleep(1000);
        }
        createGraphs(numberOfSequences, underlyingDocuments, alignment, protein, nucleotideGraphs, isAlignment, showMultipleAlignments, summary);
        Logs.duration(t, 1000, "addSeqGraphs");
    }

    /**
     * Hands the same residues, contig end sequences and sequence range to every entry, timing each
     * call and the whole pass through Logs.duration.
     */
    public void setResidues2(CharSequence residues, List<CharSequence> contigEndSequences, int firstSequenceIndex, int lastSequenceIndex, boolean isFrozenAlignment, List<NucleotideGraph> nucleotideGraphs, boolean isAlreadyBuilt) {
        long t = Logs.start();
        for (GraphEntry node : graphs) {
            long t2 = Logs.start();
            node.setResidues(residues, contigEndSequences,
                    firstSequenceIndex, lastSequenceIndex, isFrozenAlignment, nucleotideGraphs, isAlreadyBuilt);
            Logs.duration(t2, 100, "Calling "+node.getName()+".setResidues()");
        }
        Logs.duration(t, 100, "Calling SequenceGraphs.setResidues() on "+graphs.size()+" graphs");
    }

    /**
     * Rebuilds graphsBySequence from the visible graphs.
     */
    public void rebuildGraphGroups(SequenceViewerManager viewer) {

            // clear out anything that might be there.
            graphsBySequence = null;

            // With the option off, graphsBySequence stays null and every lookup finds no graphs.
            if (!viewer.options.graphOptions.showGraphs.getValue()) {
                return;
            }

            // work out the number of graph groups required
            int maxGroup = 0;
            // Only visible entries count, and optional ones only when support shows optional
            // graphs; the same filter is applied when filling the array below.
            for (GraphEntry node : graphs) {
                if (node.isVisible() && (!node.isOptional() || support.showsOptionalGraphs())) {
                    maxGroup = Math.max(maxGroup, node.getSequenceIndex());
                }
            }
            // Two slots for indices -2 and -1, plus one because the largest index is inclusive,
            // e.g. a largest index of 4 gives length 7 with index 4 in slot 6. Since maxGroup
            // starts at 0, the array has at least 3 slots.
            maxGroup += 3;
            graphsBySequence = newGraphGroupArray(maxGroup);

            // group the visible graphs by sequence index
            for (GraphEntry node : graphs) {
                if (node.isVisible() && (!node.isOptional() || support.showsOptionalGraphs())) {
                    int graphNumber = node.getSequenceIndex();
                    // getGraphGroup reads the array just allocated, so the list for a slot is
                    // created with its first entry.
                    List<GraphEntry> graphForThisSequence = getGraphGroup(graphNumber);
                    if (graphForThisSequence == null) {
                        graphForThisSequence = new ArrayList<GraphEntry>();
                        graphsBySequence[graphNumber + 2] = graphForThisSequence;
                    }
                    graphForThisSequence.add(node);
                }
            }
    }

    /**
     * Marks every entry for recalculation without waiting for any of them.
     */
    public void invalidateAllGraphs() {
        for (GraphEntry graph : graphs) {
            graph.invalidate();
        }
    }

    /**
     * Blocks until no entry is calculating.
     */
    public void waitForAllGraphs() {
        waitForBackgroundCalculations(graphs);
    }

    /**
     * Polls every 20 ms until no listed entry is calculating. After the first 50 ms it logs
     * waiting entries at most once every 5 s, and after 5 minutes it throws unless the runtime
     * timeout check is disabled.
     */
    private void waitForBackgroundCalculations(List<GraphEntry> nodesToWaitFor) {
        long startTime = SystemUtilities.milliTime();
        long lastLogTime = 0;
        while (true) {
            boolean loop = false;
            boolean shouldLog = false;

            if (SystemUtilities.milliTime() - startTime > 50 && SystemUtilities.milliTime() - lastLogTime > 5000) {
                shouldLog = true;
                lastLogTime = SystemUtilities.milliTime();
            }

            for (GraphEntry node : nodesToWaitFor) {
                if (node.isCalculating()) {
                    if (shouldLog) {
                        Logs.info("Waiting for graph "+node.getName()+" to finish or abort background calculations");
                    }
                    loop = true;
                    if (!RuntimeFlags.isTimeoutCheckDisabled() && SystemUtilities.milliTime() - startTime > 5*60*1000) {
                        throw new RuntimeException("Took too long to calculate graph "+node.getName());
                    }
                }
            }
            if (!loop) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // continue
            }
        }
    }

    /**
     * Java cannot create a generic array directly, so a raw List array is created and the
     * unchecked conversion is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static List<GraphEntry>[] newGraphGroupArray(int maxGroup) {
        return new List[maxGroup];
    }

    /**
     * Does nothing before graphsBySequence is built.
     */
    public void reorderGraphs(int direction, int startColumn, int purposeStartColumn, int sequenceCount) {

        if (graphsBySequence == null) {
            return;
        }

        // get a mapping from the new row to the old row.
        int[] map = createShuffledIndices(direction, startColumn, purposeStartColumn, sequenceCount);

        // build the reverse mapping
        int[] newRow = new int[sequenceCount];
        // Inverts map, e.g. map [2,0,1] gives newRow [1,2,0], so old row 0 is now at row 1.
        for (int i = 0; i < map.length; i++) {
            newRow[map[i]] = i;
        }

        applyOrder(map, newRow, sequenceCount);
    }

    /**
     * Starts from the identity mapping and lets IndexReordering.reorder rearrange it from the
     * direction and column arguments; the array returned maps each new row to its old row.
     */
    public static int[] createShuffledIndices(int direction, int startColumn, int purposeStartColumn, int sequenceCount) {
        // get a mapping from the new row to the old row.
        int[] map = new int[sequenceCount];

        // initialise map
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        com.nordedex.utilities.IndexReordering.reorder(map, direction, startColumn, purposeStartColumn);
        return map;
    }

    /**
     * map must list each row 0 to sequenceCount-1 exactly once, and newRow must hold at least
     * sequenceCount entries; newRow is refilled here with the inverse of map, whatever it held
     * before.
     */
    public void applyOrder(int[] map, int[] newRow, int sequenceCount) {
        if (graphsBySequence == null) {
            return;
        }

                // now shuffle the rows and update sequenceNumbers
        List<GraphEntry>[] newSequenceGraphs2 = newGraphGroupArray(sequenceCount + 2);
        // Row i takes the group previously held by row map[i].
        for (int i = 0; i < map.length; i++) {
            int index = map[i];
            newRow[index] = i;
            newSequenceGraphs2[i + 2] = getGraphGroup(index);
        }
        // The slots for indices -2 and -1 carry over unchanged.
        newSequenceGraphs2[0] = graphsBySequence[0];
        newSequenceGraphs2[1] = graphsBySequence[1];
        graphsBySequence = newSequenceGraphs2;

        // loop through all graphs, updating their sequenceIndex
        for (GraphEntry node : graphs) {
            // Document-level entries keep index -2, and only per-sequence entries in range are
            // renumbered, so each entry's index matches its new slot.
            int currentSequence = node.getSequenceIndex();
            if (currentSequence >= 0 && currentSequence < sequenceCount) {
                node.setSequenceIndex(newRow[currentSequence]);
            }
        }
    }

    /**
     * Returns null for a negative position in the group. Throws when the sequence has no group,
     * which includes the time before graphsBySequence is built. A position past the group's end
     * fails in List.get.
     */
    public GraphEntry getGraph(int seqGraphNumber, int graphNumberInGraphGroup) {
        if (graphNumberInGraphGroup < 0) {
            return null;
        }
        List<GraphEntry> graphsForSequence = getGraphGroup(seqGraphNumber);
        if (graphsForSequence == null) {
            throw new IllegalArgumentException("No graphs for sequence " + seqGraphNumber + " graphNumber=" + graphNumberInGraphGroup + context.getDebugDescription());
        }
        return graphsForSequence.get(graphNumberInGraphGroup);
    }

    /**
     * Shifts by two so that -2 maps to slot 0; returns null when the array is not built or the
     * index is past its end.
     */
    public List<GraphEntry> getGraphGroup(int seqNum) {
        if (graphsBySequence == null) {
            return null;
        } else if (seqNum + 2 < graphsBySequence.length) {
            return graphsBySequence[seqNum + 2];
        } else {
            return null;
        }
    }

    /**
     * Returns the total height to display above-residue graphs for sequence seqNum.
     */
    public int getAboveResiduesSize(int seqNum) {
        return getSizeAtLocation(seqNum, SequenceGraph.Location.ABOVE_RESIDUES);
    }

    /**
     * Sums the heights of the entries whose graph has location as its default location; 0 when the
     * sequence has no group.
     */
    public int getSizeAtLocation(int seqNum, SequenceGraph.Location location) {
        int totalHeight = 0;
        List<GraphEntry> graphWrappers = getGraphGroup(seqNum);
        if(graphWrappers == null) {
            return totalHeight;
        }
        for (GraphEntry graphWrapper : graphWrappers) {
            if (graphWrapper.getGraph().getDefaultLocation() == location) {
                totalHeight += graphWrapper.getHeight();
            }
        }
        return totalHeight;
    }

    public void updateAllGraphs() {
        refreshGraphs(graphs);
    }

    /**
     * Pass graphs belonging to one or more sequences.
     */
    public void refreshGraphs(List<GraphEntry> graphs) {
        // The parameter shadows the graphs field, so only the passed entries are touched. All of
        // them are invalidated first, and update runs only after every one has stopped
        // calculating.
        for (GraphEntry graphEntry : graphs) {
            graphEntry.invalidate();
        }
        waitForBackgroundCalculations(graphs);
        for (GraphEntry graphEntry : graphs) {
            graphEntry.update();
        }
    }

    /**
     * Passes the colors of the first 128 characters of both color schemes to every graph.
     */
    public void setColorSchemes(Map<Character, Color> colorScheme, Map<Character, Color> translationColorScheme) {
        // Characters without a colour in a scheme leave a null slot, since Map.get returns null
        // for missing keys.
        Color[] colors = new Color[128];
        Color[] translationColors = new Color[128];
        for (char i = 0; i < 128; i++) {
            colors[i] = colorScheme.get(i);
            translationColors[i] = translationColorScheme.get(i);
        }
        for (GraphEntry graph : graphs) {
            graph.getGraph().setCurrentColorScheme(colors, translationColors);
        }
    }

    /**
     * Replaces every entry's change listener with one that ignores changes, then blocks until
     * background calculations finish.
     */
    public void resetListeners() {
        for (GraphEntry graph : graphs) {
            // get rid of its listeners.
            graph.setChangeListener(new SimpleListener() {
                public void objectChanged() {

                }
            });
        }
        waitForAllGraphs();
    }


    /**
     * Routes a release to the entry at the event's location; nothing happens for a negative graph
     * index. If the graph consumes the converted event, the source event is consumed too.
     */
    public void dispatchMouseReleased(GraphMouseEvent e) {
        GraphEntry graphWrapper = getGraph(e.location.sequenceIndex, e.location.graphIndex);
        if (graphWrapper == null) {
            return;
        }
        MouseEvent convertedEvent = e.toGraphMouseEvent();
        graphWrapper.getGraph().mouseReleased(
                convertedEvent);
        if (convertedEvent.isConsumed()) {
            e.sourceEvent.consume();
        }
    }

    /**
     * Same routing and consumption as dispatchMouseReleased, for clicks.
     */
    public void dispatchMouseClicked(GraphMouseEvent e) {
        GraphEntry graphWrapper = getGraph(e.location.sequenceIndex, e.location.graphIndex);
        if (graphWrapper == null) {
            return;
        }
        MouseEvent convertedEvent = e.toGraphMouseEvent();
        graphWrapper.getGraph().mouseClicked(convertedEvent);
        if (convertedEvent.isConsumed()) {
            e.sourceEvent.consume();
        }
    }

    /**
     * Same routing and consumption as dispatchMouseReleased, for presses.
     */
    public void dispatchMousePressed(GraphMouseEvent e) {
        GraphEntry graphWrapper = getGraph(e.location.sequenceIndex, e.location.graphIndex);
        if (graphWrapper == null) {
            return;
        }
        MouseEvent convertedEvent = e.toGraphMouseEvent();
        graphWrapper.getGraph().mousePressed(convertedEvent);
        if (convertedEvent.isConsumed()) {
            e.sourceEvent.consume();
        }
    }
}
