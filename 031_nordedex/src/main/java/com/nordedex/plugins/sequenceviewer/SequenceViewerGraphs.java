/*
 * Builds, indexes and drives the graph wrappers of a sequence viewer. The constructor asks each
 * installed SequenceGraphFactory that implements createResidueBasedGraph for document-based and
 * residue-based graphs, wraps each in a SequenceViewerGraphWrapper, and records it both in a flat
 * list and in ordered groups. rebuildGraphsByKey then files the enabled wrappers under their
 * document or row index, with -2 for document graphs. getGraph and getAboveResiduesHeight read
 * that map, and reorder keeps the map and the wrappers' indices in step when alignment rows move.
 * The remaining methods pass refresh, sequence and color changes to all wrappers.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates various graph-related fields needed for the SequenceViewer
 *
 */
public final class SequenceViewerGraphs {
    /**
     * Every wrapper created, in creation order, whatever the preferences later hide; the update,
     * refresh, wait and color methods walk this list.
     */
    private List wrappers = new ArrayList();
    /**
     * List of lists: each inner list holds the wrappers added under one group number, in the order
     * the groups first appeared.
     */
    private List wrapperGroups = new ArrayList();

    /**
     * Maps an Integer document or row index to the list of enabled wrappers shown there. It stays
     * empty until rebuildGraphsByKey runs, and reorder replaces it wholesale.
     */
    private Map graphsByKey = new HashMap();
    private SequenceViewerPreferences preferences;
    private boolean isAlignment;

    public List getWrapperGroups() {
        return wrapperGroups;
    }

    public List getDocumentGraphs() {
        //-2 is the key of the document graphs
        return getGraphsForKey(-2);
    }

