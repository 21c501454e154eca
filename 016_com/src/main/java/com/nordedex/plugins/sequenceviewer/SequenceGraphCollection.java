/*
 * Builds one SequenceGraph2 wrapper for each graph that every SequenceGraphFactory offers for the
 * viewed sequences or alignment. The wrappers are kept in a flat list and in groups of graphs
 * added in a row, and the visible ones are mapped to display rows. Rows are stored shifted by two
 * in graphsByRow, so rows -2 and -1 use slots 0 and 1 and per-sequence rows start at slot 2. The
 * constructor creates the graphs once, and updateRows must run before getRow and the row queries
 * return anything. moveGraphs or reorderRows then permute the rows and update each graph's row.
 * refreshGraphs aborts the background work of its graphs, polls until none is calculating, then
 * recalculates them.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SequenceGraphCollection {

    /**
     * Every graph created, in creation order; the source for updateRows, residue updates, colour
     * schemes and refreshes.
     */
    private List<SequenceGraph2> graphs = new ArrayList<SequenceGraph2>();
    /**
     * Consecutive addGraph calls with the same group id share one inner list.
     */
    private List<List<SequenceGraph2>> graphGroups = new ArrayList<List<SequenceGraph2>>();
    /**
     * Visible graphs per row, indexed by row + 2; null until updateRows runs, and null again while
     * graphs are switched off.
     */
    private List<SequenceGraph2>[] graphsByRow;
    private ViewerPreferences preferences;
    private SequenceGraph.SequencePropertyRetriever propertyRetriever;
    private boolean alignmentMode;
    /**
     * Read from UserEditablePreferences under this key with 1000 as the default; above it,
     * per-sequence graphs are not created.
     */
    private final int maxSequencesToDisplay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplaySequenceGraphsOn", 1000);

    public int getMaxSequencesToDisplay() {
        return maxSequencesToDisplay;
    }

    public List<List<SequenceGraph2>> getGraphGroups() {
        return graphGroups;
    }

    /**
     * Row -2 is where createGraphs puts the alignment-wide graphs.
     */
    public List<SequenceGraph2> getSequenceGraphs() {
        return getGraphs(-2);
    }

    public boolean hasGraphs(int i_row) {
        List<SequenceGraph2> graphs = getRow(i_row);
        return (graphs!=null && graphs.isEmpty()!=true);
    }

    public boolean hasTextValues(int i_row) {
        List<SequenceGraph2> graphs = getRow(i_row);
        if (graphs == null || graphs.isEmpty())
            return false;
        for (SequenceGraph2 g : graphs) {
            if (g.getTextValue()!=null && g.getTextValue().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null: a missing row gives an immutable empty list.
     */
    public List<SequenceGraph2> getGraphs(int row) {
        List<SequenceGraph2> result = getRow(row);
        if(result == null) {
            return Collections.emptyList();
        } else {
            return result;
        }
    }

    /**
     * A null graph or a sequence index of -1 adds nothing. A group id that differs from the last
     * one used starts a new group, so ids must arrive in runs: repeating an earlier id after
     * another would open a second group.
     */
    private void addGraph(int sequenceIndex, boolean isInput, SequenceGraph graph, int groupId) {
        if(graph == null) {
            return;
        }
        if(sequenceIndex == -1) {
            return;
        }
        SequenceGraph2 sg = new SequenceGraph2(alignmentMode, sequenceIndex, !isInput, graph, propertyRetriever);
        if (groupId!=lastGroupId) {
            lastGroupId=groupId;
            List<SequenceGraph2> group = new ArrayList<SequenceGraph2>();
            group.add(sg);
            graphGroups.add(group);
        } else {
            graphGroups.get(graphGroups.size()-1).add(sg);
        }
        graphs.add(sg);
    }
    /**
     * Id of the group that received the last graph; starts at -1 so that the first id, 0, opens a
     * group.
     */
    private int lastGroupId=-1;

    private void createGraphs(int sequenceCount, AnnotatedPluginDocument[] inputDocuments, PluginDocument viewedDocument, boolean isProtein, List<NucleotideGraph> nucleotideGraphs, boolean alignmentMode, boolean addStrand) {
        this.alignmentMode = alignmentMode;
        int groupId =0;
        SequenceDocument.Alphabet alphabet = (isProtein? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE);
        boolean viewedDocumentIncludesConsensusData=false;
        // In alignment mode a combined alignment-and-sequence document is replaced by its
        // alignment, and the flag records that consensus data is included, which suppresses one
        // document-based graph below.
        if (alignmentMode && viewedDocument instanceof CombinedAlignmentAndSequenceDocument) {
            viewedDocument = ((CombinedAlignmentAndSequenceDocument)viewedDocument).getAlignmentDocument();
            viewedDocumentIncludesConsensusData=true;
        }
        // True only in alignment mode when every sequence has a NucleotideGraph; passed on to the
        // consensus residue graph.
        boolean hasAllNucleotideSequenceGraphs = false;
        if (alignmentMode) {
            hasAllNucleotideSequenceGraphs=true;
            SequenceAlignmentDocument alignmentInCallback = (SequenceAlignmentDocument) viewedDocument;
            int nSequences = alignmentInCallback.getNumberOfSequences();
            for (int i = 0; i < nSequences; i++) {
                if (nucleotideGraphs.get(i)==null) {
                    hasAllNucleotideSequenceGraphs=false;
                    break;
                }
            }
        }
        for (SequenceGraphFactory factory : PluginUtilities.getSequenceGraphFactories()) {
            // skip factories that don't implement residue based graphs
            try {
                // Probe call whose result is discarded: a factory whose class lacks this method
                // throws AbstractMethodError and is skipped.
                factory.createResidueBasedGraph(alphabet, true, true, true);
            } catch (AbstractMethodError e) {
                continue;
            }
            if (alignmentMode) {
                //first check that the correct number of sequences are selected
                SequenceAlignmentDocument alignmentInCallback = (SequenceAlignmentDocument) viewedDocument;
                int nSequences = alignmentInCallback.getNumberOfSequences();
                // A non-empty alignment must have exactly one NucleotideGraph entry per sequence,
                // or creation fails with the counts and class in the message.
                if (nSequences>0 && nSequences!=nucleotideGraphs.size()) {
                    throw new IllegalStateException("alignment.getNumberOfSequences()="+nSequences+". nucleotideGraphs.size="+nucleotideGraphs.size()+" document class="+alignmentInCallback.getClass().getName());
                }
                //second, check that the number of sequences is reasonable
                boolean isSmallEnoughAlignment = nSequences<=maxSequencesToDisplay;
                // Each alignment-wide graph at row -2 gets its own group. With addStrand, a small
                // alignment and no consensus data, ids 0 and 1 go to the document graphs, 2 to the
                // consensus graph and 3 to all per-sequence graphs, and the next factory starts at
                // 4.
                if (addStrand) {
                    SequenceGraph sg=factory.createDocumentBasedGraphForAlignment(inputDocuments[0]);
                    addGraph(-2, true, sg, groupId++);
                }
                if (isSmallEnoughAlignment && !viewedDocumentIncludesConsensusData && addStrand) {
                    addGraph(-2, true, factory.createDocumentBasedGraph(inputDocuments[0]), groupId++);
                }
                addGraph(-2, false, factory.createResidueBasedGraph(alphabet, true, hasAllNucleotideSequenceGraphs, alignmentInCallback.isContig()), groupId++);

                // Per-sequence graphs are created only for alignments of at most
                // maxSequencesToDisplay sequences; the chromatogram flag needs a non-null
                // NucleotideGraph with residue positions.
                if (isSmallEnoughAlignment) {
                    SequenceGraph lastGraph = factory.createResidueBasedGraph(alphabet, false, false, false);
                    addGraph(-1, false, lastGraph, groupId);
                    for (int k = 0; k < nSequences; k++) {
                        addGraph(k, false, factory.createResidueBasedGraph(alphabet, false, nucleotideGraphs.get(k)!=null && nucleotideGraphs.get(k).hasChromatogramPositionsForResidues(), false), groupId);
                    }
                }
                groupId++;
            } else {

                // Outside alignment mode a factory adds nothing at all when there are too many
                // sequences.
                if(sequenceCount>maxSequencesToDisplay) {
                    continue;
                }



                long t1=Logs.start();
                //do document based graphs
                if (addStrand) {
                    // Document-based graphs need one input document per sequence. Only sequence
                    // documents get them, and combined alignment-and-sequence documents get only
                    // the per-sequence variant.
                    if (inputDocuments.length==sequenceCount) {
                        for (int k=0; k<inputDocuments.length; k++) {
                            if (SequenceDocument.class.isAssignableFrom(inputDocuments[k].getDocumentClass())) {
                                if (!CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(inputDocuments[k].getDocumentClass())) {
                                    addGraph(k, true, factory.createDocumentBasedGraph(inputDocuments[k]), groupId);
                                }
                                addGraph(k, true, factory.createDocumentBasedGraphForSequence(inputDocuments[k]), groupId);
                            }
                        }
                    }
                }
                // A factory's document graphs share one group and its residue graphs the next,
                // whether or not any graph was added.
                groupId++;
                //do sequence residue graphs
                for (int k = 0; k < sequenceCount; k++) {
                    addGraph(k, false, factory.createResidueBasedGraph(alphabet, false, nucleotideGraphs.get(k)!=null && nucleotideGraphs.get(k).hasChromatogramPositionsForResidues(), false), groupId);
                }
                groupId++;

                Logs.duration(t1, 100L, "to create "+sequenceCount+" graphs for "+factory.getClass().getName());
            }
        }
    }

    public SequenceGraphCollection(int sequenceCount, AnnotatedPluginDocument[] inputDocuments, PluginDocument viewedDocument, boolean isProtein, ViewerPreferences preferences, List<NucleotideGraph> nucleotideGraphs, boolean alignmentMode, boolean addDocumentStrand, SequenceGraph.SequencePropertyRetriever propertyRetriever) {
        // Stored before createGraphs because every wrapper it creates receives the property
        // retriever, and updateRows later reads preferences.
        this.preferences = preferences;
        this.propertyRetriever = propertyRetriever;
        long t1=Logs.start();
        // artificial delay used when testing delayed showing of folder views
        if(PrivateApiUtilities.testingDelayedShowingFolderViews) {
            ThreadUtilities.sleep(1000);
        }
        createGraphs(sequenceCount, inputDocuments, viewedDocument, isProtein, nucleotideGraphs, alignmentMode, addDocumentStrand);
        Logs.duration(t1, 1000L, "addSeqGraphs");
    }

    /**
     * Passes the same residues and selection to every graph in creation order, timing each call
     * and the whole pass.
     */
    public void setResidues2(CharSequence cs, List<CharSequence> plusStrandSequences, int row, int selectStartResidue, boolean alignmentMode, List<NucleotideGraph> nucleotideGraphs, boolean callCancelController) {
        long t1 = Logs.start();
        for (SequenceGraph2 g : graphs) {
            long t2=Logs.start();
            g.setResidues(cs, plusStrandSequences, row, selectStartResidue, alignmentMode, nucleotideGraphs, callCancelController);
            Logs.duration(t2, 100L, "Calling "+g.getName()+".setResidues()");
        }
        Logs.duration(t1, 100L, "Calling SequenceGraphs.setResidues() on " + graphs.size() + " graphs");
    }

    public void updateRows(SequenceViewerController sequenceViewerController) {
        // Clearing first means that, with graphs switched off, every row lookup returns null.
        graphsByRow = null;

        if (!(Boolean)sequenceViewerController.controls.graphs.showGraphs.getValue()) {
            return;
        }

        // A graph is shown when it is visible and either unrestricted or allowed because the
        // preferences report restricted mode; both passes apply the same test.
        int maxRow = 0;
        for (SequenceGraph2 g : graphs) {
            if (g.isVisible() && (!g.isRestricted() || preferences.isRestricted())) {
                int row = g.getRow();
                maxRow = Math.max(maxRow, row);
            }
        }

        // Two slots for rows -2 and -1 plus rows 0 to maxRow: maxRow 4 gives 7 slots. maxRow
        // starts at 0, so there are always at least 3.
        graphsByRow = newRowArray(maxRow + 3);

        for (SequenceGraph2 g : graphs) {
            if (g.isVisible() && (!g.isRestricted() || preferences.isRestricted())) {
                int row = g.getRow();
                List<SequenceGraph2> rowList = getRow(row);
                if (rowList == null) {
                    rowList = new ArrayList<SequenceGraph2>();
                    graphsByRow[row + 2] = rowList;
                }
                rowList.add(g);
            }
        }

    }

    /**
     * Only asks each graph to abort; it does not wait for them.
     */
    public void cancelCalculations() {
        for (SequenceGraph2 g : graphs) {
            g.abortCalculation();
        }
    }

    public void waitForAllGraphs() {
        waitForGraphs(graphs);
    }

    /**
     * Polls every 20 ms until no graph in the list is calculating. After the first 50 ms, waiting
     * graphs are logged at most every 5 seconds. Outside a distribution build, a graph still
     * calculating after 5 minutes raises a RuntimeException. Interrupts are ignored.
     */
    private void waitForGraphs(List<SequenceGraph2> graphs) {
        long t1 = System.currentTimeMillis();
        long lastPrintedErrorTime = 0;
        while (true) {
            boolean haveWaitingGraph = false;
            boolean printGraphsStillWaitingNow = false;
            if (System.currentTimeMillis()-t1>50 && System.currentTimeMillis()-lastPrintedErrorTime> 5 * 1000) {
                printGraphsStillWaitingNow = true;
                lastPrintedErrorTime = System.currentTimeMillis();
            }

            for (SequenceGraph2 g : graphs) {
                if (g.isCalculating()) {
                    if (printGraphsStillWaitingNow) {
                        Logs.temp("Waiting for graph " + g.getName() + " to finish or abort background calculations");
                    }
                    haveWaitingGraph=true;
                    if (!Program.isRunningFromADistribution()) {
                        if (System.currentTimeMillis()-t1 > 5 * 60 * 1000) {
                            throw new RuntimeException("Took too long to calculate graph " + g.getName());
                        }
                    }
                }
            }
            if (haveWaitingGraph) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    //ignore
                }
            } else {
                break;
            }
        }
    }

    /**
     * Unchecked generic array creation, kept in one place.
     */
    private static List<SequenceGraph2> [] newRowArray(int size) {
        return new List[size];
    }

    /**
     * Does nothing until updateRows has built the rows.
     */
    public void moveGraphs(int startRow, int endRow, int targetRow, int rowCount) {
        if (graphsByRow == null) {
            return;
        }
        
        // inverseRowOrder[i] is the old row shown at position i after the move; rowOrder inverts
        // it, mapping each old row to its new position.
        int[] inverseRowOrder = computeMoveOrder(startRow, endRow, targetRow, rowCount);

        int[] rowOrder = new int[rowCount];
        for (int i = 0; i < inverseRowOrder.length; i++) {
            rowOrder[inverseRowOrder[i]] = i;
        }

        reorderRows(inverseRowOrder, rowOrder, rowCount);
    }

    /**
     * Starts from the identity order of rowCount rows and rearranges it with ArrayUtilities.move;
     * static, so the order can be computed without a collection.
     */
    public static int[] computeMoveOrder(int startRow, int endRow, int targetRow, int rowCount) {
        int[] inverseRowOrder = new int[rowCount];
        for (int i = 0; i < inverseRowOrder.length; i++) {
            inverseRowOrder[i] = i;
        }

        ArrayUtilities.move(inverseRowOrder, startRow, endRow, targetRow);
        return inverseRowOrder;
    }

    /**
     * Rebuilds graphsByRow so that slot inverse + 2 holds the old row inverseRowOrder[inverse],
     * and fills rowOrder as the inverse mapping. Rows -2 and -1 are copied unchanged, and a graph
     * whose row lies outside 0 to newNRows - 1 keeps its row.
     */
    public void reorderRows(int[] inverseRowOrder, int[] rowOrder, int newNRows) {
        if (graphsByRow == null) {
            return;
        }
        List<SequenceGraph2> [] newGraphsByRow = newRowArray(newNRows + 2);
        for (int inverse=0; inverse<inverseRowOrder.length; inverse++) {
            int forward=inverseRowOrder[inverse];
            rowOrder[forward]=inverse;
            newGraphsByRow[inverse+2]=getRow(forward);
        }
        newGraphsByRow[0]=graphsByRow[0];
        newGraphsByRow[1]=graphsByRow[1];
        graphsByRow = newGraphsByRow;
        for (SequenceGraph2 g: graphs) {
            int row=g.getRow();
            if (row>=0 && row<newNRows) {
                int newRow=rowOrder[row];
                g.setRow(newRow);
            }
        }
    }

    /**
     * getRow returns null for a missing row, so the row must exist.
     */
    public SequenceGraph2 getGraph(int row, int i) {
        return getRow(row).get(i);
    }

    public List<SequenceGraph2> getRow(int row) {
        if (graphsByRow == null) {
            return null;
        } else {
            // A row beyond the array gives null rather than an exception.
            if(row + 2 < graphsByRow.length) {
                return graphsByRow[row + 2];
            } else {
                return null;
            }
        }
    }

    /**
     * Sums the heights of the row's graphs whose default location is above the residues; a missing
     * row gives 0.
     */
    public int getAboveResiduesHeight(int row) {
        int result = 0;
        List<SequenceGraph2> rowList = getRow(row);
        if(rowList == null) {
            return result;
        }
        for (SequenceGraph2 g : rowList) {
            if (g.getSequenceGraph().getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
                result += g.getHeight();
            }
        }
        return result;
    }

    public void refreshAll() {
        refreshGraphs(graphs);
    }

    /**
     * Every graph is asked to abort before any waiting, so they stop together, and recalculation
     * starts only once none is still running.
     */
    public void refreshGraphs(List<SequenceGraph2> graphsToRefresh) {
        for (SequenceGraph2 g : graphsToRefresh) {
            g.abortCalculation();
        }

        waitForGraphs(graphsToRefresh);

        for (SequenceGraph2 g : graphsToRefresh) {
            g.recalculate();
        }
    }

    public void setColorSchemes(Map<Character, Color> colorScheme1, Map<Character, Color> colorScheme2) {
        // Tables of 128 entries indexed by character code cover ASCII only, and a character the
        // scheme lacks gets null. The same two arrays are handed to every graph.
        Color[] schemeC1 = new Color[128];
        Color[] schemeC2 = new Color[128];
        for (char c = 0; c < 128; c++) {
            schemeC1[c] = colorScheme1.get(c);
            schemeC2[c] = colorScheme2.get(c);
        }

        for (SequenceGraph2 sg2 : graphs) {
            sg2.getSequenceGraph().setCurrentColorScheme(schemeC1, schemeC2);
        }
    }

}