    /**
     * Returns the stored list itself, so callers see its current contents. A key with no enabled
     * graphs yields the immutable empty list.
     */
    public List getGraphsForKey(int key) {
        List list = (List) graphsByKey.get(key);
        if(list != null) {
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * A null graph or the -1 index adds nothing and leaves the group tracking untouched, so a
     * group whose graphs are all skipped never appears. A group number that differs from the last
     * accepted one opens a new inner list; an equal one appends to the last list. For example,
     * accepted numbers 0, 1, 2, 2 give groups [a], [b], [c, d].
     */
    private void addGraph(int docNum, boolean isDocumentGraph, SequenceGraph graph, int currentGroup) {
        if(graph == null) {
            return;
        }
        if(docNum == -1) {
            return;//global graphs are not shown
        }
        SequenceViewerGraphWrapper wrapper = new SequenceViewerGraphWrapper(isAlignment, docNum, !isDocumentGraph,
                graph, preferences.getPreferences());

        if(currentGroup != this.currentGroup) {
            this.currentGroup = currentGroup;
            List list = new ArrayList();
            list.add(wrapper);
            wrapperGroups.add(list);
        }
        else {
            List lastList = (List) wrapperGroups.get(wrapperGroups.size() - 1);
            lastList.add(wrapper);
        }
        wrappers.add(wrapper);
    }

    /**
     * Group number of the last accepted wrapper. It starts at -1, which differs from every number
     * createGraphs passes (they start at 0), so the first wrapper always opens a group rather than
     * reading the last element of an empty list.
     */
    private int currentGroup = -1;

    /**
     * docs must be non-empty, because docs[0] alone decides between the alignment and per-document
     * layouts. For alignments, graphs needs an entry for every sequence.
     */
    private void createGraphs(AnnotatedPluginDocument[] docs, boolean proteinAlignment, NucleotideGraph[] graphs) {
        PluginDocument d = docs[0].getDocument();
        boolean alignment = d instanceof SequenceAlignmentDocument;
        isAlignment = alignment;
        int currentGroup = 0;

        SequenceDocument.Alphabet a =
                proteinAlignment ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;

        List factories = PluginUtilities.getSequenceGraphFactories();

        //to check for half hearted implementations of the SequenceGraph API
        //factories that don't implement this method are skipped
        for(Iterator iter = factories.iterator(); iter.hasNext();) {
            SequenceGraphFactory fac = (SequenceGraphFactory) iter.next();
            // The probe graph is discarded; only whether the call throws matters.
            try {
                fac.createResidueBasedGraph(a, true, true, true);
            }
            catch (AbstractMethodError e) {
                continue;
            }

            SequenceAlignmentDocument align = null;

            if(alignment) {
                align = (SequenceAlignmentDocument) d;
                //some graphs need all documents being NucleotideGraphs so they can hook into them
                //to create their graphs
                boolean allGraphsPresent = true;
                // allGraphsPresent is true only when every sequence has a non-null entry in
                // graphs.
                for(int i = 0; i < align.getNumberOfSequences(); i++) {
                    if(graphs[i] == null) {
                        allGraphsPresent = false;
                    }
                }
                // Alignment layout for each factory: the document graph and a whole-alignment
                // residue graph each get their own group under key -2. One residue graph per
                // sequence then shares a third group. The -1 graph on the next line is dropped by
                // addGraph.
                addGraph(-2, true, fac.createDocumentBasedGraph(docs[0]), currentGroup++);
                addGraph(-2, false, fac.createResidueBasedGraph(a, true, allGraphsPresent, align.isContig()), currentGroup++);

                addGraph(-1, false, fac.createResidueBasedGraph(a, false, false, false), currentGroup);
                // rows is fixed at 1, so the outer loop runs once and the index reduces to j; with
                // 3 sequences the row graphs get indices 0, 1 and 2.
                int rows = 1;
                int docs2 = align.getNumberOfSequences();
                for(int i = 0; i < rows; i++) {
                    for(int j = 0; j < docs2; j++) {
                        addGraph((i * docs2) + j, false, fac.createResidueBasedGraph(a, false,
                                graphs[j] == null ? false : true, false), currentGroup);
                    }
                }
                currentGroup++;
            }
            else {
                // Non-alignment layout for each factory: a group with one document graph per
                // document, then a group with one residue graph per document, each keyed by
                // document position. A residue graph is told whether its document is itself a
                // NucleotideGraph.
                for(int i = 0; i < docs.length; i++) {
                    addGraph(i, true, fac.createDocumentBasedGraph(docs[i]), currentGroup);
                }
                currentGroup++;
                for(int i = 0; i < docs.length; i++) {
                    addGraph(i, false, fac.createResidueBasedGraph(a, false,
                        docs[i].getDocument() instanceof NucleotideGraph, false), currentGroup);
                }
                currentGroup++;
            }
        }
    }

    /**
     * The order is required: rebuildGraphsByKey reads the wrappers that createGraphs fills, and
     * both read preferences.
     */
    public SequenceViewerGraphs(AnnotatedPluginDocument[] docs, boolean proteinAlignment,
            SequenceViewerPreferences preferences, NucleotideGraph[] graphs) {
        this.preferences = preferences;
        createGraphs(docs, proteinAlignment, graphs);
        rebuildGraphsByKey();
    }

    public void updateGraphs(CharSequence baseText, CharSequence[] alignmentTexts, int x, int y,
            boolean letterChanged, NucleotideGraph[] graphs) {
        // Reaches every wrapper, including those that are disabled or hidden by the preferences.
        for(Iterator iter = wrappers.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            wrapper.sequenceChanged(baseText, alignmentTexts, x, y, letterChanged, graphs);
        }
    }

    /**
     * Rebuilds all internal fields that map graphs to the positions they appear in.  Also called when this object
     * is first constructed.
     */
    public void rebuildGraphsByKey() {
        // Cleared first so that wrappers no longer enabled drop out. With showGraphs off the map
        // stays empty, so getGraphsForKey returns empty lists and getAboveResiduesHeight returns
        // 0.
        graphsByKey.clear();
        if(!preferences.showGraphs) {
            return;//don't add any graphs to display
        }
        for(Iterator iter = wrappers.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            if(wrapper.isEnabled()) {
                if(wrapper.isProOnly() && !preferences.isPro()) {
                    continue;//only show pro graphs if pro
                }
                // Uses the wrapper's current document index, which reorder may have changed.
                int key = wrapper.getDocumentIndex();
                List list = (List) graphsByKey.get(key);
                if(list == null) {
                    list = new ArrayList();
                    graphsByKey.put(key, list);
                }
                list.add(wrapper);
            }
        }
    }

    public void refreshAll() {
        for(Iterator iter = wrappers.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = ((SequenceViewerGraphWrapper) iter.next());
            wrapper.refresh();
        }
    }

    public void waitForAll() {
        waitWhileBusy(wrappers);
    }

    /**
     * Polls the given wrappers every 20 ms until a full pass finds none busy, blocking the calling
     * thread. It returns at once for an empty list and has no time limit.
     */
    private void waitWhileBusy(List iter) {
        boolean busy;
        do {
            busy = false;
            for(Iterator iter2 = iter.iterator(); iter2.hasNext();) {
                if(((SequenceViewerGraphWrapper) iter2.next()).isBusy()) {
                    busy = true;
                }
            }
            if(busy) {
                Utils.sleep(20);
            }
        } while(busy);
    }

    /**
     * order[j] holds the old row now shown at row j after ArrayUtilities.moveElements, and invert
     * maps each old row to its new row. The map keys are rebuilt from order and the wrapper
     * indices from invert. For example, if order is {2, 0, 1}, new row 0 takes old row 2's list
     * and invert is {1, 2, 0}.
     */
    public void reorder(int targetRow, int firstRowInSelection, int lastRowInSelection, int totalRows) {
        //rebuild structures to correctly identify graphs to new order of sequences in alignment
        int[] order = new int[totalRows];
        int[] invert = new int[totalRows];//to get real row index
        for(int j = 0; j < order.length; j++) {
            order[j] = j;
        }
        ArrayUtilities.moveElements(order, targetRow, firstRowInSelection, lastRowInSelection);
        Map newGraphsByKey = new HashMap();

        for(int j = 0; j < order.length; j++) {
            int oldRow = order[j];
            invert[oldRow] = j;//to get real row index
            List list = (List) graphsByKey.get(oldRow);
            newGraphsByKey.put(j, list);
        }
        // -1 and -2 are not row positions, so they carry over unchanged. A row with no graphs
        // becomes an explicit null entry, which the lookups treat like a missing key.
        newGraphsByKey.put(-1, graphsByKey.get(-1));
        newGraphsByKey.put(-2, graphsByKey.get(-2));
        graphsByKey = newGraphsByKey;
        //sync up GraphWrappers too
        for(Iterator iter = wrappers.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            int docNum = wrapper.getDocumentIndex();
            // Only row-indexed wrappers are renumbered; -2 document graphs keep their key.
            if(docNum >= 0 && docNum < totalRows) {
                wrapper.setDocumentIndex(invert[docNum]);
            }
        }
    }

    /**
     * @return The <code>SequenceViewerGraphWrapper</code> at index justPastX among the graphs of the given
     * row.  -2 returns the document graphs
     */
    public SequenceViewerGraphWrapper getGraph(int row, int justPastX) {
        // The row must have graphs and justPastX must lie within its list, because neither
        // condition is checked here.
        List graphs = (List) graphsByKey.get(row);
        return (SequenceViewerGraphWrapper) graphs.get(justPastX);
    }

    /**
     * @return total height of the graphs drawn above the residues at residue row 'row'
     */
    public int getAboveResiduesHeight(int row) {
        List graphs = (List) graphsByKey.get(row);
        int height = 0;
        if(graphs == null) {
            return height;
        }
        for(Iterator iter = graphs.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            // Only ABOVE_RESIDUES graphs count; for example, heights of 20 above and 15 below give
            // 20.
            if(wrapper.getGraph().getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
                height += wrapper.getHeight();
            }
        }
        return height;
    }

    /**
     * Runs in three phases: start a refresh on each given wrapper, block until none is busy, then
     * apply. As a result, every applyRefresh runs only after all the given wrappers have finished
     * being busy.
     */
    public void refreshGraphs(List graphs) {
        for(Iterator iter = graphs.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            wrapper.refresh();
        }
        waitWhileBusy(graphs);
        for(Iterator iter = graphs.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            wrapper.applyRefresh();
        }
    }

    /**
     * Passes a new color scheme on to all graphs.
     *
     * @param colors  the new color specifications
     * @param signs  the second map of the color scheme
     */
    public void setColorScheme(Map colors, Map signs) {
        for(Iterator iter = wrappers.iterator(); iter.hasNext();) {
            SequenceViewerGraphWrapper wrapper = (SequenceViewerGraphWrapper) iter.next();
            wrapper.getGraph().setCurrentColorScheme(colors, signs);
        }
    }

}
